/*
 * Reversibly scrambles text: UTF-8 bytes are XORed with a repeating key, then Base64-encoded with
 * '+', '/' and '=' swapped for '-', '_' and '.', and decryption undoes these steps in reverse. The
 * lazily created shared instance derives its working key at construction by running the private
 * decrypt on ENCRYPT_KEY with the simple name of BusService as key; the public methods use that
 * derived key.
 */
package cn.solrelix.driverapp;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import cn.solrelix.driverapp.utils.Base64;
import cn.solrelix.driverapp.utils.Base64DecoderException;

public class EncryptHelper {

	private static final String ENCRYPT_KEY = "dzcGIEUzBgBPRQEaAyoXGxEBF0UCVUYREAFYCg1FAxkfczcbEQEXFmInFiAAAAAMBw..";
	private String realKey;
	
	private static EncryptHelper INSTANCE = null;
	public static EncryptHelper getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new EncryptHelper();
		}
		return INSTANCE;
	}
	
	private EncryptHelper (){
		realKey = easyDecrypt(BusService.class.getSimpleName(), ENCRYPT_KEY);
	}
	
	public String easyEncrypt(String original) {
		return easyEncrypt(realKey, original);
	}
	
	public String easyDecrypt(String encrypted) {
		return easyDecrypt(realKey, encrypted);
	}
	
	private String easyEncrypt(String key, String original) {
		String result = "";
		// Strings made only of digits are not transformed and come back as "".
		if(!TextUtils.isDigitsOnly(original)){

			try {
				byte[] data = original.getBytes("UTF-8");
				
				byte[] keyData = key.getBytes("UTF-8");
				int index = 0;
				for(int x = 0;x<data.length;++x){
					// The key index wraps: a 3-byte key covers data bytes 0-4 with key bytes
					// 0,1,2,0,1; XOR with the same byte twice restores it, so decrypt runs the
					// same loop.
					data[x] ^= keyData[index];
					index++;
					if (index == keyData.length) {
						index = 0;
					}
				}
				return Base64.encode(data).replace('+', '-').replace('/', '_').replace('=', '.');
			} catch (UnsupportedEncodingException e) {
			}
		}
		return result;
	}
	
	/**
	 * Returns null when Base64 decoding fails but "" for empty input, so callers must handle both.
	 */
	private String easyDecrypt(String key, String encrypted) {
		String result = "";
		if(!TextUtils.isEmpty(encrypted)){
			encrypted = encrypted.replace('-', '+').replace('_', '/').replace('.', '=');
			try {
				byte[] data;
				try {
					data = Base64.decode(encrypted);
				} catch (Base64DecoderException e1) {
					e1.printStackTrace();
					return null;
				}
				byte[] keyData = key.getBytes("UTF-8");
				int index = 0;
				for(int x = 0;x<data.length;++x){
					data[x] ^= keyData[index];
					index++;
					if (index == keyData.length) {
						index = 0;
					}
				}
				result = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return result;
	}
}
