/*
 * Holds the Groq settings and derives readiness and a masked key from them.
 */
package com.obrilin.app.domain

data class AiSettings(
    val groqApiKey: String? = null,
    val groqModel: String = "llama-3.3-70b-versatile",
    val llmEnabled: Boolean = false,
) {
    val configured: Boolean get() = llmEnabled && !groqApiKey.isNullOrBlank()
    /**
     * For example, "abc12345" becomes "••••2345".
     */
    val maskedKey: String get() = groqApiKey
        ?.takeIf { it.isNotBlank() }
        ?.let { "••••${it.takeLast(4)}" }
        .orEmpty()
}
