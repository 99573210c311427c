/*
 * Checks Pomodoro and Registro directly, without an activity: the cycle up to the long break, when
 * pular applies, the exact or inexact alarm, recovery from an unreadable record file and the
 * seven-day report. Robolectric gives each test a fresh application, so records and saved state
 * start empty.
 */
package br.com.ralrino.pomodoro

import android.app.AlarmManager
import android.app.Application
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** As regras em que os trabalhos se apoiam: ciclo, pular, alarme exato, registro e relatório. */
@RunWith(RobolectricTestRunner::class)
class RegrasTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val alarmes = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Starts a focus, rewinds it 25 minutes and ends it, as a fired alarm would.
     */
    private fun focoCompleto() {
        Pomodoro.alternar(app)
        Pessoa.esperar(app, 25 * Pomodoro.MINUTO)
        Pomodoro.fimDaFase(app)
    }

    @Test
    fun oQuartoFocoCompletoDaPausaLongaEPularSoValeNoFoco() {
        // Parar after each break keeps the count, so the fourth completed focus leads to the
        // 15-minute long break.
        repeat(3) { focoCompleto(); Pomodoro.parar(app) }
        focoCompleto()
        val s = Pomodoro.ler(app)
        assertEquals(listOf<Any>(4, LONGA, 15 * Pomodoro.MINUTO), listOf(s.feitos, s.fase, s.restanteMs))
        // Pular during the long break changes nothing, since it only applies in focus.
        Pomodoro.pular(app)
        assertEquals(LONGA, Pomodoro.ler(app).fase)
        assertEquals(4, Registro.pendentes(app).count { it.getBoolean("completo") })
    }

    @Test
    fun alarmeExatoSoComPermissao() {
        // With the permission the alarm carries AlarmClockInfo; the second alternar suspends, and
        // restarting without the permission schedules a plain alarm at fimMs.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        Pomodoro.alternar(app)
        assertNotNull(alarmes.peekNextScheduledAlarm()!!.alarmClockInfo)
        Pomodoro.alternar(app)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        Pomodoro.alternar(app)
        val inexato = alarmes.peekNextScheduledAlarm()!!
        assertNull(inexato.alarmClockInfo)
        assertEquals(Pomodoro.ler(app).fimMs, inexato.triggerAtTime)
    }

    @Test
    fun registroIlegivelValeVazioEOProximoOSubstitui() {
        // An unreadable file counts as empty and the next record replaces it; a blank task is
        // stored as Sem atividade.
        File(app.filesDir, "registro.json").writeText("{quebrado")
        assertEquals(Triple(0, 0, 0), Registro.totais(app))
        Registro.registrar(app, "${LocalDate.now()}T08:00:00Z", "${LocalDate.now()}T08:25:00Z", 25 * Pomodoro.MINUTO, " ", true)
        assertEquals("Sem atividade", Registro.pendentes(app).single().getString("tarefa"))
    }

    @Test
    fun relatorioPegaSeteDiasPorDiaEAtividade() {
        val hoje = LocalDate.now()
        fun reg(dia: LocalDate, min: Int, tarefa: String, completo: Boolean) =
            Registro.registrar(app, "${dia}T08:00:00Z", "${dia}T09:00:00Z", min * Pomodoro.MINUTO, tarefa, completo)
        // Today A has 25+25 = 50 minutes with two 🍅 and B 10 incomplete minutes with none; C's 65
        // minutes six days back show as 1h05, and seven days back is outside, so the total is
        // 50+10+65 = 125 = 2h05, while all 5 records still count as unsent.
        reg(hoje, 25, "A", true)
        reg(hoje, 25, "A", true)
        reg(hoje, 10, "B", false)
        reg(hoje.minusDays(6), 65, "C", false)
        reg(hoje.minusDays(7), 30, "Fora", true)
        val r = Registro.relatorio(app)
        assertTrue(r, r.contains("50 min  🍅🍅  A\n    10 min    B\n"))
        // Today's lines come before those of six days ago.
        assertTrue(r, r.indexOf("  A\n") < r.indexOf("1h05    C"))
        assertFalse(r, r.contains("Fora"))
        assertTrue(r, r.contains("Total em 7 dias: 2h05\n5 registro(s) ainda não enviados"))
    }
}
