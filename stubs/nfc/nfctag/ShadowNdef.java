/*
 * NFC tag stand-in: the NFC tag hardware, a device this host has not. Robolectric shadow of
 * android.nfc.tech.Ndef, the tag technology NfcHelper uses: Ndef.get(tag) stays Android's own (it
 * reads the Ndef extras of the Tag), connect, close and isConnected are Robolectric's
 * ShadowBasicTagTechnology, which connect and close extend as Android's do (a Tag holds one
 * connected technology at a time, until it is closed), and isWritable, getMaxSize, getNdefMessage
 * and writeNdefMessage act on the InMemoryTag with the Tag's id instead of the tag service.
 * Register it with
 * @Config(shadows = {ShadowNdef.class, ShadowNfcHardware.class}).
 */
package nfctag;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(Ndef.class)
public class ShadowNdef extends ShadowBasicTagTechnology {

    @RealObject
    private Ndef realNdef;

    @Implementation
    protected void connect() throws IOException {
        if (!realNdef.getTag().setConnectedTechnology(TagTechnology.NDEF)) {
            throw new IOException("Only one TagTechnology can be connected at a time.");
        }
        super.connect();
    }

    @Implementation
    protected void close() {
        realNdef.getTag().setTechnologyDisconnected();
        super.close();
    }

    @Implementation
    protected boolean isWritable() {
        return chip().isWritable();
    }

    @Implementation
    protected int getMaxSize() {
        return chip().capacity();
    }

    @Implementation
    protected NdefMessage getNdefMessage() throws IOException, FormatException {
        checkConnected();
        return chip().read();
    }

    @Implementation
    protected void writeNdefMessage(NdefMessage msg) throws IOException, FormatException {
        checkConnected();
        chip().write(msg);
    }

    private void checkConnected() {
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
    }

    private InMemoryTag chip() {
        return InMemoryTag.byId(realNdef.getTag().getId());
    }
}
