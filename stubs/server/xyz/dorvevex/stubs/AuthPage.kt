// Stand-in for the vendor's auth page (a sign-in service that can't be had here); compiled for tests only.
package xyz.dorvevex.stubs

import io.ktor.http.Url
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import xyz.dorvevex.sdk.decodeBase64UrlSafe
import xyz.dorvevex.sdk.encodeBase64UrlSafe

/**
 * Does the page's part of the browser auth: reads the request that the Custom Tab was opened with
 * and gives the redirect URL that the page sends back to the app.
 */
object AuthPage {

    /** The request carried in the `requestB64` parameter of [url]: {requestId, payload, client}. */
    fun request(url: String): JsonObject {
        val requestB64 = Url(url).parameters["requestB64"] ?: error("No requestB64 in $url")
        return Json.parseToJsonElement(requestB64.decodeBase64UrlSafe()).jsonObject
    }

    /**
     * The redirect back to the app's package: approved (Success) or rejected (Error), for the
     * request's id unless [requestId] is given, with a payload that echoes what the request carried.
     */
    fun redirect(url: String, approve: Boolean = true, requestId: String? = null): String {
        val request = request(url)
        val response = buildJsonObject {
            put("eventType", if (approve) "Success" else "Error")
            put("requestId", requestId ?: request.getValue("requestId").jsonPrimitive.content)
            put("payload", request.getValue("payload"))
        }
        val appPackage = request.getValue("client").jsonObject.getValue("package").jsonPrimitive.content
        return "$appPackage://auth?responseB64=${response.toString().encodeBase64UrlSafe()}"
    }
}
