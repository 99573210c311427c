/*
 * An exception that keeps the HTTP status code and formats the message as "HTTP code: message".
 */
package br.com.ralrino.pomodoro

class ErroHttp(val codigo: Int, mensagem: String) : Exception("HTTP $codigo: $mensagem")
