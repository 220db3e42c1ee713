/*
 * Exercises NfcHelper against in-memory tags that the nfctag shadows supply. init binds the helper
 * to an activity, handleIntent takes a tag-discovered intent and returns the tag id, writeContent
 * writes a URI record to that tag and returns a Result, and readData reads the record back. The
 * calls depend on that order: writeContent's desc says whether init failed or no tag was handed
 * over. It reports success only when the tag is writable and has room.
 */
package com.miratix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import nfctag.InMemoryTag;
import nfctag.ShadowNdef;
import nfctag.ShadowNfcHardware;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdef.class, ShadowNfcHardware.class})
public class NfcHelperTest {

    // The URL used wherever the content itself is not under test.
    private static final String URL = "https://a.example/s/t/u1";

    /** Each tag is written, then read through the same Tag: the write must have let go of it. */
    @Test
    public void writtenUrisReadBackWithEveryPrefix() throws Exception {
        NfcHelper nfc = new NfcHelper();
        nfc.init(Robolectric.buildActivity(Activity.class).setup().get());
        // The URIs cover several schemes, a host with an IP address and port, a mailto address and
        // a non-ASCII path, so each round trip checks how the URI record is encoded.
        String[] uris = {URL, "http://127.0.0.1:8080/s/t/AB", "ftp://files.example/x", "ftps://files.example/y", "mailto:ann@example.org",
                "https://a.example/s/t/café"};
        for (String uri : uris) {
            // A fresh writable tag with 137 bytes for each URI, so nothing carries over from the
            // previous write.
            InMemoryTag tag = new InMemoryTag("04A1B2C3D4E5F6", 137, true);
            assertEquals("04A1B2C3D4E5F6", nfc.handleIntent(tag.discoveredIntent()));
            NfcHelper.Result result = nfc.writeContent(uri);
            assertTrue(result.desc, result.success);
            assertEquals(uri, tag.uri()); // as Android decodes the record
            assertEquals(uri, nfc.readData());
        }
    }

    @Test
    public void writeContentSaysHowFarItGot() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without NFC hardware init throws, and a later write reports the not-initialised message
        // instead of attempting anything.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        NfcHelper noNfc = new NfcHelper();
        assertThrows(Exception.class, () -> noNfc.init(activity));
        assertEquals("未成功初始化", noNfc.writeContent(URL).desc);

        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcHelper nfc = new NfcHelper();
        nfc.init(activity);
        // After init but before any tag intent, writeContent gives the message for an unrecognised
        // NFC intent.
        assertEquals("无法识别为nfc的intent", nfc.writeContent(URL).desc);

        // size is the exact byte length of the NDEF message for URL. The tag with size - 1 bytes
        // is one byte short, and the tag with size bytes has just enough room.
        int size = new NdefMessage(nfc.createUriRecord(URL)).toByteArray().length;
        // The read-only tag already holds an old URI, so a failed write can be seen to leave it
        // unchanged.
        InMemoryTag readOnly = new InMemoryTag("04000000000001", size, false).holding("https://old.example/");
        InMemoryTag tooSmall = new InMemoryTag("04000000000002", size - 1, true);
        InMemoryTag fits = new InMemoryTag("04000000000003", size, true);
        for (InMemoryTag tag : new InMemoryTag[]{readOnly, tooSmall, fits}) {
            nfc.handleIntent(tag.discoveredIntent());
            NfcHelper.Result result = nfc.writeContent(URL);
            // Only the writable tag with enough room succeeds, and each Result carries the id of
            // the tag just handled, failures included.
            assertEquals(tag == fits, result.success);
            assertEquals(nfc.getCurrentTagId(), result.nfcId);
        }
        // The failed writes left the read-only tag's old URI in place and put no message at all on
        // the short tag.
        assertEquals("https://old.example/", readOnly.uri());
        assertNull(tooSmall.message());
        assertEquals(URL, fits.uri());

        // an intent without a tag forgets the last one; a blank tag reads as an error
        assertEquals("", nfc.handleIntent(new Intent(Intent.ACTION_VIEW)));
        // With the tag forgotten, writeContent is back to the message it gives before any tag.
        assertEquals("无法识别为nfc的intent", nfc.writeContent(URL).desc);
        nfc.handleIntent(new InMemoryTag("04000000000004", 137, true).discoveredIntent());
        // This tag was never written; readData returns a string starting with Error rather than
        // throwing.
        assertTrue(nfc.readData().startsWith("Error"));
    }
}
