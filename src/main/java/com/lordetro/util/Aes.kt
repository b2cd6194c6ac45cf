/*
 * Encrypts and decrypts bytes with AES in CBC mode without padding, building a new cipher on each
 * call; decrypt undoes encrypt when given the same key and IV.
 */
@file:JvmName("Aes")

package com.lordetro.util

import java.security.GeneralSecurityException

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@Throws(GeneralSecurityException::class)
fun encrypt(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        // Without padding, the data must be a whole number of 16-byte blocks or doFinal throws,
        // and the IV must be 16 bytes.
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        val skeySpec = SecretKeySpec(key, "AES")
        val initializationVector = IvParameterSpec(iv)
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, initializationVector)

        return cipher.doFinal(data)
    }

    @Throws(GeneralSecurityException::class)
    fun decrypt(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        val skeySpec = SecretKeySpec(key, "AES")
        val initializationVector = IvParameterSpec(iv)
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, initializationVector)
        return cipher.doFinal(data)
    }
