package br.com.ralrino.pomodoro

import org.json.JSONObject

/** Estado do Pomodoro. */
class Estado(
    var fase: String = FOCO,
    var rodando: Boolean = false,
    var restanteMs: Long = Pomodoro.DURACAO.getValue(FOCO),
    var fimMs: Long = 0,                   // epoch-ms do fim da contagem em curso
    var feitos: Int = 0,                   // focos concluídos até o momento
    var inicio: String? = null,            // null quando ausente
    var trabalhadoMs: Long = 0,
    var desdeMs: Long = 0,
    var tarefa: String = "",               // atividade mostrada nas notificações
) {
    /** Tempo que falta agora (respeita a corrida). */
    fun restante(agora: Long = System.currentTimeMillis()) = if (rodando) maxOf(0L, fimMs - agora) else restanteMs

    /**
     * A null inicio is written as "" because JSONObject.put with null drops the key, and de() maps
     * blank back to null.
     */
    fun json(): String = JSONObject()
        .put("fase", fase).put("rodando", rodando).put("restanteMs", restanteMs)
        .put("fimMs", fimMs).put("feitos", feitos).put("inicio", inicio ?: "")
        .put("trabalhadoMs", trabalhadoMs).put("desdeMs", desdeMs).put("tarefa", tarefa).toString()

    companion object {
        // Null or blank text gives a fresh state, and absent keys take defaults. Malformed JSON
        // throws JSONException.
        fun de(texto: String?): Estado {
            if (texto.isNullOrBlank()) return Estado()
            val o = JSONObject(texto)
            return Estado(
                o.optString("fase", FOCO), o.optBoolean("rodando"),
                o.optLong("restanteMs", Pomodoro.DURACAO.getValue(FOCO)), o.optLong("fimMs"),
                o.optInt("feitos"), o.optString("inicio").ifBlank { null },
                o.optLong("trabalhadoMs"), o.optLong("desdeMs"), o.optString("tarefa"),
            )
        }
    }
}
