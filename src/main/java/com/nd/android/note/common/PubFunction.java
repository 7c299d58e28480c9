/*
 * Static helpers for the note app. Most of the code builds per-user storage paths under the
 * external storage root and creates any missing folders. These path helpers return 0 on success or
 * a string resource id when storage is not mounted, and the item helpers add an "id.ext" file
 * name. The rest covers deleting files and folders, copying or reading assets, opening settings,
 * toggling dialog dismissal, and playing audio through one player kept in GlobalVar. It also
 * registers a screen on/off receiver once, keeps string preferences in a single private file, and
 * shuts the app down.
 */
package com.nd.android.note.common;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.NoteApp;
import com.nd.android.note.R;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.view.ScreenBroadCastReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

public class PubFunction {
	/**
	 * 得到便笺的存放目录<p>
	 * @return 正常返回0, 其它值代表异常，R.string.sdcard_not_found
	 */
	public static int getNoteDocumentPath(final StringBuilder sbPath) {
		// Uses the logged-in user's name from GlobalVar; an empty name falls back to the shared
		// experience folder in getNotePath.
		return getNotePath(GlobalVar.getUserinfo().user_name, "document", sbPath);
	}
	
	/**
	 * 得到便笺的存放目录<p>
	 * @param username 用户名
	 * @return 正常返回0, 其它值代表异常，R.string.sdcard_not_found
	 */
	public static int getNoteDocumentPath(final String username, final StringBuilder sbPath) {
		return getNotePath(username, "document", sbPath);
	}
	
	/**
	 * 得到便笺的临时目录<p>
	 * @return 正常返回0, 其它值代表异常，R.string.sdcard_not_found
	 */
	public static int getTempPath(final StringBuilder sbPath) {
		return getNotePath(GlobalVar.getUserinfo().user_name, "temp", sbPath);
	}
	
