/*
 * Sends HTTP requests on a background thread through one shared OkHttp client and reports each
 * outcome through an HTTPResponse callback. httpRequest builds the request, sends it as a POST, a
 * DELETE or otherwise the builder's default GET, and reads the body as text. Only a 200 response
 * with a readable body reaches respond, on the UI thread; every other outcome calls error.
 */
package com.zenralor.microbot

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

object HTTPService {

    interface HTTPResponse {
        fun respond(response: String)
        fun error(error: Error)
    }

    fun httpRequest(
        url: String,
        method: String,
        source: String,
        token: String,
        body: String,
        callback: HTTPResponse
    ) {
        Log.v("HTTP Service", "Try http request, url: $url ,body: $body, method: $method")
        doAsync {
            val request = Request.Builder().url(url)
            // URLs containing "json" go out without Authorization or Src headers, even when a
            // token or source is given.
            if (!url.contains("json")) {
                if (token.isNotEmpty()) {
                    request.addHeader("Authorization", "Bearer $token")
                }
                if (source.isNotEmpty()) {
                    request.addHeader("Src", source)
                }
            }
            when {
                // The method match ignores case, so "post" works; any other method leaves a GET,
                // and body is then unused.
                method.toUpperCase() == "POST" -> {
                    request.post(
                        RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"), body
                        )
                    ).addHeader("Accept", "application/json")
                        .addHeader("gzip", "Content-Encoding")
                }
                method.toUpperCase() == "DELETE" -> {
                    request.delete()
                }
            }
            // A network or timeout failure yields null and ends in the error of the last branch.
            val response = try {
                Log.v("HTTPService", "Try do request for url: $url")
                client.newCall(request.build()).execute()
            } catch (e: Exception) {
                Log.w("HTTPService", "Failed to request for $url", e)
                null
            }

            val info = response?.body()?.string()
            // A failed call or unreadable body leaves info null, so both cases fall to the
            // empty-body branch.
            if (response != null && info != null) {
                if (response.code() == 200) {
                    uiThread { callback.respond(info) }
                } else {
                    Log.w(
                        "HTTPService",
                        "Received response, but error.\nurl: $url ($method)\nbody: $info\ncode: ${response.code()}"
                    )
                    // Unlike the other error path, this callback runs on the background thread,
                    // not through uiThread.
                    callback.error(Error("Server error"))
                }
            } else {
                Log.w("HTTPService", "Received response, but body is empty.")
                uiThread { callback.error(Error("Server error")) }
            }
        }
    }

    /**
     * Every request shares this client, which waits up to 60 seconds each to connect, write and
     * read.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS).build()

}
