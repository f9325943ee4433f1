/*
 * Reads all the bytes behind a Uri into memory once, when build() runs: the Builder holds the
 * Context and the Uri, and build() copies the stream into the array the new Asset keeps. withUri
 * must come before build(); an exception during the read does not escape build() but yields an
 * Asset whose data is null.
 */
package com.priterex.android.essentialkit.common;

import android.content.Context;
import android.net.Uri;

import shared.essentialkit.android.core.utilities.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A media asset: the bytes behind a Uri, read through the Context's ContentResolver.
 */
public class Asset {

    private byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    /**
     * The asset's bytes, or null when the Uri could not be read.
     */
    public byte[] getData() {
        return data;
    }

    public static class Builder {

        private final Context context;
        private Uri uri;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Asset build() {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                return new Asset(out.toByteArray());
            } catch (Exception e) {
                Logger.log("Failed reading asset " + uri + " : " + e);
                // Callers must check getData() for null rather than catch anything.
                return new Asset(null);
            }
        }
    }
}
