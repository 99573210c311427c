/*
 * Creates one WidgetPomodoro instance through the AppWidgetManager shadow and reads its rendered
 * views, checking the stopped labels and the phase colour, then clicks its buttons through
 * Pessoa.agir and checks that each click shows in the widget and that its root opens MainActivity.
 */
package br.com.ralrino.pomodoro

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** O widget da tela inicial mostra o estado e conduz o pomodoro pelos seus botões. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val id = widgets.createWidgets(WidgetPomodoro::class.java, R.layout.widget, 1).single()

    /**
     * getViewFor gives the widget's views as currently rendered, so each read sees the latest
     * update.
     */
    private fun vista(id: Int): View = widgets.getViewFor(this.id).findViewById(id)
    private fun texto(id: Int) = (vista(id) as TextView).text.toString()
    private fun tocar(id: Int) = Pessoa.agir { vista(id).performClick() }

    @Test
    fun mostraOEstadoEConduzPelosBotoes() {
        assertEquals(listOf("Foco · parado", "○○○○", "Sem atividade", "▶ Iniciar"),
            listOf(texto(R.id.w_fase), texto(R.id.w_ciclo), texto(R.id.w_tarefa), texto(R.id.w_iniciar)))
        assertEquals(app.getColor(R.color.foco), (vista(R.id.w_fase) as TextView).currentTextColor)
        tocar(R.id.w_iniciar)
        assertEquals("Foco" to "⏸ Suspender", texto(R.id.w_fase) to texto(R.id.w_iniciar))
        tocar(R.id.w_pular)
        assertEquals("Pausa curta", texto(R.id.w_fase))
        assertEquals(app.getColor(R.color.pausa), (vista(R.id.w_fase) as TextView).currentTextColor)
        // Pular is disabled during the break, as on the main screen.
        assertEquals(false, vista(R.id.w_pular).isEnabled)
        tocar(R.id.w_parar)
        assertEquals("Foco · parado", texto(R.id.w_fase))
        assertEquals("Hoje: 0 min · 0 🍅    Semana: 0 min", texto(R.id.w_totais))
        tocar(R.id.w_raiz)
        // Touching the widget's root starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
