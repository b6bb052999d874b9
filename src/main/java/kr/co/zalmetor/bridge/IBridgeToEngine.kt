/*
 * Interface through which Kotlin code sends BridgeMessage objects to the engine.
 */
package kr.co.zalmetor.bridge

interface IBridgeToEngine {
    fun SendMessage(message : BridgeMessage)
}
