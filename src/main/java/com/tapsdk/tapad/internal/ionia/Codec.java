/*
 * Builds and reads little-endian binary frames made of fixed-width integers and length-prefixed
 * byte or UTF-8 string records. Writer appends into a growing buffer, and finish copies out
 * exactly the bytes written. Reader walks a byte array in order and throws CodecException on short
 * or inconsistent input. parseEnvelope splits a frame into a status code and a payload, and the
 * payload is then decoded record by record through Envelope.reader.
 */
package com.tapsdk.tapad.internal.ionia;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Little-endian framing helpers: length-prefixed byte/string records and
 * status + data_len + data envelopes.
 */
final class Codec {

    private Codec() {}

    /**
     * Unchecked, so callers are not forced to catch it. Reader throws it for null data, too few
     * bytes, or a bad length prefix.
     */
    public static final class CodecException extends RuntimeException {
        public CodecException(String msg) {
            super(msg);
        }
    }

    public static final class Writer {
        /**
         * Only the first pos bytes are meaningful; the rest of buf is spare capacity.
         */
        private byte[] buf;
        private int pos;

        public Writer() {
            this(64);
        }

        public Writer(int initialCapacity) {
            buf = new byte[Math.max(16, initialCapacity)];
        }

        private void ensure(int extra) {
            int required = pos + extra;
            if (required <= buf.length) {
                return;
            }
            // Doubles the buffer, or grows it to exactly what is needed if that is larger: with a
            // length of 64, pos 60 and extra 10, required is 70 and the new length is max(128, 70)
            // = 128.
            byte[] next = new byte[Math.max(buf.length * 2, required)];
            System.arraycopy(buf, 0, next, 0, pos);
            buf = next;
        }

        /**
         * Writes the low byte first, so 0x01020304 becomes 04 03 02 01; negative ints are written
         * as their two's-complement bits.
         */
        public Writer writeU32(int v) {
            ensure(4);
            buf[pos++] = (byte) (v & 0xFF);
            buf[pos++] = (byte) ((v >>> 8) & 0xFF);
            buf[pos++] = (byte) ((v >>> 16) & 0xFF);
            buf[pos++] = (byte) ((v >>> 24) & 0xFF);
            return this;
        }

        public Writer writeU64(long v) {
            ensure(8);
            buf[pos++] = (byte) (v & 0xFF);
            buf[pos++] = (byte) ((v >>> 8) & 0xFF);
            buf[pos++] = (byte) ((v >>> 16) & 0xFF);
            buf[pos++] = (byte) ((v >>> 24) & 0xFF);
            buf[pos++] = (byte) ((v >>> 32) & 0xFF);
            buf[pos++] = (byte) ((v >>> 40) & 0xFF);
            buf[pos++] = (byte) ((v >>> 48) & 0xFF);
            buf[pos++] = (byte) ((v >>> 56) & 0xFF);
            return this;
        }

        public Writer writeBytes(byte[] bytes) {
            // A null array is written as a zero-length record (four zero bytes), which reads back
            // as an empty array, not null.
            byte[] data = bytes == null ? new byte[0] : bytes;
            writeU32(data.length);
            ensure(data.length);
            System.arraycopy(data, 0, buf, pos, data.length);
            pos += data.length;
            return this;
        }

        public Writer writeStr(String value) {
            // The prefix counts UTF-8 bytes, not chars: "é" is written as length 2 followed by two
            // bytes.
            byte[] data = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
            return writeBytes(data);
        }

        /**
         * Returns a trimmed copy, so the Writer can keep appending afterwards without changing
         * earlier results.
         */
        public byte[] finish() {
            byte[] out = new byte[pos];
            System.arraycopy(buf, 0, out, 0, pos);
            return out;
        }
    }

    public static final class Reader {
        private final ByteBuffer buf;

        public Reader(byte[] data) {
            if (data == null) throw new CodecException("data is null");
            // Reads advance the buffer's position, so the calls must follow the order in which the
            // fields were written.
            buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        }

        public int readU32() {
            if (buf.remaining() < 4) throw new CodecException("u32 underrun");
            // Returns a signed int: a prefix of 2^31 or more comes back negative, and readBytes
            // rejects it.
            return buf.getInt();
        }

        public byte[] readBytes() {
            int len = readU32();
            if (len < 0) throw new CodecException("negative length: " + len);
            // Checked before allocating, so a corrupt length cannot cause an oversized array. On
            // failure the position has already moved past the prefix.
            if (len > buf.remaining()) {
                throw new CodecException("length " + len + " > remaining " + buf.remaining());
            }
            byte[] out = new byte[len];
            buf.get(out);
            return out;
        }

        public String readStr() {
            return new String(readBytes(), StandardCharsets.UTF_8);
        }
    }

    public static final class Envelope {
        final int status;
        final byte[] payload;

        public Envelope(int status, byte[] payload) {
            this.status = status;
            this.payload = payload;
        }

        public Reader reader() {
            return new Reader(payload);
        }
    }

    /** Parses status + data_len + data; returns null if the frame is too short or malformed. */
    public static Envelope parseEnvelope(byte[] data) {
        // 8 bytes is the two u32 header fields. For example, 11 bytes with a length field of 3
        // give a 3-byte payload; bytes after the payload are ignored.
        if (data == null || data.length < 8) return null;
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int status = buf.getInt();
        int len = buf.getInt();
        if (len < 0 || len > buf.remaining()) return null;
        byte[] payload = new byte[len];
        buf.get(payload);
        return new Envelope(status, payload);
    }
}
