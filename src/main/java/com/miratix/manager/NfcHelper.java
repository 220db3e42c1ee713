/*
 * Wraps the device's NFC adapter for one activity so the activity can read and write URI records
 * on tags. init builds the technology lists, the intent filters and a single-top pending intent
 * back to the same activity, and onResume then enables foreground dispatch with them. handleIntent
 * stores the tag from each delivered intent in mCurrentTag. getCurrentTagId, readData and
 * writeContent all work on that stored tag, so handleIntent must first have run on an NFC intent.
 * Writing and reading share sUriPrefixMap, which shortens a URI to a one-byte prefix code and
 * expands it again.
 */
package com.miratix.manager;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.text.TextUtils;

import com.miratix.AppLogger;
import com.miratix.utils.ByteArrayTohexHepler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NfcHelper
{
    private static final String TAG = "NfcHelper";

    private NfcAdapter mNfcAdapter;// nfc模块有用
    private Context mContext;
    private PendingIntent mPendingIntent;
    private Intent mCurrentIntent;
    private Tag mCurrentTag;
    private String[][] mTechArr = null;
    private IntentFilter[] mFilters = null;

    /**
     * Outcome of writeContent: success is the write result, nfcId is the tag id in hex, and desc
     * is a readable message that also names the step that failed.
     */
    public static class Result
    {
        public boolean success;
        public String nfcId;
        public String desc;
    }

    /**
     * Prefix codes shared by createUriRecord and parseNdefRecord, so a prefix added here is used
     * both for writing and for reading.
     */
    private static Map<Byte, String> sUriPrefixMap = new HashMap<>();

    static
    {
        sUriPrefixMap.put((byte) 0x04, "https://");
        sUriPrefixMap.put((byte) 0x03, "http://");
        sUriPrefixMap.put((byte) 0x0D, "ftp://");
        sUriPrefixMap.put((byte) 0x09, "ftps://");
        //可以继续添加
    }

    public void init(Activity act) throws Exception
    {

        // Each inner array is one alternative for foreground dispatch. A tag is delivered if it
        // supports all techs of any one array, so a tag with any single one of these seven techs
        // qualifies.
        String[] tech1 = new String[]{IsoDep.class.getName()};
        String[] tech2 = new String[]{NfcV.class.getName()};
        String[] tech3 = new String[]{NfcF.class.getName()};
        String[] tech4 = new String[]{MifareUltralight.class.getName()};
        String[] tech5 = new String[]{NfcA.class.getName()};
        String[] tech6 = new String[]{NfcB.class.getName()};
        String[] tech7 = new String[]{Ndef.class.getName()};

        mTechArr = new String[][]{tech1, tech2, tech3, tech4, tech5, tech6, tech7};

        IntentFilter filter1 = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filter1.addCategory(Intent.CATEGORY_DEFAULT);
        filter1.addDataScheme("https");

        try
        {
            // If the MIME type is rejected, mFilters stays null and dispatch then accepts every
            // tag.
            mFilters = new IntentFilter[]{filter1,
                    new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*"),
                    new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED, "*/*")};
        }
        catch (IntentFilter.MalformedMimeTypeException e)
        {
            e.printStackTrace();
        }

        // These fields are set before the adapter check. After the exception, isEnable is false
        // and the other methods return early.
        mContext = act.getApplicationContext();
        mNfcAdapter = NfcAdapter.getDefaultAdapter(act);
        // Tag intents come back to this same activity; FLAG_ACTIVITY_SINGLE_TOP lets a running top
        // instance receive them through onNewIntent instead of being recreated.
        Intent intent = new Intent(act, act.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mPendingIntent = PendingIntent.getActivity(act, 0, intent, 0);

        if (mNfcAdapter == null)
        {
            throw new Exception("当前设备不支持NFC功能!");
        }
    }

    /**
     * True when init found an adapter; whether NFC is switched on in settings is not checked.
     */
    public boolean isEnable()
    {
        return mNfcAdapter != null;
    }

    public void onResume(Activity act)
    {
        if (mNfcAdapter != null)
        {
            mNfcAdapter.enableForegroundDispatch(act, mPendingIntent, mFilters, mTechArr);
        }
    }

    public void onPause(Activity act)
    {
    }

    public String getCurrentTagId()
    {
        if (mCurrentTag == null)
        {
            return null;
        }

        return ByteArrayTohexHepler.ByteArrayToHexString(mCurrentTag.getId());
    }

    public Result writeContent(String url)
    {
        Result result = new Result();
        // desc is overwritten at each step, so a failed result tells which check stopped it;
        // success stays false until a write is tried.
        result.desc = "未成功初始化";

        if (mNfcAdapter == null)
        {
            return result;
        }

        result.desc = "无法识别为nfc的intent";
        if (mCurrentTag == null)
        {
            return result;
        }

        String tagId = ByteArrayTohexHepler.ByteArrayToHexString(mCurrentTag.getId());
        boolean succ = writeData(mCurrentTag, url);
        result.nfcId = tagId;
        result.success = succ;
        result.desc = "nfc标签 id为:" + tagId + "\n写入:" + url + " -- " + succ;

        return result;
    }

    private boolean writeData(Tag tag, String url)
    {
        NdefMessage msg = new NdefMessage(createUriRecord(url));
        return writeTag(msg, tag);
    }

    public NdefRecord createUriRecord(String url)
    {
        byte prefix = 0x00;

        for (Byte b : sUriPrefixMap.keySet())
        {
            String prefixStr = sUriPrefixMap.get(b).toLowerCase();
            if ("".equals(prefixStr))
            {
                continue;
            }

            if (url.toLowerCase().startsWith(prefixStr))
            {
                prefix = b;
                url = url.substring(prefixStr.length());

                break;
            }

        }
        // The record holds the URI's UTF-8 bytes after the prefix code, so its length is theirs.
        byte[] uriBytes = url.getBytes(StandardCharsets.UTF_8);
        byte[] byteUri = new byte[uriBytes.length + 1];
        byteUri[0] = prefix;
        System.arraycopy(uriBytes, 0, byteUri, 1, uriBytes.length);

        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
                NdefRecord.RTD_URI, new byte[]{}, byteUri);
    }

    public String handleIntent(Intent intent)
    {
        if (mNfcAdapter == null)
        {
            return "";
        }

        // Replaces the stored tag every time, so an intent without a tag clears the tag from an
        // earlier scan.
        mCurrentTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (mCurrentTag == null)
        {
            return "";

        }
        return ByteArrayTohexHepler.ByteArrayToHexString(mCurrentTag.getId());
    }

    public String readData()
    {
        if (mCurrentTag == null)
        {
            return "Error! Tag: null";
        }
        // Any failure is caught and returned as text beginning "Error!Ex:" instead of being
        // thrown. This includes a tag without NDEF support and a tag holding no message.
        Ndef ndef = Ndef.get(mCurrentTag);
        String result = "";
        try
        {
            ndef.connect();
            NdefMessage msg = ndef.getNdefMessage();
            StringBuilder sb = new StringBuilder();

            NdefRecord[] records = msg.getRecords();
            for (NdefRecord r : records)
            {
                String recordText = parseNdefRecord(r);
                // The texts of the URI records are joined with no separator; other records add
                // nothing.
                if (!TextUtils.isEmpty(recordText))
                {
                    sb.append(recordText);
                }

            }
            result = sb.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = "Error!Ex:" + e.getMessage();
        }
        finally
        {
            close(ndef);
        }
        return result;
    }

    private String parseNdefRecord(NdefRecord record)
    {
        String result = "";
        // Only well-known URI records are read; every other type yields an empty string.
        final short tnf = record.getTnf();
        if (NdefRecord.TNF_WELL_KNOWN != tnf)
        {
            return "";

        }
        byte[] type = record.getType();
        byte[] payload = record.getPayload();
        if (Arrays.equals(type, NdefRecord.RTD_URI))
        {
            String prefix = sUriPrefixMap.get(payload[0]);
            // an unknown prefix code (0 means none) adds no prefix
            if (prefix == null)
            {
                prefix = "";
            }
            String uri = new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8);
            result = prefix + uri;

            AppLogger.i(TAG, "result=" + result);
            return result;
        }
        else
        {
            return "";

        }
    }


    private boolean writeTag(NdefMessage message, Tag tag)
    {
        // The serialized size is compared with the tag's capacity before writing, so a message
        // that does not fit returns false without touching the tag.
        int size = message.toByteArray().length;
        Ndef ndef = Ndef.get(tag);
        try
        {
            // A null Ndef means the tag has no NDEF support; that case, a read-only tag and any
            // exception all return false. A return inside try still runs finally, so the
            // connection is closed on every path.
            if (ndef != null)
            {
                ndef.connect();
                if (!ndef.isWritable())
                {
                    return false;
                }

                int maxsize = ndef.getMaxSize();
                if (maxsize < size)
                {
                    return false;
                }
                else
                {
                    ndef.writeNdefMessage(message);
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(ndef);
        }
        return false;
    }

    /**
     * Ends the connection to the tag, so that the next read or write can connect again.
     */
    private static void close(Ndef ndef)
    {
        if (ndef == null)
        {
            return;
        }
        try
        {
            ndef.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
