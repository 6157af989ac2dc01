/*
 * Carries a failure's message and ErrorKind, and the listener through which a verification reports
 * one token or one error.
 */
package app.verification

enum class ErrorKind { Client, Server, Unknown, ClientKeyNotSet, VerificationFailed, ActivityNotSet }

class PluginException(message: String, val kind: ErrorKind) : Exception(message)

/** Gets the one result of a verification that VerificationClient.getToken checks. */
interface ErrorListener {
    fun onSuccess(token: String)
    fun onError(exception: PluginException)
}
