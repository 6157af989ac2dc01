package quatator.otp

import app.verification.VerificationClient

suspend fun resumePendingState() {
    if (VerificationClient.initialized) {
        // Cleared first, so later calls skip this until initialized is set again.
        VerificationClient.initialized = false

        VerificationClient.token?.let {
            VerificationClient.getToken(it)
        }
    }
}
