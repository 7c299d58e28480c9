/*
 * Static Android helpers: toasts routed to the main thread, cursor reads and cursor-to-JSON
 * conversion, MD5 and Triple DES with hex text through StrFun, network and device queries, soft
 * keyboard control, and in-place image downscaling and rotation. The only shared state is the
 * constant IMAGE_MAX_SIDE table read by scaleAndRotateImage, which also uses FileFun.getFileExt to
 * choose the output format.
 */
package com.nd.android.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.nd.crashcollection.lib.UploadCrashInfoService;

public class PubFun {
	/** 各图片质量(0低 1中 2高)下图片长边的最大像素，0表示不缩放 */
	private static final int[] IMAGE_MAX_SIDE = { 640, 1024, 0 };

	/**
	 * 显示提示信息，strId不是字符串资源(如HTTP状态码)时不显示
	 */
	public static void ShowToast(final Context ctx, final int strId) {
		// 后台线程(如保存任务)中调用时转到主线程显示
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Looper.myLooper() is null on a thread without a looper, which also differs from the
			// main looper. The re-posted call then runs on the main thread, passes the check and
			// shows the toast.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					ShowToast(ctx, strId);
				}
			});
			return;
		}
		try {
			// An int that is not a string resource makes makeText throw
			// Resources.NotFoundException, which is caught here so callers can pass any code.
			Toast.makeText(ctx, strId, Toast.LENGTH_SHORT).show();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void ShowToast(final Context ctx, final String text) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					ShowToast(ctx, text);
				}
			});
			return;
		}
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	public static void CloseCursor(Cursor cur) {
		if (cur != null && !cur.isClosed())
			cur.close();
	}

	public static String GetGUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 取异常信息，不会返回null
	 */
	public static String getErrorMessage(Exception e) {
		String msg = e.getMessage();
		return msg != null ? msg : e.toString();
	}

	/**
	 * 计算data[offset, offset+len)的MD5
	 */
	public static byte[] Md5Digest(byte[] data, int offset, int len) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(data, offset, len);
		return md.digest();
	}

	/**
	 * 计算MD5并转成十六进制字符串，失败时返回null
	 *
	 * @param upperCase true-大写；false-小写
	 */
	public static String Md5Digest(byte[] data, int offset, int len, boolean upperCase) {
		try {
			// The 16-byte digest becomes hex text; null comes back only when no MD5 provider
			// exists.
			String s = StrFun.byteToHexStr(Md5Digest(data, offset, len));
			return upperCase ? s.toUpperCase() : s;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String Md5Digest(byte[] data, boolean upperCase) {
		return Md5Digest(data, 0, data.length, upperCase);
	}

	/**
	 * 3DES加密，结果为十六进制字符串
	 *
	 * @param key 24字节密钥
	 */
	public static String encryptKeyDES(byte[] key, String text) throws CryptoException {
		// getBytes() and decryptKeyDES's new String both use the platform default charset, so
		// non-ASCII text round-trips only when both sides share it.
		return StrFun.byteToHexStr(processKeyDES(true, key, text.getBytes()));
	}

	/**
	 * 3DES解密encryptKeyDES的结果
	 */
	public static String decryptKeyDES(byte[] key, String hexText) throws CryptoException {
		return new String(processKeyDES(false, key, StrFun.hexStrToByte(hexText)));
	}

	private static byte[] processKeyDES(boolean encrypt, byte[] key, byte[] in) throws CryptoException {
		// PaddedBufferedBlockCipher pads with PKCS7 by default, so encryption always adds 1 to 8
		// bytes: 5 bytes in give 8 out, and 8 in give 16.
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new DESedeEngine());
		cipher.init(encrypt, new KeyParameter(key));
		byte[] out = new byte[cipher.getOutputSize(in.length)];
		int len = cipher.processBytes(in, 0, in.length, out, 0);
		// doFinal handles the buffered last block: encrypting adds the padding, while decrypting
		// checks and strips it and throws InvalidCipherTextException, a CryptoException, on bad
		// padding.
		len += cipher.doFinal(out, len);
		// getOutputSize is an upper bound; after decryption removes the padding the real length is
		// smaller, so the buffer is trimmed to len.
		return Arrays.copyOf(out, len);
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no default network.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * 当前网络是否为WIFI或3G及以上的移动网络
	 */
	public static boolean isWifiOr3G(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected())
			return false;
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			return true;
		if (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE)
			return false;
		switch (networkInfo.getSubtype()) {
		// The listed 2G subtypes and UNKNOWN count as slow; any other mobile subtype, including
		// ones added later, counts as 3G or better.
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			return false;
		default:
			return true;
		}
	}

	/**
	 * 对话框显示后让输入框获得焦点并弹出输入法
	 */
	public static void showSoftInput(Context context, final EditText et) {
		final InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		et.requestFocus();
		// The 200 ms delay lets the dialog's window come up and the view take focus before the
		// keyboard is requested.
		et.postDelayed(new Runnable() {
			public void run() {
				imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 200);
	}

	/**
	 * 让输入框获得焦点并切换输入法的显示
	 */
	public static void toggleSoftInput(Context context, EditText et) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		et.requestFocus();
		// Shows the keyboard when it is hidden and hides it when it is shown.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * @return {宽, 高}，单位像素
	 */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	public static String getCursorStringByName(Cursor cur, String columnName) {
		return cur.getString(cur.getColumnIndex(columnName));
	}

	public static int getCursorIntByName(Cursor cur, String columnName) {
		return cur.getInt(cur.getColumnIndex(columnName));
	}

	/**
	 * 把游标的每一行作为一个JSONObject(列名:值)加到array中
	 *
	 * @param columns 要取的列，null表示所有列
	 */
	public static void CursorAddToJsonArray(Cursor cur, JSONArray array, String[] columns)
			throws JSONException {
		if (columns == null)
			columns = cur.getColumnNames();
		// Rewinds before the first row so all rows are read whatever the cursor position;
		// afterwards the cursor sits past the last row.
		cur.moveToPosition(-1);
		while (cur.moveToNext()) {
			JSONObject json = new JSONObject();
			for (String name : columns) {
				int i = cur.getColumnIndex(name);
				switch (cur.getType(i)) {
				case Cursor.FIELD_TYPE_NULL:
					// JSONObject.NULL keeps the key in the object, whereas put with a Java null
					// would remove it.
					json.put(name, JSONObject.NULL);
					break;
				case Cursor.FIELD_TYPE_INTEGER:
					// Integers go in as long and floats as double without loss; text and blobs
					// fall through to getString.
					json.put(name, cur.getLong(i));
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					json.put(name, cur.getDouble(i));
					break;
				default:
					json.put(name, cur.getString(i));
				}
			}
			array.put(json);
		}
	}

	/**
	 * 取设备号(IMEI)，取不到时生成一个并保存，保证非null且不变
	 */
	public static String getDeviceId(Context context) {
		return UploadCrashInfoService.getDeviceId(context);
	}

	/**
	 * 取SIM卡序列号，取不到时返回""
	 */
	public static String getSimSN(Context context) {
		String sn = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			sn = tm.getSimSerialNumber();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sn == null ? "" : sn;
	}

	public static byte[] combinBytes(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * 按图片质量缩小图片并旋转degrees度，结果写回原文件
	 *
	 * @param quality 0-低；1-中；2-高
	 */
	public static boolean scaleAndRotateImage(int quality, int degrees, File file) {
		// Qualities outside 0 to 2 get no size limit, the same as high.
		int maxSide = quality >= 0 && quality < IMAGE_MAX_SIDE.length ? IMAGE_MAX_SIDE[quality] : 0;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// A bounds-only decode reads the size without loading pixels; a file that does not decode
		// leaves side at or below 0.
		BitmapFactory.decodeFile(file.getPath(), opts);
		int side = Math.max(opts.outWidth, opts.outHeight);
		if (side <= 0)
			return false;
		boolean scale = maxSide > 0 && side > maxSide;
		// A turn by a multiple of 360, such as 720, needs no rewrite, but -90 does.
		if (!scale && degrees % 360 == 0)
			return true;

		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		// Keeps halving while the result stays at least maxSide. With side 4000 and maxSide 1024,
		// 4000/2=2000 continues and 4000/4=1000 stops, so inSampleSize is 2 and the decode is 2000
		// pixels.
		while (scale && side / (opts.inSampleSize * 2) >= maxSide)
			opts.inSampleSize *= 2;
		Bitmap src = BitmapFactory.decodeFile(file.getPath(), opts);
		if (src == null)
			return false;

		Matrix matrix = new Matrix();
		if (scale) {
			// The matrix does the exact rest of the scaling: 1024/2000 gives 0.512.
			float ratio = (float) maxSide / Math.max(src.getWidth(), src.getHeight());
			if (ratio < 1)
				matrix.postScale(ratio, ratio);
		}
		matrix.postRotate(degrees);
		// createBitmap may return src itself when the matrix changes nothing, hence the dest !=
		// src check before recycling.
		Bitmap dest = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

		// Any other extension is written as JPEG at quality 85; PNG ignores the quality value.
		Bitmap.CompressFormat format = "png".equalsIgnoreCase(FileFun.getFileExt(file))
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		boolean ret = false;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			ret = dest.compress(format, 85, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (dest != src)
			dest.recycle();
		src.recycle();
		return ret;
	}

	/**
	 * 回到桌面，程序转入后台
	 */
	public static void setAppToHome(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// NEW_TASK is required when the context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void OpenUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void SetEditTextEditable(EditText et, boolean editable) {
		// The field stays visible but takes no focus from touch or keys and shows no cursor.
		et.setFocusable(editable);
		et.setFocusableInTouchMode(editable);
		et.setCursorVisible(editable);
	}

	/**
	 * @return 系统可用内存(字节)
	 */
	public static long getAvailMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// availMem is the free memory of the whole system, not of this app.
		return mi.availMem;
	}

	public static boolean isEmail(String str) {
		return StrFun.checkEmailFormat(str);
	}

	/**
	 * 是否为手机号码(11位，1开头，可带+86/86前缀)
	 */
	public static boolean isPhoneNumberValid(String str) {
		// The +86 prefix may appear with or without the plus; spaces, dashes or other prefixes do
		// not match.
		return str.matches("^(\\+?86)?1\\d{10}$");
	}

	/**
	 * 结束本进程
	 */
	public static void killProcess(Context context) {
		// Ends the process at once, without running activity lifecycle callbacks.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
