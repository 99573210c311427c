/*
 * Builds and posts the Pomodoro's two notifications on two channels: a low-importance ongoing
 * countdown and a high-importance alarm that keeps sounding. Both posting methods first recreate
 * the channels. Each notification opens MainActivity when tapped, and its buttons send broadcasts
 * to Receptor through acao. Each kind is posted under its own fixed id, so a new post replaces the
 * previous one and cancelling that id removes it.
 */
package br.com.ralrino.pomodoro

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager

/**
 * Notificações do Pomodoro.
 *   • ID 1 — contador:  contínua (chrono enquanto roda + botões alternar/pausar/parar)
 *   • ID 2 — alarme:    alta prioridade, som+vibração, silenciável
 */
object Avisos {
    private const val CANAL_ALARME = "alarme"
    private const val CANAL_CONTADOR = "contador"
    private const val ID_CONTADOR = 1
    private const val ID_ALARME = 2
    /** O alerta pode tocar na ausência da pessoa, mas não ecoa para sempre. */
    private const val DURACAO_ALARME = 60_000L

    /**
     * The manager is looked up on every call, so the object keeps no state.
     */
    private fun nm(ctx: Context) = ctx.getSystemService(NotificationManager::class.java)

    fun criarCanais(ctx: Context) {
        // If the device has no default alarm sound, the default notification sound is used
        // instead.
        val som = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val alarme = NotificationChannel(CANAL_ALARME, "Alarme do fim do foco e da pausa", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Toca até silenciar quando o foco ou a pausa terminam"
            setSound(som, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
            enableVibration(true)
            // The pattern starts with no delay, then gives three 600 ms buzzes separated by 400 ms
            // pauses.
            vibrationPattern = longArrayOf(0, 600, 400, 600, 400, 600)
        }
        val contador = NotificationChannel(CANAL_CONTADOR, "Contagem em andamento", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Mostra o tempo restante com os botões do Pomodoro"
            setShowBadge(false)
        }
        // Creating a channel that already exists does no harm, so posting methods can call this
        // every time. Android does not apply later changes to sound or vibration on a channel that
        // already exists.
        nm(ctx).createNotificationChannels(listOf(alarme, contador))
    }

    fun abrirApp(ctx: Context): PendingIntent = PendingIntent.getActivity(ctx, 10,
        Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * The request code keeps PendingIntents apart. The alarm's delete intent (21) and its button
     * (22) both send SILENCIAR, but they stay separate intents because their codes differ.
     */
    fun acao(ctx: Context, acao: String, codigo: Int): PendingIntent = PendingIntent.getBroadcast(ctx, codigo,
        Intent(ctx, Receptor::class.java).setAction(acao),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** Dispara o alarme. */
    fun tocarAlarme(ctx: Context, titulo: String, corpo: String) {
        criarCanais(ctx)
        val notif = Notification.Builder(ctx, CANAL_ALARME)
            .setSmallIcon(R.drawable.ic_notificacao)
            .setContentTitle(titulo).setContentText(corpo)
            .setCategory(Notification.CATEGORY_ALARM)
            .setContentIntent(abrirApp(ctx))
            // "Silenciar" e deslizar a notificação param o som/vibração (ação de broadcast).
            .setDeleteIntent(acao(ctx, Receptor.SILENCIAR, 21))
            .addAction(Notification.Action.Builder(null, "🔕 Silenciar", acao(ctx, Receptor.SILENCIAR, 22)).build())
            .setAutoCancel(true)
            .setTimeoutAfter(DURACAO_ALARME)
            .build()
        // The sound and vibration repeat until the notification is dismissed, silenced or removed
        // by the 60 s timeout.
        notif.flags = notif.flags or Notification.FLAG_INSISTENT  // insiste até ser cancelada
        // Any exception from posting is dropped, and the alarm is simply not shown.
        runCatching { nm(ctx).notify(ID_ALARME, notif) }
    }

    /** Cala o alarme removendo a notificação dele. */
    fun silenciar(ctx: Context) { nm(ctx).cancel(ID_ALARME) }

    /** Existe um alarme tocando agora? */
    fun alarmeTocando(ctx: Context) = nm(ctx).activeNotifications.any { it.id == ID_ALARME }

    /** Atualiza(ou remove) a notificação-relógio conforme o estado. */
    fun atualizarContador(ctx: Context, s: Estado) {
        // Estado inicial, parado e sem início registrado: remove a notificação.
        if (!s.rodando && s.fase == FOCO && s.inicio == null && s.restanteMs == Pomodoro.DURACAO.getValue(FOCO)) {
            // A fresh Estado() matches every condition above, so an untouched timer shows no
            // notification.
            nm(ctx).cancel(ID_CONTADOR)
            return
        }
        criarCanais(ctx)
        // For example, 125 400 ms left gives t = 125, which the paused title shows as "02:05".
        val t = s.restante() / 1000
        val b = Notification.Builder(ctx, CANAL_CONTADOR)
            .setSmallIcon(R.drawable.ic_notificacao)
            .setContentTitle(NOMES.getValue(s.fase) + if (s.rodando) "" else " · suspenso em %02d:%02d".format(t / 60, t % 60))
            .setContentText(s.tarefa.ifBlank { "Sem atividade" })
            .setContentIntent(abrirApp(ctx))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(s.rodando)                 // countDown só faz sentido rodando
            .addAction(Notification.Action.Builder(null, Pomodoro.rotuloIniciar(s), acao(ctx, Receptor.ALTERNAR, 30)).build())
        // The skip-to-break button appears only during the focus phase.
        if (s.fase == FOCO) b.addAction(Notification.Action.Builder(null, "☕ Pausar", acao(ctx, Receptor.PULAR, 31)).build())
        b.addAction(Notification.Action.Builder(null, "⏹ Parar", acao(ctx, Receptor.PARAR, 32)).build())
        // While running, the system counts down to fimMs. When paused, the time stays frozen in
        // the title instead.
        if (s.rodando) b.setWhen(s.fimMs).setUsesChronometer(true).setChronometerCountDown(true)
        runCatching { nm(ctx).notify(ID_CONTADOR, b.build()) }
    }
}
