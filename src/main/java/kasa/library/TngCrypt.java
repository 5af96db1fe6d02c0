/*
 * Encrypts and decrypts configuration strings with AES-GCM under an installation key that both
 * methods reread from a working-directory file. encrypt prefixes a fresh random IV to the
 * ciphertext and tag and Base64-encodes the result; decrypt splits that layout apart again.
 */
package kasa.library;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sifrovanie hesiel v konfiguracii (AES/GCM, kluc instalacie v subore KEY_FILE pracovneho priecinka, vytvoreny pri
 * prvom pouziti); vysledok je Base64 z IV a sifrovaneho textu.
 */
public class TngCrypt
{
    private static final String KEY_FILE = "config.key";
    private static final int KEY_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private SecretKeySpec key() throws Exception
    {
        Path file = Paths.get(KEY_FILE);
        // A missing file gets 16 new random bytes and an existing one is never rewritten, so
        // earlier encrypted text stays readable while this file is kept.
        if (!Files.exists(file)) {
            byte[] k = new byte[KEY_LENGTH];
            new SecureRandom().nextBytes(k);
            Files.write(Files.createFile(file), k);
        }
        // Only the first 16 bytes are used; a shorter file makes SecretKeySpec throw.
        return new SecretKeySpec(Files.readAllBytes(file), 0, KEY_LENGTH, "AES");
    }

    public String encrypt(String text) throws Exception
    {
        if (text == null)
            return null;
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
        // For "tajne", 5 bytes plus the 16-byte tag give 21; with the 12-byte IV that is 33 bytes,
        // or 44 Base64 characters.
        byte[] enc = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + enc.length).put(iv).put(enc).array());
    }

    /** Desifruje text z {@link #encrypt(String)}; poskodeny text vyhodi vynimku. */
    public String decrypt(String crypted) throws Exception
    {
        byte[] all = Base64.getDecoder().decode(crypted.trim());
        // Input no longer than the IV has no ciphertext or tag to check.
        if (all.length <= IV_LENGTH)
            throw new TngException(Nat.x("Neplatný zašifrovaný text"));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, all, 0, IV_LENGTH));
        // A wrong key or altered bytes fail the tag check here and throw.
        return new String(c.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
