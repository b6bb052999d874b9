package kr.co.zalmetor.tgp.advertising

import android.content.ComponentName
import android.content.IntentFilter
import androidx.ads.identifier.AdvertisingIdClient
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kr.co.zalmetor.tgp.bridge.unity3d.BridgeToUnity3d
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdvertisingTest {
    private val app = RuntimeEnvironment.getApplication()

    /** What reached Unity's listener "AdListener", method "OnAdId", parsed back from its JSON. */
    private fun sentToUnity(count: Int): List<JsonObject> {
        // Only lines for this listener and method count, and what follows the prefix is the JSON.
        val prefix = "UnitySendMessage AdListener OnAdId "
        fun sent() = ShadowLog.getLogsForTag("Unity").map { it.msg }.filter { it.startsWith(prefix) }
        // Polls up to 250 times 20 ms, about five seconds, since the lookups answer from
        // background threads.
        repeat(250) {
            if (sent().size >= count) {
                Thread.sleep(100) // a message too many would have come by now
                return sent().map { JsonParser.parseString(it.removePrefix(prefix)).asJsonObject }
            }
            Thread.sleep(20)
        }
        throw AssertionError("fewer than $count messages reached Unity")
    }

    @Test
    fun bridgeSendsMessageAsJson() {
        // Calls the bridge directly, so the expected JSON shows the message's three values plus
        // code SUCCESS, an empty errorMessage and type 0.
        BridgeToUnity3d("AdListener", "OnAdId").SendMessage(Advertising.RequestIdResponseMessage("ad-id", "com.example.ads", true))

        val expected = JsonParser.parseString(
            """{"code":"SUCCESS","errorMessage":"","id":"ad-id","packageName":"com.example.ads","isLimitAdTrackingEnabled":true,"type":0}""")
        // Parsed JSON objects compare as maps, so field order does not matter.
        assertEquals(listOf(expected), sentToUnity(1))
    }

    @Test
    fun withoutProviderOnlyPlayServicesAnswers() {
        Advertising(app).requestId(BridgeToUnity3d("AdListener", "OnAdId"))

        val message = sentToUnity(1).single()
        // this device has no Play services
        assertEquals("FAIL_NOT_INSTALL_GOOGLE_PLAY_SERVICES", message["code"].asString)
        assertEquals("", message["id"].asString)
    }

    @Test
    fun providerAddsSecondMessageWithItsId() {
        val provider = ComponentName("com.example.adprovider", "com.example.adprovider.IdService")
        shadowOf(app.packageManager).addServiceIfNotPresent(provider)
        shadowOf(app.packageManager).addIntentFilterForService(provider, IntentFilter(AdvertisingIdClient.PROVIDER_ACTION))

        Advertising(app).requestId(BridgeToUnity3d("AdListener", "OnAdId"))

        // Keyed by code because the two answers come from separate threads in no fixed order.
        val messages = sentToUnity(2).associateBy { it["code"].asString }
        assertEquals(setOf("SUCCESS", "FAIL_NOT_INSTALL_GOOGLE_PLAY_SERVICES"), messages.keys)
        val success = messages.getValue("SUCCESS")
        assertEquals("com.example.adprovider", success["packageName"].asString)
        assertTrue(success["id"].asString.isNotEmpty())
        assertEquals(false, success["isLimitAdTrackingEnabled"].asBoolean)
    }
}
