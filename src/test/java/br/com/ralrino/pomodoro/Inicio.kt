/*
 * Serves the fixture in stubs/google.json through ServidorGoogle and publishes its address in
 * pomodoro.google before the app starts, then takes the activity class from the launch intent
 * instead of naming MainActivity. After each step it answers any new consent request, so a step
 * that connects to Google completes the grant.
 */
package br.com.ralrino.pomodoro

import android.app.Activity
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import servidorgoogle.ServidorGoogle

/**
 * O início do app, como o Android o faz: o Robolectric, hospedeiro aqui, cria e retoma a atividade
 * de abertura do manifesto, com o substituto do Google (stubs/) no ar, e imprime a tela principal.
 * Não é teste da suíte: `mvn -q test -Dtest=Inicio`, com -Dpassos="iniciar;menu;Relatório de minutos"
 * para tocar, em ordem, no que uma pessoa tocaria.
 */
@RunWith(RobolectricTestRunner::class)
class Inicio {
    @Test
    fun abrir() {
        // The path is relative to the working directory, so the run has to start from the project
        // root.
        val servidor = ServidorGoogle(JSONObject(File("stubs/google.json").readText())).iniciar()
        System.setProperty("pomodoro.google", servidor.endereco)
        val app = RuntimeEnvironment.getApplication()
        val abertura = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(abertura.component!!.className) as Class<out Activity>
        lateinit var tela: Activity
        Pessoa.agir { tela = Robolectric.buildActivity(classe, abertura).setup().get() }
        // Without the passos property no step runs; blank entries between semicolons are skipped.
        for (passo in System.getProperty("passos", "").split(';').filter { it.isNotBlank() }) {
            Pessoa.tocar(tela, passo.trim())
            Pessoa.consentir(tela)
            println("> ${passo.trim()}")
        }
        println(Pessoa.tela(tela))
        servidor.parar()
    }
}
