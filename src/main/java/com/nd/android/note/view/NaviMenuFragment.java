/*
 * Side-menu fragment of the sliding drawer: each row starts a screen, opens the note editor in one
 * of four modes, toggles the drawer, or drives login. onCreateView only binds views and the fixed
 * listeners. refreshUserView, when called, fills in the user name, picks the login row's listener
 * by login state and loads the avatar. Login requests come back through onLoginFinished and
 * settings results through onActivityResult, and both cast the host to Main. A background
 * GetNickThread fetches the nickname, caches it in preferences under the user name and shows it on
 * the UI thread.
 */
package com.nd.android.note.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.R;
import com.nd.android.note.business.LoginPro;
import com.nd.android.note.business.LoginPro.OnLoginProcessListener;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.AvaterImageLoader;
import com.nd.android.note.common.AvaterImageLoader.ImageCallback;
import com.nd.android.note.common.FlurryHelper;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.common.RequestCode;
import com.nd.android.note.service.BackSyncService;
import com.nd.android.note.slidingmenu.lib.app.SlidingFragmentActivity;
import com.nd.android.note.view.edit.TxtEditNote;
import com.nd.android.note.view.setting.Setting;
import com.nd.android.note.view.share.ViewShareActivity;
import com.nd.rj.common.login.entity.UserInfo;

