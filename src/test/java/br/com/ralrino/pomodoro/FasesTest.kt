/*
 * Drives MainActivity under Robolectric and checks the three ways a phase ends: firing the next
 * scheduled alarm's PendingIntent, letting the screen's tick run, and pressing the action buttons
 * on the notifications. The assertions treat notification 1 as the running counter and
 * notification 2 as the end-of-phase alarm. Time passes through Pessoa.esperar, which moves the
 * saved phase clock back instead of the system clock, so an alarm fired afterwards finds its phase
 * overdue. Every send goes through Pessoa.agir so the main looper and worker threads settle before
 * the checks.
 */
package br.com.ralrino.pomodoro

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Fim das fases pelo alarme e as duas notificações, com seus botões. */
@RunWith(RobolectricTestRunner::class)
class FasesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val controle = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * Lazy, so the activity is created, started and resumed only on first use, after the shadows
     * below exist.
     */
    private val tela by lazy { controle.setup().get() }
    private val avisos = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alarmes = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun fase() = tela.findViewById<TextView>(R.id.fase).text.toString()
    private fun titulo(n: Notification?) = n?.extras?.getString(Notification.EXTRA_TITLE)
    /**
     * Sends whatever alarm is next scheduled and returns its PendingIntent, so a test can send the
     * same one again later; the !! fails the test when no alarm is pending.
     */
    private fun tocarAlarme() = alarmes.peekNextScheduledAlarm()!!.operation!!.also { Pessoa.agir { it.send() } }
    /**
     * Picks the action by its exact title; first throws if the notification has no such button.
     */
    private fun acao(n: Notification, rotulo: String) = Pessoa.agir { n.actions.first { it.title == rotulo }.actionIntent.send() }

    @Test
    fun alarmeEncerraAFaseVencidaETocaAteSilenciar() {
        Pessoa.tocar(tela, "iniciar")
        // Fired right after starting, the 25-minute focus is not yet due, so nothing ends and no
        // alarm notification appears.
        tocarAlarme()
        assertEquals("Foco" to null, Pomodoro.rotuloFase(Pomodoro.ler(app)) to avisos.getNotification(2))
        Pessoa.esperar(app, 25 * Pomodoro.MINUTO)
        // The saved end now lies 25 minutes earlier, so this alarm ends the focus and posts the
        // alarm notification.
        val fimDoFoco = tocarAlarme()
        val alarme = avisos.getNotification(2)
        assertEquals("Pomodoro concluído 🍅" to "alarme", titulo(alarme) to alarme.channelId)
        // FLAG_INSISTENT makes Android repeat the sound until the notification is cancelled, which
        // is why silencing has to remove it.
        assertTrue(alarme.flags and Notification.FLAG_INSISTENT != 0)
        // One focus done and the short break already running: ending focus starts the next phase
        // by itself.
        assertEquals(listOf(1, "Pausa curta", true), Pomodoro.ler(app).let { listOf(it.feitos, NOMES[it.fase], it.rodando) })
        assertTrue(Registro.pendentes(app).single().getBoolean("completo"))
        acao(alarme, "🔕 Silenciar")
        assertNull(avisos.getNotification(2))
        // O mesmo FIM de novo, com a pausa longe do fim, não muda nada.
        Pessoa.agir { fimDoFoco.send() }
        assertEquals("Pausa curta", NOMES[Pomodoro.ler(app).fase])
        // Rewinding 5 minutes makes the short break due; its end leaves focus stopped rather than
        // running.
        Pessoa.esperar(app, 5 * Pomodoro.MINUTO)
        tocarAlarme()
        assertEquals("Fim da pausa", titulo(avisos.getNotification(2)))
        assertEquals("Foco · parado", Pomodoro.rotuloFase(Pomodoro.ler(app)))
        // deleteIntent is what Android sends when the notification is swiped away; after it
        // notification 2 must be gone.
        Pessoa.agir { avisos.getNotification(2).deleteIntent.send() }
        assertNull(avisos.getNotification(2))
    }

    @Test
    fun alarmeAtrasadoRegistraSoOFoco() {
        Pessoa.tocar(tela, "iniciar")
        // Three hours late: the record must still count 25 minutes and end at the saved fimMs, not
        // at the moment the alarm fires.
        Pessoa.esperar(app, 3 * 60 * Pomodoro.MINUTO)
        // Read before the alarm, because ending the phase replaces fimMs with the break's end.
        val fimDoFoco = Pomodoro.ler(app).fimMs
        tocarAlarme()
        val r = Registro.pendentes(app).single()
        assertEquals(25 to agoraIso(fimDoFoco), r.getInt("minutos") to r.getString("fim"))
    }

    @Test
    fun oTiqueDaTelaEncerraAFaseEAbrirOAppSilencia() {
        Pessoa.tocar(tela, "iniciar")
        Pessoa.esperar(app, 25 * Pomodoro.MINUTO)
        // Advancing the main looper's clock by one second runs the screen's pending tick, which
        // finds the focus overdue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Pausa curta", fase())
        assertEquals("Pomodoro concluído 🍅", titulo(avisos.getNotification(2)))
        // Pausing and resuming the activity, as reopening the app does, must cancel the ringing
        // alarm notification.
        Pessoa.agir { controle.pause().resume() }
        assertNull(avisos.getNotification(2))
    }

    @Test
    fun osBotoesDoContadorConduzemOPomodoro() {
        Pessoa.tocar(tela, "iniciar")
        acao(avisos.getNotification(1), "⏸ Suspender")
        // Only the prefix is checked, so the exact remaining time shown after it does not matter.
        assertTrue(titulo(avisos.getNotification(1))!!.startsWith("Foco · suspenso em 2"))
        assertEquals("Sem atividade", avisos.getNotification(1).extras.getString(Notification.EXTRA_TEXT))
        acao(avisos.getNotification(1), "▶ Continuar")
        acao(avisos.getNotification(1), "☕ Pausar")
        val pausa = avisos.getNotification(1)
        assertEquals("Pausa curta", titulo(pausa))
        // The break's notification offers no Pausar button, only Suspender and Parar.
        assertEquals(listOf("⏸ Suspender", "⏹ Parar"), pausa.actions.map { it.title })
        acao(pausa, "⏹ Parar")
        // Parar removes the counter and returns to stopped focus.
        assertNull(avisos.getNotification(1))
        assertEquals("Foco · parado", Pomodoro.rotuloFase(Pomodoro.ler(app)))
    }
}