	/**
	 * Builds the avatar folder the same way getNotePath builds the app folder, but directly under
	 * it and with no per-user level.
	 */
	public static int getAvaterPath(final StringBuilder sbPath) {
		int ret = R.string.sdcard_not_found;

		try {
			sbPath.delete(0, sbPath.length());

			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				
				String sdcardpath = android.os.Environment
						.getExternalStorageDirectory().getAbsolutePath();

				sbPath.append(sdcardpath).append(GlobalVar.separatorChar).append(".91note");
				
				StringBuilder oldPath = new StringBuilder();
				oldPath.append(sdcardpath).append(GlobalVar.separatorChar).append("91note");
				File oldNoteDir = new File(oldPath.toString());
				
				File noteDir = new File(sbPath.toString());
				
				// A folder left at the name without the leading dot is moved to the dot-prefixed
				// name, so files stored there keep being found.
				if (oldNoteDir.exists()) {
					oldNoteDir.renameTo(noteDir);
				}
				
				if (!noteDir.exists()) {
					noteDir.mkdir();
				}
				
				sbPath.append(GlobalVar.separatorChar).append("avater");
				noteDir = new File(sbPath.toString());
				if (!noteDir.exists()) {
					noteDir.mkdir();
				}

				// The result depends only on the mount check; the outcomes of renameTo and mkdir
				// are not checked.
				ret = 0;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * 得到便笺的指定子目录<p>
	 * @param sbPath 返回目录路径
	 * @return 返回0的时候正常,其它代码为存储有错误: R.string.sdcard_not_found
	 */
	private static int getNotePath(final String username, final String dir, final StringBuilder sbPath) {
		int ret = R.string.sdcard_not_found;

		try {
			// The builder is cleared first, so on an unmounted card it comes back empty and
			// whatever the caller had in it is gone.
			sbPath.delete(0, sbPath.length());

			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				
				String sdcardpath = android.os.Environment
						.getExternalStorageDirectory().getAbsolutePath();

				sbPath.append(sdcardpath).append(GlobalVar.separatorChar).append(".91note");
				
				StringBuilder oldPath = new StringBuilder();
				oldPath.append(sdcardpath).append(GlobalVar.separatorChar).append("91note");
				File oldNoteDir = new File(oldPath.toString());
				
				File noteDir = new File(sbPath.toString());
				
				if (oldNoteDir.exists()) {
					oldNoteDir.renameTo(noteDir);
				}
				
				// Each level is created with mkdir only after its parent exists, so the order app
				// folder, then dir, then user is required.
				if (!noteDir.exists()) {
					noteDir.mkdir();
				}
				
				sbPath.append(GlobalVar.separatorChar).append(dir);
				noteDir = new File(sbPath.toString());
				if (!noteDir.exists()) {
					noteDir.mkdir();
				}
				
				// With dir "document" and user "u1" the path becomes <root>/<app
				// folder>/document/u1/; a null or empty name uses experience in place of the user.
				if (StrFun.StringIsNullOrEmpty(username)) {
					sbPath.append(GlobalVar.separatorChar).append("experience");
				} else {
					sbPath.append(GlobalVar.separatorChar).append(username);
				}
				
				// The trailing separator lets callers append a file name directly, as the
				// getItemDocPath overloads do.
				sbPath.append(GlobalVar.separatorChar);
				noteDir = new File(sbPath.toString());
				if (!noteDir.exists()) {
					noteDir.mkdir();
				}
				
				ret = 0;
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	/**
	 * @param resopu 资源ID
	 * @return string, 失败返回null
	 */
	public static String getResourcesString(int resopu) {
		String string = null;
		try {
			// Any failure, such as an unknown id, is swallowed and leaves the result null.
			string = NoteApp.getAppContext().getResources().getString(resopu);
		} catch (Exception e) {
		}
		return string;
	}
	
	public static int getResourcesColor(int resopu) {
		return NoteApp.getAppContext().getResources().getColor(resopu);
	}
	
	public static Drawable getResourcesDrawble(int resopu) {
		return NoteApp.getAppContext().getResources().getDrawable(resopu);
	}
	
	/**
	 * 得到本地数据库加密，加解密使用的密钥
	 * @return 非null的结果
	 */
	public static byte[] getLocalDesKey(){
		// The device id's bytes are fitted into 24 bytes: a longer id is cut at 24, and a shorter
		// one fills the front and leaves the remaining bytes at zero.
		String key = PubFun.getDeviceId(NoteApp.getAppContext());

		byte[] rkey = new byte[24];
		byte[] tmp = key.getBytes();

		if (tmp.length >= rkey.length){
			System.arraycopy(tmp, 0, rkey, 0, rkey.length);
		} else {
			System.arraycopy(tmp, 0, rkey, 0, tmp.length);
		}

		return rkey;
	}
	
	/**
	 * 设置网络
	 */
	public static void ShowSettingNetWork(final Context context){
		AlertDialog.Builder   msgDlg = new AlertDialog.Builder(context); 
		msgDlg.setTitle(R.string.setting_network).setMessage(R.string.please_enable_network);
		                    
		            //点击“设置”按钮，打开无线和网络设置页面                
		msgDlg.setPositiveButton(R.string.setting_network, new DialogInterface.OnClickListener(){ 
			                           
		                        @Override 
		                        public void onClick(DialogInterface dialog, int whichButton) { 
		                        	try{
		                        		// The explicit wireless settings screen is tried first; if
		                        		// starting it throws, the general settings screen is
		                        		// opened instead.
		                        		Intent mIntent = new Intent("/");
		                        		ComponentName comp = new ComponentName("com.android.settings","com.android.settings.WirelessSettings");
		                        		mIntent.setComponent(comp);
		                        		mIntent.setAction("android.intent.action.VIEW");
		                        		context.startActivity(mIntent);
		                        	}catch(Exception e){
			                        	Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);  
			                        	context.startActivity(intent); 
		                        	}
		                        } 
                 		}) 
		                    
		        .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener(){ 
		                           
		                        @Override 
		                        public void onClick(DialogInterface dialog, int whichButton) { 
		                                dialog.cancel(); 
		                        } 
		        }).create();      
		                        
		msgDlg.show();                                  
		            
	}
	
	/**
	 * 删除一个文件
	 * 
	 * @param f
	 *            File 文件
	 * @return true表示执行了删除，文件不存在返回false
	 */
	public static boolean delFile(final File f) {
		boolean ret = false;

		if ((f != null) && (f.exists())) {
			// The result only reports that the file existed; the return value of delete is not
			// checked.
			f.delete();

			ret = true;
		}

		return ret;
	}

	/**
	 * 删除一个目录
	 * 
	 * @param f
	 *            File 目录对象
	 * @return true表示删除成功
	 */
	public static boolean delDir(final File f) {
		boolean ret = false;

		if ((f != null) && (f.exists())) {
			File[] files = f.listFiles();

			// Children are removed first because File.delete removes only empty folders;
			// subfolders are handled by recursing depth-first.
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					delDir(files[i]);
				} else {
					delFile(files[i]);
				}
			}
			
			f.delete();

			ret = true;
		}

		return ret;
	}
	
