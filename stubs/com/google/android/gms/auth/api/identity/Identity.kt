// Stand-in for Google's sign-in client (Identity's authorization API), which can't be had here.
// Only the members this app calls. It keeps the grant in the app's own preferences, so the grant
// survives a restart: before any grant, authorize answers a result that needs the consent step;
// getAuthorizationResultFromIntent (the consent step's answer) records the grant and answers an
// access token; once granted, authorize answers that token directly.
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import java.util.UUID

class AuthorizationRequest(val requestedScopes: List<Scope>) {
    class Builder {
        private var escopos: List<Scope> = emptyList()
        fun setRequestedScopes(escopos: List<Scope>) = apply { this.escopos = escopos }
        fun build() = AuthorizationRequest(escopos)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class AuthorizationResult(val accessToken: String?, val pendingIntent: PendingIntent?) {
    fun hasResolution() = pendingIntent != null
}

class AuthorizationClient(private val ctx: Context) {
    private fun prefs() = ctx.getSharedPreferences("google_autorizacao", Context.MODE_PRIVATE)

    fun authorize(pedido: AuthorizationRequest): Task<AuthorizationResult> {
        val token = prefs().getString("token", null)
        if (token != null) return Task(AuthorizationResult(token, null))
        // O passo de consentimento; quem hospeda o app responde a ele em onActivityResult.
        val consentimento = PendingIntent.getActivity(
            ctx, 0, Intent(CONSENTIMENTO).setPackage(ctx.packageName), PendingIntent.FLAG_IMMUTABLE,
        )
        return Task(AuthorizationResult(null, consentimento))
    }

    /**
     * Ignores the intent and always stores and returns a fresh random token, unlike Google's
     * client, which reads the result the consent screen returned in that intent.
     */
    fun getAuthorizationResultFromIntent(dados: Intent?): AuthorizationResult {
        val token = UUID.randomUUID().toString()
        prefs().edit().putString("token", token).apply()
        return AuthorizationResult(token, null)
    }

    companion object {
        const val CONSENTIMENTO = "com.google.android.gms.auth.CONSENTIMENTO"
    }
}

object Identity {
    @JvmStatic
    fun getAuthorizationClient(ctx: Context) = AuthorizationClient(ctx.applicationContext)
}
