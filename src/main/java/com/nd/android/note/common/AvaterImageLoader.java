/*
 * Loads a user's avatar as a Drawable, keeping one file per user id under
 * PubFunction.getAvaterPath plus a preference holding the server time that file reflects.
 * loadDrawable returns the cached file at once. A background thread runs loadAvater and hands its
 * result to ImageCallback through a Handler on the calling thread. loadAvater asks uapServer for
 * the avatar's server time and downloads only when that time is newer than the stored one or the
 * file is missing.
 */
package com.nd.android.note.common;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.nd.android.common.ServerSetting;
import com.nd.android.note.NoteApp;
import com.nd.android.note.communication.uapServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class AvaterImageLoader {
    public Drawable loadDrawable(final long user_id, final ImageCallback imageCallback) {

        Drawable ret = null;
        // The Handler binds to the calling thread's Looper, so loadDrawable must run on a thread
        // with one; imageLoaded runs there and receives null when the refresh fails.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                imageCallback.imageLoaded((Drawable) message.obj);
            }

        };
        new Thread() {
            @Override
            public void run() {
                Drawable drawable = loadAvater(user_id);
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        }.start();

        // The cached file is returned at once, possibly stale or null, and the callback later
        // brings the checked version, so a caller may see two images for one call.
        StringBuilder sbpath = new StringBuilder();
        int ireturn = PubFunction.getAvaterPath(sbpath);
        if (ireturn == 0) {
            sbpath.append(GlobalVar.separatorChar).append(user_id);
            if (new File(sbpath.toString()).exists()) {
                ret = Drawable.createFromPath(sbpath.toString());
            }
        }
        return ret;
    }

    public static Drawable loadAvater(long user_id) {
        StringBuilder receive = new StringBuilder();
        Drawable ret = null;
        // A nonzero result means no avatar information is available, and receive is not parsed.
        int ireturn = uapServer.IsAvaterAvailable(user_id, receive);
        if (ireturn != 0) {
            return null;
        }
        StringBuilder sbpath = new StringBuilder();
        ireturn = PubFunction.getAvaterPath(sbpath);

        if (ireturn != 0) {
            return null;
        }
        sbpath.append(GlobalVar.separatorChar).append(user_id);

        try {
            // The stored time defaults to 0, so for a user never downloaded any positive server
            // time counts as newer; for example, stored 0 and server time 1500 download the image
            // and store 1500.
            long lServerChanged = Long.parseLong(PubFunction.readPreference(NoteApp.getAppContext(), String.format(
                    "PREF_AVATER_UPDATETIME_%d", user_id), String.valueOf(0)));
            JSONObject json = new JSONObject(receive.toString());
            long time = Long.parseLong(json.getString("time"));

            if (time > lServerChanged) {
                // 服务器头像更新 重新下载
                downAvater(user_id, sbpath, time);
            } else {
                // 服务器头像没变
                if (new File(sbpath.toString()).exists()) {
                    // 本地头像存在 直接使用
                    return Drawable.createFromPath(sbpath.toString());
                } else {
                    // 本地头像不存在 重新下载
                    downAvater(user_id, sbpath, time);
                }
            }
            // Reached after a download; if downAvater or the JSON parsing throws, the catch leaves
            // ret null.
            ret = Drawable.createFromPath(sbpath.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * The image is streamed into a .tmp file beside the target and then renamed into place, so a
     * failed transfer does not touch the existing file. The update time is stored only after the
     * rename succeeds, so after a failure the stored time stays older and the next load tries
     * again.
     */
    private static void downAvater(long user_id, StringBuilder sbPath, long updatetime) throws IOException {
        String imageURL = ServerSetting.rewrite(String.format("http://avatar.example/avatar.php?uid=%d&size=middle", user_id));
        InputStream i = null;
        try {
            URL m = new URL(imageURL);
            i = (InputStream) m.getContent();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            throw e1;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        byte[] buf = new byte[1024];
        BufferedInputStream bis = new BufferedInputStream(i);
        File tmpFile = new File(sbPath.toString() + ".tmp");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmpFile);
            int size;
            while ((size = bis.read(buf)) != -1) {
                fos.write(buf, 0, size);
            }
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } finally {
                bis.close();
            }
        }
        if (!tmpFile.renameTo(new File(sbPath.toString()))) {
            throw new IOException("rename failed");
        }
        PubFunction.writePreference(NoteApp.getAppContext(), String.format("PREF_AVATER_UPDATETIME_%d", user_id),
                String.valueOf(updatetime));
    }

    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable);
    }
}
