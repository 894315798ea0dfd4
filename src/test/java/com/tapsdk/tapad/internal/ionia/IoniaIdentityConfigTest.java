/*
 * Checks how IoniaIdentityConfig is built from platform-state JSON and device ids, and the exact
 * frames it serializes. Defaults apply when the state is null or a field is blank. Bit 0 of the
 * signal mask decides whether the oaid and its status go out in the resolve JSON and the enrich
 * frame, while the config itself still holds them.
 */
package com.tapsdk.tapad.internal.ionia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IoniaIdentityConfigTest {

    /**
     * Media id 7 with every signal bit set by default, shared by the tests below.
     */
    private final IoniaIdentityConfig ids = IoniaIdentityConfig.fromPlatformState(7L, null)
            .withDeviceIds("oa", "ok", "inst", "adn");

    @Test
    public void defaultsAndConfiguredValues() throws Exception {
        IoniaIdentityConfig config = IoniaIdentityConfig.fromPlatformState(42L, null);
        assertFalse(config.enabled);
        assertTrue(config.providerSensorWindowEnabled && config.providerClickMarkerEnabled);
        assertEquals(IoniaIdentityConfig.DEFAULT_BASE_URL, config.baseUrl);
        assertEquals(0x7FFFFFFFL, config.signalMask);
        // The numeric media id is kept as its decimal string.
        assertEquals("42", config.mediaId);
        assertEquals("", config.oaid);

        config = IoniaIdentityConfig.fromPlatformState(1L, new JSONObject(
                "{\"enabled\":true,\"base_url\":\"  \",\"resolve_path\":\"r\",\"signal_mask\":5}"));
        assertTrue(config.enabled);
        // A base_url of only spaces counts as unset and falls back to the default.
        assertEquals(IoniaIdentityConfig.DEFAULT_BASE_URL, config.baseUrl);
        assertEquals("r", config.resolvePath);
        assertEquals(5L, config.signalMask);
    }

    @Test
    public void oaidIsSentOnlyWithSignalBitZero() throws Exception {
        JSONObject on = new JSONObject(ids.toResolveJson());
        assertEquals("oa", on.getString("oaid"));
        assertEquals("ok", on.getString("oaid_status"));

        // Clears bit 0, giving mask 0x7FFFFFFE.
        IoniaIdentityConfig off = ids.withSignalMask(ids.signalMask & ~1L);
        assertEquals("inst", off.installId);
        assertEquals("oa", off.oaid);
        JSONObject json = new JSONObject(off.toResolveJson());
        assertFalse(json.has("oaid") || json.has("oaid_status"));
        assertEquals("inst", json.getString("app_install_id"));
        assertEquals("adn", json.getString("adn_id"));
        assertEquals(IoniaIdentityConfig.DEFAULT_RESOLVE_PATH, json.getString("ionia_request_path"));

        Codec.Reader frame = new Codec.Reader(off.toEnrichInput(2, 3, 4L, null, "corr", 5L));
        // Skips the leading string and the four 32-bit words to reach the oaid fields, which are
        // written as empty strings when bit 0 is clear.
        frame.readStr();
        frame.readU32();
        frame.readU32();
        frame.readU32();
        frame.readU32();
        assertEquals("", frame.readStr());
        assertEquals("", frame.readStr());
        assertEquals("inst", frame.readStr());
    }

    @Test
    public void framesHaveFixedLittleEndianLayout() {
        byte[] init = ids.toInitBytes();
        // Length 1 as four little-endian bytes, then the UTF-8 character 7 of the media id.
        assertArrayEquals(new byte[] {1, 0, 0, 0, '7'}, java.util.Arrays.copyOf(init, 5));
        Codec.Reader reader = new Codec.Reader(init);
        assertEquals("7", reader.readStr());
        assertEquals("5.2.1.5", reader.readStr());
        assertEquals("dc03494fa", reader.readStr());
        assertEquals(0x7FFFFFFF, reader.readU32());
        assertEquals(0, reader.readU32());
        // Reading past the end throws, which proves the init frame has no further fields.
        assertThrows(Codec.CodecException.class, reader::readU32);

        reader = new Codec.Reader(ids.toEnrichInput(2, 3, 0x0102030405060708L, new byte[] {9}, "corr", 11L, "src"));
        assertEquals("", reader.readStr());
        assertEquals(2, reader.readU32());
        assertEquals(3, reader.readU32());
        // The 64-bit value is written as two 32-bit words, low half first: 0x05060708 then
        // 0x01020304.
        assertEquals(0x05060708, reader.readU32());
        assertEquals(0x01020304, reader.readU32());
        assertEquals("oa", reader.readStr());
        assertEquals("ok", reader.readStr());
        assertEquals("inst", reader.readStr());
        assertEquals("adn", reader.readStr());
        assertArrayEquals(new byte[] {9}, reader.readBytes());
        assertEquals("corr", reader.readStr());
        // The long 11 likewise splits into 11 and a high word of 0.
        assertEquals(11, reader.readU32());
        assertEquals(0, reader.readU32());
        assertEquals(IoniaIdentityConfig.DEFAULT_ENRICH_PATH, reader.readStr());
        assertEquals("src", reader.readStr());
        assertThrows(Codec.CodecException.class, reader::readU32);
    }
}
