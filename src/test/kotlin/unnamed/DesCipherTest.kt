/*
 * Checks that DesCipher turns a string into lowercase hex whose length is a multiple of 16 and
 * that only the same key string turns it back. Input that is not hex, or does not decrypt, gives
 * null.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DesCipherTest {
    @Test
    fun encryptsToHexAndBackWithTheSameKeyOnly() {
        val hex = DesCipher("k1").encrypt("virtual space")
        assertEquals(0, hex.length % 16)
        assertEquals(hex, hex.lowercase().filter { it in "0123456789abcdef" })
        assertEquals("virtual space", DesCipher("k1").decrypt(hex))
        assertNotEquals(hex, DesCipher().encrypt("virtual space"))
        assertNotEquals("virtual space", DesCipher("other").decrypt(hex))
    }

    @Test
    fun undecodableInputGivesNull() {
        assertNull(DesCipher("k1").decrypt("zz"))
        assertNull(DesCipher("k1").decrypt("0102"))
    }
}
