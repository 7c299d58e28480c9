/*
 * Part of the local stand-in server (see LocalServer): stands in for the small servers around the
 * app, which can't be had here:
 * - version check, POST money_root/index.php/money/moneyappserver/do_9026: the version published
 *   with LocalServer.publishVersion, or an empty DATA list (the app is up to date);
 * - feedback, POST apps/index.php/xs/sendsuggest and getanswer: keeps the questions; an answer is
 *   given with LocalServer.answerAdvise;
 * - crash upload, POST CrashCollection/collect: a zlib-deflated JSON array of crashes; keeps them
 *   and answers with their crash_time values, which the app then deletes locally;
 * - the avatar image, GET avatar.php?uid=: a small one-coloured PNG made for each UAP user.
 */
package com.nd.stubserver;

import static com.nd.stubserver.LocalServer.obj;
import static com.nd.stubserver.LocalServer.str;

import com.nd.stubserver.LocalServer.Reply;
import com.nd.stubserver.LocalServer.Req;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import javax.imageio.ImageIO;

class Misc {
	private final Uap uap;
	private Map<String, Object> version; // {VER, DOWN_URL} or null
	private final Map<String, Map<String, Object>> advises = new LinkedHashMap<String, Map<String, Object>>();
	final List<Object> crashes = new ArrayList<Object>();

	Misc(Uap uap) {
		this.uap = uap;
	}

	void publish(String ver, String downUrl) {
		version = obj("VER", ver, "DOWN_URL", downUrl);
	}

	boolean answer(String questno, String answer) {
		Map<String, Object> a = advises.get(questno);
		if (a == null)
			return false;
		a.put("flag", "1");
		a.put("answer", answer);
		a.put("answer_time", String.valueOf(System.currentTimeMillis() / 1000));
		return true;
	}

	Reply handle(Req r) throws IOException {
		String p = r.path;
		if (p.equals("money_root/index.php/money/moneyappserver/do_9026")) {
			List<Object> data = new ArrayList<Object>();
			if (version != null)
				data.add(version);
			return Reply.ok(obj("RESULT", "SUCCESS", "DATA", data));
		}
		if (p.equals("apps/index.php/xs/sendsuggest")) {
			Map<String, Object> q = r.json();
			String no = str(q, "questno");
			advises.put(no, obj("questno", no, "ask_time", String.valueOf(System.currentTimeMillis() / 1000),
					"flag", "0", "quest", str(q, "quest")));
			return Reply.ok(obj("result", "ok"));
		}
		if (p.equals("apps/index.php/xs/getanswer")) {
			List<Object> answers = new ArrayList<Object>();
			Object nos = r.json().get("vecquestno");
			if (nos instanceof List)
				for (Object o : (List<?>) nos) {
					// {"questno":...} rows of the app's query, or plain strings
					String no = o instanceof Map ? String.valueOf(((Map<?, ?>) o).get("questno")) : String.valueOf(o);
					Map<String, Object> a = advises.get(no);
					if (a != null) {
						Map<String, Object> out = new LinkedHashMap<String, Object>(a);
						out.remove("quest");
						answers.add(out);
					}
				}
			return Reply.ok(obj("vecanswer", answers));
		}
		if (p.equals("CrashCollection/collect")) {
			List<Object> times = new ArrayList<Object>();
			for (Object o : (List<?>) LocalServer.GSON.fromJson(inflate(r.body), Object.class)) {
				crashes.add(o);
				times.add(((Map<?, ?>) o).get("crash_time"));
			}
			return Reply.ok(times);
		}
		if (p.equals("avatar.php")) {
			Uap.User u = uap.user(r.qnum("uid"));
			return u == null ? Reply.error(404, "没有头像") : Reply.bytes(png(u.uid));
		}
		return null;
	}

	/** The body deflated by the app (zlib), or plain JSON text. */
	private static String inflate(byte[] body) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(body));
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} catch (ZipException e) {
			return new String(body, "UTF-8");
		}
		return new String(out.toByteArray(), "UTF-8");
	}

	/** 48 x 48 in a colour taken from the uid. */
	private static byte[] png(long uid) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = (int) (uid * 2654435761L) & 0xffffff;
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 48; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
