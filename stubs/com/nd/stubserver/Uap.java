/*
 * Part of the local stand-in server (see LocalServer): stands in for the account platform UAP,
 * a sign-in service that can't be had here. A plain stand-in that lets the code run: it
 * registers and logs in users by name and password and issues tickets and sids (which the note
 * API accepts). Paths (both UAP clients, with or without ?appid= / &&appid=): POST user,
 * POST login, POST login/cookie, POST login/ticket, GET user/<uid>, GET checksession,
 * GET avatar/update/<uid>, POST ndsoap/sendcode, POST ndsoap/regphone, POST //logout/<uid>.
 * sendcode "sends" a 6-digit code to the phone (LocalServer.smsCode reads it, as the phone would);
 * regphone takes only that code.
 *
 * Passwords: the server keeps the lower-case hex MD5 of the password's GB2312 bytes (the "mixed
 * MD5" the login SDK is given). It learns it from a plain password (regphone, the note app's own
 * register and login) or from a cookie. A password the client sends RSA-encrypted ("rsa":"1") can't
 * be compared: the client pads with PKCS#1 (random, so the text differs every time) and the private
 * key is not in the code. So a user registered that way is accepted with any password until the
 * first cookie login, whose password is kept from then on.
 * The cookie is what the NdLogin91Assistant stand-in makes: "<mixed md5>:<user name>". A cookie
 * for an unknown name registers that user (the stand-in has no separate passport store).
 * Uids start at 100001; the note API's user id of a uid is uid - 100000.
 */
package com.nd.stubserver;

import static com.nd.stubserver.LocalServer.obj;
import static com.nd.stubserver.LocalServer.str;

