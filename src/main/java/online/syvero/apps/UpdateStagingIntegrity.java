/*
 * Checks a staged update APK against an approved name, size and SHA-256 digest, throwing
 * SecurityException on any mismatch. requireValid checks the approval values first, then the
 * file's location and length, then hashes the file while counting bytes. requireNonDebuggable
 * separately refuses debuggable builds.
 */
package online.syvero.apps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class UpdateStagingIntegrity {
    private static final long MIN_APK_BYTES = 100_000L;
    private static final long MAX_APK_BYTES = 200_000_000L;

    private UpdateStagingIntegrity() {}

    /**
     * A zero flag value is rejected outright, since masking with zero would let every build pass.
     */
    static void requireNonDebuggable(int applicationFlags, int debuggableFlag) {
        if (debuggableFlag == 0 || (applicationFlags & debuggableFlag) != 0)
            throw new SecurityException("Production updates forbidden in a debuggable build");
    }

    static void requireValid(File file, File approvedDirectory, String approvedName, long length, String sha256)
            throws IOException {
        if (file == null || approvedDirectory == null || approvedName == null || sha256 == null)
            throw new SecurityException("Missing staged APK approval");
        // For example "app-12.apk" passes, while "app-0.apk" fails because the trailing number
        // must start with 1-9.
        if (!approvedName.matches("[a-z0-9-]{2,80}-[1-9][0-9]*\\.apk"))
            throw new SecurityException("Invalid staged APK identity");
        if (length < MIN_APK_BYTES || length > MAX_APK_BYTES)
            throw new SecurityException("Unapproved staged APK size");
        if (!sha256.matches("[0-9a-f]{64}")) throw new SecurityException("Unapproved staged APK digest");
        if (!file.isFile() || Files.isSymbolicLink(file.toPath()))
            throw new SecurityException("Missing or linked staged APK");
        File canonicalApproved = approvedDirectory.getCanonicalFile();
        // Canonical forms resolve ".." and linked directories, so the parent must be the approved
        // directory itself.
        if (!file.getCanonicalFile().getParentFile().equals(canonicalApproved)
                || !file.getName().equals(approvedName)) throw new SecurityException("Staged APK is outside the approved path");
        if (file.length() != length) throw new SecurityException("Staged APK length changed");
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
        long verified = 0L;
        byte[] buffer = new byte[16 * 1024];
        try (FileInputStream input = new FileInputStream(file)) {
            // Counting bytes while reading stops hashing as soon as the file grows past the
            // approved length.
            for (int read; (read = input.read(buffer)) != -1; ) {
                verified += read;
                if (verified > length) throw new SecurityException("Staged APK grew during verification");
                digest.update(buffer, 0, read);
            }
        }
        // Rechecking after the loop catches a file that shrank or changed size while it was being
        // hashed.
        if (verified != length || file.length() != length)
            throw new SecurityException("Staged APK changed during verification");
        byte[] expected = new byte[32];
        // Each pair of hex characters becomes one byte, so "a7" gives high 10 and low 7, which is
        // byte 0xa7.
        for (int index = 0; index < expected.length; index++) {
            int high = Character.digit(sha256.charAt(index * 2), 16);
            int low = Character.digit(sha256.charAt(index * 2 + 1), 16);
            if (high < 0 || low < 0) throw new SecurityException("Invalid SHA-256 hex");
            expected[index] = (byte) ((high << 4) | low);
        }
        // MessageDigest.isEqual compares all 32 bytes without stopping at the first difference.
        if (!MessageDigest.isEqual(digest.digest(), expected))
            throw new SecurityException("Staged APK SHA-256 changed");
    }
}
