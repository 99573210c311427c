/*
 * Builds MainActivity per test and acts on it through Pessoa, touching views by their id name,
 * typing tasks with tarefa= and choosing menu items or dialog buttons by text. Checks read the
 * views, Pomodoro's saved state, the pending records and the alarm and notification shadows, where
 * notification 1 is the running counter. Time passes through Pessoa.esperar, which rewinds the
 * saved phase clock; pausing and resuming the controller stands for leaving and reopening the app.
 */
package br.com.ralrino.pomodoro

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Os trabalhos da tela principal, tocados como uma pessoa tocaria. */
@RunWith(RobolectricTestRunner::class)
class TelaTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val controle = Robolectric.buildActivity(MainActivity::class.java)
    private val tela by lazy { controle.setup().get() }

    private fun texto(id: Int) = tela.findViewById<TextView>(id).text.toString()
    private fun tocar(vararg alvos: String) = alvos.forEach { Pessoa.tocar(tela, it) }
    private fun alarme() = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
    private fun contador() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)

    @Test
    fun abreParadoNoFoco() {
        // A fresh start shows focus stopped at 25:00 with four empty cycle marks and zero totals.
        assertEquals("Foco · parado", texto(R.id.fase))
        assertEquals("25:00", texto(R.id.tempo))
        assertEquals("○○○○", texto(R.id.ciclo))
        assertEquals("Hoje: 0 min · 0 🍅    Semana: 0 min", texto(R.id.totais))
    }

    @Test
    fun iniciaSuspendeEContinua() {
        tocar("tarefa=Escrever", "iniciar")
        assertEquals("Foco" to "⏸ Suspender", texto(R.id.fase) to texto(R.id.iniciar))
        // Starting schedules the alarm exactly at the saved end of the phase.
        assertEquals(Pomodoro.ler(app).fimMs, alarme()?.triggerAtTime)
        // Com o foco rodando, a tarefa digitada não troca a do foco.
        tela.findViewById<TextView>(R.id.tarefa).text = "Outra"
        // Touching the time display toggles suspend and continue, like iniciar.
        tocar("tempo")
        assertEquals("Foco · suspenso" to "▶ Continuar", texto(R.id.fase) to texto(R.id.iniciar))
        assertEquals("Escrever", Pomodoro.ler(app).tarefa)
        // Suspending cancels the alarm.
        assertNull(alarme())
        tocar("tempo")
        // Continuing adopts the task typed meanwhile.
        assertEquals("Outra", Pomodoro.ler(app).tarefa)
        assertTrue(Pomodoro.ler(app).rodando)
    }

    @Test
    fun pausarGravaFocoIncompletoEIniciaPausaCurta() {
        tocar("iniciar")
        Pessoa.esperar(app, 3 * Pomodoro.MINUTO)
        // After 3 minutes, pular ends focus early: one incomplete 3-minute record, and the short
        // break starts.
        tocar("pular")
        assertEquals("Pausa curta", texto(R.id.fase))
        assertEquals(listOf(3, false), Registro.pendentes(app).map { listOf(it.getInt("minutos"), it.getBoolean("completo")) }.single())
        val pular = tela.findViewById<View>(R.id.pular)
        // During the break pular is disabled and dimmed to 0.4.
        assertEquals(false to 0.4f, pular.isEnabled to pular.alpha)
    }

    @Test
    fun pararGravaOFocoEVoltaAoInicio() {
        tocar("iniciar")
        // android.title is the key behind Notification.EXTRA_TITLE.
        assertEquals("Foco", contador().extras.getString("android.title"))
        Pessoa.esperar(app, 2 * Pomodoro.MINUTO)
        tocar("parar")
        assertEquals("Foco · parado" to "25:00", texto(R.id.fase) to texto(R.id.tempo))
        // The 2 minutes of focus become one record.
        assertEquals(2, Registro.pendentes(app).single().getInt("minutos"))
        assertNull(contador())
        // Menos de um minuto de foco não vira registro.
        tocar("iniciar", "parar")
        assertEquals(1, Registro.pendentes(app).size)
    }

    @Test
    fun tarefaDigitadaVaiParaANotificacaoEOWidget() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val w = widgets.createWidgets(WidgetPomodoro::class.java, R.layout.widget, 1).single()
        fun mostrada() = widgets.getViewFor(w).findViewById<TextView>(R.id.w_tarefa).text.toString() to
            contador().extras.getString(Notification.EXTRA_TEXT)
        // Typing after the start updates both the widget and the counter text.
        tocar("iniciar", "tarefa=Revisar")
        assertEquals("Revisar" to "Revisar", mostrada())
        tela.findViewById<TextView>(R.id.tarefa).text = " "
        // On pause the blank field counts as no task, shown as Sem atividade in both places.
        controle.pause()
        assertEquals("Sem atividade" to "Sem atividade", mostrada())
    }

    @Test
    fun totaisDeHojeEDaSemana() {
        val hoje = LocalDate.now()
        Registro.registrar(app, "${hoje}T08:00:00Z", "${hoje}T08:50:00Z", 50 * Pomodoro.MINUTO, "A", true)
        Registro.registrar(app, "${hoje}T09:00:00Z", "${hoje}T09:25:00Z", 25 * Pomodoro.MINUTO, "A", false)
        // The Sunday before this week's Monday, so its 40 minutes fall outside the week even when
        // today is Monday.
        val domingo = hoje.with(DayOfWeek.MONDAY).minusDays(1)
        Registro.registrar(app, "${domingo}T09:00:00Z", "${domingo}T09:40:00Z", 40 * Pomodoro.MINUTO, "B", true)
        // 50 + 25 = 75 minutes is 1h15, but only the completed record adds a 🍅.
        assertEquals("Hoje: 1h15 · 1 🍅    Semana: 1h15", texto(R.id.totais))
    }

    @Test
    fun fecharPedeConfirmacaoSoComAlgoPendente() {
        // With focus running, fechar asks first; Deixar contando closes and keeps it running.
        tocar("iniciar", "fechar", "Deixar contando")
        assertTrue(tela.isFinishing && Pomodoro.ler(app).rodando)
        val outra = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Pessoa.esperar(app, 2 * Pomodoro.MINUTO)
        // Parar e fechar stops, records the 2 minutes and closes.
        listOf("fechar", "Parar e fechar").forEach { Pessoa.tocar(outra, it) }
        assertTrue(outra.isFinishing)
        assertFalse(Pomodoro.ler(app).rodando)
        assertEquals(1, Registro.pendentes(app).size)
        val terceira = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With nothing running or pending, fechar closes at once.
        Pessoa.tocar(terceira, "fechar")
        assertTrue(terceira.isFinishing)
    }

    @Test
    fun sobreEAgendaAbremOsSites() {
        tocar("menu", "Sobre")
        assertTrue(Pessoa.dialogo()!!.contains("Versão 1.3"))
        tocar("Abrir o site", "menu", "Abrir Google Agenda")
        // Both started activities are compared as a set, so their order does not matter.
        val abertas = listOf(shadowOf(tela).nextStartedActivity, shadowOf(tela).nextStartedActivity)
        assertEquals(setOf("https://www.pomodoro-app.example/", "https://calendar.google.com/"), abertas.map { it.dataString }.toSet())
        assertTrue(abertas.all { it.action == Intent.ACTION_VIEW })
    }

    @Test
    fun relatorioDosUltimosDias() {
        tocar("menu", "Relatório de minutos")
        // With no records the report says so.
        assertEquals("Minutos trabalhados\nNenhum minuto registrado nos últimos 7 dias.", Pessoa.dialogo())
        tocar("Fechar", "tarefa=Ler", "iniciar")
        Pessoa.esperar(app, 26 * Pomodoro.MINUTO)
        // The 26 minutes rewound make the focus overdue; resuming ends it, and the record counts
        // only the planned 25 minutes.
        Pessoa.agir { controle.pause().resume() }
        tocar("menu", "Relatório de minutos")
        val relatorio = Pessoa.dialogo()!!
        assertTrue(relatorio, relatorio.contains("   25 min  🍅  Ler\n"))
        assertTrue(relatorio, relatorio.contains("Total em 7 dias: 25 min\n1 registro(s) ainda não enviados"))
    }

    @Test
    fun pedePermissaoDeNotificacao() {
        // The permission is asked during setup, before any touch.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(tela).lastRequestedPermission.requestedPermissions.single())
    }
}
