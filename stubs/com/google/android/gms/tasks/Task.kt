// Stand-in for Google Play services' Task and Tasks: only the members this app calls.
// The stand-in sign-in client answers at once, so a Task here is always complete and successful.
package com.google.android.gms.tasks

import java.util.concurrent.TimeUnit

/** Resultado já pronto de uma chamada do cliente de autorização. */
class Task<T>(private val resultado: T) {
    fun addOnSuccessListener(ouvinte: (T) -> Unit): Task<T> {
        // Runs the listener at once, on this thread; Play services calls it later, on the main
        // thread.
        ouvinte(resultado)
        return this
    }

    /** Nunca falha: o ouvinte não é chamado. */
    fun addOnFailureListener(ouvinte: (Exception) -> Unit): Task<T> = this

    internal fun resultado() = resultado
}

object Tasks {
    @JvmStatic
    fun <T> await(task: Task<T>, tempo: Long, unidade: TimeUnit): T = task.resultado()
}
