package com.nd.rj.common.login;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import com.nd.android.common.RSAUtil;
import com.nd.android.common.StrFun;
import com.nd.rj.common.util.EncryptTool;

import java.math.BigInteger;
import java.util.regex.Pattern;

import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * Helpers of the login module.
 */
public class NdLoginComFun {

	/**
	 * RSA (PKCS#1) encryption of the text with the public key given as hex modulus and exponent;
	 * the result is hex. Never null: a text the key cannot take gives "".
	 */
	public static String RSAEncrypt(String text, String modulus, String pubExp) {
		RSAKeyParameters key = new RSAKeyParameters(false, new BigInteger(modulus, 16),
				new BigInteger(pubExp, 16));
		byte[] data = new RSAUtil().rsaPubEncrypt(key, text.getBytes());
		if (data == null)
			return "";
		return StrFun.byteToHexStr(data);
	}

	/** MD5 of the text (UTF-8) as hex. */
	public static String Md5Digest(String text) {
		return EncryptTool.getMD5str(text, "UTF-8");
	}

	/** Codes that are no string resource (e.g. HTTP statuses) show nothing. */
	public static void ShowToast(Context context, int resId) {
		try {
			Toast.makeText(context, context.getResources().getString(resId),
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void ShowToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** A mainland mobile number: 11 digits starting with 13-19. */
	public static boolean isMobileNO(String mobiles) {
		return Pattern.matches("^1[3-9]\\d{9}$", mobiles);
	}

	public static void SetEditTextEditable(EditText editText, boolean editable) {
		editText.setFocusable(editable);
		editText.setFocusableInTouchMode(editable);
		editText.setCursorVisible(editable);
	}
}
