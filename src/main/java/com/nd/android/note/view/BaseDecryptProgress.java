/*
 * Decrypts every item of a note with one password inside a progress-backed task; doInitData must
 * supply the password and the note before doProcedure runs.
 */
package com.nd.android.note.view;

import android.content.Context;

import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.doWithProgress;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.entity.NoteInfo;

public abstract class BaseDecryptProgress extends doWithProgress {
	protected NoteInfo note;
	protected String psw;

	public BaseDecryptProgress(Context context, int msg) {
		super(context, msg);
	}

	// 设置解密所需的密码和笔记
	public void doInitData(String psw, NoteInfo note) {
		this.psw = psw;
		this.note = note;
	}

	@Override
	public int doProcedure() {
		int ret = 0;
		for (int i = 0; i < note.items.size(); ++i) {
			ItemInfo item = note.items.get(i);

			// 如果解密失败，则停止
			ret = MainPro.decryptItem(item, psw,null);
			// The first nonzero code stops the loop and is returned. Zero means every item
			// decrypted, which also holds for a note with no items.
			if (ret != 0) {
				break;
			}
		}

		return ret;
	}

	@Override
	public void doSuccess() {
		super.doSuccess();
	}

}
