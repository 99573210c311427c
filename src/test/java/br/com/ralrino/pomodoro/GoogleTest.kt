/*
 * Runs the Google features of MainActivity against ServidorGoogle, started in the same process
 * from the dados fixture, with its address put in the system property pomodoro.google before the
 * activity is built. The tests also change dados while running and read it back to see the
 * calendars and events the app wrote, so that one JSONObject is both input and result. Each test
 * connects through the menu and Pessoa.consentir, which answers the consent request the
 * authorization stub opens, and makes focus records with Pessoa.esperar before or after
 * connecting. The server is stopped after each test.
 */
package br.com.ralrino.pomodoro

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import android.widget.AutoCompleteTextView
import android.widget.TextView
import java.time.Duration
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowListPopupWindow
import org.robolectric.shadows.ShadowPopupMenu
import servidorgoogle.ServidorGoogle

/** Os trabalhos do Google contra o substituto de Calendar e Tasks em stubs/, no próprio processo. */
@RunWith(RobolectricTestRunner::class)
class GoogleTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Built so the expected suggestions Escrever, Ler, Aula show the filters: pending tasks first
     * in list order, then today's events; the cancelled a2, yesterday's a4, the hidden calendar's
     * b1 and the completed Feita are left out, and Escrever, both a task and an event, appears
     * once.
     */
    private val dados = JSONObject(
        """{"calendars": [
          {"id": "eu@example.com", "summary": "Pessoal", "accessRole": "owner", "selected": true, "events": [
            {"id": "a1", "summary": "Aula", "start": {"dateTime": "10:00"}, "end": {"dateTime": "11:00"}},
            {"id": "a2", "summary": "Cancelada", "status": "cancelled", "start": {"dateTime": "12:00"}, "end": {"dateTime": "13:00"}},
            {"id": "a3", "summary": "Escrever", "start": {"dateTime": "14:00"}, "end": {"dateTime": "15:00"}},
            {"id": "a4", "summary": "Ontem", "start": {"dateTime": "${LocalDate.now().minusDays(1)}T10:00:00Z"}, "end": {"dateTime": "${LocalDate.now().minusDays(1)}T11:00:00Z"}}]},
          {"id": "oculta", "summary": "Oculta", "accessRole": "reader", "selected": true, "hidden": true, "events": [
            {"id": "b1", "summary": "Escondido", "start": {"dateTime": "10:00"}, "end": {"dateTime": "11:00"}}]}],
         "taskLists": [
          {"id": "l1", "title": "Minhas", "tasks": [{"title": "Escrever", "status": "needsAction"}, {"title": "Feita", "status": "completed"}]},
          {"id": "l2", "title": "Casa", "tasks": [{"title": "Ler", "status": "needsAction"}]}]}"""
    )
    /**
     * Set during field initialisation, so the address is in place before the lazy activity below
     * is first built.
     */
    private val servidor = ServidorGoogle(dados).iniciar().also { System.setProperty("pomodoro.google", it.endereco) }
    private val tela by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    @After
    fun parar() = servidor.parar()

    private fun tocar(vararg alvos: String) = alvos.forEach { Pessoa.tocar(tela, it) }
    private fun aviso() = tela.findViewById<TextView>(R.id.aviso).text.toString()
    /**
     * resultado lets a test cancel the consent step instead of granting it.
     */
    private fun conectar(resultado: Int = Activity.RESULT_OK) {
        tocar("menu", "Conectar ao Google")
        Pessoa.consentir(tela, resultado)
    }
    private fun sugestoes() = tela.findViewById<AutoCompleteTextView>(R.id.tarefa).adapter.let { a -> (0 until a.count).map { a.getItem(it) } }
    private fun lista(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
    private fun agenda(nome: String) = lista(dados.getJSONArray("calendars")).filter { it.getString("summary") == nome }
    private fun eventos(c: JSONObject) = lista(c.getJSONArray("events"))
    /**
     * Starts a focus, rewinds the saved clock by minutos, then touches fim, such as parar or
     * pular, to end it early.
     */
    private fun focoDe(minutos: Int, fim: String) {
        tocar("iniciar")
        Pessoa.esperar(app, minutos * Pomodoro.MINUTO)
        tocar(fim)
    }

    @Test
    fun conectarMarcaCarregaSugestoesEEnviaOPendente() {
        // A finished focus recorded while not connected, so connecting must send it.
        Registro.registrar(app, "${LocalDate.now()}T08:00:00Z", "${LocalDate.now()}T08:25:00Z", 25 * Pomodoro.MINUTO, "Ler", true)
        assertEquals("Para gravar no Google Agenda: menu ⋮ › Conectar ao Google.", aviso())
        conectar()
        assertTrue(Google.conectado(app))
        // After connecting the hint clears and the suggestions load; the pending record is sent as
        // the only event of a new Pomodoro calendar.
        assertEquals("" to listOf("Escrever", "Ler", "Aula"), aviso() to sugestoes())
        val enviado = eventos(agenda("Pomodoro").single()).single()
        assertEquals("🍅 Ler" to "25 min de foco", enviado.getString("summary") to enviado.getString("description"))
        assertTrue(Registro.pendentes(app).isEmpty())
        tocar("menu")
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // Once connected, the menu offers Reconectar in place of Conectar.
        assertTrue((0 until menu.size()).any { menu.getItem(it).title == "Reconectar ao Google" })
    }

    @Test
    fun cancelarOConsentimentoNaoConecta() {
        conectar(Activity.RESULT_CANCELED)
        assertEquals("Conexão com o Google cancelada.", aviso())
        assertFalse(Google.conectado(app))
    }

    @Test
    fun sugestoesSeAtualizamEUmaEscolhidaViraATarefa() {
        conectar()
        focoDe(2, "parar")
        // A new task with no status in the second list, Casa; once refreshed it must appear after
        // Ler and before the events.
        dados.getJSONArray("taskLists").getJSONObject(1).getJSONArray("tasks").put(JSONObject().put("title", "Nova"))
        tocar("menu", "Atualizar tarefas e eventos")
        // O evento do próprio app, de hoje, não volta como sugestão.
        assertEquals(listOf("Escrever", "Ler", "Nova", "Aula"), sugestoes())
        val campo = tela.findViewById<AutoCompleteTextView>(R.id.tarefa)
        // Opens the suggestion popup and picks position 2, Nova, which becomes the task of the
        // saved state.
        Pessoa.agir { campo.performClick(); ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(2) }
        assertEquals("Nova", Pomodoro.ler(app).tarefa)
    }

    @Test
    fun cadaFocoEncerradoViraEventoUmaSoVez() {
        conectar()
        // Three focuses: stopped after 2 minutes, skipped after 3, then a full 25; the extra parar
        // stops the short break that pular started and adds no event, as the three titles show.
        focoDe(2, "parar")
        focoDe(3, "pular")
        tocar("parar")
        tocar("iniciar")
        Pessoa.esperar(app, 25 * Pomodoro.MINUTO)
        // O tique da tela encerra o foco vencido.
        Pessoa.agir { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        val titulos = eventos(agenda("Pomodoro").single()).map { it.getString("summary") }
        // ⏱ marks the two cut-short focuses and 🍅 the completed one, each sent once.
        assertEquals(listOf("⏱ Sem atividade", "⏱ Sem atividade", "🍅 Sem atividade"), titulos)
        assertTrue(Registro.pendentes(app).isEmpty())
    }

    @Test
    fun eventoJaGravadoSoEMarcadoEAgendaSumidaERecriada() {
        // A pending record whose id already exists as an event in a Pomodoro calendar: connecting
        // must mark it sent without adding a second event.
        Registro.registrar(app, "${LocalDate.now()}T08:00:00Z", "${LocalDate.now()}T08:25:00Z", 25 * Pomodoro.MINUTO, "Ler", true)
        val id = Registro.pendentes(app).single().getString("id")
        dados.getJSONArray("calendars").put(JSONObject().put("id", "pomo").put("summary", "Pomodoro").put("accessRole", "owner")
            .put("events", JSONArray().put(JSONObject().put("id", id).put("summary", "🍅 Ler"))))
        conectar()
        assertTrue(Registro.pendentes(app).isEmpty())
        assertEquals(1, eventos(agenda("Pomodoro").single()).size)
        // A agenda guardada some: o envio seguinte faz uma nova, uma vez só.
        dados.put("calendars", JSONArray())
        focoDe(2, "parar")
        // A fresh Pomodoro calendar holding only the new event.
        assertEquals(1, eventos(agenda("Pomodoro").single()).size)
        assertTrue(Registro.pendentes(app).isEmpty())
    }

    @Test
    fun falhasViramAvisos() {
        // A 2-minute focus recorded before any connection.
        focoDe(2, "parar")
        // With the server down, consent still grants a token but the sync fails with
        // ConnectException, and the record stays pending.
        servidor.parar()
        conectar()
        assertTrue(aviso(), aviso().startsWith("Sem conexão com o Google (ConnectException)"))
        assertEquals(1, Registro.pendentes(app).size)
        // The authorization stub keeps its token in these preferences; clearing them makes
        // authorize ask for consent again, which a newly built activity reports as expired
        // authorization.
        app.getSharedPreferences("google_autorizacao", Context.MODE_PRIVATE).edit().clear().commit()
        val outra = Robolectric.buildActivity(MainActivity::class.java)
        Pessoa.agir { outra.setup() }
        assertEquals("Autorização do Google expirou: menu ⋮ › Conectar ao Google.",
            outra.get().findViewById<TextView>(R.id.aviso).text.toString())
    }
}
