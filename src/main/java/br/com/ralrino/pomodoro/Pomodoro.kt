package br.com.ralrino.pomodoro

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build

/** Regras do pomodoro. O estado fica nas preferências e é reaplicado a cada mudança. */
object Pomodoro {

    const val CICLO = 4
    val MINUTO = 60_000L

    /**
     * Durations in ms, e.g. FOCO is 25 × 60_000 = 1_500_000. getValue throws for any phase missing
     * from this map.
     */
    val DURACAO = mapOf(FOCO to 25 * MINUTO, PAUSA to 5 * MINUTO, LONGA to 15 * MINUTO)

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("pomodoro", Context.MODE_PRIVATE)

    fun ler(ctx: Context): Estado = Estado.de(prefs(ctx).getString("estado", null))

    private fun gravar(ctx: Context, s: Estado) =
        prefs(ctx).edit().putString("estado", s.json()).apply()

    /**
     * Counts only running focus time, up to the phase's end even when it is handled late, then moves
     * desdeMs to that moment, so repeated calls never count the same interval twice.
     */
    private fun acumular(s: Estado) {
        if (s.rodando && s.fase == FOCO) {
            val agora = minOf(System.currentTimeMillis(), s.fimMs)
            s.trabalhadoMs += agora - s.desdeMs
            s.desdeMs = agora
        }
    }

    /** Só vira registro o que durou pelo menos um minuto. */
    private fun fecharFoco(ctx: Context, s: Estado, completo: Boolean) {
        acumular(s)
        val inicio = s.inicio
        // Focus shorter than one minute is dropped, but inicio and the worked time are still reset
        // below.
        if (inicio != null && s.trabalhadoMs >= MINUTO) {
            // A running focus ends where acumular stopped counting (desdeMs), not when handled.
            val fim = agoraIso(if (s.rodando) s.desdeMs else System.currentTimeMillis())
            Registro.registrar(ctx, inicio, fim, s.trabalhadoMs, s.tarefa, completo)
            Google.sincronizarEmSegundoPlano(ctx)
        }
        s.inicio = null
        s.trabalhadoMs = 0
    }

    private fun comecar(s: Estado, fase: String) {
        s.fase = fase
        s.restanteMs = DURACAO.getValue(fase)
        s.rodando = false
    }

    /** Inicia ou suspende a fase atual; a tarefa só é trocada com o cronômetro parado. */
    fun alternar(ctx: Context, tarefa: String? = null) {
        Avisos.silenciar(ctx)
        val s = ler(ctx)
        // The task changes only while stopped, so a running focus keeps the task it started with.
        if (tarefa != null && !s.rodando) s.tarefa = tarefa.trim()
        iniciarOuPausar(s)
        aplicar(ctx, s)
    }

    private fun iniciarOuPausar(s: Estado) {
        val agora = System.currentTimeMillis()
        if (s.rodando) {
            acumular(s)
            // Freezes the time left at the pause moment; resuming rebuilds fimMs from it.
            s.restanteMs = s.restante(agora)
            s.rodando = false
        } else {
            if (s.fase == FOCO) {
                // inicio is set only on the first start, so a record spans every suspension of the
                // same focus.
                if (s.inicio == null) s.inicio = agoraIso()
                s.desdeMs = agora
            }
            // E.g. 1_500_000 ms left started at t gives fimMs = t + 1_500_000.
            s.fimMs = agora + s.restanteMs
            s.rodando = true
        }
    }

    /** Parado, mas com parte da fase já consumida. */
    fun suspenso(s: Estado): Boolean =
        !s.rodando && s.restanteMs < DURACAO.getValue(s.fase)

    fun rotuloIniciar(s: Estado): String = when {
        s.rodando -> "⏸ Suspender"
        suspenso(s) -> "▶ Continuar"
        else -> "▶ Iniciar"
    }

    fun rotuloFase(s: Estado): String =
        NOMES.getValue(s.fase) + when {
            s.rodando -> ""
            suspenso(s) -> " · suspenso"
            else -> " · parado"
        }

