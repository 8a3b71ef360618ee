/*
 * Platform kinds used to choose local URLs and guard iOS-only calls.
 */
package xyz.dorvevex.sdk

enum class PlatformType {
    IOS,
    ANDROID,
    UNKNOWN
}
