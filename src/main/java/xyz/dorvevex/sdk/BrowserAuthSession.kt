package xyz.dorvevex.sdk

/**
 * An interface representing an ongoing authentication session.
 *
 * This interface can be used to finish the authentication session programmatically whenever using
 * a [Platform] that requires this interface to do so.
 */
interface BrowserAuthSession {

    /**
     * Finish the authentication session.
     */
    fun finish()
}
