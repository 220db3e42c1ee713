/*
 * NFC tag stand-in: the NFC tag hardware, a device this host has not. One in-memory tag with an
 * id, an NDEF capacity in bytes, writability and the NDEF message it holds (null: blank). ShadowNdef
 * reads and writes it when the app's code calls android.nfc.tech.Ndef on a Tag with this id, and
 * ShadowNfcHardware gives the phone its NFC controller. bringTo(activity) does Android's part when
 * the tag comes near the phone: the intent its dispatcher fills into the PendingIntent the activity
 * registered with enableForegroundDispatch, delivered to the running activity's onNewIntent.
 */
package nfctag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class InMemoryTag {

    private static final Map<String, InMemoryTag> TAGS = new HashMap<>();

    private final byte[] id;
    private final int capacity;
    private final boolean writable;
    private NdefMessage message;

    /** A blank tag; the id as hex, e.g. "04A1B2C3D4E5F6". */
    public InMemoryTag(String hexId, int capacity, boolean writable) {
        this.id = new byte[hexId.length() / 2];
        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) Integer.parseInt(hexId.substring(2 * i, 2 * i + 2), 16);
        }
        this.capacity = capacity;
        this.writable = writable;
        synchronized (TAGS) {
            TAGS.put(key(id), this);
        }
    }

    static InMemoryTag byId(byte[] id) {
        synchronized (TAGS) {
            return TAGS.get(key(id));
        }
    }

    private static String key(byte[] id) {
        StringBuilder sb = new StringBuilder();
        for (byte b : id) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Puts one NDEF URI record on the tag, as another phone or a tag writer would. */
    public InMemoryTag holding(String uri) {
        message = new NdefMessage(NdefRecord.createUri(uri));
        return this;
    }

    public NdefMessage message() {
        return message;
    }

    /** The URI of the first record, or null (blank tag, or not a URI record). */
    public String uri() {
        if (message == null) {
            return null;
        }
        Uri uri = message.getRecords()[0].toUri();
        return uri == null ? null : uri.toString();
    }

    synchronized NdefMessage read() {
        return message;
    }

    /** What the tag does with a write: a read-only tag or a message over its capacity fails. */
    synchronized void write(NdefMessage msg) throws IOException {
        if (!writable) {
            throw new IOException("tag is read-only");
        }
        if (msg.toByteArray().length > capacity) {
            throw new IOException("message of " + msg.toByteArray().length + " bytes over the capacity " + capacity);
        }
        message = msg;
    }

    boolean isWritable() {
        return writable;
    }

    int capacity() {
        return capacity;
    }

    /** The Tag Android hands out for this tag: technologies NfcA and Ndef, with their extras. */
    public Tag tag() {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[]{0x44, 0x00});
        Bundle ndef = new Bundle();
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, capacity);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        return Tag.createMockTag(id, new int[]{TagTechnology.NFC_A, TagTechnology.NDEF}, new Bundle[]{nfcA, ndef}, 0L);
    }

    /**
     * The dispatcher's intent for this tag: ACTION_NDEF_DISCOVERED with the first record's URI as
     * data (and EXTRA_NDEF_MESSAGES) when the tag holds a message, ACTION_TECH_DISCOVERED (its
     * technologies are among the registered tech lists) when it is blank; EXTRA_TAG and EXTRA_ID
     * either way. The registered intent filters are not matched: Android sends the NDEF intent
     * only when a filter takes the URI's scheme, and the TECH intent, without data, otherwise.
     */
    public Intent discoveredIntent() {
        Intent intent = new Intent();
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag());
        intent.putExtra(NfcAdapter.EXTRA_ID, id);
        if (message != null) {
            intent.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{message});
            Uri uri = message.getRecords()[0].toUri();
            if (uri != null) {
                intent.setData(uri);
            }
        } else {
            intent.setAction(NfcAdapter.ACTION_TECH_DISCOVERED);
        }
        return intent;
    }

    /**
     * The tag comes near the phone while the activity is in front: its foreground-dispatch
     * PendingIntent, filled in with discoveredIntent(), goes to its onNewIntent.
     */
    public void bringTo(Activity activity) {
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        if (nfc.getEnabledActivity() != activity || nfc.getIntent() == null) {
            throw new AssertionError("no foreground dispatch enabled for " + activity);
        }
        Intent delivered = new Intent(shadowOf(nfc.getIntent()).getSavedIntent());
        delivered.fillIn(discoveredIntent(), 0);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, delivered);
    }
}
