/*
 * Checks that Aes.encrypt and Aes.decrypt round-trip data with a 16-byte ASCII key and IV, and
 * that encrypt throws GeneralSecurityException when the input length is not a multiple of 16.
 */
package com.lordetro.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.junit.Test;

public class AesTest {
    private final byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private final byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void twoBlocksRoundTrip() throws Exception {
        // This is exactly 32 ASCII bytes, which is two whole 16-byte blocks.
        byte[] data = "thirty-two bytes of plain text!!".getBytes(StandardCharsets.US_ASCII);

        byte[] encrypted = Aes.encrypt(data, key, iv);

        assertFalse(Arrays.equals(data, encrypted));
        assertArrayEquals(data, Aes.decrypt(encrypted, key, iv));
    }

    @Test
    public void lengthThatIsNotABlockMultipleIsRefused() {
        // 17 bytes is one byte past a single block.
        assertThrows(GeneralSecurityException.class, () -> Aes.encrypt(new byte[17], key, iv));
    }
}
