package it.fenletec.gea5.utils;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Start-up checks of the device and of the installed package.
 */
public final class SecurityUtils {

    /**
     * Where a su binary or a superuser app is found on rooted devices.
     */
    private static final String[] ROOT_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/data/local/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/su/bin/su"
    };

    private SecurityUtils() {
    }

    /**
     * True when the system is built with test keys or a su binary / superuser app is present.
     */
    public static boolean isDeviceRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : ROOT_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the installed APK against the checksums its signature carries: every file of the
     * package must be listed in META-INF/MANIFEST.MF and its content must match the SHA-256 (or
     * SHA-1) digest written there. The JarFile is opened with verification, so a manifest that
     * does not match its signature fails too. A file that cannot be read throws IOException.
     */
    public static boolean isCheckSumValid(Context context) throws IOException {
        try (JarFile apk = new JarFile(context.getPackageCodePath(), true)) {
            Manifest manifest = apk.getManifest();
            if (manifest == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || name.startsWith("META-INF/")) {
                    continue;
                }
                Attributes attributes = manifest.getAttributes(name);
                if (attributes == null) {
                    return false;
                }
                String algorithm = "SHA-256";
                String expected = attributes.getValue("SHA-256-Digest");
                if (expected == null) {
                    algorithm = "SHA-1";
                    expected = attributes.getValue("SHA1-Digest");
                }
                if (expected == null) {
                    return false;
                }
                MessageDigest digest = MessageDigest.getInstance(algorithm);
                try (InputStream in = apk.getInputStream(entry)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        digest.update(buffer, 0, n);
                    }
                }
                if (!Arrays.equals(digest.digest(), Base64.decode(expected, Base64.DEFAULT))) {
                    return false;
                }
            }
            return true;
        } catch (SecurityException | NoSuchAlgorithmException | IllegalArgumentException e) {
            // SecurityException: an entry does not match the signature files.
            return false;
        }
    }
}
