package com.mireto.companion

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mireto.companion.data.Vault

/**
 * The signed-in Mireto account: the access token the web sign-in hands back through the
 * `mireto://login` redirect, and the user it belongs to. Both live in the [vault], so they stay
 * on this install; an empty value means none.
 */
class Account(private val vault: Vault) {
    private var accessToken by mutableStateOf(vault.get(TOKEN)?.takeIf { it.isNotEmpty() })

    /** The signed-in user's id, or null when signed out or not told. */
    var userId by mutableStateOf(vault.get(USER)?.takeIf { it.isNotEmpty() })
        private set

    /** Whether a token is held; observed by the screens. */
    val signedIn: Boolean get() = accessToken != null

    /** The access token for the cloud services, or null when signed out. */
    suspend fun token(): String? = accessToken

    /**
     * Takes the token and user from a sign-in redirect. False when the redirect carries no token,
     * which leaves the account as it was.
     */
    fun complete(uri: Uri): Boolean {
        val token = uri.getQueryParameter(TOKEN)?.takeIf { it.isNotBlank() } ?: return false
        val user = uri.getQueryParameter(USER)?.takeIf { it.isNotBlank() }
        vault.put(TOKEN, token)
        vault.put(USER, user.orEmpty())
        accessToken = token
        userId = user
        return true
    }

    /** Forgets the token and the user. */
    fun signOut() {
        vault.put(TOKEN, "")
        vault.put(USER, "")
        accessToken = null
        userId = null
    }

    private companion object {
        // The redirect's query names, which are also the vault keys.
        const val TOKEN = "accessToken"
        const val USER = "userId"
    }
}
