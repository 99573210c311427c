/*
 * Keeps focus records as a JSON array in a file, adds records, marks them as sent, and builds
 * totals and a day-by-day report from them. Reading goes through lista and its lock. Registrar and
 * marcarEnviado reread the whole array under the same lock, change it in memory and rewrite it
 * through a temporary file. Each record's day comes from the first ten characters of its inicio
 * string.
 */
package br.com.ralrino.pomodoro

import android.content.Context
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Collections
import java.util.UUID
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registro local dos pomodoros, guardado em registro.json. Leitura e escrita do arquivo
 * passam pela mesma trava.
 */
object Registro {

    /**
     * One shared monitor. Synchronized is reentrant, so registrar and marcarEnviado can call lista
     * while they already hold it.
     */
    private val trava = Any()

    private fun arquivo(ctx: Context) = File(ctx.filesDir, "registro.json")

    fun lista(ctx: Context): JSONArray = synchronized(trava) {
        val f = arquivo(ctx)
        // A file that fails to parse reads as an empty array, just like a missing one.
        if (!f.exists()) JSONArray() else runCatching { JSONArray(f.readText()) }.getOrDefault(JSONArray())
    }

    private fun gravar(ctx: Context, lista: JSONArray) {
        val f = arquivo(ctx)
        // The full content is written to a sibling .tmp file first and then renamed over the real
        // file, so a half-written file is never read.
        val tmp = File(f.path + ".tmp")
        tmp.writeText(lista.toString())
        tmp.renameTo(f)
    }

    fun registrar(
        ctx: Context,
        inicio: String,
        fim: String,
        trabalhadoMs: Long,
        tarefa: String,
        completo: Boolean,
    ) = synchronized(trava) {
        val lista = lista(ctx)
        // Minutes are rounded to the nearest whole minute: 89,999 ms gives 1, and 90,000 ms gives
        // 2.
        lista.put(
            JSONObject()
                .put("id", UUID.randomUUID().toString().replace("-", ""))
                .put("inicio", inicio)
                .put("fim", fim)
                .put("minutos", (trabalhadoMs.toDouble() / Pomodoro.MINUTO).roundToInt())
                .put("tarefa", tarefa.ifBlank { "Sem atividade" })
                .put("completo", completo)
                .put("enviado", false)
        )
        gravar(ctx, lista)
    }

    fun pendentes(ctx: Context): List<JSONObject> = synchronized(trava) {
        // optBoolean defaults to false, so a record with no enviado field counts as pending.
        itens(ctx).filterNot { it.optBoolean("enviado") }
    }

    /** Marca como enviado o registro com esse id, relendo o arquivo sob a trava. */
    fun marcarEnviado(ctx: Context, id: String) = synchronized(trava) {
        val lista = lista(ctx)
        for (i in 0 until lista.length()) {
            val item = lista.getJSONObject(i)
            // Every record with this id is marked. An unknown id changes nothing, but the file is
            // still rewritten.
            if (item.getString("id") == id) item.put("enviado", true)
        }
        gravar(ctx, lista)
    }

    private fun itens(ctx: Context): List<JSONObject> {
        val lista = lista(ctx)
        return (0 until lista.length()).map { lista.getJSONObject(it) }
    }

    /**
     * Assumes inicio starts with a yyyy-MM-dd date. Anything else throws in LocalDate.parse.
     */
    private fun dia(item: JSONObject): LocalDate =
        LocalDate.parse(item.getString("inicio").substring(0, 10))

    /** Totais: (minutos hoje, minutos da semana, ciclos hoje). */
    fun totais(ctx: Context): Triple<Int, Int, Int> {
        val hoje = LocalDate.now()
        // Moves to the Monday of the current week, so on a Sunday it goes back six days.
        val segunda = hoje.with(DayOfWeek.MONDAY)
        var min = 0
        var sem = 0
        var ciclos = 0
        for (item in itens(ctx)) {
            val d = dia(item)
            if (d == hoje) {
                min += item.getInt("minutos"); if (item.optBoolean("completo")) ciclos += 1
            }
            // Counts today, the earlier days since Monday and any later-dated record.
            if (!d.isBefore(segunda)) sem += item.getInt("minutos")
        }
        return Triple(min, sem, ciclos)
    }

    fun textoTotais(ctx: Context): String {
        val (hoje, semana, ciclos) = totais(ctx)
        return "Hoje: ${hm(hoje)} · $ciclos 🍅    Semana: ${hm(semana)}"
    }

    /** Relatório dos últimos N dias, agrupado por dia e por atividade (do registro, não do Google). */
    fun relatorio(ctx: Context, dias: Int = 7): String {
        val hoje = LocalDate.now()
        // Por dia e por atividade: minutos trabalhados e quantos focos foram concluídos.
        val porDia = sortedMapOf<LocalDate, MutableMap<String, IntArray>>(Collections.reverseOrder())
        for (item in itens(ctx)) {
            val d = dia(item)
            // With dias = 7, records from today back to six days ago are kept. A record dated in
            // the future gives a negative gap and is also kept.
            if (ChronoUnit.DAYS.between(d, hoje) >= dias) continue
            val sessao = porDia.getOrPut(d) { mutableMapOf() }
                .getOrPut(item.getString("tarefa")) { IntArray(2) }
            sessao[0] += item.getInt("minutos")
            if (item.optBoolean("completo")) sessao[1] += 1
        }
        if (porDia.isEmpty()) return "Nenhum minuto registrado nos últimos $dias dias."

        val linhas = mutableListOf<String>()
        var totalGeral = 0
        for ((d, atividades) in porDia) {
            val total = atividades.values.sumOf { it[0] }
            totalGeral += total
            // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so subtracting 1 indexes SEMANA.
            linhas += "${SEMANA[d.dayOfWeek.value - 1]} %02d/%02d  ${hm(total)}".format(d.dayOfMonth, d.monthValue)
            // Within a day, tasks are listed with the most minutes first.
            for ((tarefa, sessao) in atividades.entries.sortedByDescending { it.value[0] }) {
                // Só focos completos viram tomate.
                val tomates = "🍅".repeat(sessao[1])
                linhas += "  ${hm(sessao[0]).padStart(8)}  $tomates  $tarefa"
            }
        }
        linhas += "\nTotal em $dias dias: ${hm(totalGeral)}"
        val nPendentes = pendentes(ctx).size
        if (nPendentes > 0) linhas += "$nPendentes registro(s) ainda não enviados ao Google Agenda."
        return linhas.joinToString("\n")
    }
}

/** Mostra minutos como "45 min" ou "2h00" — conforme a grandeza. */
fun hm(minutos: Int): String {
  // 125 gives "2h05", 60 gives "1h00" and 59 gives "59 min".
  return if (minutos >= 60) String.format("%dh%02d", minutos / 60, minutos % 60)
  else "$minutos min"
}

/** Dias da semana, segunda-feira primeiro. */
val SEMANA = listOf("seg", "ter", "qua", "qui", "sex", "sáb", "dom")
