/*
 * Holds one US-ASCII encoder, created when the companion loads, and reports whether a string has
 * only characters that encoder can represent.
 */
package ir.zallemex.supermarket.sms

import java.nio.charset.Charset
import java.nio.charset.CharsetEncoder

class AsciiEncoderHolder {
    companion object {
        private val asciiEncoder: CharsetEncoder = Charset.forName("US-ASCII").newEncoder()
        fun getEncoder(): CharsetEncoder {
            return asciiEncoder
        }

        fun isAsciiEncodable(str: String): Boolean {
            return AsciiEncoderHolder.getEncoder().canEncode(str)
        }

    }

}
