// Stand-in for the wallet backend (POST /v3/getWallet), which can't be had here; compiled for tests
// only and reached in-process through ktor's MockEngine.
package xyz.dorvevex.stubs

import io.ktor.client.HttpClientEngineContainer
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockEngineConfig
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps one wallet per app id and email, made on the first request for them.
 */
object WalletApi {

    /** Every request the stand-in received, newest last. */
    val requests: MutableList<HttpRequestData> = CopyOnWriteArrayList()

    private val wallets = ConcurrentHashMap<Pair<String, String>, JsonObject>()

    /** A MockEngine whose every request is answered by this stand-in. */
    fun engine(config: MockEngineConfig = MockEngineConfig()): MockEngine =
        MockEngine(config.apply { addHandler { request -> answer(request) } })

    private suspend fun MockRequestHandleScope.answer(request: HttpRequestData): HttpResponseData {
        requests += request
        if (request.method != HttpMethod.Post || request.url.encodedPath != "/v3/getWallet") {
            return reply(HttpStatusCode.NotFound, "NOT_FOUND")
        }
        val appId = request.headers["X-App-Id"]?.takeIf { it.isNotBlank() }
            ?: return reply(HttpStatusCode.BadRequest, "MISSING_APP_ID")
        val email = runCatching {
            Json.parseToJsonElement(request.body.toByteArray().decodeToString())
                .jsonObject.getValue("user").jsonObject.getValue("email").jsonPrimitive.content
        }.getOrNull() ?: return reply(HttpStatusCode.BadRequest, "MISSING_USER_EMAIL")

        val wallet = wallets.getOrPut(appId to email) {
            val address = ByteArray(20).also { SecureRandom().nextBytes(it) }
                .joinToString("", prefix = "0x") { "%02x".format(it) }
            buildJsonObject {
                put("email", email)
                put("address", address)
            }
        }
        return respond(wallet.toString(), HttpStatusCode.OK, jsonHeaders)
    }

    private fun MockRequestHandleScope.reply(status: HttpStatusCode, problem: String): HttpResponseData =
        respond(buildJsonObject { put("status", problem) }.toString(), status, jsonHeaders)

    private val jsonHeaders = headersOf(HttpHeaders.ContentType, "application/json")
}

/**
 * Registers the stand-in as ktor's engine for the default `HttpClient()`, through ServiceLoader.
 */
class WalletApiEngineContainer : HttpClientEngineContainer {
    override val factory: HttpClientEngineFactory<*> = object : HttpClientEngineFactory<MockEngineConfig> {
        override fun create(block: MockEngineConfig.() -> Unit): HttpClientEngine =
            WalletApi.engine(MockEngineConfig().apply(block))
    }
}
