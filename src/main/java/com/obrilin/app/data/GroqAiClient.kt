/*
 * Sends one chat request, made of a system message and a user message, to Groq's chat-completions
 * endpoint and returns the trimmed reply text. complete checks the key and builds the JSON body.
 * requestGroq then posts it with the key as a bearer token and returns the raw response body. The
 * class holds no state, and each call opens a new connection. Any non-2xx status becomes an
 * IllegalStateException that carries the response body.
 */
package com.obrilin.app.data

import com.obrilin.app.domain.AiSettings
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class GroqAiClient {
    fun complete(settings: AiSettings, system: String, user: String): String {
        // A null or blank key fails here, before any network call is made.
        val apiKey = settings.groqApiKey?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("Groq BYOK fehlt")
        // A blank model name falls back to the same default model that AiSettings uses.
        val payload = JSONObject()
            .put("model", settings.groqModel.ifBlank { "llama-3.3-70b-versatile" })
            .put("temperature", 0.35)
            .put("max_tokens", 520)
            .put(
                "messages",
                JSONArray()
                    .put(JSONObject().put("role", "system").put("content", system))
                    .put(JSONObject().put("role", "user").put("content", user)),
            )
        val response = requestGroq(payload, apiKey)
        // The reply is read from the first choice's message content. A missing choices array or an
        // empty one throws JSONException, while a missing content field gives an empty string.
        return JSONObject(response)
            .getJSONArray("choices")
            .getJSONObject(0)
            .getJSONObject("message")
            .optString("content")
            .trim()
    }

    private fun requestGroq(payload: JSONObject, apiKey: String): String {
        // The system property points runs and tests at a stand-in; the real endpoint is the default.
        val connection = URL(System.getProperty("obrilin.groq.url", GROQ_CHAT_URL)).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Authorization", "Bearer $apiKey")
        connection.doOutput = true
        connection.outputStream.use { output ->
            output.write(payload.toString().toByteArray(Charsets.UTF_8))
        }
        // HttpURLConnection caches the response code, so reading it twice does not resend the
        // request. Error bodies come from errorStream, which can be null and then yields empty
        // text.
        val responseText = if (connection.responseCode in 200..299) {
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } else {
            connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        }
        if (connection.responseCode !in 200..299) {
            throw IllegalStateException("Groq HTTP ${connection.responseCode}: $responseText")
        }
        return responseText
    }

    companion object {
        private const val GROQ_CHAT_URL = "https://api.groq.com/openai/v1/chat/completions"
    }
}
