package com.mellelor.biosmartserver.common;

import com.mellelor.biosmartserver.CommonConfiguration;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;

/**
 * Cryptography of the gate login, keyed from the gate password in the settings (gate.password).
 * The scheme, which the gate stand-in in stubs/gate uses too:
 * <ul>
 * <li>login request: the password hash is SHA-256 of the UTF-8 password, 32 bytes;</li>
 * <li>login reply: AES-256 in CBC mode with PKCS#5 padding; the key is SHA-256 of the UTF-8 text
 * "key:" followed by the password; the first 16 bytes of the reply are the IV, the rest is the
 * cipher text, so the whole reply is a multiple of 16 bytes.</li>
 * </ul>
 */
public class Crypto {
    public static final String PASSWORD_PROPERTY = "gate.password";
    private static final int BLOCK_SIZE = 16;

    @NotNull
    public static byte[] getPasswordHash() {
        return sha256(getPassword());
    }

    /**
     * Decrypts the gate's login reply.
     *
     * @throws GeneralSecurityException when the reply was not encrypted with this password's key.
     */
    @NotNull
    public static byte[] decrypt(@NotNull byte[] data) throws GeneralSecurityException {
        // A new Cipher each call, so concurrent decrypts share no cipher state.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sha256("key:" + getPassword()), "AES"),
                new IvParameterSpec(Arrays.copyOf(data, BLOCK_SIZE)));
        // Example: a 48-byte reply is a 16-byte IV plus 32 bytes of cipher text, giving 16 to 31
        // plain bytes once the padding is removed.
        return cipher.doFinal(data, BLOCK_SIZE, data.length - BLOCK_SIZE);
    }

    @NotNull
    private static String getPassword() {
        String password = CommonConfiguration.get().getProperty(PASSWORD_PROPERTY);
        // A missing gate.password counts as the empty password rather than failing here.
        return password == null ? "" : password;
    }

    @NotNull
    private static byte[] sha256(@NotNull String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected at run time.
            throw new IllegalStateException(e);
        }
    }
}
