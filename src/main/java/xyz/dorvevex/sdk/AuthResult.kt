package xyz.dorvevex.sdk

/**
 * Represents the result of an authentication request.
 */
internal class AuthResult(
    /**
     * The status of the authentication request.
     */
    val authStatus: AuthStatus = AuthStatus.UNKNOWN,
    /**
     * The data returned by the authentication request.
     *
     * This will be null if the request was cancelled or not completed.
     */
    val authData: String?
)
