package com.galmevex.sec.utils

/**
 * Hex text to bytes and back. encodeHex writes uppercase; decodeHex reads either case.
 */
object Hex {
    private const val digits = "0123456789ABCDEF"

    @JvmStatic
    fun encodeHex(bytes: ByteArray): String {
        val out = StringBuilder(bytes.size * 2)
        bytes.forEach {
            val v = it.toInt() and 0xFF
            out.append(digits[v ushr 4]).append(digits[v and 0x0F])
        }
        return out.toString()
    }

    /**
     * Throws IllegalArgumentException for an odd length or a character that is not a hex digit.
     */
    @JvmStatic
    fun decodeHex(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "Odd hex length: $hex" }
        return ByteArray(hex.length / 2) { i ->
            ((digit(hex[2 * i]) shl 4) or digit(hex[2 * i + 1])).toByte()
        }
    }

    private fun digit(c: Char): Int =
        Character.digit(c, 16).also { require(it >= 0) { "Not a hex digit: $c" } }
}
