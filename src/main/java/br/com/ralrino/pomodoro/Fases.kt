/*
 * Names the three phase keys and their display labels, and turns a millisecond instant, now by
 * default, into an ISO-8601 timestamp with the system zone's offset, cut to whole seconds.
 */
package br.com.ralrino.pomodoro

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** Fases da sessão. */
const val FOCO = "foco"
const val PAUSA = "pausa"
const val LONGA = "longa"

/**
 * Every phase needs an entry; rotuloFase uses getValue, which throws on a missing key.
 */
val NOMES = mapOf(FOCO to "Foco", PAUSA to "Pausa curta", LONGA to "Pausa longa")

/** Momento atual (ou o dado em ms) em ISO-8601, truncado em segundos. */
fun agoraIso(ms: Long = System.currentTimeMillis()): String =
    OffsetDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).truncatedTo(ChronoUnit.SECONDS).toString()
