/*
 * Lets tests act as a user would and read the result back as text. Every action goes through agir,
 * which runs it and then drains the main looper until the app's worker threads go quiet; tocar
 * turns a target string into a view click, a popup menu choice, an edit closed with Done or a
 * dialog button; esperar rewrites the saved state to fake elapsed time; tela and dialogo render
 * what is shown. respondido is the only state and, held in this object, outlives a single test.
 */
package br.com.ralrino.pomodoro

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu

/** O que uma pessoa faz na tela: tocar, digitar, escolher no menu ou no diálogo, e esperar a resposta. */
object Pessoa {
    private var respondido: Any? = null

    /** Faz a ação e espera as threads do app (a rede do Google) e o que elas mandaram à tela. */
    fun agir(acao: () -> Unit) {
        acao()
        var quietas = 0
        // At most 250 rounds of idle plus a 20 ms sleep; it returns after three quiet rounds in a
        // row, and after the last round it returns anyway without failing.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            val ocupadas = Thread.getAllStackTraces().keys.any {
                (it.name.startsWith("pool-") || it.name.startsWith("Thread-")) && it.state != Thread.State.WAITING && it.isAlive
            }
            quietas = if (ocupadas) 0 else quietas + 1
            if (quietas == 3) return
            Thread.sleep(20)
        }
    }

    /** Uma vista pelo id ("iniciar"), "tarefa=texto" com Concluir, ou um item do menu ou botão do diálogo pelo texto. */
    fun tocar(tela: Activity, alvo: String) = agir {
        val id = tela.resources.getIdentifier(alvo, "id", tela.packageName)
        // The menu is considered only when alvo is not a view id, so an id wins over a menu item
        // with the same title.
        val menu = ShadowPopupMenu.getLatestPopupMenu()?.takeIf { id == 0 }
        val item = menu?.let { m -> (0 until m.menu.size()).map { m.menu.getItem(it) }.find { it.title == alvo } }
        when {
            alvo.startsWith("tarefa=") -> tela.findViewById<TextView>(R.id.tarefa).apply {
                text = alvo.substringAfter('=')
                onEditorAction(EditorInfo.IME_ACTION_DONE)
            }
            id != 0 -> tela.findViewById<View>(id).performClick()
            item != null -> shadowOf(menu).onMenuItemClickListener.onMenuItemClick(item)
            else -> listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE)
                .mapNotNull { ShadowAlertDialog.getLatestAlertDialog()?.getButton(it) }
                .first { it.text == alvo }.performClick()
        }
    }

    /** Responde ao passo de consentimento do Google, se a tela o abriu. */
    fun consentir(tela: Activity, resultado: Int = Activity.RESULT_OK) {
        // The shadow keeps returning the last request, so the identity check keeps one request
        // from being answered twice.
        val pedido = shadowOf(tela).lastIntentSenderRequest?.takeIf { it !== respondido } ?: return
        respondido = pedido
        agir { shadowOf(tela).callOnActivityResult(pedido.requestCode, resultado, Intent()) }
    }

    /** O texto do diálogo aberto, se houver. */
    fun dialogo(): String? {
        val d = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } ?: return null
        // With a custom view, the first TextView text found depth-first; otherwise the dialog's
        // message.
        val corpo = (d.findViewById<View>(android.R.id.custom)?.let { achar(it) } ?: shadowOf(d).message)
        return "${shadowOf(d).title}\n$corpo"
    }

    private fun achar(v: View): CharSequence? = when (v) {
        is TextView -> v.text
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { achar(v.getChildAt(it)) }
        else -> null
    }

    private fun sugestoes(tela: Activity): String {
        val a = tela.findViewById<AutoCompleteTextView>(R.id.tarefa).adapter ?: return ""
        return "\nSugestões: " + (0 until a.count).joinToString(" · ") { "${a.getItem(it)}" }
    }

    /** A pessoa espera: o relógio da fase salva anda [ms] para frente. */
    fun esperar(ctx: Context, ms: Long) {
        val s = Pomodoro.ler(ctx)
        // Moving fimMs and desdeMs back together keeps the phase length while making time look
        // elapsed: with 25 minutes left, waiting 25 minutes puts fimMs at now, so the phase is
        // due.
        s.fimMs -= ms
        s.desdeMs -= ms
        // commit writes synchronously, so the next read sees the rewound state.
        ctx.getSharedPreferences("pomodoro", Context.MODE_PRIVATE).edit().putString("estado", s.json()).commit()
    }

    /** O que a tela principal mostra agora. */
    fun tela(tela: Activity): String {
        fun t(id: Int) = tela.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text else "" }
        return listOf(t(R.id.relogio), t(R.id.fase), t(R.id.ciclo), t(R.id.tempo), "Atividade: " + t(R.id.tarefa),
            "[${t(R.id.iniciar)}] [${t(R.id.pular)}] [${t(R.id.parar)}]", t(R.id.totais), t(R.id.aviso))
            .joinToString("\n") + sugestoes(tela) + (dialogo()?.let { "\n--- diálogo ---\n$it" } ?: "")
    }
}
