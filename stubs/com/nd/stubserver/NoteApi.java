/*
 * Part of the local stand-in server (see LocalServer): stands in for the note sync API (paths
 * common/, sync/, web/), which can't be had here. A small working replacement that keeps, in
 * memory, the catalogs, notes, note-item links, items with their file bytes, shares, coprojects,
 * contacts and temp shares of every user.
 * - Every request needs a sid issued by the UAP stand-in, else 401.
 * - One version counter: each accepted upload gets curr_ver = ++counter (create_ver on the first).
 * - Lists: the rows with curr_ver > from, ascending, 20 a page, with total = all such rows;
 *   deleted rows (delete_state 1) are listed too, so that deletes reach other devices.
 * - Single rows: 404 unknown, 230 when the client's curr_ver is already the stored one.
 * - 409 when a note or link upload is older than the stored version (for a link: older than
 *   the version the last client upload got, as upItemOk moves links on by itself).
 * - Items: upItem stages the file (size, md5), upItemFile writes the chunks rs..re, upItemOk
 *   checks the md5, stores item and bytes, and gives every link to the item a new version.
 * - A temp share (by e-mail or phone) with a known user becomes a share with that user; a share
 *   makes its sharer a contact of the user shared with.
 * - Ids are compared in lower case. The master key is 16 hex digits made from the user id.
 */
package com.nd.stubserver;

import static com.nd.stubserver.LocalServer.num;
import static com.nd.stubserver.LocalServer.obj;
import static com.nd.stubserver.LocalServer.str;

