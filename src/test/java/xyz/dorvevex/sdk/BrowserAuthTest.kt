/*
 * Drives each browser auth flow end to end under Robolectric. An SDK call makes the test Activity
 * start AuthActivity, which opens a Custom Tab URL; AuthPage turns that URL into the redirect the
 * page would send, and the redirect comes back as a new intent so the Callback fires. Outcomes
 * land in the shared successes and failures lists, which each test reads after its flow.
 * openAuthActivity must follow each SDK call because it takes the next started intent off the
 * queue. Some tests skip the activity and hand results straight to BrowserAuthManager.completeAuth
 * to see which ones it accepts.
 */
package xyz.dorvevex.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import xyz.dorvevex.stubs.AuthPage

/**
 * The browser auth jobs, from the app's call through AuthActivity, the Custom Tab and the auth page
 * stand-in back to the app's Callback.
 */
@RunWith(RobolectricTestRunner::class)
class BrowserAuthTest {

    private lateinit var app: Activity
    private lateinit var sdk: DorveVex
    /**
     * Each Callback outcome is kept as its data object, so tests can compare whole JSON payloads
     * and can also check that a flow called neither side.
     */
    private val successes = mutableListOf<JsonObject>()
    private val failures = mutableListOf<JsonObject>()
    private val callback = Callback({ successes += it.data }, { failures += it.data })

    @Before
    fun setUp() {
        // BrowserAuthManager is reached statically, so whatever it holds outlives a single test;
        // resetting it first keeps one test's pending flow from answering another's.
        BrowserAuthManager.reset()
        app = Robolectric.buildActivity(Activity::class.java).setup().get()
        sdk = DorveVex("app-id", AppContext(app))
    }

    /** Starts the AuthActivity that the SDK asked for; returns it and the URL of its Custom Tab. */
    private fun openAuthActivity(): Pair<ActivityController<AuthActivity>, String> {
        // nextStartedActivity removes the intent it returns, so a second call after a second SDK
        // call gets that call's AuthActivity intent rather than the first one again.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, started.component!!.className)
        // Building from the started intent hands AuthActivity the SDK's extras, and setup() runs
        // it through resume, after which its own shadow holds the browser intent.
        val controller = Robolectric.buildActivity(AuthActivity::class.java, started).setup()
        val tab = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        // No browser that supports Custom Tabs is installed: the system chooses.
        assertNull(tab.`package`)
        return controller to tab.dataString!!
    }

    /** The user comes back to the app: with the page's redirect, as singleTask delivers it, or without. */
    private fun returnToApp(controller: ActivityController<AuthActivity>, redirect: String?) {
        // This mirrors a singleTask return: the activity is stopped while the browser is in front,
        // gets the redirect through onNewIntent, and then restarts and resumes.
        controller.pause().stop()
        if (redirect != null) controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
        controller.restart().resume()
    }

    /** Runs a whole approved flow; returns the request the page saw. */
    private fun approve(expectedUrlStart: String): JsonObject {
        val (controller, url) = openAuthActivity()
        assertTrue(url, url.startsWith("$expectedUrlStart?requestB64="))
        // AuthPage builds an approved redirect that echoes the request's id and payload, and
        // AuthActivity is expected to finish once it has delivered it.
        returnToApp(controller, AuthPage.redirect(url))
        assertTrue(controller.get().isFinishing)
        return AuthPage.request(url)
    }

    /**
     * The SDK's request has the shape {requestId, payload, client}, and this helper returns only
     * the payload object.
     */
    private fun payloadOf(request: JsonObject) = request.getValue("payload").jsonObject

    @Test
    fun consentRoundTripEndsInOnSuccessWithPagePayload() {
        sdk.getConsent("token-1", callback)
        val request = approve("https://auth.vendor.example")

        val expected = buildJsonObject {
            put("consentToken", "token-1")
            put("appId", "app-id")
        }
        // AuthPage echoes the payload back, so onSuccess receives exactly the object that the
        // request carried.
        assertEquals(expected, payloadOf(request))
        assertEquals(listOf(expected), successes)
        assertTrue(failures.isEmpty())
        val client = request.getValue("client").jsonObject
        assertEquals("ANDROID", client.getValue("type").jsonPrimitive.content)
        assertEquals(app.packageName, client.getValue("package").jsonPrimitive.content)
    }

