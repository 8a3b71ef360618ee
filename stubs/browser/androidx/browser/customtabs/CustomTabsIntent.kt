// Replacement for androidx.browser's CustomTabsIntent (not served here): only the members the SDK calls.
package androidx.browser.customtabs

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * An ACTION_VIEW intent that asks the browser to open the URL in a Custom Tab, with the start
 * animations to use when it is launched.
 */
class CustomTabsIntent private constructor(
    @JvmField val intent: Intent,
    private val startAnimationBundle: Bundle?
) {

    /** Opens [url] in the Custom Tab. */
    fun launchUrl(context: Context, url: Uri) {
        intent.data = url
        context.startActivity(intent, startAnimationBundle)
    }

    class Builder {
        private val intent = Intent(Intent.ACTION_VIEW)
        private var startAnimationBundle: Bundle? = null

        fun setShareState(shareState: Int): Builder = apply {
            intent.putExtra(EXTRA_SHARE_STATE, shareState)
        }

        fun setUrlBarHidingEnabled(enabled: Boolean): Builder = apply {
            intent.putExtra(EXTRA_ENABLE_URLBAR_HIDING, enabled)
        }

        fun setStartAnimations(context: Context, enterResId: Int, exitResId: Int): Builder = apply {
            startAnimationBundle = ActivityOptions.makeCustomAnimation(context, enterResId, exitResId).toBundle()
        }

        fun setExitAnimations(context: Context, enterResId: Int, exitResId: Int): Builder = apply {
            intent.putExtra(
                EXTRA_EXIT_ANIMATION_BUNDLE,
                ActivityOptions.makeCustomAnimation(context, enterResId, exitResId).toBundle()
            )
        }

        fun build(): CustomTabsIntent {
            // A Custom Tab intent always carries the session key, here without a session.
            intent.putExtras(Bundle().apply { putBinder(EXTRA_SESSION, null) })
            return CustomTabsIntent(intent, startAnimationBundle)
        }
    }

    companion object {
        private const val EXTRA_SESSION = "android.support.customtabs.extra.SESSION"
        private const val EXTRA_SHARE_STATE = "androidx.browser.customtabs.extra.SHARE_STATE"
        private const val EXTRA_ENABLE_URLBAR_HIDING = "android.support.customtabs.extra.ENABLE_URLBAR_HIDING"
        private const val EXTRA_EXIT_ANIMATION_BUNDLE = "android.support.customtabs.extra.EXIT_ANIMATION_BUNDLE"
        const val SHARE_STATE_OFF = 2
    }
}
