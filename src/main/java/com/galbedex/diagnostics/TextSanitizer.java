/*
 * Turns untrusted strings into restricted ASCII forms for file names, free text, dotted type names
 * and method names, and hashes strings into lowercase hex. The two private character tests define
 * the identifier alphabet shared by the file-name and name checks. The rejecting methods return a
 * fixed fallback ("" or "redacted") instead of throwing when input fails.
 */
package com.galbedex.diagnostics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

abstract class TextSanitizer {
    /**
     * ASCII-only, so letters outside a-z and A-Z are refused even where Java would accept them in
     * an identifier.
     */
    private static boolean isIdentifierStart(char character) {
        return character >= 'a' && character <= 'z'
                || character >= 'A' && character <= 'Z'
                || character == '_'
                || character == '$';
    }

    private static boolean isIdentifierPart(char character) {
        return isIdentifierStart(character) || character >= '0' && character <= '9';
    }

    /**
     * Extract a filesystem-safe leaf name from a caller-supplied path or name.
     * Absolute and relative paths are reduced to their final path segment.
     */
    static String sanitizeFileName(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        // Takes whichever of '/' or '\' comes last, so both a\b/c.txt and a/b\c.txt reduce to
        // c.txt.
        int separator = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
        if (separator >= 0) {
            value = value.substring(separator + 1);
        }
        // Overlong names are rejected rather than truncated. A trailing separator leaves an empty
        // name, which also yields "", as does a name of dots only ("." or "..").
        if (value.replace(".", "").isEmpty() || value.length() > maxLength) {
            return "";
        }
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            // The allowed set is identifier characters plus '.' and '-'. A space or any non-ASCII
            // character rejects the whole name.
            if (!isIdentifierPart(current) && current != '.' && current != '-') {
                return "";
            }
        }
        return value;
    }

    /**
     * Keep only ASCII letters, digits, '_', '$', '.', '<', '>' and '-',
     * up to maxLength characters.
     */
    static String sanitizeText(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        StringBuilder sanitized = new StringBuilder(Math.min(value.length(), maxLength));
        // Stops once maxLength characters are kept, so dropped characters don't count toward the
        // limit: "a b c" with maxLength 2 gives "ab".
        for (int index = 0; index < value.length() && sanitized.length() < maxLength; index++) {
            char current = value.charAt(index);
            boolean retain = current >= 'a' && current <= 'z'
                    || current >= 'A' && current <= 'Z'
                    || current >= '0' && current <= '9'
                    || current == '_'
                    || current == '$'
                    || current == '.'
                    || current == '<'
                    || current == '>'
                    || current == '-';
            if (retain) {
                sanitized.append(current);
            }
        }
        return sanitized.toString();
    }

    static String redactQualifiedName(String value, int maxLength) {
        if (value == null || value.isEmpty() || value.length() > maxLength) {
            return "redacted";
        }
        boolean startsSegment = true;
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (current == '.') {
                // A dot at the start, at the end or right after another dot means an empty
                // segment, so "a..b" and "a." become "redacted".
                if (startsSegment || index == value.length() - 1) {
                    return "redacted";
                }
                startsSegment = true;
                continue;
            }
            // Each segment must begin with a non-digit identifier character, so "java.2x" is
            // redacted.
            if (startsSegment && !isIdentifierStart(current)) {
                return "redacted";
            }
            if (!startsSegment && !isIdentifierPart(current)) {
                return "redacted";
            }
            startsSegment = false;
        }
        return value;
    }

    static String redactMethodName(String value, int maxLength) {
        // Constructor and static-initializer names contain '<' and '>' and would fail the
        // identifier check, so they pass through unchanged before the null and length checks.
        if ("<init>".equals(value) || "<clinit>".equals(value)) {
            return value;
        }
        if (value == null
                || value.isEmpty()
                || value.length() > maxLength
                || !isIdentifierStart(value.charAt(0))) {
            return "redacted";
        }
        for (int index = 1; index < value.length(); index++) {
            if (!isIdentifierPart(value.charAt(index))) {
                return "redacted";
            }
        }
        return value;
    }

    static String sha256Hex(String value) {
        try {
            // A null value throws inside the try and, like an unavailable algorithm, yields "".
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte current : digest) {
                // Masking with 0xff turns negative bytes into 0-255, so each byte gives exactly
                // two hex digits and the result is 64 characters.
                hex.append(String.format(Locale.US, "%02x", current & 0xff));
            }
            return hex.toString();
        } catch (Exception ignored) {
            return "";
        }
    }
}
