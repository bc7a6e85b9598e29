package com.renmevik.rajvpn.model;

/**
 * Symmetric cipher of the remote settings: each character is XORed with the key's character at
 * the same position, the key repeating, so the same call both encrypts and decrypts.
 */
public class Encryption {

    public static String EncryptOrDecrypt(String text, String key) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            out.append((char) (text.charAt(i) ^ key.charAt(i % key.length())));
        }
        return out.toString();
    }
}
