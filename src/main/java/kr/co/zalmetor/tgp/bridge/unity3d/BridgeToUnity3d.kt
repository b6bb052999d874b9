/*
 * Serializes each bridge message to JSON with Gson and delivers it to the Unity object and method
 * named by the two constructor fields.
 */
package kr.co.zalmetor.tgp.bridge.unity3d

import com.google.gson.Gson
import com.unity3d.player.UnityPlayer
import kr.co.zalmetor.bridge.BridgeMessage
import kr.co.zalmetor.bridge.IBridgeToEngine

class BridgeToUnity3d(var listenerName: String, var methodName: String) : IBridgeToEngine {
    override fun SendMessage(message: BridgeMessage) {
        val json = Gson().toJson(message)
        UnityPlayer.UnitySendMessage(listenerName, methodName, json)
    }
}
