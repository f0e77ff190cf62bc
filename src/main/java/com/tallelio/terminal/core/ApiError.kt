/*
 * A sealed exception hierarchy tags API failures so callers can branch exhaustively with when;
 * each case passes a user-facing message to Exception.
 */
package com.tallelio.terminal.core

/** Error taxonomy for the API layer. */
sealed class ApiError(message: String) : Exception(message) {
    object BadUrl : ApiError("Bad URL.")
    object Empty : ApiError("Empty response.")
    object Decoding : ApiError("Unexpected response from server.")
    object Unauthorized : ApiError("Your session has expired. Please sign in again.")
    /**
     * Falls back to a generic network text when the wrapped throwable has no localized message.
     */
    class Transport(val underlying: Throwable) : ApiError(underlying.localizedMessage ?: "Network error.")
    class Http(val code: Int) : ApiError("Server error ($code).")
    class Server(val msg: String) : ApiError(msg)
    /**
     * An empty msg is swapped for a default maintenance notice.
     */
    class Maintenance(val msg: String) : ApiError(msg.ifEmpty { "The platform is under maintenance." })

    val errorDescription: String get() = message ?: "Request failed."
}
