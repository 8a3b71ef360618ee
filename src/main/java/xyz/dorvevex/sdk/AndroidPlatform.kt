/*
 * Android Platform backed by the app context; browser auth is handed to AuthActivity, so
 * startBrowserAuth returns no session object.
 */
package xyz.dorvevex.sdk

import android.os.Build

class AndroidPlatform(private val appContext: AppContext) : Platform {
    override val name: String = "Android ${Build.VERSION.SDK_INT}"

    override fun startBrowserAuth(url: String): BrowserAuthSession? {
        AuthActivity.startBrowserAuth(appContext.context, url)
        return null
    }

    override val packageName: String
        get() = appContext.context.packageName
}
