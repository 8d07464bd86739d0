/*
 * Reversibly scrambles strings by XOR-ing their UTF-8 bytes with a repeating key, then encoding
 * the result as Base64 with '+', '/' and '=' swapped for '-', '_' and '.'. At construction the
 * singleton recovers its key by passing ENCRYPT_KEY through the same decode step, using the simple
 * name of BusService as that step's key. Renaming that class therefore changes realKey, and the
 * public methods stop matching text encoded earlier.
 */
package cn.solrelix.driverapp.utils;

import android.text.TextUtils;

import cn.solrelix.driverapp.BusService;

import java.io.UnsupportedEncodingException;

public class EncryptHelper {

    private String realKey;
    private static EncryptHelper INSTANCE;
    private final static String ENCRYPT_KEY = "dzcGIEUzBgBPRQEaAyoXGxEBF0UCVUYREAFYCg1FAxkfczcbEQEXFmInFiAAAAAMBw..";

    /**
     * Created lazily on the first call, with no locking.
     */
    public static EncryptHelper getInstance() {
        if (INSTANCE==null) {
            INSTANCE = new EncryptHelper();
        }
        return INSTANCE;
    }

    private EncryptHelper() {
        realKey = easyDecrypt(BusService.class.getSimpleName(), ENCRYPT_KEY);
    }

    public String easyEncrypt(String str)
    {
        return easyEncrypt(realKey, str);
    }

    public String easyDecrypt(String str)
    {
        return easyDecrypt(realKey, str);
    }

    private String easyEncrypt(String encryptKey, String str) {
        if (TextUtils.isEmpty(str)) return "";
        try {
            byte[] valueByte = str.getBytes("UTF-8");
            byte[] keyByte = encryptKey.getBytes("UTF-8");
            int i=0;
            // The key index wraps to 0 at the key's end: with a 3-byte key, value bytes 0 to 4 use
            // key bytes 0, 1, 2, 0, 1.
            for (int n=0;n<valueByte.length;n++){
                byte b1 = valueByte[n];
                byte b2 = keyByte[i];
                valueByte[n] = (byte)(b1^b2);
                i++;
                if (i==keyByte.length) i=0;
            }
            String value = Base64.encode(valueByte);
            return value.replace('+','-').replace('/','_').replace('=','.');
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * XOR is its own inverse, so undoing the character swap and the Base64 step and then repeating
     * the same XOR restores the input. A Base64 failure returns null, whereas empty input returns
     * an empty string.
     */
    private String easyDecrypt(String decryptKey, String str) {
        if (TextUtils.isEmpty(str)) return "";
        try {
            String value = str.replace('-','+').replace('_','/').replace('.','=');
            byte[] valueByte = null;
            try {
                valueByte = Base64.decode(value);
            } catch (Base64DecoderException e) {
                e.printStackTrace();
                return null;
            }
            byte[] keyByte = decryptKey.getBytes("UTF-8");
            int i = 0;
            for (int n = 0; n < valueByte.length; n++) {
                byte b1 = valueByte[n];
                byte b2 = keyByte[i];
                valueByte[n] = (byte) (b1 ^ b2);
                i++;
                if (i == keyByte.length) i = 0;
            }
            return new String(valueByte, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
