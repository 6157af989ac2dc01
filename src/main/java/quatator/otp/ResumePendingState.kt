/*
 * When a verification is pending, clears the flag and asks VerificationClient for the token of the
 * stored pending key, if there is one.
 */
package quatator.otp

import app.verification.VerificationClient

suspend fun resumePendingState() {
    if (VerificationClient.verificationPending) {
        // Cleared first, so later calls skip this until verificationPending is set again.
        VerificationClient.verificationPending = false

        VerificationClient.pendingVerificationKey?.let {
            VerificationClient.getToken(it)
        }
    }
}
