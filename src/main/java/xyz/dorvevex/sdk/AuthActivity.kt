/*
 * Runs the browser sign-in round trip: startBrowserAuth puts the URL in an extra and starts the
 * activity, the first onResume opens it in a Custom Tab, and a later onResume decides the outcome.
 * A redirect back arrives through onNewIntent, whose setIntent exposes its data URI to that later
 * onResume; coming back without one counts as a cancel. The saved intentLaunched flag separates
 * the first resume from the returning one, and each result path delivers an AuthResult and then
 * finishes.
 */
package xyz.dorvevex.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.browser.customtabs.CustomTabsIntent

internal open class AuthActivity : Activity() {

    private val TAG = "AuthActivity"

    /**
     * False until the Custom Tab has been opened; restored in onCreate so a recreated activity
     * does not open the tab a second time.
     */
    private var intentLaunched = false

    // region - activity overrides

    override fun onNewIntent(intent: Intent?) {
        Log.d(TAG, "New intent received")
        super.onNewIntent(intent)
        // Replacing the stored intent is what lets onResume read the redirect data; without it,
        // getIntent would still return the launching intent.
        setIntent(intent)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "Activity result received")
        // Any result code other than RESULT_CANCELED counts as completion, even when data is null.
        val authenticationResult = if (resultCode == RESULT_CANCELED) {
            AuthResult(AuthStatus.CANCELLED, null)
        } else {
            AuthResult(AuthStatus.COMPLETED, data?.dataString)
        }

        deliverAuthenticationResult(authenticationResult)

        // close the activity
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(EXTRA_INTENT_LAUNCHED, intentLaunched)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedInstanceState?.apply {
            intentLaunched = getBoolean(EXTRA_INTENT_LAUNCHED, false)
        }
    }

    override fun onResume() {
        Log.d(TAG, "Auth activity resumed")
        super.onResume()

        val authenticationIntent = intent

        // make sure we have been launched with the proper extras
        if (!intentLaunched && authenticationIntent.extras == null) {
            Log.e(TAG, "AuthActivity was launched without extras. Make sure to use the proper launch method.")
            finish()
            return
        }

        // if the authentication intent was not launched, do it now
        if (!intentLaunched) {
            val authUrl = authenticationIntent.getStringExtra(EXTRA_AUTH_URL)
            Log.d(TAG, "Authenticating with $authUrl")
            // Set before launching so the resume that follows the tab closing takes the result
            // path instead of opening another tab.
            intentLaunched = true
            launchAuthenticationIntent(authUrl!!)
            return
        }

        // no returned data means the auth was cancelled
        val looksCancelled = authenticationIntent.data == null
        // Example: the user closes the tab without a redirect, so the intent is still the
        // launching one with only extras, data is null, and the result is CANCELLED.
        if (looksCancelled) {
            Log.d(TAG, "No result found, cancelling auth")
            setResult(RESULT_CANCELED)
        }

        // if all is good proceed with the result
        val authenticationResult = if (looksCancelled) {
            AuthResult(AuthStatus.CANCELLED, null)
        } else {
            AuthResult(
                AuthStatus.COMPLETED,
                authenticationIntent.dataString
            )
        }

        deliverAuthenticationResult(authenticationResult)

        // close the activity
        finish()
    }

    // endregion

    private fun launchAuthenticationIntent(
        authUrl: String,
    ) {
        val builder = CustomTabsIntent.Builder()

        builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF)
        builder.setUrlBarHidingEnabled(true)

        builder.setStartAnimations(this, R.anim.slide_up, android.R.anim.fade_out)
        builder.setExitAnimations(this, android.R.anim.fade_in, R.anim.slide_down)

        val customTabsIntent = builder.build()

        // open the tab in the best available browser
        customTabsIntent.intent.setPackage(BrowserPicker.getBestBrowserPackage(null, packageManager))
        customTabsIntent.launchUrl(this, Uri.parse(authUrl))
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal open fun deliverAuthenticationResult(result: AuthResult) {
        BrowserAuthManager.completeAuth(result)
    }

    companion object {

        const val EXTRA_AUTH_URL = "xyz.dorvevex.sdk.EXTRA_AUTH_URL"

        /**
         * Instance-state key for intentLaunched; it stays private, unlike EXTRA_AUTH_URL.
         */
        private const val EXTRA_INTENT_LAUNCHED = "xyz.dorvevex.sdk.EXTRA_INTENT_LAUNCHED"

        @JvmStatic
        internal fun startBrowserAuth(context: Context, url: String) {
            val intent = Intent(context, AuthActivity::class.java)
            intent.putExtra(EXTRA_AUTH_URL, url)
            // reuse an existing AuthActivity instead of stacking a new one on top
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(intent)
        }

    }
}