	/**
	 * 删除便笺的临时目录
	 * @return true表示执行成功
	 */
	public static boolean delTempDir() {
		boolean ret = false;
		
		StringBuilder sbPath = new StringBuilder();
		int iReturn = PubFunction.getTempPath(sbPath);
		
		// Nothing is deleted when the storage lookup fails.
		if(iReturn == 0) {
			ret = PubFunction.delDir(new File(sbPath.toString()));
		}
		
		return ret;
	}
	
	/**
	 * 退出应用程序 
	 *
	 * @param context
	 *            当前Activity中的context
	 */
	public static void ExitApplication(Context context) {
		//数据分析
		FlurryAgent.onEndSession(context);
		
		//Notification没有用Service实现,在此进行删除
        PubFunction.clearNotification(context, R.string.edit);

        PubFunction.clearNotification(context, R.string.sync_finish);
        
        PubFunction.clearNotification(context, R.string.doing_sync);
        
		// 删除临时目录
		PubFunction.delTempDir();
		
        // The SID preference is removed before the activities are closed; the process kill comes
        // last because nothing runs after it.
        deletePreference(context, "SID");
		
		ScreenManager.getScreenManager().killAllActivity();
		PubFun.killProcess(context);
	}
	/**
	 * 清除通知栏信息
	 * 
	 * @param context
	 * @param id
	 */
	public static void clearNotification(Context context, int id) {
		// cancel only takes effect when the id matches one used when the notification was posted;
		// ExitApplication passes string resource ids here.
		NotificationManager nm = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
	}
	
