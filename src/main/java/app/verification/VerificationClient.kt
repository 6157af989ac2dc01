/*
 * Talks to a remote verification service over HTTP and keeps one verification key in the
 * activity's shared preferences between opening a link and fetching a token. Both activityRef and
 * clientKey must be assigned before use. initialize throws a PluginException when clientKey is
 * unset, and every path that touches preferences calls ensureActivity first. verifyWithLink saves
 * the key with a timestamp and stores the listener. getToken then exchanges a key for a token and
 * reports through errorListener, while fetchToken does the same from the saved key through a
 * callback. checkStatus deletes the saved key before asking the server, so a stored key is used
 * for one exchange only.
 */
package app.verification

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

object VerificationClient {
    /**
     * Weak, so this object does not keep a destroyed activity alive. ensureActivity turns a
     * cleared reference into an ActivityNotSet error, but reading the property before it is
     * assigned throws UninitializedPropertyAccessException.
     */
    lateinit var activityRef: WeakReference<Activity>
    lateinit var clientKey: String
    /**
     * Set by verifyWithLink together with verificationPending; nothing here reads or resets either
     * field.
     */
    var pendingVerificationKey:String?=null
    var verificationPending:Boolean=false
    /**
     * Holds the listener for a single flow: getToken reports once and then sets it to null, so a
     * later getToken without a new verifyWithLink reports to nobody.
     */
    var errorListener: ErrorListener? = null

