package dev.jalrilix.app

/**
 * A secret question's answer is masked while it is typed.
 */
data class Question(val id: String, val question: String, val options: List<String>, val isSecret: Boolean)
