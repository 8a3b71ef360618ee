/*
 * Posts a user to the backend's wallet endpoint and reports the outcome through a callback instead
 * of a return value. getWallet builds a JSON POST with app id, content type and platform origin
 * headers, sends it on the injected HttpClient, and decodes the body as a JSON object. The base
 * URL depends on the environment given at construction. Whichever path is taken, one callback
 * method is called, from the finally block.
 */
package unnamed

import co.touchlab.kermit.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.append
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import xyz.dorvevex.sdk.Callback
import xyz.dorvevex.sdk.Environment
import xyz.dorvevex.sdk.JsonResponse
import xyz.dorvevex.sdk.Platform
import xyz.dorvevex.sdk.User

/**
 * An API client class (that wraps [HttpClient]) used to make calls to the backend.
 */
class ApiClient(
    private val environment: Environment,
    private val httpClient: HttpClient = HttpClient()
) {
    private val logger = Logger.withTag("ApiClient")

    /**
     * Carries the platform's package name, lowercased before it is sent.
     */
    internal val requestOriginHeader = "x-referer-origin"

    suspend fun getWallet(appId: String, user: User, platform: Platform, callback: Callback) {
        // Default payload, sent to onFailure when an error is thrown before a response body is
        // decoded.
        var jsonResponse: JsonObject = buildJsonObject {
            put("status", "SOMETHING_WENT_WRONG")
        }
        // Set only after the body decodes, so a non-OK status with a valid JSON body still goes to
        // onFailure, carrying the server's JSON instead of the default.
        var didSucceed = false

        try {
            logger.d { "Getting wallet for user: $user" }

            val url = "${baseUrl(environment)}/v3/getWallet"

            val requestBuilder = HttpRequestBuilder().apply {
                url(url)
                headers {
                    append("X-App-Id", appId)
                    append(HttpHeaders.ContentType, ContentType.Application.Json)
                    append(requestOriginHeader, platform.packageName.lowercase())
                }
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    put("user", Json.encodeToJsonElement(user))
                }.toString())
                method = HttpMethod.Post
            }
            val httpStatement = requestBuilder.run { HttpStatement(this, httpClient) }
            val response = httpStatement.execute()

            logger.d { "Endpoint response: $response" }

            val responseText = response.bodyAsText()
            // If the body is not a JSON object, decoding throws, so the default payload is
            // reported as a failure.
            jsonResponse = Json.decodeFromString<JsonObject>(responseText)
            didSucceed = response.status == HttpStatusCode.OK
        } catch (e: Exception) {
            logger.e { "Error: $e" }
        } catch (e: Throwable) {
            logger.e { "Error: $e" }
        } finally {
            // Both catch blocks swallow the error, so this runs exactly once on every path.
            if (didSucceed) {
                logger.d { "Success" }
                callback.onSuccess(JsonResponse(jsonResponse))
            } else {
                callback.onFailure(JsonResponse(jsonResponse))
            }
        }
    }

    private fun baseUrl(environment: Environment): String {
        // Any other environment throws, and getWallet's catch turns that into a failure callback.
        return when (environment) {
            Environment.PRODUCTION -> "https://api.vendor.example"
            Environment.DEVELOPMENT -> "https://api.dev.vendor.example"
            Environment.DUBLIN -> "https://api.dublin.vendor.example"
            else -> throw Exception("Invalid Environment")
        }
    }
}
