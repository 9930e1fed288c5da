/*
 * Host stand-in for the system credential service and the Google account on the device: a
 * Robolectric shadow of android.credentials.CredentialManager (named in robolectric.properties).
 * getCredential answers with a Google ID-token credential for the account a run sets, or as
 * cancelled by the user when none is set, as the account picker would.
 */
package com.weltevia.host

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val signedIn = account
        if (signedIn == null) {
            executor.execute {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "No account chosen"))
            }
            return
        }
        val audience = request.credentialOptions.firstNotNullOfOrNull { option ->
            option.credentialRetrievalData.keySet().firstOrNull { it.endsWith("SERVER_CLIENT_ID") }
                ?.let { option.credentialRetrievalData.getString(it) }
        }.orEmpty()
        val google = GoogleIdTokenCredential(
            signedIn.email, signedIn.idToken(audience), signedIn.displayName, null, null, null, null,
        )
        val credential = Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, google.data)
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    companion object {
        /** The Google account the picker offers; null makes the user cancel. HostRule clears it. */
        @JvmStatic
        @Volatile
        var account: GoogleAccount? = null
    }
}
