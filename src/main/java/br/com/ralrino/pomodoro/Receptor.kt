/*
 * Routes each broadcast by its action string: FIM, the action agendar puts on the phase alarm,
 * goes to fimDaFase, which advances only a running phase that is nearly spent. The others stop,
 * skip, toggle or silence, and unknown actions do nothing.
 */
package br.com.ralrino.pomodoro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Recebe o fim das fases e os comandos de parar, pular, alternar e silenciar.
 */
class Receptor : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            FIM -> Pomodoro.fimDaFase(ctx)
            PARAR -> Pomodoro.parar(ctx)
            PULAR -> Pomodoro.pular(ctx)
            ALTERNAR -> Pomodoro.alternar(ctx)
            SILENCIAR -> Avisos.silenciar(ctx)
        }
    }

    companion object {
        /**
         * Must match the action agendar sets on the alarm intent, or the phase never ends on time.
         */
        const val FIM = "br.com.ralrino.pomodoro.FIM"
        const val PARAR = "br.com.ralrino.pomodoro.PARAR"
        const val PULAR = "br.com.ralrino.pomodoro.PULAR"
        const val ALTERNAR = "br.com.ralrino.pomodoro.ALTERNAR"
        const val SILENCIAR = "br.com.ralrino.pomodoro.SILENCIAR"
    }
}
