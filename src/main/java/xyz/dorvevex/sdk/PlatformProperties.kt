/*
 * Reports the platform type, fixed to Android, which baseUrl and resume check.
 */
package xyz.dorvevex.sdk

object PlatformProperties {
    val type: PlatformType = PlatformType.ANDROID;
}
