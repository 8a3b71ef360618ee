package xyz.dorvevex.sdk

/**
 * Represents the status of an authentication request.
 */
public enum class AuthStatus {
    /**
     * The status of the authentication request is unknown.
     */
    UNKNOWN,

    /**
     * The authentication request was cancelled.
     */
    CANCELLED,

    /**
     * The authentication request was completed and data is available.
     */
    COMPLETED
}
