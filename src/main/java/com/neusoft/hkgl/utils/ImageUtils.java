/*
 * Turns images into Base64 strings without line breaks, returning an empty string instead of
 * failing.
 */
package com.neusoft.hkgl.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ImageUtils {

    /**
     * 图片转Base64
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Always re-encodes as JPEG at quality 80, so the output is lossy even for lossless input.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * 图片文件转Base64
     */
    public static String imageEncode(String path) {
        try {
            return Base64.encodeToString(Files.readAllBytes(Paths.get(path)), Base64.NO_WRAP);
        } catch (IOException | RuntimeException e) {
            // A null or invalid path throws a RuntimeException from Paths.get and lands here like
            // an unreadable file.
            return "";
        }
    }
}
