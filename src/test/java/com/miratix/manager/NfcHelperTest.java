package com.miratix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nfctag.InMemoryTag;
import nfctag.ShadowNdef;
import nfctag.ShadowNfcHardware;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdef.class, ShadowNfcHardware.class})
public class NfcHelperTest {

    @Test
    public void writeThenReadRoundTripsEveryUriPrefix() throws Exception {
        NfcHelper nfc = new NfcHelper();
        nfc.init(Robolectric.buildActivity(Activity.class).setup().get());
        String[] uris = {"https://a.example/s/u1", "http://127.0.0.1:8080/s/t/AB", "ftp://files.example/x", "ftps://files.example/y", "mailto:ann@example.org"};
        for (String uri : uris) {
            InMemoryTag tag = new InMemoryTag("04A1B2C3D4E5F6", 137, true);
            assertEquals("04A1B2C3D4E5F6", nfc.handleIntent(tag.discoveredIntent()));
            NfcHelper.Result result = nfc.writeContent(uri);
            assertTrue(result.desc, result.success);
            assertEquals(uri, tag.uri());
            assertEquals(uri, nfc.readData());
        }
    }
}