public class NaviMenuFragment extends Fragment implements
		OnLoginProcessListener {

	private View mView;

	private TextView tvIndex;
	private TextView tvWrite;
	private TextView tvRecent;
	private TextView tvDraw;
	private TextView tvCamera;
	private TextView tvRecord;
	private TextView tvSetting;
	private TextView tvShare;
	private RelativeLayout llLogin;
	private TextView tvLogin;

	private AvaterImageLoader avaterImageLoader;
	private ImageView ivAvater;

	// 新建随手记
	private final OnClickListener onWrite = new OnClickListener() {

		@Override
		public void onClick(View v) {
			FlurryHelper.onEvent("抽屉菜单——随手记");

			// Write, draw, camera and record all open TxtEditNote in the default catalog with
			// request RequestCode.EDIT_NOTE; the REQUEST extra (none, ADD_DRAW, ADD_CAMERA, ADD_RECORD) picks the editing mode.
			Intent in = new Intent(getActivity(), TxtEditNote.class);// 传递默认目录ID
			in.putExtra("CATALOG_ID", GlobalVar.getUserinfo().default_catalog_id);
			// Started from the fragment, so the result returns to this fragment's
			// onActivityResult, which does nothing for EDIT_NOTE.
			NaviMenuFragment.this.startActivityForResult(in,
					RequestCode.EDIT_NOTE);
		}

	};

	// 新建随手画
	private final OnClickListener onDraw = new OnClickListener() {

		@Override
		public void onClick(View v) {
			FlurryHelper.onEvent("抽屉菜单——随手画");

			Intent in = new Intent(getActivity(), TxtEditNote.class);
			in.putExtra("CATALOG_ID", GlobalVar.getUserinfo().default_catalog_id);
			in.putExtra("REQUEST", RequestCode.ADD_DRAW);
			NaviMenuFragment.this.startActivityForResult(in,
					RequestCode.EDIT_NOTE);
		}
	};

	// 新建随手拍
	private final OnClickListener onCamera = new OnClickListener() {

		@Override
		public void onClick(View v) {
			FlurryHelper.onEvent("抽屉菜单——随手拍");

			Intent in = new Intent(getActivity(), TxtEditNote.class);
			in.putExtra("CATALOG_ID", GlobalVar.getUserinfo().default_catalog_id);
			in.putExtra("REQUEST", RequestCode.ADD_CAMERA);
			NaviMenuFragment.this.startActivityForResult(in,
					RequestCode.EDIT_NOTE);
		}
	};

	// 新建随手录
	private final OnClickListener onRecord = new OnClickListener() {

		@Override
		public void onClick(View v) {

			FlurryHelper.onEvent("抽屉菜单——随手录");

			Intent in = new Intent(getActivity(), TxtEditNote.class);
			in.putExtra("CATALOG_ID", GlobalVar.getUserinfo().default_catalog_id);
			in.putExtra("REQUEST", RequestCode.ADD_RECORD);
			NaviMenuFragment.this.startActivityForResult(in,
					RequestCode.EDIT_NOTE);

		}
	};

	// 最近笔记
	private final OnClickListener onRecent = new OnClickListener() {

		@Override
		public void onClick(View v) {
			FlurryHelper.onEvent("抽屉菜单——最新笔记");

			// KEY_WORD is sent as null, so no search term is given for the recent list.
			String title = null;
			Intent in = new Intent(getActivity(), SearchList.class);
			in.putExtra("KEY_WORD", title);
			NaviMenuFragment.this.startActivityForResult(in,
					RequestCode.SEARCH_NOTE);
		}
	};

	// 设置
	private final OnClickListener onSetting = new OnClickListener() {

		@Override
		public void onClick(View v) {
			FlurryHelper.onEvent("抽屉菜单——设置");

			Intent in = new Intent(getActivity(), Setting.class);
			// The result arrives in onActivityResult, which forwards it to Main only on RESULT_OK.
			NaviMenuFragment.this.startActivityForResult(in,
					RequestCode.SETTING);
		}
	};

	// 共享查看
	private final OnClickListener onShare = new OnClickListener() {

		@Override
		public void onClick(View v) {
			FlurryHelper.onEvent("抽屉菜单——共享查看");

			// Viewing shares needs a logged-in user; otherwise login is requested with code RequestCode.VIEW_SHARE,
			// and onLoginFinished replays this click on success.
			if (GlobalVar.getUserinfo().user_id > 0) {
				Intent intent = new Intent(getActivity(),
						ViewShareActivity.class);
				startActivity(intent);
			} else {
				LoginPro.getInstance().loginForLastUser(getActivity(),
						RequestCode.VIEW_SHARE,
						NaviMenuFragment.this);
			}

		}
	};

	// 首页
	private final OnClickListener onIndex = new OnClickListener() {

		@Override
		public void onClick(View v) {
			FlurryHelper.onEvent("抽屉菜单——首页");

			// Assumes the host is a SlidingFragmentActivity; toggle hides the menu, which is open
			// when this row is tapped.
			SlidingFragmentActivity sfa = (SlidingFragmentActivity) getActivity();
			sfa.toggle();
		}
	};

	// 登录
	private final OnClickListener onLogin = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Acts only when logged out; refreshUserView swaps in onSwitchUser once logged in, so
			// this check covers a stale listener.
			if (!LoginPro.isLogin())// 未登录
			{
				LoginPro.getInstance().loginForLastUser(getActivity(),
						RequestCode.LOGIN, NaviMenuFragment.this);

			}
		}
	};

	// 登录（切换用户）
	private final OnClickListener onSwitchUser = new OnClickListener() {

		@Override
		public void onClick(View v) {

			FlurryHelper.onEvent("切换用户");

			// Uses the same LOGIN code as a first login, so onLoginFinished shows the main view
			// and syncs after a switch too.
			LoginPro.getInstance().loginForSwitchUser(getActivity(),
					RequestCode.LOGIN, NaviMenuFragment.this);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {

		case RequestCode.SETTING:
			// The cast ties this fragment to a Main host.
			if (resultCode == Activity.RESULT_OK) {
				((Main) getActivity()).onSettingBack(intent);
			}
			break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_mainnavi, null);

		tvIndex = (TextView) mView.findViewById(R.id.tvIndex);
		tvIndex.setOnClickListener(onIndex);

		tvWrite = (TextView) mView.findViewById(R.id.tvWrite);
		tvWrite.setOnClickListener(onWrite);

		tvRecent = (TextView) mView.findViewById(R.id.tvRecent);
		tvRecent.setOnClickListener(onRecent);

		tvDraw = (TextView) mView.findViewById(R.id.tvDraw);
		tvDraw.setOnClickListener(onDraw);

		tvCamera = (TextView) mView.findViewById(R.id.tvCamera);
		tvCamera.setOnClickListener(onCamera);

		tvRecord = (TextView) mView.findViewById(R.id.tvRecord);
		tvRecord.setOnClickListener(onRecord);

		tvSetting = (TextView) mView.findViewById(R.id.tvSetting);
		tvSetting.setOnClickListener(onSetting);

		tvShare = (TextView) mView.findViewById(R.id.tvShare);
		tvShare.setOnClickListener(onShare);

		// No listener is set on llLogin here; refreshUserView chooses it, so the row does nothing
		// until that runs.
		llLogin = (RelativeLayout) mView.findViewById(R.id.llLogin);

		tvLogin = (TextView) mView.findViewById(R.id.tvLogin);
		ivAvater = (ImageView) mView.findViewById(R.id.ivAvater);

		// The loader lives with the view and is used only by setUserAvater.
		avaterImageLoader = new AvaterImageLoader();

		return mView;
	}

	public void refreshUserView() {// 刷新用户信息
		String defaultName = PubFunction.getResourcesString(R.string.click_here_login);
		String user_name = defaultName;
		
		// The saved nickname is read from preferences keyed by user name, falling back to the user
		// name; with no user name the click-to-login text shows.
		if (TextUtils.isEmpty(GlobalVar.getUserinfo().user_name)) {
			user_name = defaultName;
		} else {
				// 读取本地保存的nick_name值
		        user_name = PubFunction.readPreference(getActivity(), GlobalVar.getUserinfo().user_name, GlobalVar.getUserinfo().user_name);
		}
		
		tvLogin.setText(user_name);

		// When logged in, the nickname from GlobalVar replaces that text; if it is empty the raw
		// user name shows and GetNickThread fetches the nickname, which replaces it later on
		// success.
		if (LoginPro.isLogin())// 已经登录
		{
			llLogin.setOnClickListener(onSwitchUser);
			if (!StrFun.StringIsNullOrEmpty(GlobalVar.getUserinfo().user_nick_name)) {
				tvLogin.setText(GlobalVar.getUserinfo().user_nick_name);
			}else {
				// 昵称为空，尝试重新获取昵称
				tvLogin.setText(GlobalVar.getUserinfo().user_name);
				new GetNickThread().start();
			} 
		} else {
			// Logged out, tapping the row starts a login for the last user.
			llLogin.setOnClickListener(onLogin);
		}

		setUserAvater();
	}

	@Override
	public void onLoginFinished(int nRequest, UserInfo user) {

		// A null user means login did not finish, so nothing changes.
		if (user != null) {
			switch (nRequest) {
			case RequestCode.LOGIN: // 用户登录
				((Main) getActivity()).showAbove();
				((Main) getActivity()).doSync();
				break;
			case RequestCode.VIEW_SHARE:
				// Replays the share click, which repeats the user_id check and opens
				// ViewShareActivity if it now passes.
				tvShare.performClick();
				break;
			}
		}

	}

	private void setUserAvater() {

		// loadDrawable may return an image at once; a null return shows the default icon, and the
		// callback later swaps in the loaded image or keeps the default when loading gave null.
		Drawable dr = avaterImageLoader.loadDrawable(
				GlobalVar.getUserinfo().uap_userid,
				new ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable) {
						if (imageDrawable == null) {
							ivAvater.setImageResource(R.drawable.ico_navi_user);
						} else {
							ivAvater.setImageDrawable(imageDrawable);
						}
					}

				});
		if (dr == null)
			ivAvater.setImageResource(R.drawable.ico_navi_user);
		else {
			ivAvater.setImageDrawable(dr);
		}

	}

	void startSync() { // 启动同步服务
		getActivity().startService(
				new Intent(getActivity(), BackSyncService.class));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The sync service starts only on Wi-Fi or 3G as reported by PubFun.isWifiOr3G, each time
		// the fragment attaches.
		if (PubFun.isWifiOr3G(getActivity())) {
			startSync();
		}

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	public void startGetNickThread(){
		new GetNickThread().start();
	}

	private class GetNickThread extends Thread {
		@Override
		public void run() {

			// Runs off the UI thread; a return of 0 is taken as success, and the updated
			// user_nick_name in GlobalVar is then used.
			int nRet = MainPro.GetUserNickName(GlobalVar.getUserinfo()); // 获得最新昵称
			// getActivity is checked because the fragment may have detached while the request ran.
			final Activity activity = getActivity();
			if (0 == nRet && activity != null) {
				// Cached under the user name, which is the key refreshUserView reads.
				PubFunction.writePreference(activity, GlobalVar
						.getUserinfo().user_name,
						GlobalVar.getUserinfo().user_nick_name);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Checked again on the UI thread, as the activity can finish between
						// posting and running.
						if(getActivity()==null || getActivity().isFinishing()) return;
						tvLogin.setText(GlobalVar.getUserinfo().user_nick_name);
					}
				});
			}
		}
	}

}
