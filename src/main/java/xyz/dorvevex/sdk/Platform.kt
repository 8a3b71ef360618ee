/*
 * Host abstraction: name, package name, and browser auth that may return no session.
 */
package xyz.dorvevex.sdk

interface Platform {
    val name: String
    fun startBrowserAuth(url: String): BrowserAuthSession?
    val packageName: String;
}
