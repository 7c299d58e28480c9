package com.nd.android.note.business;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import com.nd.android.common.DateTimeFun;
import com.nd.android.common.PubFun;
import com.nd.android.common.StrFun;
import com.nd.android.note.NoteApp;
import com.nd.android.note.R;
import com.nd.android.note.atomoperation.OperCatalogInfo;
import com.nd.android.note.atomoperation.OperItemInfo;
import com.nd.android.note.atomoperation.OperNoteInfo;
import com.nd.android.note.atomoperation.OperNoteXItem;
import com.nd.android.note.common.Const;
import com.nd.android.note.common.GlobalVar;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.common.backtask.UploadNoteController;
import com.nd.android.note.communication.adviseCom;
import com.nd.android.note.communication.appHttpServer;
import com.nd.android.note.communication.uapServer;
import com.nd.android.note.dbreposit.SqliteHelper;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.entity.NoteInfo;
import com.nd.android.note.entity.NoteXItem;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPro {

    private static int _UpLoadItems(String catalog_id, String note_id, long user_id, Handler messageHandler, boolean skipUploading, StringBuilder receive) {
        int ireturn = 0;

        ArrayList<String> conflictnotes = new ArrayList<String>();
        ItemInfo item;

        // Each pass takes the next edited item from storage. The loop ends only when none is left,
        // or on an early return or break. Any branch that does not change the item's stored state
        // would hand back the same item again.
        while (true) {
            item = _getEditedItem(catalog_id, note_id, user_id);
            if (item == null)
                return ireturn;
            // Items whose note already has a queued upload task are left to that task when
            // skipUploading is set.
            if (UploadNoteController.getInstance().containsTask(item.note_id, true) && skipUploading)
                continue;

            // Without the local file there is nothing to send. The item is rewritten with SYN_OPER
            // as its source so that it is not offered again as edited.
            if (!OperItemInfo.fileExists(item)) {
                item.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
                ireturn = OperItemInfo.UpdateItemInfo(item);

                try {
                    if (item.user_id == 911397L) {
                        String questno = PubFun.GetGUID();
                        String appver = PubFunction.getAppVersionName(NoteApp.getAppContext());
                        StringBuilder receive2 = new StringBuilder();
                        StringBuilder sbPath = new StringBuilder();
                        PubFunction.getNoteDocumentPath(MainPro.GetUserName(item.user_id), sbPath);
                        sbPath.append(item.item_id).append(".").append(item.item_ext);

                        adviseCom
                                .getInstance()
                                .AddNewAdvise("demo_user01", questno, "文件未找到" + sbPath.toString(), appver,
                                        receive2);
                    }
                } catch (Exception e) {

                }

                continue;
            }

            // An item that has been on the server before (curr_ver > 0) is first brought in line
            // with the server copy. Only the first item of each note that hits a conflict is
            // allowed to make a conflict copy; later items of that note pass false.
            if (item.curr_ver > 0) {
                boolean doconflict = (conflictnotes.indexOf(item.note_id) < 0);
                ireturn = _DownLoadItemInfo(item.creator_id, item.item_id, item.note_id, doconflict, null, receive);
                // These two results are treated as nothing to merge, so the upload goes ahead.
                if (ireturn == 230 || ireturn == 404)
                    ireturn = 0;
                // For this result the item is not uploaded. It is marked as a sync write and
                // skipped.
                if (ireturn == 403) {
                    item.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
                    ireturn = OperItemInfo.UpdateItemInfo(item);
                    continue;
                }
            }
            if (ireturn == 0) {
                // Only an unencrypted note of type 12 whose first item is this one is uploaded
                // with the flag set to true.
                if (item.encrypt_flag == 0 && OperNoteInfo.GetNoteFirstItem(item.note_id).equals(item.item_id)
                        && OperNoteInfo.GetNoteType(item.note_id) == 12) {
                    ireturn = appHttpServer.getInstance().UpLoadItem(item, true, receive);
                } else
                    ireturn = appHttpServer.getInstance().UpLoadItem(item, false, receive);

                if (ireturn == 0) {
                    boolean IsUpdateNoteEditState = false;
                    // The note's edit state is cleared along with the version only when no queued
                    // task still owns the note.
                    if (!UploadNoteController.getInstance().containsTask(item.note_id))
                        IsUpdateNoteEditState = true;

                    ireturn = OperItemInfo.UpdateCurrVer(item.item_id, item.curr_ver, IsUpdateNoteEditState);
                    if (ireturn != 0)
                        break;
                } else {
                    Log.v("MainPro.UpLoadItemInfo()", " item_id = " + item.item_id + " iRetCode = " + ireturn
                            + " json = " + receive);
                    return ireturn;
                }
            } else if (ireturn == R.string.do_conflict_copy) {
                conflictnotes.add(item.note_id);
                ireturn = 0;
                continue;
            } else
                continue;
        }
        if (item.user_id == 911397L) {
            String questno = PubFun.GetGUID();
            String appver = PubFunction.getAppVersionName(NoteApp.getAppContext());
            StringBuilder receive2 = new StringBuilder();
            adviseCom.getInstance().AddNewAdvise("demo_user01", questno,
                    receive.append(" DATA:id ").append(item.item_id).append(" currver ").append(item.curr_ver)
                            .toString(), appver, receive2);
        }

        return ireturn;
    }

    /**
     * 上传笔记,包括跟笔记相关的条目信息都一起上传
     */
    private static int _UpLoadNotes(String catalog_id, Handler messageHandler, StringBuilder receive, long user_id) {
        int i, ireturn = 0;
        NoteInfo note;
        NoteXItem nXi;
        try {
            // Progress is reported in four steps: items, then notes, then note–item relations.
            _SetSyncProgress(messageHandler, 4, 1, R.string.uploading_items);

            // Items are uploaded before notes and relations, so the server already holds what the
            // notes point to. Any failure here stops the whole upload.
            ireturn = _UpLoadItems(catalog_id, null, user_id, messageHandler, true, receive);

            if (ireturn == 0) {
                ArrayList<NoteInfo> notes = _getEditedNotes(catalog_id, user_id);
                _SetSyncProgress(messageHandler, 4, 2, R.string.uploading_notes);

                if (notes.size() > 0) {
                    for (i = 0; i < notes.size(); i++) {
                        note = notes.get(i);
                        if (UploadNoteController.getInstance().containsTask(note.note_id, true)) {
                            continue;
                        }
                        ireturn = appHttpServer.getInstance().UpLoadNotes(note, receive);
                        if (ireturn != 0) {
                            Log.v("MainPro.UpLoadNotes()", "note_id = " + note.note_id + " errMsg = "
                                    + receive.toString());
                            // On 409 the server copy of the note is pulled in instead. A failure
                            // of that download is ignored so the remaining notes still upload.
                            if (ireturn == 409) {
                                ireturn = DownLoadNoteInfo(note.user_id, note.note_id, receive);
                                if (ireturn != 0)
                                    ireturn = 0;
                            }
                        } else {
                            // A successful upload leaves the JSON reply in receive, and its
                            // curr_ver becomes the note's local version. Malformed JSON ends the
                            // method with json_error.
                            JSONObject json = new JSONObject(receive.toString());
                            int curr_ver = json.getInt("curr_ver");
                            ireturn = OperNoteInfo.UpdateCurrVer(note.note_id, curr_ver);
                            if (ireturn != 0)
                                return ireturn;

                            // The note's relations are refreshed from the server right after the
                            // note itself is accepted.
                            ireturn = _DownNoteXItems(note.user_id, note.note_id, receive);
                        }
                    }
                }
                if (ireturn == 0) {
                    _SetSyncProgress(messageHandler, 4, 3, R.string.uploading_note_x_items);

                    ArrayList<NoteXItem> nXis = _getEditedNoteXitems(catalog_id, null, user_id);
                    if (nXis.size() > 0) {
                        for (i = 0; i < nXis.size(); i++) {
                            nXi = nXis.get(i);
                            if (UploadNoteController.getInstance().containsTask(nXi.note_id, true)) {
                                continue;
                            }
                            ireturn = appHttpServer.getInstance().UpLoadNoteXItems(nXi, receive);
                            if (ireturn == 0) {
                                JSONObject json = new JSONObject(receive.toString());
                                int curr_ver = json.getInt("curr_ver");
                                ireturn = OperNoteXItem.UpdateCurrVer(nXi.note_id, nXi.item_id, curr_ver);
                                if (ireturn != 0)
                                    return ireturn;
                            } else {
                                Log.v("MainPro.UpLoadNoteXItems()", "note_id = " + nXi.note_id + " item_id = "
                                        + nXi.item_id + " errMsg = " + receive.toString());
                                // On 409 the note's relations are downloaded again. Other upload
                                // failures are dropped so that the loop can continue.
                                if (ireturn == 409) {
                                    ireturn = _DownNoteXItems(nXi.user_id, nXi.note_id, receive);
                                    if (ireturn != 0)
                                        return ireturn;
                                }
                                ireturn = 0;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ireturn = R.string.json_error;
        }

        return ireturn;
    }

    /**
     * 上传某条笔记及其条目
     */
    public static int UploadNote(String note_id, StringBuilder receive) {
        int i, ireturn = 0;
        NoteInfo note;
        NoteXItem nXi;

        try {
            note = OperNoteInfo.GetNoteInfo(note_id);
            if (note == null) {
                ireturn = 0;
            } else {
                // Passing false for skipUploading means items are uploaded even when the note has
                // a queued task, since this call is that note's own upload.
                ireturn = _UpLoadItems(null, note_id, note.user_id, null, false, receive);
                // The note record itself is sent only when it is marked edited. Its relations are
                // still checked afterwards.
                if (ireturn == 0 && note != null && note.edit_state == Const.EDIT_STATE.EDITED) {
                    ireturn = appHttpServer.getInstance().UpLoadNotes(note, receive);
                    if (ireturn != 0) {
                        Log.v("MainPro.UpLoadNotes()", "note_id = " + note.note_id + " errMsg = " + receive.toString());
                        if (ireturn == 409) {
                            ireturn = DownLoadNoteInfo(note.user_id, note.note_id, receive);
                        }
                    } else {
                        JSONObject json = new JSONObject(receive.toString());
                        int curr_ver = json.getInt("curr_ver");
                        boolean needUpdateEditState;
                        // A queued task for this note keeps the note's edit state as it is, so
                        // that the task still finds the note as pending.
                        if (UploadNoteController.getInstance().containsTask(note.note_id))
                            needUpdateEditState = false;
                        else
                            needUpdateEditState = true;
                        ireturn = OperNoteInfo.UpdateCurrVer(note_id, curr_ver, needUpdateEditState);
                        if (ireturn != 0)
                            return ireturn;

                        ireturn = _DownNoteXItems(note.user_id, note.note_id, receive);
                    }
                }
                // Relations are uploaded only if every earlier step returned 0.
                ArrayList<NoteXItem> nXis = _getEditedNoteXitems(null, note_id, -1);
                if (ireturn == 0 && nXis.size() > 0) {
                    for (i = 0; i < nXis.size(); i++) {
                        nXi = nXis.get(i);
                        ireturn = appHttpServer.getInstance().UpLoadNoteXItems(nXi, receive);
                        if (ireturn == 0) {
                            JSONObject json = new JSONObject(receive.toString());
                            int curr_ver = json.getInt("curr_ver");
                            boolean IsUpdateNoteEditState = false;
                            if (!UploadNoteController.getInstance().containsTask(note_id))
                                IsUpdateNoteEditState = true;
                            ireturn = OperNoteXItem.UpdateCurrVer(note_id, nXi.item_id, curr_ver, IsUpdateNoteEditState);
                            if (ireturn != 0)
                                return ireturn;
                        } else {
                            Log.v("MainPro.UpLoadNoteXItems()", "note_id = " + nXi.note_id + " item_id = " + nXi.item_id
                                    + " errMsg = " + receive.toString());
                            if (ireturn == 409) {
                                ireturn = _DownNoteXItems(note.user_id, note.note_id, receive);
                                if (ireturn != 0)
                                    return ireturn;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }

        return ireturn;
    }

    /**
     * 上传笔记
     *
     * @param catalog_id
     * @param messageHandler
     * @param receive
     * @return
     */
    public static int UpLoadNotes(String catalog_id, Handler messageHandler, StringBuilder receive) {

        // -1 is passed as user_id here.
        return _UpLoadNotes(catalog_id, messageHandler, receive, -1);
    }

    /**
     * 上传笔记
     *
     * @param catalog_id
     * @param messageHandler
     * @param receive
     * @param user_id
     * @return
     */
    public static int UpLoadNotes(String catalog_id, Handler messageHandler, long user_id, StringBuilder receive) {
        return _UpLoadNotes(catalog_id, messageHandler, receive, user_id);
    }

    private static int _DownNoteXItems(long user_id, String note_id, StringBuilder receive) {
        ArrayList<NoteXItem> noteXitems = new ArrayList<NoteXItem>();
        int i, isize;
        int ireturn;
        // Starting from the highest version stored locally, only relations newer than that are
        // fetched.
        int iCurVer = OperNoteXItem.GetNoteXItemMaxVer(user_id, note_id);
        NoteXItem nXi, local_nXi;

        do {
            ireturn = appHttpServer.getInstance().GetNoteXItemList(noteXitems, iCurVer, note_id, user_id, receive);
            if (ireturn == 0) {
                isize = noteXitems.size();
                for (i = 0; i < isize; i++) {
                    nXi = noteXitems.get(i);
                    if (nXi.curr_ver > iCurVer)
                        iCurVer = nXi.curr_ver;
                    local_nXi = OperNoteXItem.GetNoteXItem(nXi.note_id, nXi.item_id);
                    // Only relations that still exist on the server and that this device already
                    // holds in an older version are overwritten. New ones and deleted ones are
                    // left untouched here.
                    if (nXi.delete_state == Const.DELETE_STATE.NORMAL && local_nXi != null
                            && local_nXi.curr_ver < nXi.curr_ver) {
                        nXi.Oper_Source = Const.OPER_SOURCE.SYN_OPER;
                        nXi.conflict_state = Const.CONFLICT_STATE.NORMAL;
                        ireturn = OperNoteXItem.UpdateNoteXItem(nXi);
                    }
                }
            }
        } while (noteXitems.size() == 20 && ireturn == 0);

        return ireturn;
    }

    /**
     * 注册用户,注册后没有处理数据库
     *
     * @param username
     * @param password
     * @param nickname
     * @param errMsg
     * @return
     */
    public static int UserRegister(String username, String password, String nickname, StringBuilder errMsg) {
        errMsg.delete(0, errMsg.length());
        StringBuilder receive = new StringBuilder();
        int iret = uapServer.UserRegister(username, password, nickname, receive);
        if (iret != 0) {
            errMsg.append(receive);
        }
        return iret;
    }

    /**
     * 修改纯文本笔记
     *
     * @param note
     * @return
     */
    public static int ModifyTextNote(NoteInfo note) {
        // Text notes are always saved as type 12 with the TXT extension, whatever the caller set.
        note.note_type = 12;
        note.file_ext = Const.FILE_EXT.TXT;

        return _ModifyNote(note);
    }

    /**
     * 修改HTML、混排笔记
     *
     * @param note
     * @return
     */
    public static int ModifyHtmlNote(NoteInfo note) {
        return _ModifyNote(note);
    }

    private static ItemInfo _getItem(ArrayList<ItemInfo> items, String item_id) {
        ItemInfo it = null;
        int i;
        ItemInfo item;
        int isize;
        isize = items.size();

        for (i = 0; i < isize; i++) {
            item = items.get(i);
            if (item.item_id.equals(item_id)) {
                it = item;
                break;
            }
        }

        return it;
    }

    private static int _ModifyNote(NoteInfo note) {
        int ireturn = 0;
        int i, ilen;
        ItemInfo item, oitem;
        NoteXItem nXi, nXi1;
        ArrayList<ItemInfo> items;
        ArrayList<ItemInfo> oitems;
        // Every write below runs in one transaction. endTransaction receives the final code, so
        // the outcome depends on ireturn at the end.
        SqliteHelper.beginTransaction();
        try {
            // The first item becomes the note's first_item. An empty item list throws here and
            // ends as modify_note_error.
            note.first_item = note.items.get(0).item_id;
            note.modify_time = DateTimeFun.getDateTime(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
            // note_size is rebuilt as the sum of all current item sizes.
            note.note_size = 0;

            items = note.items;
            oitems = note.original_items;
            ilen = items.size();
            for (i = 0; i < ilen; i++) {
                item = items.get(i);
                note.note_size += item.item_size;
                // Every item that is still present is removed from oitems, so afterwards oitems
                // holds only the items dropped from the note.
                oitem = _getItem(oitems, item.item_id);
                if (item.edit_state == Const.EDIT_STATE.EDITED) {
                    item.modify_time = note.modify_time;
                    if (oitem == null) {
                        item.user_id = note.user_id;
                        item.creator_id = GlobalVar.getUserinfo().user_id;
                        item.create_time = note.modify_time;
                        item.encrypt_flag = note.encrypt_flag;
                        ireturn = OperItemInfo.InsertItemInfo(item);
                    } else {
                        oitems.remove(oitem);
                        item.user_id = note.user_id;
                        ireturn = OperItemInfo.UpdateItemInfo(item);
                    }
                } else {
                    oitems.remove(oitem);
                }
            }
            // A relation the server already knows (curr_ver > 0) is marked deleted so the deletion
            // can be synced. One that was never uploaded is removed outright.
            ilen = oitems.size();
            for (i = 0; i < ilen; i++) {
                item = oitems.get(i);
                nXi = OperNoteXItem.GetNoteXItem(note.note_id, item.item_id);
                if (nXi != null) {
                    if (nXi.curr_ver > 0) {
                        nXi.delete_state = Const.DELETE_STATE.DELETE;
                        nXi.modify_time = note.modify_time;
                        ireturn = OperNoteXItem.UpdateNoteXItem(nXi);
                    } else
                        ireturn = OperNoteXItem.DeletenXi(nXi.note_id, nXi.item_id);
                    if (ireturn != 0)
                        return ireturn;
                }
            }
            ilen = items.size();

            // item_order follows the position in items. For example, moving an item from index 2
            // to index 0 rewrites the order of each relation whose index changed, and items with
            // no relation yet get a new one.
            for (i = 0; i < ilen; i++) {
                item = items.get(i);
                nXi = OperNoteXItem.GetNoteXItem(note.note_id, item.item_id);
                if (nXi != null && nXi.item_order != i) {
                    nXi.item_order = i;

                    nXi.modify_time = note.modify_time;
                    ireturn = OperNoteXItem.UpdateNoteXItem(nXi);
                } else if (nXi == null) {
                    nXi1 = new NoteXItem();
                    nXi1.item_order = i;
                    nXi1.user_id = note.user_id;
                    nXi1.note_id = note.note_id;
                    nXi1.item_id = item.item_id;
                    nXi1.item_creator = GlobalVar.getUserinfo().user_id;
                    nXi1.catalog_belong_to = note.catalog_id;
                    nXi1.create_time = note.modify_time;
                    nXi1.modify_time = note.modify_time;
                    ireturn = OperNoteXItem.InsertNoteXItem(nXi1);
                }

            }
            ireturn = OperNoteInfo.UpdateNoteInfo(note);
            if (ireturn == 0)
                ireturn = OperCatalogInfo.UpdateNoteCount(note.catalog_id, note.user_id);
        } catch (Exception e) {
            e.printStackTrace();
            ireturn = R.string.modify_note_error;
        } finally {
            SqliteHelper.endTransaction(ireturn);
        }

        return ireturn;

    }

    public static int GetUnSyncCount(String catalog_id) {
        int icount = 0;
        StringBuilder sqlcmd = new StringBuilder();
        StringBuilder con = new StringBuilder();
        Cursor cur;
        con.append(" where c.user_id = ").append(GlobalVar.getUserinfo().user_id);
        con.append(" and c.edit_state=").append(Const.EDIT_STATE.EDITED);
        // Notes whose catalog has no sync entry in note_dict count as synced catalogs, because
        // ifnull defaults the value to "true".
        con.append(" and ifnull(n.val1_desc, '").append(Boolean.toString(true)).append("')='")
                .append(Boolean.toString(true)).append("' ");
        // Deleted notes that never reached the server (curr_ver <= 0) are not counted as pending.
        con.append(" and not (c.delete_state=").append(Const.DELETE_STATE.DELETE).append(" and c.curr_ver <=0)");
        if (!StrFun.StringIsNullOrEmpty(catalog_id))
            // quotes are doubled so the id stays inside its SQL string literal
            con.append(" and c.catalog_id='").append(catalog_id.replace("'", "''")).append("' ");

        sqlcmd
                .append("select count(*) as cnt from tb_note_info c left join note_dict n on (c.catalog_id=n.val1 and n.col_name='")
                .append(Const.COL_NAME.CATALOG_SYNC).append("') ");
        sqlcmd.append(con.toString());
        cur = SqliteHelper.QuerySql(sqlcmd.toString());
        try {
            if (cur != null) {
                // count(*) always yields one row, so the first row holds the total.
                cur.moveToFirst();
                icount = cur.getInt(0);
            }
        } finally {
            PubFun.CloseCursor(cur);
        }

        return icount;
    }

    /**
     * 获取新增笔记列表
     *
     * @param notes
     * @param offset
     * @param receive
     * @return
     */
    public static int GetNewNoteList(ArrayList<Object> notes, int offset, StringBuilder receive) {
        return GetNewNoteList(notes, offset, receive, false);
    }

}
