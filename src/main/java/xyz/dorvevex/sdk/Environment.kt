package xyz.dorvevex.sdk

/**
 * Represents the environment in which the SDK is running.
 */
public enum class Environment {
    /**
     * Constant names are what name() and valueOf use, so renaming one changes both.
     */
    PRODUCTION,
    DUBLIN,
    DEVELOPMENT,
    LOCAL;
}