    /** Muda a atividade em curso sem resetar o foco. Durante a pausa apenas vale para o próximo foco. */
    fun definirTarefa(ctx: Context, tarefa: String) {
        val s = ler(ctx)
        if (s.tarefa == tarefa.trim()) return
        s.tarefa = tarefa.trim()
        gravar(ctx, s)
        Avisos.atualizarContador(ctx, s)
        WidgetPomodoro.atualizarTodos(ctx)
    }

    /** Chamado ao fim da fase; só avança se a fase estiver rodando e praticamente esgotada. */
    fun fimDaFase(ctx: Context) {
        val s = ler(ctx)
        // A 500 ms margin accepts an alarm that fires slightly early; a repeated or stale FIM is
        // ignored.
        if (!s.rodando || s.restante() > 500) return
        proxima(ctx, s, natural = true)
    }

    /** “Parar” fecha o foco em curso e volta a um foco novo. */
    fun parar(ctx: Context) {
        Avisos.silenciar(ctx)
        val s = ler(ctx)
        if (s.fase == FOCO) fecharFoco(ctx, s, completo = false)
        comecar(s, FOCO)
        aplicar(ctx, s)
    }

    fun pular(ctx: Context) {
        Avisos.silenciar(ctx)
        val s = ler(ctx)
        // Skipping acts only in focus. The focus is recorded as incomplete and not added to
        // feitos.
        if (s.fase == FOCO) proxima(ctx, s, natural = false)
    }

    private fun proxima(ctx: Context, s: Estado, natural: Boolean) {
        if (s.fase == FOCO) {
            fecharFoco(ctx, s, completo = natural)
            if (natural) s.feitos += 1
            // Only natural ends count, so the 4th, 8th, … completed focus gets the long break.
            comecar(s, if (natural && s.feitos % CICLO == 0) LONGA else PAUSA)
            // Breaks start on their own; a new focus waits for the user, since comecar leaves it
            // stopped.
            iniciarOuPausar(s)
            if (natural) Avisos.tocarAlarme(
                ctx, "Pomodoro concluído 🍅",
                "Hora da pausa de ${DURACAO.getValue(s.fase) / MINUTO} minutos.",
            )
        } else {
            comecar(s, FOCO)
            if (natural) Avisos.tocarAlarme(ctx, "Fim da pausa", "Toque em Iniciar para o próximo foco.")
        }
        aplicar(ctx, s)
    }

    /**
     * Reaplica o estado salvo. Se a fase já terminou sem que o alarme tenha sido tratado,
     * encerra-a agora.
     */
    fun religar(ctx: Context) {
        val s = ler(ctx)
        if (s.rodando && s.restante() <= 0) fimDaFase(ctx) else aplicar(ctx, s)
    }

    private fun aplicar(ctx: Context, s: Estado) {
        // State is saved before the alarm, counter and widgets read it.
        gravar(ctx, s)
        agendar(ctx, s)
        Avisos.atualizarContador(ctx, s)
        WidgetPomodoro.atualizarTodos(ctx)
    }

    /** Usa AlarmClock quando alarmes exatos são permitidos; caso contrário, um alarme inexato. */
    private fun agendar(ctx: Context, s: Estado) {
        val alarms = ctx.getSystemService(AlarmManager::class.java)
        // Same request code and action every time, so cancel matches the earlier alarm and at most
        // one is pending.
        val fim = PendingIntent.getBroadcast(
            ctx, 0,
            Intent(ctx, Receptor::class.java).setAction(Receptor.FIM),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Cancel first, so pausing or stopping leaves no alarm.
        alarms.cancel(fim)
        if (!s.rodando) return
        try {
            // Before Android S, exact alarms need no permission check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()) {
                alarms.setAlarmClock(AlarmManager.AlarmClockInfo(s.fimMs, Avisos.abrirApp(ctx)), fim)
            } else {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, s.fimMs, fim)
            }
        } catch (_: SecurityException) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, s.fimMs, fim)
        }
    }
}
