package xyz.dorvevex.sdk

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Chooses the browser that opens the auth page in a Custom Tab.
 */
internal object BrowserPicker {

    private const val ACTION_CUSTOM_TABS_SERVICE = "android.support.customtabs.action.CustomTabsService"

    /**
     * Returns the default browser for https links when it supports Custom Tabs, else the first
     * installed browser that does, else null. [allowedPackages], when not null, limits the choice.
     */
    fun getBestBrowserPackage(allowedPackages: List<String>?, packageManager: PackageManager): String? {
        val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://")).addCategory(Intent.CATEGORY_BROWSABLE)
        val defaultBrowser = packageManager.resolveActivity(viewIntent, 0)?.activityInfo?.packageName
        val browsers = packageManager.queryIntentActivities(viewIntent, PackageManager.MATCH_ALL)
            .map { it.activityInfo.packageName }

        return (listOfNotNull(defaultBrowser) + browsers).distinct().firstOrNull { browser ->
            (allowedPackages == null || browser in allowedPackages) &&
                packageManager.resolveService(Intent(ACTION_CUSTOM_TABS_SERVICE).setPackage(browser), 0) != null
        }
    }
}
