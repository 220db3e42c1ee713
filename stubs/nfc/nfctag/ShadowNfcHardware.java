/*
 * NFC tag stand-in: the NFC hardware of the phone, a device this host has not. Robolectric's own
 * ShadowNfcAdapter does the adapter's work (getDefaultAdapter, and enableForegroundDispatch, which
 * it records for InMemoryTag.bringTo), but hands out an adapter only on a device that declares the
 * feature android.hardware.nfc. This shadow declares it before the adapter is looked up, so that
 * NfcAdapter.getDefaultAdapter finds one. Register it with ShadowNdef.
 */
package nfctag;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

@Implements(NfcAdapter.class)
public class ShadowNfcHardware extends ShadowNfcAdapter {

    @Implementation
    protected static NfcAdapter getDefaultAdapter(Context context) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        return ShadowNfcAdapter.getDefaultAdapter(context);
    }
}
