package kr.co.zalmetor.bridge

/**
 * What an IBridgeToEngine sends to the engine; subclasses add their own fields, and the whole
 * message goes out as JSON.
 */
open class BridgeMessage(var type: Int)