    /**
     * Returns the response body, with each line followed by a newline, on a 2xx status, and null
     * for any other status or any exception. HTTP errors are only logged, and the only throw is
     * for an unset clientKey.
     */
    suspend fun initialize():String? {
        return if (::clientKey.isInitialized) {

            return try{
                withContext(Dispatchers.IO){
                val url = URL("https://api.otp-service.example/v1/sdk/initialize")
                val connection = url.openConnection() as HttpURLConnection
                connection.setRequestProperty("client-key", clientKey)
                connection.requestMethod = "GET"
                connection.setRequestProperty("Content-Type", "application/json")
                val responseCode = connection.responseCode
                val stream = if (responseCode in 200..299) {
                    connection.inputStream
                } else {
                    // errorStream can be null, so an empty stream lets the same read loop run for
                    // every status.
                    connection.errorStream ?: "".byteInputStream()
                }
                val reader = BufferedReader(InputStreamReader(stream))
                val responseBuilder = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    responseBuilder.append(line).append("\n")
                }
                reader.close()
                // Example: 401 logs the client-key message, 403 falls into 402..499 and logs as
                // Client, 503 logs as Server, and 302 reaches else and logs as Unknown.
                when (connection.responseCode) {
                    in 200..299 -> {
                        return@withContext responseBuilder.toString()
                    }

                    401 -> {
                        val exception = PluginException("Invalid client key, please check your client key", ErrorKind.Client)
                        Log.e("OtpClient", "Error: ${exception.message}, Type: ${exception.kind}")
                        return@withContext null
                    }

                    in 402..499 -> {
                        val exception = PluginException("${connection.responseMessage}, ${connection.responseCode}", ErrorKind.Client)
                        Log.e("OtpClient", "Error: ${exception.message}, Type: ${exception.kind}")
                        return@withContext null
                    }

                    in 500..599 -> {
                        val exception = PluginException("${connection.responseMessage}, ${connection.responseCode}", ErrorKind.Server)
                        Log.e("OtpClient", "Error: ${exception.message}, Type: ${exception.kind}")
                        return@withContext null
                    }

                    else -> {
                        val exception = PluginException("Unexpected error: ${connection.responseMessage}, ${connection.responseCode}", ErrorKind.Unknown)
                        Log.e("OtpClient", "Error: ${exception.message}, Type: ${exception.kind}")
                        return@withContext null
                    }

                }
            }
        } catch (e: Exception) {
            // Network and I/O failures end here and also yield null.
            Log.e("OtpClient", "Error: ${e.message}, Type: ${ErrorKind.Unknown}")
            return null
        }
        } else {
            throw PluginException("clientKey is not initialized", ErrorKind.ClientKeyNotSet)
        }
    }
    /**
     * Exchanges the key for the token field of the JSON body on a 2xx status. optString gives ""
     * when the field is absent, and callers also reject the text "null". Otherwise it throws a
     * PluginException of kind VerificationFailed (4xx), Server (5xx) or Unknown (other codes,
     * parse or network errors).
     */
    private suspend fun checkStatus(verificationKey: String): String {

        ensureActivity()
        // Clear the saved verification key before checking its status
        val activity = activityRef.get()!!

        // Because removal comes before the request, even a failed request leaves no stored key for
        // fetchToken to use.
        val sharedPref = activity.getSharedPreferences("QuataTor", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.remove("verification_key")
        editor.remove("verification_key_timestamp")
        editor.apply()

        // The request runs inline in this block and resumes exactly once with a Result; a failure
        // Result is rethrown to the caller.
        return suspendCancellableCoroutine { continuation ->
            try {
                val url = URL("https://api.otp-service.example/v1/sdk/token")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("verification-key",verificationKey)
                connection.setRequestProperty("platform", "Android")
                val responseCode = connection.responseCode
                val stream = if (responseCode in 200..299) {
                    connection.inputStream
                } else {
                    connection.errorStream ?: "".byteInputStream()
                }
                val reader = BufferedReader(InputStreamReader(stream))
                val responseBuilder = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    responseBuilder.append(line).append("\n")
                }
                reader.close()

                val result: Result<String> = when (connection.responseCode) {
                    in 200..299 -> {
                        // A 2xx body that is not JSON throws JSONException here, and the catch
                        // below turns it into an Unknown error.
                        val response = JSONObject(responseBuilder.toString())

                          Result.success(response.optString("token"))

                    }

                    in 400..499 -> {
                        Result.failure(PluginException("Verification failed", ErrorKind.VerificationFailed))
                    }

                    in 500..599 -> {
                        Result.failure(PluginException("Server error", ErrorKind.Server))
                    }

                    else -> {
                        Result.failure(PluginException("Unexpected error", ErrorKind.Unknown))
                    }
                }
                continuation.resumeWith(result)

            } catch (e: Exception) {
                continuation.resumeWith(Result.failure(PluginException(e.localizedMessage ?: e.message ?: "No Error Message", ErrorKind.Unknown)))
            }
        }
    }



    /**
     * Stores the key with the current time. loadSavedVerificationKey honours it only within the next five
     * minutes.
     */
    fun saveVerificationKey(verificationKey: String){
        // Throws ActivityNotSet when the activity reference has been cleared.
        ensureActivity()
        val activity = activityRef.get()!!
        val sharedPref = activity.getSharedPreferences("QuataTor", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()

        editor.putString("verification_key", verificationKey)
        // Stored in milliseconds since the epoch, the unit loadSavedVerificationKey subtracts
        // from.
        editor.putLong("verification_key_timestamp", System.currentTimeMillis())

        editor.apply()
    }

    /**
     * Reports success only for a non-empty token other than the text "null"; an empty token
     * becomes VerificationFailed. Thrown errors are passed on, keeping the kind of a
     * PluginException and using Unknown for anything else.
     */
    suspend fun getToken(verificationKey: String){
        try{
            val token=checkStatus(verificationKey)
            if(!token.isNullOrEmpty() && token!="null") {
                errorListener?.onSuccess(token)
            }else{
                errorListener?.onError(PluginException("Verification failed",ErrorKind.VerificationFailed))
            }
        }catch (e:PluginException){
            // Rebuilds the exception rather than forwarding it, keeping its kind and using "" when
            // it has no message.
            errorListener?.onError(PluginException(e.message ?: "",e.kind))
        }catch (e:Exception){

            errorListener?.onError(PluginException(e.message.toString(),ErrorKind.Unknown))

        }
        // Runs after every outcome, so each listener receives at most one answer.
        errorListener=null
    }

    /**
     * Applies the same token rule as getToken, but answers only through the callback. Null covers
     * a missing or expired saved key, an empty or "null" token, and any exception alike, so the
     * caller cannot tell these cases apart.
     */
    suspend fun fetchToken(callback: (String?) -> Unit) {
        try{
            val verificationKey=loadSavedVerificationKey()
            if(verificationKey!=null) {
                 val token=checkStatus(verificationKey)
                if(token.isNotEmpty() && token!="null"){
                    callback(token)
                }else{
                    callback(null)
                }
            }else {
                callback(null)
            }
        }catch (e:Exception){
            callback(null)
        }
    }

    private fun ensureActivity(){
        // The check itself reads activityRef, so an unassigned lateinit throws before this line
        // can raise ActivityNotSet.
        if (activityRef.get()==null) throw PluginException("Activity is null, Please first call init method",ErrorKind.ActivityNotSet)

    }
    /**
     * Returns the saved key when it was stored at most 300000 ms ago. Example: saved at 1000000
     * and read at 1300000 gives a difference of exactly 300000, so the key is returned; read at
     * 1300001, it has expired. With nothing saved the timestamp defaults to 0, the difference is
     * the whole clock value, and the else branch runs.
     */
    private  fun loadSavedVerificationKey(): String? {

        ensureActivity()
        val activity = activityRef.get()!!
        val sharedPref = activity.getSharedPreferences("QuataTor", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()

        val verificationKey=sharedPref.getString("verification_key", null)

        val timestamp = sharedPref.getLong("verification_key_timestamp", 0L)

        val currentTime = System.currentTimeMillis()

        return if (currentTime - timestamp <= 5 * 60 * 1000) {
             verificationKey
        } else {
            // The key has expired

            // Clear the stored key
            editor.clear()
            // clear() wipes every entry in this preferences file, not just the two key entries.
            editor.apply()

            null
        }
    }

    /**
     * Opens the verification link, in the named browser when it handles the link. The key is saved
     * and the state marked pending, so that resumePendingState answers [listener] once the user is
     * back.
     */
    fun verifyWithLink(url: String, verificationKey: String, browserPackageName: String, listener: ErrorListener) {
        // Saving first runs ensureActivity before any state changes, so a missing activity throws
        // with errorListener and the pending flags left untouched.
        saveVerificationKey(verificationKey)
        errorListener = listener
        pendingVerificationKey = verificationKey
        verificationPending = true
        val activity = activityRef.get()!!
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // When the check fails, the intent carries no package and the system picks whichever app
        // handles the link.
        if (canHandleUrl(activity, url, browserPackageName)) intent.setPackage(browserPackageName)
        activity.startActivity(intent)
    }

    /**
     * True only when the named package has an activity for this VIEW link; any exception counts as
     * false.
     */
    private fun canHandleUrl(context: Context, url: String, browserPackageName: String): Boolean {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

            // Explicitly set the package to check if it can handle the intent
            intent.setPackage(browserPackageName)

            if (intent.resolveActivity(context.packageManager) != null) {
                return true
            }
        } catch (e: Exception) {
        }
        return false
    }

}
