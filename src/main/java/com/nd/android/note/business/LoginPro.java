/*
 * Connects the shared login platform, always obtained with the UAP login type, to the note app's
 * own session setup. The three asynchronous login methods give the platform identical callbacks.
 * The platform asks onLoginProcess to accept a user, which runs MainPro._LoginApp with that user's
 * session id, user name and UAP uid. The finished user then goes back through
 * OnLoginProcessListener together with the caller's request code. loginSyncForLastUser does the
 * same two steps synchronously and reports failures as text in a buffer the caller supplies.
 */
package com.nd.android.note.business;

import android.content.Context;
import android.text.TextUtils;

import com.nd.android.note.R;
import com.nd.android.note.atomoperation.OperUserInfo;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.entity.UserInfo;
import com.nd.rj.common.login.DataDef.NdLoginConst;
import com.nd.rj.common.login.NdLoginplatform;
import com.nd.rj.common.login.NdMiscCallbackListener;

import org.json.JSONException;

public class LoginPro {

    /**
     * Created lazily by getInstance; it is the class's only state, so the instance methods act
     * only through the login platform and MainPro.
     */
    private static LoginPro mInstance = null;

    /**
     * Receives the platform's user at the end of a login flow, along with the request code passed
     * to the login call, so a caller running several flows can tell them apart.
     */
    public interface OnLoginProcessListener {
        public abstract void onLoginFinished(int request, com.nd.rj.common.login.entity.UserInfo userInfo);
    }


    public static LoginPro getInstance() {
        if (mInstance == null) {
            mInstance = new LoginPro();
        }
        return mInstance;
    }

    /**
     * Logged in means GlobalVar holds a user whose sid is neither null nor empty; a user with an
     * empty sid counts as logged out.
     */
    public static boolean isLogin() {
        boolean islogin = GlobalVar.getUserinfo() != null && !TextUtils.isEmpty(GlobalVar.getUserinfo().sid);
        return islogin;
    }

    /**
     * When the platform has a last user, the local record is looked up by user name and then
     * overwritten with the platform's fields through convertFromNdUser; otherwise the record
     * stored under id 0 is returned.
     */
    public static UserInfo GetLastUser(Context ctx) {
        com.nd.rj.common.login.entity.UserInfo user = NdLoginplatform.getInstance(NdLoginConst.LOGIN_TYPE_UAP).getLastUserInfo(ctx);
        UserInfo note_user = null;
        if (user != null) {
            note_user = OperUserInfo.GetUserInfo(user.getUserName());
            note_user.convertFromNdUser(user);
        } else {
            note_user = OperUserInfo.GetUserInfo(0L);
        }
        return note_user;
    }

    private LoginPro() {}


