/*
 * Checks SDK pieces that need no auth flow: the Android platform's name and package, UUIDs from
 * getCrypto, the URL-safe Base64 helpers, resume, and BrowserPicker. Each test builds what it
 * needs and shares no state with the others. The picker test first asks with no browsers at all,
 * then registers two browser packages on the shadow package manager and gives only one of them the
 * Custom Tabs service.
 */
package xyz.dorvevex.sdk

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SdkBasicsTest {

    @Test
    fun platformFacts() {
        val platform = getPlatform(AppContext(Robolectric.buildActivity(Activity::class.java).get()))
        assertEquals("Android ${Build.VERSION.SDK_INT}", platform.name)
        // Under Robolectric the test app runs with the library's own package name.
        assertEquals("xyz.dorvevex.sdk", platform.packageName)
        val first = getCrypto().uuid()
        // 36 characters is the hyphenated 8-4-4-4-12 UUID form, and two calls must give different
        // values.
        assertEquals(36, first.length)
        assertNotEquals(first, getCrypto().uuid())
    }

    @Test
    fun urlSafeBase64RoundTrips() {
        // Encoded lengths 4, 8, 6 and 7, with '/' and '+' in the plain Base64 of the last two.
        for (text in listOf("abc", "abcdef", "~~~?", "ab?~~")) {
            val encoded = text.encodeBase64UrlSafe()
            // Neither '+', '/' nor '=' padding may appear, which makes the text fit in a URL
            // parameter as it is.
            assertFalse(encoded, encoded.any { it in "+/=" })
            assertEquals(text, encoded.decodeBase64UrlSafe())
        }
    }

    @Test
    fun resumeIsForIosOnly() {
        // On Android, resume() throws with exactly this message.
        val error = assertThrows(Exception::class.java) { DorveVex.resume("app://auth") }
        assertEquals("resume() should only be called on iOS", error.message)
    }

    @Test
    fun browserPickerTakesTheBrowserThatSupportsCustomTabs() {
        val packageManager = RuntimeEnvironment.getApplication().packageManager
        // With no browser installed, there is nothing to pick.
        assertNull(BrowserPicker.getBestBrowserPackage(null, packageManager))

        val shadow = shadowOf(packageManager)
        for (browser in listOf("org.plain.browser", "org.tabs.browser")) {
            val activity = ComponentName(browser, "$browser.Main")
            shadow.addActivityIfNotPresent(activity)
            shadow.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("https")
            })
        }
        val service = ComponentName("org.tabs.browser", "org.tabs.browser.Tabs")
        shadow.addServiceIfNotPresent(service)
        shadow.addIntentFilterForService(service, IntentFilter("android.support.customtabs.action.CustomTabsService"))

        // Both packages open https links, but only org.tabs.browser answers the Custom Tabs
        // service action, so the picker skips org.plain.browser whichever of the two is the
        // default.
        assertEquals("org.tabs.browser", BrowserPicker.getBestBrowserPackage(null, packageManager))
    }
}