	/**
	 * 保存assets目录下的文件到指定目录文件
	 *
	 * @param srcAsset
	 * @param destFile
	 * @return 复制成功返回true，失败返回false
	 */
	public static boolean SaveAssetsToFile(String srcAsset, File destFile) {
		boolean ret = false;
		InputStream inStream = null;
		FileOutputStream output = null;

		try {
			inStream = NoteApp.getAppContext().getAssets().open(srcAsset);
			output = new FileOutputStream(destFile.getPath());

			// Copies in 1024-byte chunks; the result is true only when the whole copy and both
			// closes succeed, and any exception is printed and yields false.
			byte[] buffer = new byte[1024];
			int byteread;

			while ((byteread = inStream.read(buffer)) != -1) {
				output.write(buffer, 0, byteread);
			}

			// 关闭输入输出流
			inStream.close();
			output.close();

			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}
	
	/**
	 * 以String格式返回assets目录下的文本文件
	 * @param fileName 如abc.txt
	 * @param context
	 * @return 文件内容，失败返回null
	 */
	public static String getStringFromAssets(String fileName, Context context) {

		BufferedReader bufReader = null;
		try {
			InputStreamReader inputReader = new InputStreamReader(
					context.getResources().getAssets().open(fileName));

			bufReader = new BufferedReader(inputReader);

			String line = "";
			String Result = "";
			// readLine strips line ends and nothing is added back, so an asset with lines "a" and
			// "b" returns "ab"; an empty asset returns an empty string.
			while ((line = bufReader.readLine()) != null) {
				Result += line;
			}

			return Result;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}
	
	/**
	 * 播放文件
	 * @param filePath 文件路径
	 */
	public static void PlayAudio(String filePath) {

		// One player is created lazily and reused; its listeners clear GlobalVar.isPlaying when
		// playback ends or fails.
		if(GlobalVar.mediaPlayer == null) {
			GlobalVar.mediaPlayer = new MediaPlayer();
			
			// 监听播放是否完成  
			GlobalVar.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					GlobalVar.isPlaying = false;
				}
			});
			
			GlobalVar.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					GlobalVar.isPlaying = false;
					return false;
				}
			});
		}
		
		try {
			// reset puts the player back in the idle state, the only state where setDataSource is
			// accepted, which is what lets a later call switch files.
			GlobalVar.mediaPlayer.reset();
			GlobalVar.mediaPlayer.setDataSource(filePath);
			// prepare is synchronous, so the calling thread waits until the file is ready to play.
			GlobalVar.mediaPlayer.prepare();
			// 播放
			GlobalVar.mediaPlayer.start();
		
			// When an exception is caught, isPlaying keeps its previous value.
			GlobalVar.isPlaying = true;
		} catch (IllegalArgumentException e) {
			Log.e("word play", "IllegalArgumentException");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.e("word play", "IllegalStateException");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("word play", "IOException");
			e.printStackTrace();
		}
	}
	
	public static long getAvailMemory() {
		return PubFun.getAvailMemory(NoteApp.getAppContext());
	}
	
	/**
	 * 取软件版本号
	 * 
	 * @param context
	 * @return 版本名，取不到时返回空串
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		PackageManager pm = context.getPackageManager();
		
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			
			// A missing version name becomes the empty string, so this method never returns null.
			if (versionName == null || versionName.length() <= 0) {
				versionName = "";
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionName;
	}

	/**
	 * 比较两个版本号，各段按数字比较（"2.10" 新于 "2.9"），非数字的段按字符串比较
	 * @return 正数：a 较新；0：相同；负数：b 较新
	 */
	public static int compareVersion(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		// Shorter versions are padded with "0" segments, so "1.0" and "1" compare as equal; "2.10"
		// against "2.9" compares 10 with 9 at the second segment and returns a positive value.
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String sa = i < pa.length ? pa[i].trim() : "0";
			String sb = i < pb.length ? pb[i].trim() : "0";
			int c;
			try {
				c = Long.valueOf(sa).compareTo(Long.valueOf(sb));
			} catch (NumberFormatException e) {
				// If either segment is not a number, both segments are compared as strings, so
				// "1a" counts as older than "1b".
				c = sa.compareTo(sb);
			}
			if (c != 0)
				return c;
		}
		return 0;
	}
	
	/**
	 * 注册屏幕开关的广播接收器
	 */
	public static void registerReceiver(Context context) {
    	IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_OFF");  
	    intentFilter.addAction("android.intent.action.SCREEN_ON");
        
        ScreenBroadCastReceiver mReceiver = ScreenBroadCastReceiver.getInstance(); 

        // The isRegester flag keeps the singleton receiver from being registered twice.
        if (!mReceiver.isRegester) {
            context.registerReceiver(mReceiver, intentFilter);
        }
        mReceiver.isRegester = true;
	}

	public static void unregisterReceiver(Context context) {
    	try {
	        ScreenBroadCastReceiver mReceiver = ScreenBroadCastReceiver.getInstance();
            // Any exception, such as the receiver not being registered, is swallowed, and the flag
            // then keeps its value.
            context.unregisterReceiver(mReceiver);
            mReceiver.isRegester = false;
    	} catch (Exception ex) {
    		
    	}
	}
	
	/**
	 * 设置对话框是否可关闭
	 * @param bDismissable
	 */
	public static void setDlgDismissable(DialogInterface dialog, boolean bDismissable){
		// With false, the mShowing field is set to false; Dialog.dismiss returns early in that
		// state, so the dialog stays open after a button click. With true, the field is restored
		// and the dialog is dismissed. The field is looked up on the dialog class's direct
		// superclass, so if that superclass does not declare it, the exception is only printed.
		if (bDismissable == false) {
			try {
				Field field = dialog.getClass().getSuperclass()
						.getDeclaredField("mShowing");
				field.setAccessible(true);
				// 将mShowing变量设为false，表示对话框已关闭
				field.set(dialog, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				Field field = dialog.getClass().getSuperclass().getDeclaredField(
						"mShowing");
				field.setAccessible(true);
				field.set(dialog, true);

			} catch (Exception e) {
				e.printStackTrace();
			}
			dialog.dismiss();
		}		
	}
	
	/**
	 * 根据itemInfo计算出便笺的存放文件路径<p>
	 * @param it
	 * @param sbPath
	 * @return 返回0的时候正常,其它代码为存储有错误: R.string.sdcard_not_found
	 */
	public static int getItemDocPath(final ItemInfo it, final StringBuilder sbPath) {
		// Routes through the user-id overload, which resolves the user name with
		// MainPro.GetUserName.
		return getItemDocPath(it.user_id, it.item_id, it.item_ext, sbPath);
	}
	
	/**
	 * 得到便笺中的document文件的全路径，包括文件名<p>
	 * @param item_id
	 * @param item_ext
	 * 
	 * @return 正常返回0, 其它值代表异常，R.string.sdcard_not_found
	 */
	public static int getItemDocPath(String item_id, String item_ext, final StringBuilder sbPath) {
		int iReturn;
		
		sbPath.delete(0, sbPath.length());
		
		//得到便笺的存放目录
		iReturn = getNoteDocumentPath(sbPath);
		
		// The file name is appended even when the path lookup fails, so on an unmounted card the
		// builder holds just "id.ext"; callers must check the return value.
		sbPath.append(item_id).append(".").append(item_ext);
		
		return iReturn;
	}
	
	/**
	 * 得到便笺中的document文件的全路径，包括文件名<p>
	 * 
	 * @param user_name
	 * @param item_id
	 * @param item_ext
	 * 
	 * @return 正常返回0, 其它值代表异常，R.string.sdcard_not_found
	 */
	public static int getItemDocPath(String user_name,
			String item_id, String item_ext, final StringBuilder sbPath) {
		
		int iReturn;
		
		sbPath.delete(0, sbPath.length());
		
		//得到便笺的存放目录
		iReturn = getNoteDocumentPath(user_name,sbPath);
		
		// Same rule as above, but the folder comes from the given user name rather than the
		// logged-in user.
		sbPath.append(item_id).append(".").append(item_ext);
		
		return iReturn;
	}
	
	/**
	 * 得到便笺中的document文件的全路径，包括文件名<p>
	 * @param user_id
	 * @param item_id
	 * @param item_ext
	 * 
	 * @return 正常返回0, 其它值代表异常，R.string.sdcard_not_found
	 */
	public static int getItemDocPath(long user_id, String item_id, String item_ext, final StringBuilder sbPath) {
		int iReturn;
		
		sbPath.delete(0, sbPath.length());
		
		//得到便笺的存放目录
		iReturn = getNoteDocumentPath(MainPro.GetUserName(user_id), sbPath);
		
		sbPath.append(item_id).append(".").append(item_ext);
		
		return iReturn;
	}

	/**
	 * 根据ItemInfo得到便笺的临时文件路径<p>
	 * @param it
	 * 
	 * @return 为0的时候代表正确
	 */
	public static int getItemTempPath(final ItemInfo it, final StringBuilder sbPath) {
		return getItemTempPath(it.item_id, it.item_ext, sbPath);
	}
	
	/**
	 * 得到便笺中的临时文件的全路径，包括文件名<p>
	 * @param item_id
	 * @param item_ext
	 * 
	 * @return 正常返回0, 其它值代表异常，R.string.sdcard_not_found
	 */
	public static int getItemTempPath(String item_id, String item_ext, final StringBuilder sbPath) {
		int iReturn;
		
		sbPath.delete(0, sbPath.length());
		
		//得到便笺的临时目录
		iReturn = getTempPath(sbPath);
		
		// With item id "7" and extension "txt", a mounted card gives <temp dir>/<user>/7.txt.
		sbPath.append(item_id).append(".").append(item_ext);
		
		return iReturn;
	}
	
	/**
	 * 向文件写入参数
	 * @param context
	 * @param key  要写入的key
	 * @param value  要写入的值
	 */
	public static void writePreference(final Context context, final String key, final String value){
		SharedPreferences settings = context.getSharedPreferences("NotePrefsFile",
				Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  settings.edit();  
        editor.putString(key, value);  
        // commit writes synchronously, so the value is stored by the time this returns.
        editor.commit();  
	}
	
	/**
	 * 从文件读取参数
	 * @param context
	 * @param key  要读取的key
	 * @return  返回key的值
	 */
	public static String readPreference(final Context context, final String key, final String def){
		SharedPreferences settings = context.getSharedPreferences("NotePrefsFile",
				Context.MODE_PRIVATE);
		// All preference helpers share the private NotePrefsFile file; def is returned when the
		// key is absent.
		return settings.getString(key, def);
	}
	
	/**
	 * 从文件中删除参数
	 * @param context
	 * @param key  要移除的参数
	 */
	public static void deletePreference(final Context context, final String key){
		SharedPreferences settings = context.getSharedPreferences("NotePrefsFile",
				Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  settings.edit();  
        editor.remove(key);  
        editor.commit();  
	}
}
