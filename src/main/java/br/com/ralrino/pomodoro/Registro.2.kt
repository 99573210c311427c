package br.com.ralrino.pomodoro

/** Mostra minutos como "45 min" ou "2h00" — conforme a grandeza. */
fun hm(minutos: Int): String {
  // Under 60 stays in minutes; 125 becomes "2h05".
  return if (minutos >= 60) String.format("%dh%02d", minutos / 60, minutos % 60)
  else "$minutos min"
}

/** Dias da semana, segunda-feira primeiro. */
val SEMANA = listOf("seg", "ter", "qua", "qui", "sex", "sáb", "dom")
