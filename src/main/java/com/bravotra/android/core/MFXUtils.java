/*
 * Small static helpers: read an asset as text, drain a stream into bytes, get the package name,
 * and check for a location permission.
 */
package com.bravotra.android.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MFXUtils {

    /**
     * The whole asset as UTF-8 text, or null when the asset is absent or cannot be read.
     */
    public static String readFileContentFromAssetsFolder(Context ctx, String fileName) {
        try {
            InputStream in = ctx.getAssets().open(fileName);
            try {
                // The stream is closed in finally even if reading fails; an IOException from open,
                // read or close ends in null.
                return new String(readAll(in), "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // It reads 8 KB chunks until read returns -1. The stream is not closed here, so the caller
        // owns it.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static String getBundleId(Context ctx) {
        return ctx.getPackageName();
    }

    /**
     * True when the app holds a location permission, fine or coarse.
     */
    public static boolean hasPermissions(Context ctx) {
        // Either permission is enough; the fine one is checked first, and coarse is checked only
        // if fine is not granted.
        return ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
