/*
 * Builds JSON request payloads for consent, signing and wallet lookup, then passes each to
 * BrowserAuthManager with the platform, the crypto helper and a URL taken from the current
 * environment. The two constructors differ only in where the platform comes from: the caller or
 * getPlatform. The mutable user and environment fields are read on every call, so changes take
 * effect on the next request. When a user is known, getWallet calls the API directly and skips the
 * browser. On iOS, resume completes the pending browser auth with the URL the app was reopened
 * with.
 */
package xyz.dorvevex.sdk

import io.ktor.client.HttpClient
import kotlinx.coroutines.launch
import kotlinx.coroutines.MainScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import unnamed.ApiClient

class DorveVex {
    private val platform: Platform
    private val crypto: Crypto
    private val appContext: AppContext;

    private val appId: String;
    /**
     * When non-null, this is serialized into every signing payload and lets getWallet skip the
     * browser login.
     */
    var user: User? = null;
    /**
     * Read on each request to pick the base URL, so switching it affects only later calls.
     */
    var environment = Environment.PRODUCTION;

    constructor (appId: String, appContext: AppContext, platform: Platform) {
        this.appId = appId;
        this.appContext = appContext;
        this.platform = platform
        this.crypto = getCrypto()
    }


    /**
     * Uses getPlatform to build the platform from the context instead of taking one from the
     * caller.
     */
    constructor (appId: String, appContext: AppContext) {
        this.appId = appId;
        this.appContext = appContext;
        this.platform = getPlatform(appContext);
        this.crypto = getCrypto()
    }

    fun getConsent(consentToken: String, callback: Callback) {
        val payload = buildJsonObject {
            put("consentToken", consentToken);
            put("appId", appId);
        }
        // Consent goes to the bare base URL, while signing uses /sign and login uses /login.
        val authUrl = baseUrl(environment)
        BrowserAuthManager.startAuth(payload, callback, platform, crypto, authUrl)
    }

    fun signMessage(message: String, reason: String, callback: Callback) {
        val payload = buildJsonObject {
            put("payload", message)
            put("reason", reason)
            put("appId", appId)
            put("type", "SIGN_MESSAGE")
            // The user key is left out when no user is known, rather than sent as null; with a
            // user it holds an object such as {"email": …}.
            if (user != null) {
                put("user", Json.encodeToJsonElement(user))
            }
        }
        val authUrl = baseUrl(environment) + "/sign"
        BrowserAuthManager.startAuth(payload, callback, platform, crypto, authUrl)
    }

    fun signTransaction(transaction: JsonRequest, reason: String, callback: Callback) {
        val payload = buildJsonObject {
            // Unlike signMessage, payload here is the caller's JSON object nested as an object,
            // not a string.
            put("payload", transaction.jsonObject)
            put("reason", reason)
            put("appId", appId)
            put("type", "SIGN_TRANSACTION")
            if (user != null) {
                put("user", Json.encodeToJsonElement(user))
            }
        }
        val authUrl = baseUrl(environment) + "/sign"
        BrowserAuthManager.startAuth(payload, callback, platform, crypto, authUrl)
    }

    fun signTypedData(typedData: JsonRequest, reason: String, callback: Callback) {
        val payload = buildJsonObject {
            put("payload", typedData.jsonObject)
            put("reason", reason)
            put("appId", appId)
            put("type", "SIGN_TYPED_DATA")
            if (user != null) {
                put("user", Json.encodeToJsonElement(user))
            }
        }
        val authUrl = baseUrl(environment) + "/sign"
        BrowserAuthManager.startAuth(payload, callback, platform, crypto, authUrl)
    }

    fun getWallet(callback: Callback) {
        if (user != null) {
            // The request runs in a coroutine on the main scope, so getWallet returns before the
            // callback is invoked; use closes the HttpClient when the block ends.
            MainScope().launch {
                HttpClient().use { httpClient ->
                    val api = ApiClient(environment, httpClient)
                    api.getWallet(appId, user!!, platform, callback)
                }
            }
        } else {
            // Without a known user, only the appId is sent and the browser login flow is started
            // instead.
            val payload = buildJsonObject {
                put("appId", appId)
            }
            val authUrl = baseUrl(environment) + "/login"
            BrowserAuthManager.startAuth(payload, callback, platform, crypto, authUrl)
        }
    }

    companion object {
        /**
         * LOCAL is resolved by platform type, because the emulator and simulator reach the host
         * differently; other environments map to fixed hosts.
         */
        internal fun baseUrl(environment: Environment): String {
            if (environment == Environment.LOCAL) {
                // 10.0.2.2 reaches the host machine from the Android emulator
                return when (PlatformProperties.type) {
                    PlatformType.IOS ->  "http://localhost:3000"
                    PlatformType.ANDROID -> "http://10.0.2.2:3000"
                    PlatformType.UNKNOWN -> TODO()
                }
            } else {
                return when (environment) {
                    Environment.PRODUCTION -> "https://auth.vendor.example"
                    Environment.DEVELOPMENT -> "https://auth.dev.vendor.example"
                    Environment.DUBLIN -> "https://auth.dublin.vendor.example"
                    Environment.LOCAL -> TODO()
                }
            }
        }

        /**
         * Marks the pending browser auth as completed with the given URL; on any platform type
         * other than IOS it throws before touching BrowserAuthManager.
         */
        fun resume(url: String) {
            if (PlatformProperties.type != PlatformType.IOS) {
                throw Exception("resume() should only be called on iOS")
            }
            BrowserAuthManager.completeAuth(AuthResult(AuthStatus.COMPLETED, url))
        }
    }

}
