/*
 * Shows a drop-down list of saved login accounts under an anchor view and reports the chosen
 * account through IUserOper. The constructor builds an inner PopupWindow and inflates the layout.
 * Each show() call reloads the account list from LoginPro, sizes the window to the anchor's width
 * and fades it in. Picking a row, a confirmed delete reported by UserAdapter, an outside touch or
 * the menu key closes the inner window. Only a row pick or a delete also passes a UserInfo, or
 * null, to onSelectUser.
 */
package com.nd.rj.common.login.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.nd.rj.common.R;
import com.nd.rj.common.login.LoginPro;
import com.nd.rj.common.login.entity.UserInfo;

import java.util.ArrayList;

public class NdUserPopup extends PopupWindow implements UserAdapter.IOnOper  {
  
  protected final View anchor;
  /**
   * This is the window that is actually configured and shown, and every dismiss call in this class
   * targets it rather than this PopupWindow itself.
   */
  protected final PopupWindow window;
  protected View root;
  /**
   * Stays null unless a subclass sets it, in which case preShow falls back to an empty
   * BitmapDrawable.
   */
  protected Drawable background = null;
  protected final WindowManager windowManager;
  protected final LayoutInflater inflater;
  protected final Context context;
  private IUserOper mOper;

  private ListView lvUserList;
  private UserAdapter mAdapter;
  
  /**
   * Create Inner PopupWindow with an anchor view
   * @param anchor The view which is clicked to show this dialog
   */
  public NdUserPopup(View anchor, IUserOper oper) {
    super(anchor);
    mOper = oper;
    this.anchor = anchor;
    this.window = new PopupWindow(anchor.getContext());
    // Because preShow enables outside touches, a tap beyond the popup arrives here as
    // ACTION_OUTSIDE and closes it; other events fall through to normal handling.
    this.window.setTouchInterceptor(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
          window.dismiss();
          return true;
        }
        return false;
      }
    });
    this.windowManager = (WindowManager)anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
    this.context = anchor.getContext();
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // This must come after context and inflater are assigned, because initView inflates the layout
    // with them.
    initView();
  }

  protected void initView() {
    root  = (ViewGroup) inflater.inflate(R.layout.nd_user_popup, null);
    // Lets the root view take focus so that its key listener receives the menu key.
    root.setFocusableInTouchMode(true);
    root.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
          if(keyCode == KeyEvent.KEYCODE_MENU && window.isShowing()){
             window.dismiss();
             return true;
          }
          return false;
      }
    });
    
    lvUserList = (ListView)root.findViewById(R.id.lvUserList);
    setContentView(root);
    
    lvUserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view,
                              int position, long id) {
        // The position indexes straight into the adapter list; the id argument is ignored because
        // getItemId is always 0.
        UserInfo mUser = (UserInfo)mAdapter.getItem(position);
        mOper.onSelectUser(mUser);
        window.dismiss();
      }
    });
  }
  
  private void initData() {
    ArrayList<UserInfo> users = LoginPro.getInstance(context).getUserList();
    if (mAdapter == null) {
      mAdapter = new UserAdapter(context, this);
    }
    // The adapter is created once and reused, but its data is replaced with a freshly loaded list
    // on every show.
    mAdapter.setData(users);
    lvUserList.setAdapter(mAdapter);
  }
  
  /**
   * Show popup window.
   */
  public void show(int xoffset) {
    preShow();
    int[] location = new int[2];
    anchor.getLocationOnScreen(location);
    root.setLayoutParams(new ViewGroup.LayoutParams(  ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Drops the window directly below the anchor, raised by 2 pixels.
    window.showAsDropDown(anchor, 0, -2);
    AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
    aa.setDuration(100);
    root.startAnimation(aa);
  }
  
  /**
   * Prepare to the dialog for displaying. You can do some tasks if needed by overriding
   */
  protected void preShow() {
    initData();
    if(background == null) {
      window.setBackgroundDrawable(new BitmapDrawable());
    } else {
      window.setBackgroundDrawable(background);
    }
    // The measured width is 0 until the anchor has been laid out, so show() needs the anchor
    // already measured on screen.
    int width = anchor.getMeasuredWidth();
    window.setWidth(width);
    window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    window.setTouchable(true);
    window.setFocusable(true);
    window.setOutsideTouchable(true);
    window.setContentView(root);
  }

  public interface IUserOper {
    void onSelectUser(UserInfo ui);
  }

  @Override
  public void onDelete() {
    // UserAdapter calls this after it has already removed the row, so item 0 is the next remaining
    // account. Deleting the first of [a, b] selects b, and deleting the only account passes null.
    if (mAdapter.getCount() > 0) {
      UserInfo mUser = (UserInfo)mAdapter.getItem(0);
      mOper.onSelectUser(mUser);
    } else {
      mOper.onSelectUser(null);
    }
    window.dismiss();
  }
}
