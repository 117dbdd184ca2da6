/* Stand-in for WebSphere's byte buffer (com.ibm.wsspi.buffermgmt.WsByteBuffer): bytes readable from a position up to a
 * limit; putString appends text after the limit (as a filter adds to a message body); toString gives the readable
 * bytes as UTF-8 text. */
package com.ibm.wsspi.buffermgmt;

import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class WsByteBuffer {
    private byte[] data;
    private int position;
    private int limit;

    private WsByteBuffer(byte[] data, int position, int limit) {
        this.data = data;
        this.position = position;
        this.limit = limit;
    }

    public static WsByteBuffer wrap(byte[] bytes) {
        return new WsByteBuffer(bytes, 0, bytes.length);
    }

    public byte get() {
        if (position >= limit) throw new BufferUnderflowException();
        return data[position++];
    }

    public WsByteBuffer get(byte[] dst, int offset, int length) {
        if (length > remaining()) throw new BufferUnderflowException();
        System.arraycopy(data, position, dst, offset, length);
        position += length;
        return this;
    }

    public int remaining() {
        return limit - position;
    }

    public boolean hasRemaining() {
        return position < limit;
    }

    public int position() {
        return position;
    }

    public WsByteBuffer position(int newPosition) {
        if (newPosition < 0 || newPosition > limit) throw new IllegalArgumentException("position " + newPosition);
        position = newPosition;
        return this;
    }

    public int limit() {
        return limit;
    }

    // a second view of the same bytes with its own position
    public WsByteBuffer duplicate() {
        return new WsByteBuffer(data, position, limit);
    }

    public WsByteBuffer putString(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (limit + bytes.length > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, limit + bytes.length));
        System.arraycopy(bytes, 0, data, limit, bytes.length);
        limit += bytes.length;
        return this;
    }

    public String toString() {
        return new String(data, position, limit - position, StandardCharsets.UTF_8);
    }
}
