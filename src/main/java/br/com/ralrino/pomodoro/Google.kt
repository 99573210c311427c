/*
 * Connects the app to Google Calendar and Google Tasks through direct HTTPS JSON requests. `token`
 * gets an access token from the Play services authorization client using the scopes in `pedido`.
 * Callers pass that token to `enviarPendentes`, which writes Registro's pending focus sessions as
 * events in a dedicated "Pomodoro" calendar, or to `atividades`, which gathers task and event
 * titles. Every request goes through `api`, which throws ErroHttp for any status of 400 or above.
 * The "google" shared preferences hold the connected flag and the cached calendar id that `agenda`
 * reuses.
 */
package br.com.ralrino.pomodoro

import android.content.Context
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Calendar e Tasks (listam as atividades) e Calendar (grava o tempo focado). */
object Google {
    // A propriedade pomodoro.google aponta as duas APIs para um servidor desta máquina.
    private val CAL get() = (System.getProperty("pomodoro.google") ?: "https://www.googleapis.com") + "/calendar/v3"
    /**
     * Both base URLs are getters, so the system property is read on every access. One override
     * redirects Calendar and Tasks to the same host, each with its own path suffix.
     */
    private val TASKS get() = (System.getProperty("pomodoro.google") ?: "https://tasks.googleapis.com") + "/tasks/v1"

    /**
     * `token` sends this fixed request on every call.
     */
    val pedido = AuthorizationRequest.builder()
        .setRequestedScopes(
            listOf(
                Scope("https://www.googleapis.com/auth/calendar.app.created"), // agenda própria + sync
                Scope("https://www.googleapis.com/auth/calendar.readonly"),    // eventos da grade
                Scope("https://www.googleapis.com/auth/tasks.readonly"),       // tarefas do Tasks
            )
        )
        .build()

    /**
     * The file holds two keys: "conectado" (a boolean) and "agenda" (the cached calendar id).
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("google", Context.MODE_PRIVATE)

    fun conectado(ctx: Context) = prefs(ctx).getBoolean("conectado", false)

    fun marcarConectado(ctx: Context) {
        // Nothing in this object ever sets this flag back to false.
        prefs(ctx).edit().putBoolean("conectado", true).apply()
    }

    /** Token válido; null quando precisa tela de consentimento (primeira vez / token revogado). */
    fun token(ctx: Context): String? {
        // Blocks the calling thread for up to 30 seconds, and throws on timeout or failure.
        // Tasks.await also refuses to run on the main thread. A result with a resolution means the
        // user must grant consent, so null tells the caller to show that screen.
        val r = Tasks.await(Identity.getAuthorizationClient(ctx).authorize(pedido), 30, TimeUnit.SECONDS)
        return if (r.hasResolution()) null else r.accessToken
    }

    private fun q(v: String) = URLEncoder.encode(v, "UTF-8")

