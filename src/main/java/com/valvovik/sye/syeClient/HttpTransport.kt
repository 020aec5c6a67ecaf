package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.logging.Logger2
import com.valvovik.sye.syeClient.util.LogCategories
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The HTTP transport the native code uses for its requests. Each request runs on a background
 * thread, so the native caller is not blocked, and its result goes back through a
 * [NativeHttpResultHandler] bound to the native callback pointer.
 */
class HttpTransport : IHTTPTransportWrapper {

    override fun doGET(url: String, httpResultHandlerPointer: Long) {
        executor.execute {
            deliver(httpResultHandlerPointer, request("GET", url, emptyMap(), null))
        }
    }

    override fun doPOST(url: String, headersJsonMap: String, body: String, httpResultHandlerPointer: Long) {
        executor.execute {
            val headers = try {
                parseHeaders(headersJsonMap)
            } catch (e: JSONException) {
                Logger2.warn(tag, "POST $url: headers are not a JSON object: ${e.message}")
                emptyMap()
            }
            deliver(httpResultHandlerPointer, request("POST", url, headers, body))
        }
    }

    private fun deliver(httpResultHandlerPointer: Long, result: Result) {
        NativeHttpResultHandler(httpResultHandlerPointer).deliverResult(result.body, result.code)
    }

    /**
     * A response body with its HTTP status. A request that got no response at all has code 0 and
     * no body.
     */
    internal class Result(val body: String?, val code: Int)

    companion object {
        private const val tag = "SyeHttpTransport"
        private const val TIMEOUT_MILLIS = 10_000

        private val logger = Logger2.configureTag(tag, LogCategories.LogCategory.Transport)

        /**
         * Shared by every transport, so the threads outlive the short-lived transports the native
         * factory creates.
         */
        private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "SyeHttpTransport").apply { isDaemon = true }
        }

        @Throws(JSONException::class)
        private fun parseHeaders(headersJsonMap: String): Map<String, String> {
            if (headersJsonMap.isEmpty()) {
                return emptyMap()
            }
            val json = JSONObject(headersJsonMap)
            val headers = LinkedHashMap<String, String>()
            for (name in json.keys()) {
                headers[name] = json.getString(name)
            }
            return headers
        }

        /**
         * Runs one request and reads the whole response. The body of an error status is read from
         * the error stream, so the native side sees what the server said.
         */
        internal fun request(method: String, url: String, headers: Map<String, String>, body: String?): Result {
            var connection: HttpURLConnection? = null
            return try {
                connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = method
                connection.connectTimeout = TIMEOUT_MILLIS
                connection.readTimeout = TIMEOUT_MILLIS
                for ((name, value) in headers) {
                    connection.setRequestProperty(name, value)
                }
                if (body != null) {
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = connection.responseCode
                val stream: InputStream? = if (code >= 400) connection.errorStream else connection.inputStream
                val responseBody = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
                Result(responseBody, code)
            } catch (e: IOException) {
                Logger2.warn(tag, "$method $url failed: ${e.message}")
                Result(null, 0)
            } finally {
                connection?.disconnect()
            }
        }
    }
}
