package com.galbedex.rtc;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

abstract class ClientIdentity {

    private static final String CLIENT_ID_FILE = "enterprise_rtc_client_id";

    private static volatile String cachedId;

    static String fingerprint(String callId, String uid, String clientInstanceId) {
        if (RtcJsonUtil.isBlank(callId)
                || RtcJsonUtil.isBlank(uid)
                || RtcJsonUtil.isBlank(clientInstanceId)) {
            return "";
        }
        try {
            return sha256Hex(callId + '\u0000' + uid + '\u0000' + clientInstanceId);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    static String requireId() {
        String cached = cachedId;
        if (!isValidId(cached)) {
            throw new IllegalStateException("RTC client identity is not initialized");
        }
        return cached;
    }

    static synchronized void initialize(Context context) {
        if (isValidId(cachedId) || context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        try {
            cachedId = loadOrCreate(appContext.getNoBackupFilesDir());
        } catch (IOException | RuntimeException ignored) {
            // Fall back to an id that lives only for this process.
            cachedId = newId();
        }
    }

    static String loadOrCreate(File noBackupDir) throws IOException {
        if (noBackupDir == null) {
            throw new IOException("no-backup directory unavailable");
        }
        if (!noBackupDir.exists() && !noBackupDir.mkdirs()) {
            throw new IOException("cannot create no-backup directory");
        }
        if (!noBackupDir.isDirectory()) {
            throw new IOException("invalid no-backup directory");
        }
        File persistedFile = new File(noBackupDir, CLIENT_ID_FILE);
        String persisted = readStoredId(persistedFile);
        if (isValidId(persisted)) {
            return persisted;
        }
        String freshId = newId();
        File temporary = File.createTempFile(CLIENT_ID_FILE, ".tmp", noBackupDir);
        try {
            writeId(temporary, freshId);
            if (persistedFile.exists() && !persistedFile.delete()) {
                throw new IOException("cannot replace invalid install identity");
            }
            if (!temporary.renameTo(persistedFile)) {
                writeId(persistedFile, freshId);
            }
        } finally {
            if (temporary.exists()) {
                temporary.delete();
            }
        }
        String verified = readStoredId(persistedFile);
        if (!isValidId(verified)) {
            throw new IOException("install identity was not persisted");
        }
        return verified;
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    private static String readStoredId(File file) throws IOException {
        if (file == null || !file.isFile() || file.length() <= 0L || file.length() > 129L) {
            return "";
        }
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            if (offset != bytes.length) {
                return "";
            }
        }
        String value = new String(bytes, StandardCharsets.UTF_8).trim();
        return isValidId(value) ? value : "";
    }

    private static String sha256Hex(String value) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        char[] chars = new char[digest.length * 2];
        char[] alphabet = "0123456789abcdef".toCharArray();
        for (int index = 0; index < digest.length; index++) {
            int octet = digest[index] & 0xff;
            chars[index * 2] = alphabet[octet >>> 4];
            chars[index * 2 + 1] = alphabet[octet & 0x0f];
        }
        return new String(chars);
    }

    static boolean isValidId(String value) {
        if (value == null || value.length() < 16 || value.length() > 128) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            boolean allowed = (character >= 'a' && character <= 'z')
                    || (character >= 'A' && character <= 'Z')
                    || (character >= '0' && character <= '9')
                    || character == '-'
                    || character == '_';
            if (!allowed) {
                return false;
            }
        }
        return true;
    }

    private static void writeId(File destination, String value) throws IOException {
        try (FileOutputStream output = new FileOutputStream(destination, false)) {
            output.write(value.getBytes(StandardCharsets.UTF_8));
            output.flush();
            output.getFD().sync();
        }
    }
}
