package com.dordatro.pillpopper.data

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Passphrase encryption of a backup file: an AES-GCM key derived with PBKDF2, the salt and IV
 * stored in the file ahead of the ciphertext, all Base64 behind a marker.
 */
object BackupCipher {
    private const val MARKER = "PILL-POPPER-ENCRYPTED-1:"

    fun isEncrypted(text: String): Boolean = text.startsWith(MARKER)

    fun encrypt(plain: String, passphrase: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(passphrase, salt), GCMParameterSpec(128, iv))
        return MARKER + Base64.getEncoder().encodeToString(salt + iv + cipher.doFinal(plain.toByteArray()))
    }

    /** Throws when the passphrase is wrong or the file was changed. */
    fun decrypt(text: String, passphrase: String): String {
        val bytes = Base64.getDecoder().decode(text.removePrefix(MARKER).trim())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(passphrase, bytes.copyOfRange(0, 16)), GCMParameterSpec(128, bytes, 16, 12))
        return String(cipher.doFinal(bytes, 28, bytes.size - 28))
    }

    private fun key(passphrase: String, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, 100_000, 256)
        return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
    }
}
