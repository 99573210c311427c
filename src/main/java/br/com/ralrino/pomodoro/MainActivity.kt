package br.com.ralrino.pomodoro

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView

import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity

import java.time.LocalDateTime
import java.util.concurrent.Executors

/**
 * Tela principal: relógio do sistema, cronômetro do Pomodoro, ciclo de quatro,
 * tarefa com sugestões do Google e os totais.
 *
 * A contagem fica no [Pomodoro]; esta tela redesenha, a cada segundo, o tempo
 * que falta.
 */
class MainActivity : Activity() {

    private lateinit var tvRelogio: TextView
    private lateinit var tvFase: TextView
    private lateinit var tvCiclo: TextView
    private lateinit var tvTempo: TextView
    private lateinit var tvTotais: TextView
    private lateinit var tvAviso: TextView
    private lateinit var tarefa: AutoCompleteTextView
    private lateinit var btIniciar: Button
    private lateinit var btPular: Button
    private val PEDIDO_GOOGLE = 1
    private val relogio = Handler(Looper.getMainLooper())

    private val tique = object : Runnable {
        override fun run() {
            val estado = Pomodoro.ler(this@MainActivity)
            // Fase que venceu sem ter sido encerrada é encerrada aqui.
            if (estado.rodando && estado.restante() <= 0L) {
                Pomodoro.fimDaFase(this@MainActivity)
            }
            desenhar()
            // The runnable posts itself again each second. onPause removes it, so each onResume
            // starts exactly one chain.
            relogio.postDelayed(this, 1000)
        }
    }