    @Test
    fun signMessageCarriesUserOnlyWhenSet() {
        // sdk.user is still unset here, so the payload must have no user key.
        sdk.signMessage("hello", "why", callback)
        val withoutUser = payloadOf(approve("https://auth.vendor.example/sign"))
        assertEquals(
            buildJsonObject {
                put("payload", "hello")
                put("reason", "why")
                put("appId", "app-id")
                put("type", "SIGN_MESSAGE")
            },
            withoutUser
        )

        sdk.user = User("ann@example.com")
        sdk.signMessage("hello", "why", callback)
        val withUser = payloadOf(approve("https://auth.vendor.example/sign"))
        // The user object sent to the page holds only the email.
        assertEquals(buildJsonObject { put("email", "ann@example.com") }, withUser["user"])
        assertEquals(2, successes.size)
    }

    @Test
    fun signTransactionAndTypedDataCarryTheParsedJson() {
        val json = buildJsonObject {
            put("to", "0xabc")
            put("value", "1")
        }
        // The JsonRequest text is parsed, so the payload arrives as a JSON object equal to json
        // rather than as a string.
        sdk.signTransaction(JsonRequest("{\"to\":\"0xabc\",\"value\":\"1\"}"), "pay", callback)
        val transaction = payloadOf(approve("https://auth.vendor.example/sign"))
        assertEquals(JsonPrimitive("SIGN_TRANSACTION"), transaction["type"])
        assertEquals(json, transaction["payload"])

        sdk.signTypedData(JsonRequest(json.toString()), "typed", callback)
        val typedData = payloadOf(approve("https://auth.vendor.example/sign"))
        assertEquals(JsonPrimitive("SIGN_TYPED_DATA"), typedData["type"])
        assertEquals(json, typedData["payload"])
        // Both flows were approved, so onSuccess got the two echoed payloads in call order.
        assertEquals(listOf(transaction, typedData), successes)
    }

    @Test
    fun getWalletWithoutUserOpensLogin() {
        sdk.getWallet(callback)
        // With no user set, getWallet opens the login page, and its payload carries only the app
        // id.
        val request = approve("https://auth.vendor.example/login")
        assertEquals(buildJsonObject { put("appId", "app-id") }, payloadOf(request))
        assertEquals(1, successes.size)
    }

    @Test
    fun environmentChangesTheAuthHostOfLaterCalls() {
        sdk.environment = Environment.DEVELOPMENT
        sdk.getConsent("token-1", callback)
        // Each call started its own AuthActivity, so each is taken off the queue in turn; the
        // environment set before a call picks the host in its URL.
        assertTrue(openAuthActivity().second.startsWith("https://auth.dev.vendor.example?requestB64="))

        sdk.environment = Environment.LOCAL
        sdk.getWallet(callback)
        assertTrue(openAuthActivity().second.startsWith("http://10.0.2.2:3000/login?requestB64="))
    }