import com.nd.stubserver.LocalServer.Reply;
import com.nd.stubserver.LocalServer.Req;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Uap {
	static class User {
		long uid;
		String name, nick, md5;
		long time; // registered, unix seconds: also the avatar's time
	}

	private static class Ticket {
		long uid;
		String blowfish;
	}

	private final Map<String, User> byName = new HashMap<String, User>();
	private final Map<Long, User> byUid = new HashMap<Long, User>();
	private final Map<String, Long> sessions = new HashMap<String, Long>();
	private final Map<String, Ticket> tickets = new HashMap<String, Ticket>();
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>(); // phone -> SMS code; read by tests too
	private final SecureRandom random = new SecureRandom();
	private long lastUid = 100000;

	/** The note API's user id of the session's user; 0 for an unknown sid. */
	long noteUser(String sid) {
		Long uid = sessions.get(sid);
		return uid == null ? 0 : uid - 100000;
	}

	User user(String name) {
		return byName.get(name);
	}

	User user(long uid) {
		return byUid.get(uid);
	}

	User byNoteId(long noteId) {
		return byUid.get(noteId + 100000);
	}

	static long noteId(User u) {
		return u.uid - 100000;
	}

	Reply handle(Req r) throws IOException {
		String p = r.path;
		if (p.equals("user"))
			return register(r.json(), false);
		if (p.equals("ndsoap/regphone"))
			return register(r.json(), true);
		if (p.equals("login"))
			return login(r.json());
		if (p.equals("login/cookie"))
			return cookie(r.json());
		if (p.equals("login/ticket"))
			return ticket(r.json());
		if (p.equals("checksession")) {
			Long uid = sessions.get(r.q("sid"));
			return uid == null ? Reply.error(400, "session_string 参数错误") : Reply.ok(obj("uid", uid));
		}
		if (p.equals("ndsoap/sendcode"))
			return sendCode(str(r.json(), "phone"));
		if (p.startsWith("user/")) {
			User u = byUid.get(parseUid(p));
			return u == null ? Reply.error(404, "用户不存在")
					: Reply.ok(obj("uid", u.uid, "username", u.name, "nickname", u.nick));
		}
		if (p.startsWith("avatar/update/")) {
			User u = byUid.get(parseUid(p));
			return u == null ? Reply.error(404, "没有头像") : Reply.ok(obj("time", String.valueOf(u.time)));
		}
		if (p.startsWith("logout/")) {
			sessions.remove(r.q("sid"));
			return Reply.ok(obj());
		}
		return null;
	}

	private static long parseUid(String path) {
		try {
			return Long.parseLong(path.substring(path.lastIndexOf('/') + 1));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** POST ndsoap/sendcode: 206 for a registered phone, else a new code "sent by SMS" to the phone. */
	private Reply sendCode(String phone) {
		if (byName.containsKey(phone))
			return Reply.error(206, "该手机号已注册");
		codes.put(phone, String.format("%06d", random.nextInt(1000000)));
		return Reply.ok(obj());
	}

	/** The code last sent to the phone and not yet used, or null. */
	String smsCode(String phone) {
		return codes.get(phone);
	}

	/** POST user (mail or name) and ndsoap/regphone (the phone is the user name, with the code sent to it): 201. */
	private Reply register(Map<String, Object> body, boolean phone) {
		String name = str(body, phone ? "phone" : "username");
		if (name.length() == 0)
			return Reply.error(400, "用户名不能为空");
		if (phone && !str(body, "verifycode").equals(codes.get(name)))
			return new Reply(204, new byte[0], "application/json"); // 204: wrong code
		codes.remove(name);
		if (byName.containsKey(name))
			return Reply.error(phone ? 403 : 409, "用户名已存在");
		User u = newUser(name, body.containsKey("nickname") ? str(body, "nickname") : name);
		if (!"1".equals(str(body, "rsa")))
			u.md5 = md5(str(body, "password"));
		return Reply.json(201, signIn(u, str(body, "blowfish")));
	}

	private User newUser(String name, String nick) {
		User u = new User();
		u.uid = ++lastUid;
		u.name = name;
		u.nick = nick;
		u.time = System.currentTimeMillis() / 1000;
		byName.put(name, u);
		byUid.put(u.uid, u);
		return u;
	}

	/** POST login: name and password (plain, or RSA with "rsa":"1", which can't be checked). */
	private Reply login(Map<String, Object> body) {
		User u = byName.get(str(body, "username"));
		if (u == null)
			return Reply.error(404, "帐号不存在");
		if (!"1".equals(str(body, "rsa")) && u.md5 != null && !u.md5.equals(md5(str(body, "password"))))
			return Reply.error(403, "密码错误");
		return Reply.ok(signIn(u, ""));
	}

	/** POST login/cookie: cookie "<mixed md5>:<user name>" from the NdLogin91Assistant stand-in. */
	private Reply cookie(Map<String, Object> body) {
		String cookie = str(body, "cookie");
		int colon = cookie.indexOf(':');
		if (colon != 32)
			return Reply.error(400, "cookie 参数错误");
		String md5 = cookie.substring(0, colon);
		String name = cookie.substring(colon + 1);
		User u = byName.get(name);
		if (u == null)
			u = newUser(name, name);
		if (u.md5 == null)
			u.md5 = md5;
		if (!u.md5.equals(md5))
			return Reply.error(403, "密码错误");
		Map<String, Object> reply = signIn(u, str(body, "blowfish"));
		return Reply.ok(obj("uid", u.uid, "sid", reply.get("sid"), "ticket", reply.get("ticket")));
	}

	/** POST login/ticket: a new sid for a ticket issued with the same blowfish. */
	private Reply ticket(Map<String, Object> body) {
		Ticket t = tickets.get(str(body, "ticket"));
		if (t == null)
			return Reply.error(404, "票据无效");
		if (!t.blowfish.equals(str(body, "blowfish")))
			return Reply.error(403, "票据校验失败");
		String sid = token();
		sessions.put(sid, t.uid);
		return Reply.ok(obj("uid", t.uid, "sid", sid));
	}

	/** A new sid and ticket for the user: {uid, sid, username, nickname, ticket}. */
	private Map<String, Object> signIn(User u, String blowfish) {
		String sid = token();
		sessions.put(sid, u.uid);
		Ticket t = new Ticket();
		t.uid = u.uid;
		t.blowfish = blowfish;
		String ticket = token();
		tickets.put(ticket, t);
		return obj("uid", u.uid, "sid", sid, "username", u.name, "nickname", u.nick, "ticket", ticket);
	}

	private String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return hex(b);
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x & 0xff));
		return s.toString();
	}

	/** Lower-case hex MD5 of the GB2312 bytes, as EncryptTool.getMD5str(s, "GB2312"). */
	static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes("GB2312")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
