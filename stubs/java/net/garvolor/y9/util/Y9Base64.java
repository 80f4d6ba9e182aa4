package net.garvolor.y9.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the Y9 platform's net.garvolor.y9.util.Y9Base64, which cannot be had: Base64 of
 * text in UTF-8, handed on to java.util.Base64. A null value gives "" (callers append the result
 * to XML and URLs).
 */
public class Y9Base64 {

    public static String encode(String s) {
        return s == null ? "" : encode(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String encode(byte[] b) {
        return b == null ? "" : Base64.getEncoder().encodeToString(b);
    }

    /** The MIME decoder skips line breaks that an exported XML file may have gained. */
    public static String decode(String s) {
        return s == null ? "" : new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
