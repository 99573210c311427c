// Stand-in for the Google Calendar (calendar/v3) and Google Tasks (tasks/v1) servers, which can't
// be had here. Built on the JDK's own HTTP server, on loopback only, it serves just the calls that
// Google.kt makes and does their work on the data it holds: calendars with their events and task
// lists with their tasks, loaded from a JSON file (see google.json beside it) and changed by the
// app's calls. The app reaches it when the system property pomodoro.google is its address.
// Start: java ... servidorgoogle.ServidorGoogleKt <port, 0 picks a free one> <data file>
package servidorgoogle

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ServidorGoogle(private val dados: JSONObject, porta: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0)
    val endereco get() = "http://127.0.0.1:${http.address.port}"

    init {
        // Horários só com a hora ("09:30") são de hoje, para os dados de exemplo valerem todo dia.
        for (c in itens(dados, "calendars")) for (e in itens(c, "events")) for (k in listOf("start", "end")) {
            val q = e.optJSONObject(k) ?: continue
            val t = q.optString("dateTime")
            if (t.length in 4..8) q.put("dateTime", LocalDate.now().atTime(LocalTime.parse(t))
                .atZone(ZoneId.systemDefault()).toOffsetDateTime().toString())
        }
        http.createContext("/") { ex -> synchronized(dados) { responder(ex) } }
    }

    fun iniciar() = apply { http.start() }
    fun parar() = http.stop(0)

    private fun itens(o: JSONObject, chave: String): List<JSONObject> {
        val a = o.optJSONArray(chave) ?: JSONArray().also { o.put(chave, it) }
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    private fun agenda(id: String) = itens(dados, "calendars").find { it.optString("id") == id }

    private fun responder(ex: HttpExchange) {
        val (codigo, corpo) = try {
            // Any bearer token passes here, while Google's servers check the token and answer 401
            // when it is invalid or expired.
            if (ex.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
                401 to erro(401, "Login Required")
            } else {
                val partes = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
                val params = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                }
                val entrada = ex.requestBody.bufferedReader().readText()
                rota(ex.requestMethod, partes, params, if (entrada.isBlank()) JSONObject() else JSONObject(entrada))
            }
        } catch (e: Exception) {
            400 to erro(400, e.toString())
        }
        val bytes = corpo.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(codigo, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun erro(codigo: Int, mensagem: String) =
        JSONObject().put("error", JSONObject().put("code", codigo).put("message", mensagem))

    private fun lista(itens: List<JSONObject>) = JSONObject().put("items", JSONArray(itens))

    private fun rota(metodo: String, p: List<String>, params: Map<String, String>, corpo: JSONObject): Pair<Int, JSONObject> {
        val caminho = p.joinToString("/")
        return when {
            metodo == "GET" && caminho == "calendar/v3/users/me/calendarList" -> {
                // owner ⊂ writer ⊂ reader: pedir "reader" traz também as agendas em que se escreve.
                val minimo = PAPEIS.indexOf(params["minAccessRole"] ?: "freeBusyReader")
                200 to lista(itens(dados, "calendars").filter { PAPEIS.indexOf(it.optString("accessRole")) >= minimo }
                    .map { c -> JSONObject(c.toString()).apply { remove("events") } })
            }
            metodo == "POST" && caminho == "calendar/v3/calendars" -> {
                val nova = JSONObject(corpo.toString()).put("id", UUID.randomUUID().toString() + "@group.calendar.google.com")
                    .put("accessRole", "owner").put("selected", true).put("hidden", false)
                dados.getJSONArray("calendars").put(nova.put("events", JSONArray()))
                200 to JSONObject(nova.toString()).apply { remove("events") }
            }
            p.size == 5 && caminho.startsWith("calendar/v3/calendars/") && p[4] == "events" -> {
                val c = agenda(p[3]) ?: return 404 to erro(404, "Not Found")
                if (metodo == "POST") {
                    val id = corpo.optString("id").ifEmpty { UUID.randomUUID().toString().replace("-", "") }
                    if (itens(c, "events").any { it.optString("id") == id }) return 409 to erro(409, "The requested identifier already exists.")
                    corpo.put("id", id).put("status", corpo.optString("status").ifEmpty { "confirmed" })
                    c.getJSONArray("events").put(corpo)
                    200 to corpo
                } else {
                    val min = params["timeMin"]?.let(OffsetDateTime::parse)
                    val max = params["timeMax"]?.let(OffsetDateTime::parse)
                    // All matching events come back in one reply, always sorted by start; Google
                    // sorts by start only when orderBy=startTime is asked, and splits long results
                    // into pages with nextPageToken.
                    200 to lista(itens(c, "events").filter { (min == null || fim(it) > min) && (max == null || inicio(it) < max) }
                        .sortedBy { inicio(it) })
                }
            }
            metodo == "GET" && caminho == "tasks/v1/users/@me/lists" ->
                200 to lista(itens(dados, "taskLists").map { JSONObject(it.toString()).apply { remove("tasks") } })
            metodo == "GET" && p.size == 5 && caminho.startsWith("tasks/v1/lists/") && p[4] == "tasks" -> {
                val l = itens(dados, "taskLists").find { it.optString("id") == p[3] } ?: return 404 to erro(404, "Not Found")
                val todas = params["showCompleted"] != "false"
                200 to lista(itens(l, "tasks").filter { todas || it.optString("status") != "completed" })
            }
            else -> 404 to erro(404, "Not Found")
        }
    }

    /**
     * Google's all-day events carry start.date with no dateTime; here such an event makes
     * getString throw, and the catch in responder turns the whole request into a 400.
     */
    private fun inicio(e: JSONObject) = OffsetDateTime.parse(e.getJSONObject("start").getString("dateTime"))
    private fun fim(e: JSONObject) = OffsetDateTime.parse(e.getJSONObject("end").getString("dateTime"))

    companion object {
        val PAPEIS = listOf("freeBusyReader", "reader", "writer", "owner")
    }
}

fun main(args: Array<String>) {
    val servidor = ServidorGoogle(JSONObject(File(args[1]).readText()), args[0].toInt()).iniciar()
    println("Calendar/Tasks stand-in em ${servidor.endereco}: -Dpomodoro.google=${servidor.endereco}")
}
