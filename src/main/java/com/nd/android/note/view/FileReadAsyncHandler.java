/*
 * Reads a text file off the calling thread and hands its content back through a FileCallBack on
 * the thread that called loadFile. loadFile builds a Handler bound to that thread's looper, then
 * queues a FileReadThread on a two-thread pool. The worker reads the file, or takes a
 * not-downloaded resource string when the path does not exist, and sends the text to the Handler,
 * which stores it and posts the callback.
 */
package com.nd.android.note.view;

import android.os.Handler;
import android.os.Message;

import com.nd.android.common.FileFun;
import com.nd.android.note.R;
import com.nd.android.note.common.PubFunction;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * @category 异步读取文件
 * 
 */
public class FileReadAsyncHandler {

	private BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Two core and two maximum threads over an unbounded queue, so extra reads wait in line
	 * instead of adding threads.
	 */
	private ThreadPoolExecutor threadPool = new ThreadPoolExecutor(2, 2, 5,
			TimeUnit.SECONDS, workQueue,
			new ThreadPoolExecutor.CallerRunsPolicy());

	/**
	 * 文件信息回调函数
	 * 
	 * @param context
	 *            信息内容
	 * @param fileName
	 *            文件名
	 * 
	 */
	public interface FileCallBack {

		public void fileLoaded(String context, String fileName);
	}

	public FileReadAsyncHandler() {
	}

	/**
	 * 加载文件内容，结果通过回调返回
	 * 
	 * @param filePath
	 *            文件绝对路径
	 * @param callback
	 *            回调函数
	 * @return null
	 */

	public String loadFile(final String filePath, final FileCallBack callback) {
		// The no-argument Handler binds to the current thread's Looper, so loadFile must be called
		// from a thread that has one.
		final Handler handler = new Handler() {
			private String context;

			@Override
			public void handleMessage(Message msg) {
				// Stored in a field before posting, so setContext passes this message's text to
				// the callback.
				context = (String) msg.obj;
				post(setContext);

			}

			Runnable setContext = new Runnable() {
				@Override
				public void run() {
					callback.fileLoaded(context, filePath);
				}
			};
		};

		try {
			threadPool.execute(new FileReadThread(handler, filePath));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 
	 * @category 读取文件线程类
	 * 
	 */
	class FileReadThread implements Runnable {
		private String path;
		private Handler handler;

		public FileReadThread(Handler handler, String path) {
			this.handler = handler;
			this.path = path;
		}

		@Override
		public void run() {
			String context;
			if (new File(path).exists()) {
				context = FileFun.readStrFromFileEx(path, 40);
			} else {
				context = PubFunction.getResourcesString(R.string.note_not_down);
			}
			Message message = handler.obtainMessage(0, context);
			handler.sendMessage(message);
		}
	}

}
