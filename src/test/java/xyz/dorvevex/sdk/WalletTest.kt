/*
 * Checks the wallet of a user whose email is known, first through DorveVex and then through
 * ApiClient called directly. WalletApi keeps one wallet per app id and email, so asking again for
 * the same pair must give the same object, while another email gets a different one.
 * WalletApi.requests is shared by every test, so each test notes its size first and reads only the
 * entries added after that.
 */
package xyz.dorvevex.sdk

import android.app.Activity
import android.os.Looper
import io.ktor.client.HttpClient
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.ApiClient
import xyz.dorvevex.stubs.WalletApi

/**
 * The wallet of a known user, through DorveVex (ktor's default client, which the test registers
 * to reach the wallet API stand-in) and through ApiClient directly.
 */
@RunWith(RobolectricTestRunner::class)
class WalletTest {

    private class Outcome {
        val successes = mutableListOf<JsonObject>()
        val failures = mutableListOf<JsonObject>()
        val callback = Callback({ successes += it.data }, { failures += it.data })
        /**
         * A callback has arrived once count is above zero; tests also use it to check that only
         * one side was called.
         */
        val count get() = successes.size + failures.size
    }

    private fun walletOf(sdk: DorveVex): JsonObject {
        val outcome = Outcome()
        sdk.getWallet(outcome.callback)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s. The request completes off the test thread, and idling the main
        // looper lets anything queued there run before count is checked again.
        while (outcome.count == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Failures are checked first so that an error shows its JSON instead of a bare failure of
        // single().
        assertEquals(emptyList<JsonObject>(), outcome.failures)
        return outcome.successes.single()
    }

    @Test
    fun knownUserGetsTheSameWalletFromTheApi() {
        val app = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sdk = DorveVex("app-id", AppContext(app)).apply { user = User("ann@example.com") }
        val seen = WalletApi.requests.size

        val wallet = walletOf(sdk)
        assertEquals(JsonPrimitive("ann@example.com"), wallet["email"])
        // The entry at the earlier size is this call's request: a POST to the production API
        // carrying the app id and the app's package in lower case.
        val request = WalletApi.requests[seen]
        assertEquals("https://api.vendor.example/v3/getWallet", request.url.toString())
        assertEquals("app-id", request.headers["X-App-Id"])
        assertEquals(app.packageName.lowercase(), request.headers["x-referer-origin"])

        val again = DorveVex("app-id", AppContext(app)).apply { user = User("ann@example.com") }
        assertEquals(wallet, walletOf(again))
        // A different email on the same SDK gets a new wallet with its own random address.
        assertNotEquals(wallet, walletOf(sdk.apply { user = User("bob@example.com") }))
    }

    @Test
    fun apiClientIsReusableAndGivesOneFailureWithTheServerObjectOrTheDefault() = runBlocking {
        val platform = getPlatform(AppContext(Robolectric.buildActivity(Activity::class.java).get()))
        val user = User("ann@example.com")

        // The engine is passed in directly, so this client doesn't go through the ServiceLoader
        // lookup.
        val client = ApiClient(Environment.PRODUCTION, HttpClient(WalletApi.engine()))
        val rejected = Outcome()
        // A blank app id makes WalletApi reply 400 with a status object, and onFailure receives
        // that object once.
        client.getWallet("", user, platform, rejected.callback)
        assertEquals(listOf(buildJsonObject { put("status", "MISSING_APP_ID") }), rejected.failures)
        assertEquals(1, rejected.count)
        // The same client serves a later call.
        val accepted = Outcome()
        client.getWallet("app-id", user, platform, accepted.callback)
        assertEquals(JsonPrimitive("ann@example.com"), accepted.successes.single()["email"])

        val seen = WalletApi.requests.size
        val local = Outcome()
        ApiClient(Environment.LOCAL, HttpClient(WalletApi.engine()))
            .getWallet("app-id", user, platform, local.callback)
        assertEquals(listOf(buildJsonObject { put("status", "SOMETHING_WENT_WRONG") }), local.failures)
        assertEquals(1, local.count)
        // The LOCAL client sent nothing that WalletApi recorded, yet onFailure still ran exactly
        // once, with the default SOMETHING_WENT_WRONG status.
        assertEquals(seen, WalletApi.requests.size)
    }
}
