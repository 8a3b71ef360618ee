package xyz.dorvevex.sdk

import android.content.Context

/**
 * Holds the app's Android [Context], which the SDK uses to start the browser auth and to read the
 * app's package name.
 */
class AppContext(val context: Context)
