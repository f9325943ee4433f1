package com.priterex.android.essentialkit.common;

/**
 * Carries a byte array handed in by the host.
 */
public class BytesWrapper {

    private final byte[] bytes;

    public BytesWrapper(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
