// Stand-in for Nearby Connections' Payload: a bytes payload only.
package com.google.android.gms.nearby.connection;

public class Payload {
    public static class Type {
        public static final int BYTES = 1;
    }

    private final byte[] bytes;

    private Payload(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(bytes);
    }

    public int getType() {
        return Type.BYTES;
    }

    public byte[] asBytes() {
        return bytes;
    }
}