    private fun api(
        token: String,
        url: String,
        corpo: JSONObject? = null,
        params: Map<String, String> = emptyMap()
    ): JSONObject {
        // Keys and values are URL-encoded. For example, {"maxResults" to "100"} becomes
        // "url?maxResults=100".
        val qs = if (params.isEmpty()) url else
            "$url?" + params.entries.joinToString("&") { "${q(it.key)}=${q(it.value)}" }
        val con = URL(qs).openConnection() as HttpURLConnection
        con.connectTimeout = 15_000
        con.readTimeout = 20_000
        con.setRequestProperty("Authorization", "Bearer $token")
        val code: Int
        val txt: String
        try {
            // A body turns the request into a POST, and without one the connection stays a GET.
            if (corpo != null) {
                con.requestMethod = "POST"
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                con.outputStream.use { it.write(corpo.toString().toByteArray(Charsets.UTF_8)) }
            }
            code = con.responseCode
            // A missing error stream becomes an empty string through `orEmpty`.
            txt = (if (code < 400) con.inputStream else con.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        } finally {
            // Also on a timeout or I/O error, so the connection is not left open.
            con.disconnect()
        }
        // The error keeps only the first 200 characters of the response body.
        if (code >= 400) throw ErroHttp(code, txt.take(200))
        // An empty reply, such as one with no content, yields an empty object instead of a parse
        // error.
        return if (txt.isBlank()) JSONObject() else JSONObject(txt)
    }

    /** Agenda "Pomodoro" (criada pelo app, por isso calendar.app.created basta). */
    private fun agenda(ctx: Context, token: String, recriar: Boolean = false): String {
        val p = prefs(ctx)
        // A cached id is returned without any network call, even if that calendar has since been
        // deleted. `enviarPendentes` recovers from that case.
        if (!recriar) p.getString("agenda", null)?.let { return it }
        if (!recriar) {
            // Searches only calendars the user owns, and only the first page of the list, for one
            // whose title is exactly "Pomodoro".
            api(token, "$CAL/users/me/calendarList", params = mapOf("minAccessRole" to "owner"))
                .optJSONArray("items")?.let { itens ->
                    for (i in 0 until itens.length()) {
                        val c = itens.getJSONObject(i)
                        if (c.optString("summary") == "Pomodoro") {
                            p.edit().putString("agenda", c.getString("id")).apply()
                            return c.getString("id")
                        }
                    }
                }
        }
        // When `recriar` is true, the lookup is skipped, so a new calendar is always created. The
        // cached id is then replaced.
        val nova = api(
            token, "$CAL/calendars", JSONObject()
                .put("summary", "Pomodoro")
                .put("timeZone", "America/Sao_Paulo")
                .put("description", "Minutos trabalhados (App Pomodoro)")
        )
        p.edit().putString("agenda", nova.getString("id")).apply()
        return nova.getString("id")
    }

    /** Manda os pendentes pro Calendar (id da nota = id do evento → reenviar não duplica). */
    fun enviarPendentes(ctx: Context, token: String): Int {
        // Returns how many sessions are still pending afterwards. For example, three pending
        // sessions that are all accepted give 0.
        val pend = Registro.pendentes(ctx)
        if (pend.isEmpty()) return 0
        var cal = agenda(ctx, token)
        for (s in pend) {
            val completo = s.optBoolean("completo")
            // The event reuses the session id, so sending the same session again gets a 409 from
            // the server rather than creating a second event.
            val evento = JSONObject()
                .put("id", s.getString("id"))
                .put("summary", (if (completo) "🍅" else "⏱") + " " + s.getString("tarefa"))
                .put(
                    "description",
                    "${s.getInt("minutos")} min de foco" + (if (completo) "" else " (interrompido)")
                )
                .put("start", JSONObject().put("dateTime", s.getString("inicio")))
                .put("end", JSONObject().put("dateTime", s.getString("fim")))
                .put("transparency", "transparent") // não marca o horário como ocupado
            // Reset for each session. It allows at most one calendar recreation per event before
            // the error is rethrown.
            var tentei = 0
            while (true) {
                try {
                    api(token, "$CAL/calendars/${q(cal)}/events", evento)
                    Registro.marcarEnviado(ctx, s.getString("id"))
                    break
                } catch (e: ErroHttp) {
                    if (e.codigo == 409) { // já existe (gravado numa tentativa anterior) — só marca
                        Registro.marcarEnviado(ctx, s.getString("id"))
                        break
                    }
                    // A 404 or 403 is taken to mean the cached calendar is gone or unusable. A new
                    // calendar is created and the same event is retried. Any other error ends the
                    // whole loop and leaves the remaining sessions pending.
                    if ((e.codigo == 404 || e.codigo == 403) && tentei == 0) {
                        cal = agenda(ctx, token, recriar = true)
                        tentei++
                    } else throw e
                }
            }
        }
        return Registro.pendentes(ctx).size
    }

    /** Títulos das tarefas pendentes do Tasks e dos eventos de hoje, sem repetição. */
    fun atividades(token: String): List<String> {
        // Keeps first-seen order and drops repeats. A task and an event both titled "Estudar"
        // appear once.
        val r = LinkedHashSet<String>()
        // Google Tasks: todas as listas, itens não concluídos.
        runCatching {
            // A failure anywhere in this block silently drops the rest of the Tasks results, but
            // the Calendar block below still runs.
            api(token, "$TASKS/users/@me/lists", params = mapOf("maxResults" to "100"))
                .optJSONArray("items")?.let { listas ->
                    for (i in 0 until listas.length()) {
                        val lid = listas.getJSONObject(i).getString("id")
                        api(
                            token,
                            "$TASKS/lists/${q(lid)}/tasks",
                            params = mapOf("showCompleted" to "false", "showHidden" to "false", "maxResults" to "100")
                        ).optJSONArray("items")?.let { itens ->
                            for (j in 0 until itens.length()) {
                                val t = itens.getJSONObject(j)
                                val titulo = t.optString("title").trim()
                                if (titulo.isNotEmpty() && t.optString("status") != "completed") r.add(titulo)
                            }
                        }
                    }
                }
        }
        // Google Calendar: eventos de hoje das agendas visíveis na grade.
        runCatching {
            // The window runs from midnight today to midnight tomorrow in the device's time zone.
            val ini = LocalDate.now().atStartOfDay(ZoneId.systemDefault())
            api(token, "$CAL/users/me/calendarList", params = mapOf("minAccessRole" to "reader"))
                .optJSONArray("items")?.let { agendas ->
                    for (i in 0 until agendas.length()) {
                        val c = agendas.getJSONObject(i)
                        // Skips calendars that are unselected or hidden, and the app's own
                        // calendar, which is matched by title.
                        if (!c.optBoolean("selected") || c.optBoolean("hidden") || c.optString("summary") == "Pomodoro") continue
                        api(
                            token, "$CAL/calendars/${q(c.getString("id"))}/events",
                            params = mapOf(
                                "timeMin" to ini.toOffsetDateTime().toString(),
                                "timeMax" to ini.plusDays(1).toOffsetDateTime().toString(),
                                "singleEvents" to "true",
                                "orderBy" to "startTime",
                                "maxResults" to "100"
                            )
                        ).optJSONArray("items")?.let { evs ->
                            for (j in 0 until evs.length()) {
                                val e = evs.getJSONObject(j)
                                val titulo = e.optString("summary").trim()
                                // Cancelled occurrences are left out. `singleEvents` expands
                                // recurring events into individual entries.
                                if (titulo.isNotEmpty() && e.optString("status") != "cancelled") r.add(titulo)
                            }
                        }
                    }
                }
        }
        return r.toList()
    }

    /** Tenta sincronizar em silêncio (sem aviso nem abrir tela). No-op se nunca conectou. */
    fun sincronizarEmSegundoPlano(ctx: Context) {
        // Does nothing until `marcarConectado` has run at least once.
        if (!conectado(ctx)) return
        // The thread keeps only the application context, not the caller's.
        val app = ctx.applicationContext
        Thread {
            // A null token, meaning consent is needed, sends nothing. Every exception is
            // swallowed, so pending sessions simply wait for the next attempt.
            runCatching { token(app)?.let { enviarPendentes(app, it) } }
        }.start()
    }
}
