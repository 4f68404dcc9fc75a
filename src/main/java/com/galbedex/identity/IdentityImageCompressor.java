/*
 * Turns a picked identity-document image into a JPEG temp file of bounded size. A bounds-only
 * decode reads the dimensions, a second decode subsamples by a power of two, and an exact rescale
 * caps the longest edge. The result is compressed into a new file in the app cache directory, and
 * the bitmaps are released in a finally block.
 */
package com.galbedex.identity;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

abstract class IdentityImageCompressor {
    static File compressToFile(Context context, Uri source) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the width and height, so no pixel memory is allocated for a possibly huge
        // image.
        bounds.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(source)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // Unreadable or non-image content leaves the bounds at zero or below, so it fails here
        // before any pixel decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IllegalArgumentException("无法读取证件图片");
        }

        // Halve the decode size until the longest edge fits the decode limit.
        int sampleSize = 1;
        // For a 5000x3000 source: 5000 > 2400 gives 2, 2500 > 2400 gives 4, 1250 fits, so
        // sampleSize ends at 4.
        while (Math.max(bounds.outWidth / sampleSize, bounds.outHeight / sampleSize) > MAX_DECODED_EDGE_PX) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap decoded;
        // The stream is reopened because the bounds pass consumed the first one.
        try (InputStream input = resolver.openInputStream(source)) {
            decoded = BitmapFactory.decodeStream(input, null, options);
        }
        if (decoded == null) {
            throw new IllegalArgumentException("无法读取证件图片");
        }

        int decodedWidth = decoded.getWidth();
        int decodedHeight = decoded.getHeight();
        int currentLongEdge = Math.max(decodedWidth, decodedHeight);
        Bitmap scaled;
        // For a 4400x3300 source, sampleSize 2 decodes 2200x1650; its long edge exceeds 2000, so
        // both sides are multiplied by 2000/2200 to give 2000x1500, keeping the aspect ratio.
        if (currentLongEdge > MAX_LONG_EDGE_PX) {
            scaled = Bitmap.createScaledBitmap(
                    decoded,
                    Math.round(decodedWidth * (MAX_LONG_EDGE_PX / (float) currentLongEdge)),
                    Math.round(decodedHeight * (MAX_LONG_EDGE_PX / (float) currentLongEdge)),
                    true);
            // The subsampled bitmap is freed at once; the isRecycled checks in the finally block
            // keep it from being recycled twice.
            decoded.recycle();
        } else {
            scaled = decoded;
        }

        File output = File.createTempFile("identity_document_", ".jpg", context.getCacheDir());
        try (FileOutputStream stream = new FileOutputStream(output)) {
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)) {
                throw new IllegalStateException("证件图片处理失败");
            }
        } finally {
            if (scaled != decoded && !scaled.isRecycled()) {
                scaled.recycle();
            }
            if (!decoded.isRecycled()) {
                decoded.recycle();
            }
        }
        return output;
    }

    private static final int MAX_DECODED_EDGE_PX = 2400;

    private static final int MAX_LONG_EDGE_PX = 2000;

    private static final int JPEG_QUALITY = 90;
}
