/*
 * Pairs the bytes to send with the expected reply; fromString parses hex.
 */
package com.android.amiloop

class Data(var send : ByteArray, var rec : String) {
    var canSkip : Boolean = false
    companion object{
        fun fromString(s: String,r: String): Data = Data(s.hex2ByteArray(),r)
    }
}