    /**
     * onLoginProcess accepts the user only when _LoginApp returns 0; a JSONException is printed
     * and counts as a refusal. onDeleteUser removes the deleted account's history by its UAP uid,
     * and onFinishLoginProcess forwards the user and request code only when a listener was given.
     */
    public void loginForSwitchUser(final Context ctx, final int request, final OnLoginProcessListener processListener) {
        NdLoginplatform.getInstance(NdLoginConst.LOGIN_TYPE_UAP).loginForSwitchUser(ctx, new NdMiscCallbackListener.IProcessListener() {
            @Override
            public void onFinishLoginProcess(com.nd.rj.common.login.entity.UserInfo user) {
                if (processListener != null) {
                    processListener.onLoginFinished(request, user);
                }
            }

            @Override
            public void onBeforeFinishLoginProcess(com.nd.rj.common.login.entity.UserInfo user) {}
        }, new NdMiscCallbackListener.ILoginProcessListener() {
            @Override
            public boolean onLoginProcess(com.nd.rj.common.login.entity.UserInfo user) {
                boolean result = false;
                try {
                    result = (MainPro._LoginApp(user.getSessionId(), user.getUserName(), user.getUapUid()) == 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            public void onDeleteUser(com.nd.rj.common.login.entity.UserInfo user) {
                MainPro.DeleteHistoryUser(user.getUapUid());
            }
        });
    }

    /**
     * Same three callbacks as loginForSwitchUser, attached to the platform's first-start flow.
     */
    public void loginForFirstStart(final Context ctx, final int request, final OnLoginProcessListener processListener) {
        NdLoginplatform.getInstance(NdLoginConst.LOGIN_TYPE_UAP).loginForFirstStart(ctx, new NdMiscCallbackListener.IProcessListener() {
            @Override
            public void onFinishLoginProcess(com.nd.rj.common.login.entity.UserInfo user) {
                if (processListener != null) {
                    processListener.onLoginFinished(request, user);
                }
            }

            @Override
            public void onBeforeFinishLoginProcess(com.nd.rj.common.login.entity.UserInfo user) {}
        }, new NdMiscCallbackListener.ILoginProcessListener() {
            @Override
            public boolean onLoginProcess(com.nd.rj.common.login.entity.UserInfo user) {
                boolean result = false;
                try {
                    result = (MainPro._LoginApp(user.getSessionId(), user.getUserName(), user.getUapUid()) == 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            public void onDeleteUser(com.nd.rj.common.login.entity.UserInfo user) {
                MainPro.DeleteHistoryUser(user.getUapUid());
            }
        });
    }

    /**
     * Same three callbacks as loginForSwitchUser, attached to the platform's last-user flow.
     */
    public void loginForLastUser(Context ctx, final int request, final OnLoginProcessListener processListener) {
        NdLoginplatform.getInstance(NdLoginConst.LOGIN_TYPE_UAP).loginForLastUser(ctx, new NdMiscCallbackListener.IProcessListener() {
            @Override
            public void onFinishLoginProcess(com.nd.rj.common.login.entity.UserInfo user) {
                if (processListener != null) {
                    processListener.onLoginFinished(request, user);
                }
            }

            @Override
            public void onBeforeFinishLoginProcess(com.nd.rj.common.login.entity.UserInfo user) {}
        }, new NdMiscCallbackListener.ILoginProcessListener() {
            @Override
            public boolean onLoginProcess(com.nd.rj.common.login.entity.UserInfo user) {
                boolean result = false;
                try {
                    result = (MainPro._LoginApp(user.getSessionId(), user.getUserName(), user.getUapUid()) == 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            public void onDeleteUser(com.nd.rj.common.login.entity.UserInfo user) {
                MainPro.DeleteHistoryUser(user.getUapUid());
            }
        });
    }

    static public int loginSyncForLastUser(Context ctx, StringBuilder receive) {
        // The buffer is cleared first, so on return it holds only text from this call: the
        // platform's message or a resource string.
        receive.delete(0, receive.length());
        com.nd.rj.common.login.entity.UserInfo user = NdLoginplatform.getInstance(NdLoginConst.LOGIN_TYPE_UAP).getLastUserInfoIngoreTicket(ctx);
        
        // A nonzero result here is returned unchanged, leaving the platform's own message in
        // receive, and the app session is not started.
        int ireturn = NdLoginplatform.getInstance(NdLoginConst.LOGIN_TYPE_UAP).loginSync(ctx, user, receive);
        if (ireturn == 0) {
            try {
                ireturn = MainPro._LoginApp(user.getSessionId(), user.getUserName(), user.getUapUid());
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON failure becomes the json_error string id, so it flows through the same
                // message handling as other codes.
                ireturn = R.string.json_error;
            }
            // A nonzero code from the app login is used as a string resource id: the text in
            // receive is replaced by that resource, so a JSON failure returns R.string.json_error
            // and receive holds its text.
            if (ireturn != 0) {
                receive.delete(0, receive.length());
                receive.append(PubFunction.getResourcesString(ireturn));
            }
        }
        return ireturn;
    }
}
