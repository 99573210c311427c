@file:JvmName("PomodoroKt")

package br.com.ralrino.pomodoro

import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

/** Fases da sessão. */
const val FOCO = "foco"
const val PAUSA = "pausa"
const val LONGA = "longa"

/**
 * Every phase needs an entry; rotuloFase uses getValue, which throws on a missing key.
 */
val NOMES = mapOf(FOCO to "Foco", PAUSA to "Pausa curta", LONGA to "Pausa longa")

/** Momento atual em ISO-8601, truncado em segundos. */
fun agoraIso(): String =
    OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()
