/*
 * Round-trips values through Codec.Writer and Codec.Reader and checks that malformed input is
 * refused: Reader throws CodecException, while parseEnvelope returns null.
 */
package com.tapsdk.tapad.internal.ionia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CodecTest {

    @Test
    public void writesAndReadsLengthPrefixedRecords() {
        byte[] big = new byte[100];
        big[99] = 5;
        byte[] frame = new Codec.Writer(1).writeU32(-2).writeStr("héllo").writeBytes(null).writeBytes(big).finish();
        // The layout is little-endian: -2 becomes FE FF FF FF, and the string's length prefix is 6
        // because é takes two bytes in UTF-8.
        assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 6, 0, 0, 0},
                java.util.Arrays.copyOf(frame, 8));
        Codec.Reader reader = new Codec.Reader(frame);
        assertEquals(-2, reader.readU32());
        assertEquals("héllo", reader.readStr());
        // A null byte array is written as an empty record.
        assertEquals(0, reader.readBytes().length);
        assertArrayEquals(big, reader.readBytes());
        assertThrows(Codec.CodecException.class, reader::readU32);
    }

    @Test
    public void rejectsMalformedRecords() {
        assertThrows(Codec.CodecException.class, () -> new Codec.Reader(null));
        // The prefix 00 00 00 80 reads as 0x80000000, a length with the top bit set, which the
        // reader refuses.
        assertThrows(Codec.CodecException.class, () -> new Codec.Reader(new byte[] {0, 0, 0, (byte) 0x80}).readBytes());
        assertThrows(Codec.CodecException.class, () -> new Codec.Reader(new byte[] {2, 0, 0, 0, 1}).readBytes());
    }

    @Test
    public void parsesEnvelopes() {
        // Status 3, then length 1 and payload 9; the trailing 7 is ignored.
        Codec.Envelope envelope = Codec.parseEnvelope(new byte[] {3, 0, 0, 0, 1, 0, 0, 0, 9, 7});
        assertEquals(3, envelope.status);
        assertArrayEquals(new byte[] {9}, envelope.payload);
        assertNull(Codec.parseEnvelope(new byte[7]));
        assertNull(Codec.parseEnvelope(new byte[] {0, 0, 0, 0, 2, 0, 0, 0, 9}));
        assertNull(Codec.parseEnvelope(new byte[] {0, 0, 0, 0, 0, 0, 0, (byte) 0x80}));
    }
}
