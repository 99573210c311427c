package br.com.ralrino.pomodoro

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.os.SystemClock
import android.widget.RemoteViews

/**
 * Widget de tela inicial: fase, ciclo, tempo, atividade, totais
 * e os três botões de controle.
 */
class WidgetPomodoro : AppWidgetProvider() {

  override fun onUpdate(ctx: Context, gerenciador: AppWidgetManager, ids: IntArray) {
    atualizarTodos(ctx)
  }

  companion object {
    /** Repinta todos os widgets adicionados, a partir do estado salvo. */
    fun atualizarTodos(ctx: Context) {
      val am = AppWidgetManager.getInstance(ctx)
      val ids = am.getAppWidgetIds(ComponentName(ctx, WidgetPomodoro::class.java))
      // With no widgets placed, the state is never read.
      if (ids.isEmpty()) return

      val s = Pomodoro.ler(ctx)
      val views = RemoteViews(ctx.packageName, R.layout.widget)
      // Position within a set of four; feitos 6 shows ●●○○.
      val ciclo = s.feitos % Pomodoro.CICLO

      views.setTextViewText(R.id.w_fase, Pomodoro.rotuloFase(s))
      views.setTextColor(
          R.id.w_fase,
          ctx.getColor(if (s.fase == FOCO) R.color.foco else R.color.pausa))
      views.setTextViewText(R.id.w_ciclo, "●".repeat(ciclo) + "○".repeat(Pomodoro.CICLO - ciclo))

      // Cronômetro do sistema: conta sozinho, sem precisar de atualização.
      // Parado, soma 999 ms ao tempo exibido.
      val base = if (s.rodando) SystemClock.elapsedRealtime() + s.restante()
        else SystemClock.elapsedRealtime() + s.restante() + 999L
      // Base is the moment the countdown reaches zero; when not running, the chronometer stays
      // frozen.
      views.setChronometer(R.id.w_tempo, base, null, s.rodando)
      // In countdown mode the display shows base minus the current time.
      views.setChronometerCountDown(R.id.w_tempo, true)

      views.setTextViewText(R.id.w_tarefa, s.tarefa.ifBlank { "Sem atividade" })
      views.setTextViewText(R.id.w_totais, Registro.textoTotais(ctx))
      views.setTextViewText(R.id.w_iniciar, Pomodoro.rotuloIniciar(s))
      // Skipping only works during focus; otherwise the button is disabled and dimmed.
      views.setBoolean(R.id.w_pular, "setEnabled", s.fase == FOCO)
      views.setFloat(R.id.w_pular, "setAlpha", if (s.fase == FOCO) 1f else 0.4f)

      // Toque na área → abre o app. Cada botão → uma ação.
      views.setOnClickPendingIntent(R.id.w_raiz, Avisos.abrirApp(ctx))
      views.setOnClickPendingIntent(
          R.id.w_iniciar, Avisos.acao(ctx, Receptor.ALTERNAR, 40))
      views.setOnClickPendingIntent(
          R.id.w_pular, Avisos.acao(ctx, Receptor.PULAR, 41))
      views.setOnClickPendingIntent(
          R.id.w_parar, Avisos.acao(ctx, Receptor.PARAR, 42))

      // The same views go to every instance, so all show identical state.
      am.updateAppWidget(ids, views)
    }
  }
}
