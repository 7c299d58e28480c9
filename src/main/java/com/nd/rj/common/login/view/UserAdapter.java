/*
 * Backs the account ListView in NdUserPopup, where each row shows a user name and a delete button.
 * Pressing delete opens a confirmation dialog. On confirm, the account is removed from LoginPro
 * storage and then from the list. After that, IOnOper.onDelete and
 * NdMiscCallbackListener.onDeleteUser are called, in that order.
 */
package com.nd.rj.common.login.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nd.rj.common.R;
import com.nd.rj.common.login.LoginPro;
import com.nd.rj.common.login.NdMiscCallbackListener;
import com.nd.rj.common.login.entity.UserInfo;

import java.util.ArrayList;

public class UserAdapter extends BaseAdapter {

  private Context mContext;
  private ArrayList<UserInfo> mList;
  /**
   * Receives onDelete after a confirmed removal; when it is null, the callback is skipped.
   */
  private IOnOper mOper = null;
  
  public UserAdapter(Context context, IOnOper oper) {
    mOper = oper;
    // Starts empty so that getCount returns 0 before setData is called.
    mList =new ArrayList<UserInfo>();
    this.mContext = context;
  }

  
  @Override
  public int getCount() {
      return mList.size();
  }

  public void setData(ArrayList<UserInfo> list) {
    // Keeps the caller's list object itself, so removeItem also shrinks that list. Nothing is
    // notified here; NdUserPopup attaches the adapter right afterwards.
    this.mList = list;
  }
  
  public void addItem(UserInfo userInfo) {
    this.mList.add(userInfo);
  }
  
  public void removeItem(int idx) {
    // An index at or past the end is ignored, but the view is refreshed either way.
    if (mList != null && idx < mList.size()) {
      mList.remove(idx);
    }
    notifyDataSetChanged();
  }
  
  @Override
  public Object getItem(int position) {
      return mList.get(position);
  }

  @Override
  public long getItemId(int position) {
      return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
      Holder holder;
      final UserInfo userInfo = mList.get(position);
      if (convertView == null) {
          convertView = LayoutInflater.from(mContext).inflate(R.layout.nd_user_item,null);
          holder = new Holder();
          holder.tvUsername = (TextView)convertView.findViewById(R.id.tvUsername);
          holder.btnDel = (ImageButton)convertView.findViewById(R.id.btnDel);
          holder.btnDel.setOnClickListener(onDel);
          convertView.setTag(holder);
      } else {
          holder = (Holder) convertView.getTag();
      }
      // Rows are recycled, so the position tag is rewritten on every bind; the delete handler
      // reads it to find which user to remove.
      holder.btnDel.setTag(position);
      // Keeps the button from taking focus so that taps on the rest of the row still reach the
      // ListView's item click listener.
      holder.btnDel.setFocusable(false);
      holder.tvUsername.setText(userInfo.getUserName());
      return convertView;
  }
  
 private  View.OnClickListener onDel = new View.OnClickListener() {
   
   @Override
   public void onClick(View v) {
     Integer idx = (Integer) v.getTag();
     final UserInfo u = mList.get(idx);
     AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
     // Outside touches don't close the dialog; the key listener below handles the back key
     // instead.
     dlg.setCancelable(false);
     dlg.setTitle(R.string.nd_confirm_del);
     dlg.setMessage("您确定从列表删除该帐号:\n" + u.getUserName());
     dlg.setPositiveButton(R.string.nd_ok, new DialogInterface.OnClickListener() {
       @Override
       public void onClick(DialogInterface dialog, int which) {
         // The order matters: storage delete, then removeItem, then onDelete. This way the popup's
         // onDelete sees the shortened list and picks its new first entry.
         LoginPro.getInstance(mContext).deleteUser(u.getUapUid());
         removeItem(idx);
         if (mOper != null) {
           mOper.onDelete();
         }
         NdMiscCallbackListener.onDeleteUser(u);
       }
     });
     dlg.setNegativeButton(R.string.nd_cancel, new DialogInterface.OnClickListener() {
       @Override
       public void onClick(DialogInterface dialog, int which) {
         dialog.dismiss();
       }
     });
     dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

       public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
         boolean bFlag = false;
         switch (keyCode) {
         // The search key is swallowed while the dialog is up, and back closes the dialog without
         // deleting anything.
         case KeyEvent.KEYCODE_SEARCH:
           bFlag = true;
           break;
         case KeyEvent.KEYCODE_BACK:
           dialog.dismiss();
           bFlag = true;
           break;
         }
         return bFlag;
       }
     });
     dlg.show();
   }
 };
 private class Holder {
     ImageButton btnDel;
     TextView tvUsername;
 }


public interface IOnOper {
  void onDelete();
}
}
