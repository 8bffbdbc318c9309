/*
 * Holds one pending item of a session and the questions it asks.
 */
package dev.jalrilix.app

data class Pending(val id: String, val title: String, val detail: String, val questions: List<Question>)