    override fun onCreate(estadoSalvo: Bundle?) {
        super.onCreate(estadoSalvo)
        setContentView(R.layout.activity_main)
        Avisos.criarCanais(this)

        tvRelogio = findViewById(R.id.relogio)
        tvFase = findViewById(R.id.fase)
        tvCiclo = findViewById(R.id.ciclo)
        tvTempo = findViewById(R.id.tempo)
        tvTotais = findViewById(R.id.totais)
        tvAviso = findViewById(R.id.aviso)
        tarefa = findViewById(R.id.tarefa)
        btIniciar = findViewById(R.id.iniciar)
        btPular = findViewById(R.id.pular)

        // The field starts with the task saved in Pomodoro's state, so it survives the screen
        // being recreated.
        tarefa.setText(Pomodoro.ler(this).tarefa)

        // As sugestões do campo aparecem ao tocar nele.
        tarefa.setOnClickListener {
            // Suggestions only exist after carregarAtividades has set an adapter. Before that,
            // tapping the field shows nothing.
            if (tarefa.adapter != null) tarefa.showDropDown()
        }
        tarefa.setOnItemClickListener { _, _, _, _ -> guardarTarefa() }
        // Concluir o que foi digitado no teclado (sem recorrer ao menu).
        tarefa.setOnEditorActionListener { _, acao, _ ->
            if (acao == EditorInfo.IME_ACTION_DONE) guardarTarefa()
            // Returning false leaves the action unconsumed, so the keyboard's default handling
            // still runs after the task is saved.
            false
        }

        btIniciar.setOnClickListener {
            Pomodoro.alternar(this, tarefa.text.toString())
            esconderTeclado()
            desenhar()
        }
        btPular.setOnClickListener {
            Pomodoro.pular(this)
            desenhar()
        }
        findViewById<Button>(R.id.parar).setOnClickListener {
            Pomodoro.parar(this)
            desenhar()
        }
        // A linha do cronômetro também conduz: tocar nela inicia, pausa ou retoma
        // o pomodoro, como o botão "Iniciar"/"Pausar".
        tvTempo.setOnClickListener {
            Pomodoro.alternar(this, tarefa.text.toString())
            desenhar()
        }
        findViewById<View>(R.id.menu).setOnClickListener { abrirMenu(it) }
        findViewById<View>(R.id.fechar).setOnClickListener { fecharApp() }

        // Android 13+: o app pede permissão para mostrar notificações.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2)
        }
    }

    override fun onResume() {
        super.onResume()
        Avisos.silenciar(this)
        Pomodoro.religar(this)
        // This is paired with removeCallbacks in onPause. Without that removal, every resume would
        // add another chain and the screen would redraw several times per second.
        relogio.post(tique)
        if (Google.conectado(this)) {
            carregarAtividades()
            Google.sincronizarEmSegundoPlano(this)
        } else {
            aviso("Para gravar no Google Agenda: menu ⋮ › Conectar ao Google.")
        }
    }

    override fun onPause() {
        super.onPause()
        relogio.removeCallbacks(tique)
        // Guarda a tarefa digitada ao sair da tela.
        guardarTarefa()
    }

    private fun guardarTarefa() {
        Pomodoro.definirTarefa(this, tarefa.text.toString())
    }

    private fun esconderTeclado() {
        val gestor = getSystemService(InputMethodManager::class.java)
        gestor.hideSoftInputFromWindow(tarefa.windowToken, 0)
        tarefa.clearFocus()
    }

    private fun desenhar() {
        val estado = Pomodoro.ler(this)
        val agora = LocalDateTime.now()
        tvRelogio.text = String.format(
            "%s %02d/%02d/%d  %02d:%02d:%02d",
            SEMANA[agora.dayOfWeek.value - 1],
            agora.dayOfMonth, agora.monthValue, agora.year,
            agora.hour, agora.minute, agora.second
        )

        // Rounds the remaining milliseconds up to whole seconds, so the display reaches 00:00 only
        // when the time is really over. For example, 1 ms shows 00:01, 1500 ms shows 00:02, and 0
        // shows 00:00.
        val segundos = (estado.restante() + 999) / 1000
        tvTempo.text = String.format("%02d:%02d", segundos / 60, segundos % 60)

        tvFase.text = Pomodoro.rotuloFase(estado)
        tvFase.setTextColor(getColor(
            if (estado.fase == FOCO) R.color.foco else R.color.pausa
        ))

        // Fills one dot per pomodoro finished in the current cycle of four. For example, feitos =
        // 6 gives ●●○○, and at every multiple of four all dots are empty again.
        val noCiclo = estado.feitos % Pomodoro.CICLO
        tvCiclo.text = "●".repeat(noCiclo) + "○".repeat(Pomodoro.CICLO - noCiclo)

        btIniciar.text = Pomodoro.rotuloIniciar(estado)
        // Skipping only applies during focus. In breaks the button stays visible but is disabled
        // and dimmed.
        btPular.isEnabled = estado.fase == FOCO
        btPular.alpha = if (estado.fase == FOCO) 1f else 0.4f

        tvTotais.text = Registro.textoTotais(this)
    }

    /** Mostra (ou limpa, se vazio) o recado no painel. */
    private fun aviso(texto: String = "") {
        tvAviso.text = texto
        tvAviso.visibility = if (texto.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Roda uma chamada de rede fora da thread principal; uma falha vira recado no painel. */
    private fun emSegundoPlano(trabalho: () -> Unit) {
        // Network work runs on one background thread, in the order it was asked for, so the notice
        // of the send that follows loading the suggestions is the one left. Any view change has to
        // go through runOnUiThread, and any exception becomes a notice instead of crashing the app.
        FILA.execute {
            try {
                trabalho()
            } catch (e: Exception) {
                runOnUiThread {
                    aviso("Sem conexão com o Google (${e.javaClass.simpleName}); os minutos ficam guardados.")
                }
            }
        }
    }

    private fun carregarAtividades() {
        emSegundoPlano {
            val token = Google.token(this)
            // Without a token, no request is made and the user is told to reconnect.
            if (token == null) {
                runOnUiThread { aviso("Autorização do Google expirou: menu ⋮ › Conectar ao Google.") }
                return@emSegundoPlano
            }
            val titulos = Google.atividades(token)
            runOnUiThread {
                tarefa.setAdapter(
                    ArrayAdapter(
                        this, android.R.layout.simple_dropdown_item_1line, titulos
                    )
                )
                aviso()
            }
        }
    }

    private fun conectarGoogle() {
        Identity.getAuthorizationClient(this).authorize(Google.pedido)
            .addOnSuccessListener { resultado ->
                val pedido = resultado.pendingIntent
                // If the account is already authorized, there is nothing to resolve and the result
                // is used directly.
                if (resultado.hasResolution() && pedido != null) {
                    // Usuário vê a tela de login/consentimento e volta no onActivityResult.
                    startIntentSenderForResult(pedido.intentSender, PEDIDO_GOOGLE, null, 0, 0, 0)
                } else {
                    conectou(resultado)
                }
            }
            .addOnFailureListener { aviso("Não consegui conectar ao Google: ${it.message}") }
    }

    private fun conectou(resultado: AuthorizationResult) {
        // Without an access token the account is not marked as connected, and no notice appears.
        if (resultado.accessToken == null) return
        Google.marcarConectado(this)
        aviso()
        carregarAtividades()
        // Envia agora os registros que ficaram pendentes.
        emSegundoPlano {
            val token = Google.token(this)
            // A missing token counts as 0, which clears the notice.
            val enviados = token?.let { Google.enviarPendentes(this, it) } ?: 0
            runOnUiThread {
                aviso(if (enviados > 0) "$enviados registro(s) ainda não enviados." else "")
            }
        }
    }

    @Deprecated("Activity sem AndroidX")
    override fun onActivityResult(pedido: Int, resultado: Int, dados: Intent?) {
        super.onActivityResult(pedido, resultado, dados)
        // Only the result of the Google authorization started in conectarGoogle is handled here.
        if (pedido != PEDIDO_GOOGLE) return
        if (resultado != RESULT_OK) {
            aviso("Conexão com o Google cancelada.")
            return
        }
        // Reading the result from the intent can throw. runCatching turns that into a notice
        // instead of a crash.
        runCatching {
            Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(dados)
        }.onSuccess(::conectou)
         .onFailure { aviso("Não consegui conectar ao Google: ${it.message}") }
    }

    /** Menu de apoio, na ordem do dia a dia: ler o registro, atualizar os
     *  eventos, abrir o calendário, conectar — e, por último, Sobre. */
    private fun abrirMenu(ancora: View) {
        val menu = PopupMenu(this, ancora)
        val opcoes = listOf<Pair<String, () -> Unit>>(
            "Relatório de minutos" to { mostrarRelatorio() },
            "Atualizar tarefas e eventos" to { carregarAtividades() },
            "Abrir Google Agenda" to {
                startActivity(Intent(
                    Intent.ACTION_VIEW, Uri.parse("https://calendar.google.com/")
                ))
            },
            (if (Google.conectado(this)) "Reconectar ao Google" else "Conectar ao Google")
                to { conectarGoogle() },
            "Sobre" to { mostrarSobre() },
        )
        // The item id is the index into opcoes, which lets the click listener find the action
        // through itemId. The list order is also the menu order.
        opcoes.forEachIndexed { indice, (titulo, _) -> menu.menu.add(0, indice, indice, titulo) }
        menu.setOnMenuItemClickListener {
            opcoes[it.itemId].second()
            true
        }
        menu.show()
    }

    /**
     * Encerra o app. Com o pomodoro parado, sem suspensão e na fase de foco, sai
     * direto; senão pede confirmação, com a opção de parar ou deixar contando.
     */
    private fun fecharApp() {
        val estado = Pomodoro.ler(this)
        // A confirmation is asked for whenever closing would leave something pending: a running
        // timer, a suspended one, or any phase other than focus.
        if (estado.rodando || Pomodoro.suspenso(estado) || estado.fase != FOCO) {
            AlertDialog.Builder(this)
                .setTitle("Fechar o Papi Pomodoro?")
                .setMessage(
                    "${NOMES.getValue(estado.fase)} em andamento. \"Parar e fechar\" zera o tempo " +
                    "(os minutos de foco ficam gravados); \"Deixar contando\" fecha a tela e " +
                    "continua na notificação."
                )
                .setPositiveButton("Parar e fechar") { _, _ ->
                    Pomodoro.parar(this); finishAndRemoveTask()
                }
                .setNeutralButton("Deixar contando") { _, _ -> finishAndRemoveTask() }
                .setNegativeButton("Cancelar", null)
                .show()
        } else {
            // Nada em andamento: sai direto, sem confirmação.
            finishAndRemoveTask()
        }
    }

    /** Janela com o relatório de minutos do registro local. */
    private fun mostrarRelatorio() {
        val texto = TextView(this).apply {
            text = Registro.relatorio(this@MainActivity)
            typeface = Typeface.MONOSPACE
            textSize = 13f
            setTextIsSelectable(true)
            // setPadding takes pixels, not dp, so the visual margin changes with screen density.
            setPadding(48, 32, 48, 16)
        }
        AlertDialog.Builder(this)
            .setTitle("Minutos trabalhados")
            .setView(ScrollView(this).apply { addView(texto) })
            .setPositiveButton("Fechar", null)
            .show()
    }

    /** Tela "Sobre": crédito e vínculos do app, em janela simples. */
    private fun mostrarSobre() {
        val texto = TextView(this).apply {
            text = Html.fromHtml(
                "<b>Versão 1.3</b><br><br>\n" +
                "App de foco pela técnica Pomodoro: 25 minutos de foco, pausas de 5 e 15 minutos,\n" +
                "alarme no fim de cada fase, widget e registro no Google Agenda.<br><br>\n" +
                "Desenvolvido por <b>Fulano de Tal</b><br>\n" +
                "Laboratório Exemplo · Cidade Exemplo (UF)<br><br>\n" +
                "Site: <a href=\"${SITE}/\">www.pomodoro-app.example</a><br>\n" +
                "Novas versões: <a href=\"${SITE}/pomodoro/\">pomodoro-app.example/pomodoro</a><br>\n" +
                "Contato: <a href=\"mailto:${CONTATO}\">${CONTATO}</a><br><br>\n" +
                "<small>Grátis e sem anúncios. O app não tem servidor próprio: o registro fica no celular\n" +
                "e, se você conectar o Google, só na sua conta.</small>",
                Html.FROM_HTML_MODE_COMPACT
            )
            // Without this movement method, the links in the HTML text are displayed but cannot be
            // tapped.
            movementMethod = LinkMovementMethod.getInstance()
            textSize = 15f
            setPadding(56, 24, 56, 8)
        }
        AlertDialog.Builder(this)
            .setTitle("Papi-Pomodoro")
            .setIcon(R.mipmap.ic_launcher)
            .setView(ScrollView(this).apply { addView(texto) })
            .setPositiveButton("Fechar", null)
            .setNeutralButton("Abrir o site") { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$SITE/")))
            }
            .show()
    }

    private companion object {
        const val SITE = "https://www.pomodoro-app.example"
        const val CONTATO = "contato@pomodoro-app.example"
        val FILA = Executors.newSingleThreadExecutor()
    }
}