    @Test
    fun appsOwnPlatformGetsTheRequestWithItsPackageInLowerCase() {
        val urls = mutableListOf<String>()
        val platform = object : Platform {
            override val name = "Test"
            override val packageName = "Com.Example.App"
            override fun startBrowserAuth(url: String): BrowserAuthSession? {
                urls += url
                return null
            }
        }
        // A Platform given to the constructor takes the URL itself; returning null stops the SDK
        // from starting anything.
        DorveVex("app-id", AppContext(app), platform).getConsent("token-1", callback)

        val client = AuthPage.request(urls.single()).getValue("client").jsonObject
        // The package reported to the page is the platform's packageName in lower case.
        assertEquals("com.example.app", client.getValue("package").jsonPrimitive.content)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun comingBackWithoutRedirectOrWithCancelledResultIsUserDenial() {
        val denied = buildJsonObject { put("status", "USER_REQUEST_DENIED") }

        sdk.getConsent("token-1", callback)
        val (controller, _) = openAuthActivity()
        // Coming back with no redirect counts as denial, and AuthActivity still finishes.
        returnToApp(controller, null)
        assertTrue(controller.get().isFinishing)
        assertEquals(listOf(denied), failures)

        sdk.getConsent("token-2", callback)
        // A cancelled activity result, here with request code 0, is reported as the same denial.
        openAuthActivity().first.get().onActivityResult(0, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(denied, denied), failures)
        assertTrue(successes.isEmpty())
    }

    @Test
    fun pageErrorGoesToOnFailureWithThePagePayload() {
        sdk.getConsent("token-1", callback)
        val (controller, url) = openAuthActivity()
        // With approve = false the page sends an Error event, and onFailure gets the echoed
        // payload.
        returnToApp(controller, AuthPage.redirect(url, approve = false))
        assertEquals(listOf(payloadOf(AuthPage.request(url))), failures)
        assertTrue(successes.isEmpty())
    }

    @Test
    fun unmatchedOrUnreadableResponsesLeaveTheFlowPending() {
        sdk.getConsent("token-1", callback)
        val (_, url) = openAuthActivity()
        val right = AuthPage.redirect(url)

        // Four deliveries that must each be ignored: a different requestId, a URL without
        // responseB64, a responseB64 that doesn't hold a matching response, and the right URL with
        // UNKNOWN status.
        BrowserAuthManager.completeAuth(AuthResult(AuthStatus.COMPLETED, AuthPage.redirect(url, requestId = "other")))
        BrowserAuthManager.completeAuth(AuthResult(AuthStatus.COMPLETED, "xyz.dorvevex.sdk://auth?x=1"))
        BrowserAuthManager.completeAuth(AuthResult(AuthStatus.COMPLETED, "xyz.dorvevex.sdk://auth?responseB64=e30"))
        BrowserAuthManager.completeAuth(AuthResult(AuthStatus.UNKNOWN, right))
        assertTrue(successes.isEmpty() && failures.isEmpty())

        BrowserAuthManager.completeAuth(AuthResult(AuthStatus.COMPLETED, right))
        assertEquals(1, successes.size)
        // The flow is over: a second delivery calls nothing.
        BrowserAuthManager.completeAuth(AuthResult(AuthStatus.COMPLETED, right))
        assertEquals(1, successes.size)
    }

    @Test
    fun aNewFlowReplacesThePendingOne() {
        val firstFlow = mutableListOf<JsonResponse>()
        // The first flow's callback records both outcomes into firstFlow, so any call to it would
        // show up there.
        sdk.getConsent("token-1", Callback({ firstFlow += it }, { firstFlow += it }))
        val (_, firstUrl) = openAuthActivity()
        sdk.getConsent("token-2", callback)
        val (_, secondUrl) = openAuthActivity()

        // The first flow's redirect carries its old requestId, and nothing may reach its callback
        // once a second call has replaced it.
        BrowserAuthManager.completeAuth(AuthResult(AuthStatus.COMPLETED, AuthPage.redirect(firstUrl)))
        BrowserAuthManager.completeAuth(AuthResult(AuthStatus.COMPLETED, AuthPage.redirect(secondUrl)))
        assertTrue(firstFlow.isEmpty())
        assertEquals(listOf(JsonPrimitive("token-2")), successes.map { it["consentToken"] })
    }

    @Test
    fun authActivityOpensTheBrowserOnceAndNeedsItsExtras() {
        // Without the SDK's extras, AuthActivity finishes at once and opens no browser.
        val bare = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        assertTrue(bare.isFinishing)
        assertNull(shadowOf(bare).nextStartedActivity)

        sdk.getConsent("token-1", callback)
        val (controller, _) = openAuthActivity()
        // After recreation the activity doesn't start the Custom Tab again.
        assertNull(shadowOf(controller.recreate().get()).nextStartedActivity)
    }
}