import com.nd.stubserver.LocalServer.Reply;
import com.nd.stubserver.LocalServer.Req;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class NoteApi {
	private static class Upload {
		byte[] data;
		String md5;
	}

	private final Uap uap;
	private int counter;
	// key (lower-case id; link: note id|item id) -> the row as last uploaded, with its versions
	private final Map<String, Map<String, Object>> catalogs = new HashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> notes = new HashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> links = new HashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> items = new HashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> shares = new HashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> coprojects = new HashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> contacts = new HashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> tempShares = new HashMap<String, Map<String, Object>>();
	private final Map<String, Long> linkClientVer = new HashMap<String, Long>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, Upload> uploads = new HashMap<String, Upload>();

	NoteApi(Uap uap) {
		this.uap = uap;
	}

	Reply handle(Req r) throws IOException {
		long me = uap.noteUser(r.q("sid"));
		if (me == 0)
			return Reply.error(401, "会话无效");
		String p = r.path;
		long from = r.qnum("from");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (p.equals("common/log/login"))
			return Reply.ok(obj("user_id", me, "master_key", masterKey(me)));

		if (p.equals("sync/dir/downDir")) {
			long owner = r.qnum("user_id") > 0 ? r.qnum("user_id") : me;
			String parent = r.q("belong_to");
			for (Map<String, Object> c : catalogs.values())
				if (num(c, "user_id") == owner && (parent.length() == 0 || isUnder(c, parent)))
					rows.add(c);
			return Reply.ok(page(rows, from, 20));
		}
		if (p.equals("sync/dir/getDir"))
			return single(catalogs, r);
		if (p.equals("sync/dir/upDir")) {
			Map<String, Object> row = r.json();
			return upsert(catalogs, lower(row, "id"), row, me, 0);
		}

		if (p.equals("sync/note/downNote")) {
			String catalog = r.q("belong_to");
			for (Map<String, Object> n : notes.values())
				if (num(n, "user_id") == r.qnum("user_id")
						&& (catalog.length() == 0 || lower(n, "belong_to").equalsIgnoreCase(catalog)))
					rows.add(n);
			return Reply.ok(page(rows, from, 20));
		}
		if (p.equals("sync/note/getNote"))
			return single(notes, r);
		if (p.equals("sync/note/upNote")) {
			Map<String, Object> row = r.json();
			Map<String, Object> old = notes.get(lower(row, "id"));
			return upsert(notes, lower(row, "id"), row, me, old == null ? 0 : num(old, "curr_ver"));
		}
		if (p.equals("sync/noteall/getNoteAll"))
			return noteAll(r.json());

		if (p.equals("sync/noteItem/getNoteXItemsInNote")) {
			for (Map<String, Object> l : links.values())
				if (lower(l, "id_first").equalsIgnoreCase(r.q("id")))
					rows.add(l);
			return Reply.ok(page(rows, from, 20));
		}
		if (p.equals("sync/noteItem/upNoteXItem")) {
			Map<String, Object> row = r.json();
			String key = lower(row, "id_first") + "|" + lower(row, "id_second");
			Long clientVer = linkClientVer.get(key);
			Reply reply = upsert(links, key, row, me, clientVer == null ? 0 : clientVer);
			if (reply.status == 200)
				linkClientVer.put(key, num(row, "curr_ver"));
			return reply;
		}

		if (p.equals("sync/item/getItem"))
			return single(items, r);
		if (p.equals("sync/item/downItemFile")) {
			byte[] data = files.get(itemId(r.q("id")));
			return data == null ? Reply.error(404, "文件不存在") : Reply.bytes(data);
		}
		if (p.equals("sync/item/upItem"))
			return upItem(r.json());
		if (p.equals("sync/item/upItemFile"))
			return upItemFile(r);
		if (p.equals("sync/item/upItemOk"))
			return upItemOk(r.json(), me);

		if (p.equals("web/noteSelect/getLatestNotes") || p.equals("web/noteSelect/searchNotesByTitle"))
			return latestNotes(me, r.q("title").toLowerCase(), (int) from, (int) r.qnum("size"));

		if (p.equals("sync/share/downShare") || p.equals("sync/commonBuild/downCoproject")) {
			settleTempShares();
			for (Map<String, Object> s : (p.startsWith("sync/share/") ? shares : coprojects).values())
				if (num(s, "user_id") == me || num(s, "to_id") == me)
					rows.add(s);
			return Reply.ok(page(rows, from, 20));
		}
		if (p.equals("sync/share/upShare") || p.equals("sync/commonBuild/upCoproject")) {
			Map<String, Object> row = r.json();
			fill(row, "id");
			if (num(row, "user_id") <= 0)
				row.put("user_id", me);
			return putShare(p.startsWith("sync/share/") ? shares : coprojects, row);
		}

		if (p.equals("sync/user/downContact")) {
			for (Map<String, Object> c : contacts.values())
				if (num(c, "user_id") == me)
					rows.add(c);
			return Reply.ok(page(rows, from, 20));
		}
		if (p.equals("sync/user/upContact"))
			return upContact(r.json(), me);

		if (p.equals("sync/tempshare/downTempShare")) {
			for (Map<String, Object> t : tempShares.values())
				if (num(t, "user_id") == me)
					rows.add(t);
			return Reply.ok(page(rows, from, 20));
		}
		if (p.equals("sync/tempshare/upTempShare")) {
			Map<String, Object> row = r.json();
			fill(row, "contact_name", "id");
			row.put("user_id", me);
			String key = me + "|" + str(row, "contact_name") + "|" + lower(row, "id") + "|"
					+ num(row, "share_type");
			upsert(tempShares, key, row, me, 0);
			settleTempShares();
			return Reply.ok(obj("curr_ver", row.get("curr_ver"), "delete_state", num(row, "delete_state")));
		}
		return Reply.error(404, "no such path: " + p);
	}

	/** Stores the row under key with the next version; 409 if its curr_ver is below notBelow. */
	private Reply upsert(Map<String, Map<String, Object>> table, String key, Map<String, Object> row, long me,
			long notBelow) {
		Map<String, Object> old = table.get(key);
		if (old != null && num(row, "curr_ver") < notBelow)
			return Reply.json(409, obj("msg", "version conflict", "curr_ver", old.get("curr_ver")));
		if (num(row, "user_id") <= 0)
			row.put("user_id", me);
		row.put("curr_ver", (long) ++counter);
		row.put("create_ver", old == null ? row.get("curr_ver") : old.get("create_ver"));
		table.put(key, row);
		return Reply.ok(obj("curr_ver", row.get("curr_ver"), "create_ver", row.get("create_ver")));
	}

	/**
	 * Stores a share of row.user_id with row.to_id; a live share makes the sharer a contact of
	 * the user shared with (so that user can pick the sharer in the share list's filter).
	 */
	private Reply putShare(Map<String, Map<String, Object>> table, Map<String, Object> row) {
		long owner = num(row, "user_id"), to = num(row, "to_id");
		Uap.User from = uap.byNoteId(owner), with = uap.byNoteId(to);
		String time = str(row, "modify_time");
		if (from != null && with != null && num(row, "delete_state") == 0
				&& !contacts.containsKey(to + "|" + from.name))
			upsert(contacts, to + "|" + from.name, obj("user_id", to, "contact_name", from.name,
					"user_name", with.name, "uin", with.uid, "contact_id", owner, "contact_uin", from.uid,
					"contact_user_name", from.name, "contact_nick_name", from.nick, "contact_oap_id", 0L,
					"contact_unit_id", 0L, "delete_state", 0L, "create_time", time, "modify_time", time), to, 0);
		return upsert(table, owner + "|" + to + "|" + lower(row, "id"), row, owner, 0);
	}

	/**
	 * A live temp share whose contact name is now a user's becomes a share with that user
	 * (a coproject for type 6) and is deleted: its sharer gets delete_state 1 back or on the next
	 * download, and the share on the next share download.
	 */
	private void settleTempShares() {
		for (Map<String, Object> t : tempShares.values()) {
			Uap.User u = uap.user(str(t, "contact_name"));
			if (u == null || num(t, "delete_state") != 0)
				continue;
			Map<String, Object> share = new HashMap<String, Object>(t);
			share.remove("contact_name");
			share.put("to_id", Uap.noteId(u));
			putShare(num(t, "share_type") == 6 ? coprojects : shares, share);
			t.put("delete_state", 1L);
			t.put("curr_ver", (long) ++counter);
		}
	}

	/** getDir, getNote, getItem: ?id=&curr_ver= */
	private Reply single(Map<String, Map<String, Object>> table, Req r) {
		Map<String, Object> row = table.get(r.q("id").toLowerCase());
		if (row == null)
			return Reply.error(404, "不存在");
		long ver = r.qnum("curr_ver");
		if (ver > 0 && ver >= num(row, "curr_ver"))
			return Reply.error(230, "same version");
		return Reply.ok(row);
	}

	/** {"total": all rows with curr_ver > from, "items": the first limit of them, ascending} */
	private static Map<String, Object> page(List<Map<String, Object>> rows, long from, long limit) {
		List<Map<String, Object>> newer = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows)
			if (num(row, "curr_ver") > from)
				newer.add(row);
		Collections.sort(newer, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Long.compare(num(a, "curr_ver"), num(b, "curr_ver"));
			}
		});
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(newer.subList(0,
				(int) Math.min(limit, newer.size())));
		return obj("total", (long) newer.size(), "items", items);
	}

	private static boolean isUnder(Map<String, Object> catalog, String parent) {
		for (String k : new String[] { "belong_to", "guid_path1", "guid_path2", "guid_path3", "guid_path4",
				"guid_path5", "guid_path6" })
			if (str(catalog, k).equalsIgnoreCase(parent))
				return true;
		return false;
	}

	/** The note, a page of its links from "from", and the items of the page's live links. */
	private Reply noteAll(Map<String, Object> body) {
		String id = lower(body, "note_id");
		Map<String, Object> note = notes.get(id);
		if (note == null)
			return Reply.error(404, "笔记不存在");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> l : links.values())
			if (lower(l, "id_first").equals(id))
				rows.add(l);
		long size = num(body, "size");
		Map<String, Object> linkPage = page(rows, num(body, "from"), size > 0 ? size : 20);
		List<?> pageLinks = (List<?>) linkPage.get("items");
		linkPage.put("total", (long) pageLinks.size()); // the client reads exactly total links
		List<Object> pageItems = new ArrayList<Object>();
		for (Object o : pageLinks) {
			@SuppressWarnings("unchecked")
			Map<String, Object> l = (Map<String, Object>) o;
			Map<String, Object> item = items.get(lower(l, "id_second"));
			if (num(l, "delete_state") == 0 && item != null)
				pageItems.add(item);
		}
		return Reply.ok(obj("note", note, "notexitem", linkPage, "item", obj("items", pageItems)));
	}

	private Reply upItem(Map<String, Object> item) {
		String id = lower(item, "id");
		int size = (int) num(item, "file_size");
		String md5 = str(item, "md5");
		Upload u = uploads.get(id);
		// a resumed upload sends only the chunks from where it stopped: keep what came before
		if (u == null || u.data.length != size || !u.md5.equalsIgnoreCase(md5)) {
			u = new Upload();
			u.data = new byte[size];
			u.md5 = md5;
			uploads.put(id, u);
		}
		return Reply.ok(obj());
	}

	/** ?id=<item id>.<ext>&rs=<first byte>&re=<last byte>, the bytes as body */
	private Reply upItemFile(Req r) {
		Upload u = uploads.get(itemId(r.q("id")));
		if (u == null)
			return Reply.error(404, "没有上传信息");
		long rs = r.qnum("rs"), re = r.qnum("re");
		if (rs < 0 || re >= u.data.length || r.body.length != re - rs + 1)
			return Reply.error(400, "数据范围错误");
		System.arraycopy(r.body, 0, u.data, (int) rs, r.body.length);
		return Reply.ok(obj());
	}

	private Reply upItemOk(Map<String, Object> item, long me) {
		String id = lower(item, "id");
		Upload u = uploads.remove(id);
		if (u == null)
			return Reply.error(400, "没有上传信息");
		if (u.md5.length() > 0 && !u.md5.equalsIgnoreCase(md5(u.data)))
			return Reply.error(400, "文件校验失败");
		item.put("md5", u.md5);
		upsert(items, id, item, me, 0);
		files.put(id, u.data);
		for (Map<String, Object> l : links.values())
			if (lower(l, "id_second").equals(id)) {
				l.put("item_ver", item.get("curr_ver"));
				l.put("curr_ver", (long) ++counter);
			}
		return Reply.ok(obj("curr_ver", item.get("curr_ver")));
	}

	/** The user's live notes, newest modify_time first, [from, from + size), title filtered. */
	private Reply latestNotes(long me, String title, int from, int size) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> n : notes.values())
			if (num(n, "user_id") == me && num(n, "delete_state") == 0
					&& str(n, "title").toLowerCase().contains(title))
				rows.add(n);
		Collections.sort(rows, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				int c = str(b, "modify_time").compareTo(str(a, "modify_time"));
				return c != 0 ? c : Long.compare(num(b, "curr_ver"), num(a, "curr_ver"));
			}
		});
		from = Math.min(Math.max(from, 0), rows.size());
		int to = Math.min(from + Math.max(size, 0), rows.size());
		return Reply.ok(obj("items", new ArrayList<Map<String, Object>>(rows.subList(from, to))));
	}

	/**
	 * The contact name is looked up as a UAP user name (e-mail or phone); the nick name given by
	 * the user stays, else it is the user's nick name or the contact name.
	 */
	private Reply upContact(Map<String, Object> row, long me) {
		row.put("user_id", me);
		fill(row, "contact_name");
		String name = str(row, "contact_name");
		Uap.User u = uap.user(name);
		row.put("contact_id", u == null ? 0 : Uap.noteId(u));
		row.put("contact_uin", u == null ? 0 : u.uid);
		row.put("contact_user_name", u == null ? "" : u.name);
		if (str(row, "contact_nick_name").length() == 0)
			row.put("contact_nick_name", u == null ? name : u.nick);
		upsert(contacts, me + "|" + name, row, me, 0);
		return Reply.ok(obj("curr_ver", row.get("curr_ver"), "contact_id", row.get("contact_id"),
				"contact_user_name", row.get("contact_user_name"), "contact_nick_name",
				row.get("contact_nick_name"), "contact_uin", row.get("contact_uin")));
	}

	/** Keys the client leaves out when the value is null; it reads them back as strings. */
	private static void fill(Map<String, Object> row, String... keys) {
		for (String k : keys)
			if (row.get(k) == null)
				row.put(k, "");
	}

	private static String lower(Map<String, Object> row, String key) {
		return str(row, key).toLowerCase();
	}

	/** "<item id>.<ext>" -> item id */
	private static String itemId(String idExt) {
		int dot = idExt.lastIndexOf('.');
		return (dot < 0 ? idExt : idExt.substring(0, dot)).toLowerCase();
	}

	private static String masterKey(long user) {
		return md5(("master key " + user).getBytes()).substring(0, 16);
	}

	private static String md5(byte[] data) {
		try {
			return Uap.hex(MessageDigest.getInstance("MD5").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
