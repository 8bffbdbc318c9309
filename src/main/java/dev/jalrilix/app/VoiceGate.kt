package dev.jalrilix.app

/**
 * Guarda la identidad activa de la sesión que está dictando. Cada selección abre una
 * generación nueva, así que un ticket de una generación anterior ya no es aceptado.
 */
class VoiceGate {
    data class Ticket(val generation: Long, val sessionId: String)

    private var generation = 0L
    private var sessionId: String? = null

    fun select(id: String?): Ticket? {
        // Bumped even for null, so clearing the selection also voids every earlier ticket.
        generation += 1
        sessionId = id
        return id?.let { Ticket(generation, it) }
    }

    fun accepts(ticket: Ticket): Boolean =
        ticket.generation == generation && ticket.sessionId == sessionId

    /**
     * Checks only the id and ignores generation.
     */
    fun acceptsSession(id: String): Boolean = id == sessionId
}
