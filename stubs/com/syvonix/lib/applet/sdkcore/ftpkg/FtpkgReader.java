package com.syvonix.lib.applet.sdkcore.ftpkg;

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the native SDK core's .ftpkg package reader (not served). The native package format
 * is not available, so a package is read here as a zip archive. {@link #openPackage} hands out a
 * handle (0 when the file can't be opened) that the reads take.
 */
public final class FtpkgReader {

    private static final List<ZipFile> PACKAGES = new ArrayList<>();

    private FtpkgReader() {
    }

    /** A package already open keeps its handle. */
    public static synchronized long openPackage(String path) {
        for (int i = 0; i < PACKAGES.size(); i++) {
            if (PACKAGES.get(i).getName().equals(path)) {
                return i + 1;
            }
        }
        try {
            PACKAGES.add(new ZipFile(path));
            return PACKAGES.size();
        } catch (IOException e) {
            return 0;
        }
    }

    /** The entry's bytes, or null when the package lacks it. */
    public static byte[] readFile(long handle, String name) {
        ZipEntry entry = entry(handle, name);
        if (entry == null || entry.isDirectory()) {
            return null;
        }
        try (InputStream in = PACKAGES.get((int) handle - 1).getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static synchronized ZipEntry entry(long handle, String name) {
        if (handle <= 0 || handle > PACKAGES.size() || name == null) {
            return null;
        }
        return PACKAGES.get((int) handle - 1).getEntry(name.startsWith("/") ? name.substring(1) : name);
    }

    public static FinClipSDKCoreManager getSdkCoreManager() {
        return new FinClipSDKCoreManager.Builder().build();
    }
}
