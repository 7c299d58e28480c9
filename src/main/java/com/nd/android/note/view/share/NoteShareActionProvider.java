package com.nd.android.note.view.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.util.List;

/**
 * Share action of a note: its sub menu lists SetShareActivity (share with contacts) and the apps
 * that take the share intent. A choice gets a copy of the intent with the chosen component; the
 * listener may start it itself (returning true), otherwise the provider starts it.
 */
public class NoteShareActionProvider extends ActionProvider {

	public interface OnShareTargetSelectedListener {
		public boolean onShareTargetSelected(NoteShareActionProvider source,
				Intent intent);
	}

	private final Context mContext;
	private Intent mShareIntent;
	private OnShareTargetSelectedListener mOnShareTargetSelectedListener;

	public NoteShareActionProvider(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public View onCreateActionView() {
		return null;
	}

	@Override
	public boolean hasSubMenu() {
		return true;
	}

	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {
		subMenu.clear();
		if (mShareIntent == null) {
			return;
		}
		PackageManager pm = mContext.getPackageManager();
		Intent own = new Intent(mShareIntent);
		own.setClass(mContext, SetShareActivity.class);
		ResolveInfo ownInfo = pm.resolveActivity(own, 0);
		if (ownInfo != null) {
			addTarget(subMenu, pm, ownInfo);
		}
		List<ResolveInfo> targets = pm.queryIntentActivities(mShareIntent,
				PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo info : targets) {
			addTarget(subMenu, pm, info);
		}
	}

	private void addTarget(SubMenu subMenu, PackageManager pm, ResolveInfo info) {
		final ActivityInfo activity = info.activityInfo;
		subMenu.add(0, 0, subMenu.size(), info.loadLabel(pm))
				.setIcon(info.loadIcon(pm))
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent intent = new Intent(mShareIntent);
						intent.setComponent(new ComponentName(
								activity.packageName, activity.name));
						if (mOnShareTargetSelectedListener == null
								|| !mOnShareTargetSelectedListener
										.onShareTargetSelected(
												NoteShareActionProvider.this,
												intent)) {
							mContext.startActivity(intent);
						}
						return true;
					}
				});
	}

	/**
	 * The provider keeps no choice history, so the name is not used.
	 */
	public void setShareHistoryFileName(String shareHistoryFile) {
	}

	public void setShareIntent(Intent shareIntent) {
		mShareIntent = shareIntent;
	}

	public void setOnShareTargetSelectedListener(
			OnShareTargetSelectedListener listener) {
		mOnShareTargetSelectedListener = listener;
	}
}
