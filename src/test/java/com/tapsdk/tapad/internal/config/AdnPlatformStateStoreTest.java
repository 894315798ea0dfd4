/*
 * Seeds the store's SharedPreferences file before init, then checks that init reads stored JSON,
 * that an unparsable entry becomes an empty object, and that apply both writes each key back and
 * updates the in-memory values.
 */
package com.tapsdk.tapad.internal.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdnPlatformStateStoreTest {

    @Test
    public void readsStoredStateAndPersistsAppliedState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("tapad_adn_platform_state", Context.MODE_PRIVATE);
        prefs.edit().putString("runtime_delivery", "{\"a\":1}").putString("ionia", "not json").commit();
        AdnPlatformStateStore store = AdnPlatformStateStore.get();
        store.init(context);
        assertEquals(1, store.runtimeDelivery().getInt("a"));
        // The stored ionia value is not JSON, so the store falls back to an empty object instead
        // of failing init.
        assertEquals("{}", store.ioniaState().toString());

        // Objects are stored as their JSON text, and the plain string framework_profile is stored
        // as the string itself.
        store.apply(new JSONObject("{\"runtime_delivery\":{\"b\":2},\"framework_profile\":\"p\",\"ionia\":{\"c\":3}}"));
        assertEquals("{\"b\":2}", prefs.getString("runtime_delivery", null));
        assertEquals("p", prefs.getString("framework_profile", null));
        assertEquals("{\"c\":3}", prefs.getString("ionia", null));
        assertEquals("p", store.frameworkProfile());
        assertEquals(3, store.ioniaState().getInt("c"));
    }
}
