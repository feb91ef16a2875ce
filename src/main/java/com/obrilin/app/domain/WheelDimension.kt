/*
 * Fixed set of eight wheel dimensions, each pairing a German label with an emoji.
 */
package com.obrilin.app.domain

enum class WheelDimension(val label: String, val emoji: String) {
    HEALTH("Gesundheit", "💪"),
    CAREER("Beruf", "🎯"),
    WEALTH("Finanzen", "💎"),
    RELATIONSHIPS("Beziehungen", "🤝"),
    GROWTH("Wachstum", "🌱"),
    FUN("Freude", "✨"),
    ENVIRONMENT("Umfeld", "🏡"),
    SPIRIT("Sinn", "🧭")
}
