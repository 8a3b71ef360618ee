package xyz.dorvevex.sdk

import co.touchlab.kermit.Logger
import io.ktor.http.Url
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Internal class to manage the browser authentication flow */
internal object BrowserAuthManager {

    /** Starts the authentication flow with the given payload and callback */
    fun startAuth(payload: JsonObject, callback: Callback, platform: Platform, crypto: Crypto, baseUrl: String = "https://auth.vendor.example") {
        // Clears any flow still pending, so only one flow is tracked at a time and the earlier
        // flow's callback is dropped without being called.
        reset()

        logger.d { "Starting new browser authentication flow" }

        // This id is sent to the browser and must come back unchanged in the response;
        // completeAuth rejects any response whose requestId differs.
        val requestId = crypto.uuid()

        val request = buildJsonObject {
            put("requestId", requestId)
            put("payload", payload)
            putJsonObject("client") {
                put("type", PlatformProperties.type.name)
                put("package", platform.packageName.lowercase())
            }
        }

        // The JSON text is encoded as URL-safe base64 so it can travel as a single query
        // parameter.
        val requestBase64 = request.toString().encodeBase64UrlSafe()

        val url = "$baseUrl?requestB64=$requestBase64"

        val browserAuthSession = platform.startBrowserAuth(url)
        // The flow is recorded only after the browser has started, so if startBrowserAuth throws,
        // no flow stays pending.
        currentAuthFlow = CurrentAuthFlow(callback, browserAuthSession, requestId)
    }

    /** Completes a previously started authentication flow */
    fun completeAuth(authResult: AuthResult) {
        logger.d { "Completing auth" }

        if (currentAuthFlow == null) {
            logger.e("No active auth flow")
            return
        }

        // An UNKNOWN status is ignored without clearing the flow, so a later result can still
        // complete it.
        if (authResult.authStatus == AuthStatus.UNKNOWN) {
            logger.e("Unknown auth status")
            return
        }

        val currentAuthFlow = currentAuthFlow!!

        var callbackPayload: JsonObject
        var callbackSuccess: Boolean

        // A cancelled result, or one with no data, ends the flow as a failure with a
        // USER_REQUEST_DENIED payload.
        if (authResult.authStatus == AuthStatus.CANCELLED || authResult.authData == null) {
            logger.d { "Auth cancelled" }
            callbackPayload = buildJsonObject {
                put("status", "USER_REQUEST_DENIED")
            }
            callbackSuccess = false
        } else {
            try {
                logger.d { "Parsing auth data" }

                val dataUrl = Url(authResult.authData)

                // authData is read as a URL, and its responseB64 query value is base64-decoded and
                // then parsed as JSON; extra JSON keys are ignored.
                val responseB64 = dataUrl.parameters["responseB64"] ?: throw Exception("Missing responseB64")

                val response = Json { ignoreUnknownKeys = true }.decodeFromString<BrowserResponse>(responseB64.decodeBase64UrlSafe())

                // A mismatched id, like any parse error below, returns while leaving the flow
                // pending.
                if (response.requestId != currentAuthFlow.requestId) {
                    logger.e { "Request id does not match" }
                    return
                }
                callbackPayload = response.payload
                // Any event type other than Success goes to onFailure, still carrying the
                // browser's payload.
                callbackSuccess = response.eventType == BrowserResponseEventType.Success
            } catch (e: Throwable) {
                logger.e(e) { "Invalid response" }
                return
            }
        }

        try {
            // The field is cleared before the callback runs, while the local copy keeps the flow's
            // data, so a callback that starts a new flow is not wiped out.
            reset()

            logger.d { "Closing browser" }

            currentAuthFlow.browserAuthSession?.finish()
        } catch (e: Throwable) {
            logger.e(e) { "Error closing browser" }
        } finally {
            logger.d { "Calling callback" }
            // Running in finally means the callback fires even if closing the browser throws.
            if (callbackSuccess) {
                currentAuthFlow.callback.onSuccess(JsonResponse(callbackPayload))
            } else {
                currentAuthFlow.callback.onFailure(JsonResponse(callbackPayload))
            }
        }

        logger.d { "Auth completed" }
    }

    /** Resets the internal auth flow manager */
    internal fun reset() {
        logger.d { "Resetting auth flow" }
        currentAuthFlow = null
    }

    @Serializable
    private data class BrowserResponse(val eventType: BrowserResponseEventType, val requestId: String, val payload: JsonObject)

    private enum class BrowserResponseEventType {
        Success,

        @Suppress("unused")
        Error
    }

    private val logger = Logger.withTag("BrowserAuthManager")

    private val tag = "BrowserAuthManager"

    /**
     * Holds the single pending flow, or null when none is active.
     */
    private var currentAuthFlow: CurrentAuthFlow? = null

    /**
     * browserAuthSession may be null, in which case completeAuth skips closing the browser.
     */
    private class CurrentAuthFlow(val callback: Callback, val browserAuthSession: BrowserAuthSession?, val requestId: String)
}
