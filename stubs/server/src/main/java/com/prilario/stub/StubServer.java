/*
 * A stand-in for the app's own backend (the HTTP server behind config/Urls.java), which can't be had.
 * It serves the paths the app's action classes post to, in memory, doing the work they stand for,
 * with the catalogue from catalogue.json; every reply is HTTP 200 with {"ret","msg","data"}, errors
 * too. Uploads and the catalogue's placeholder pictures are served back by GET at absolute URLs.
 * Chat notifications go through Chat (prosody).
 *
 * Settings: base URL prilario.server (env PRILARIO_SERVER, default http://127.0.0.1:8090; the server
 * listens on its port, on stub.bind / STUB_BIND, default 127.0.0.1), chat host and domain
 * prilario.chat (env PRILARIO_CHAT, default 127.0.0.1, port 5222).
 */
package com.prilario.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

	static class User {
		int id, sex = -1;
		String phone, passwd, name, pic, province = "", city = "", description, token;
	}

	static class Pic {
		int id, userID, glassID, themeID, tagLength, tagHeight, tagAxisX, tagAxisY;
		String path, description, location;
		long time;
	}

	static class Comment {
		int id, picID, from, to, isReply;
		String content;
		long time;
	}

	/** A praise (picID, userID) or a follow (from = a, to = b), with its time. */
	static class Link {
		int a, b;
		long time;

		Link(int a, int b) {
			this.a = a;
			this.b = b;
			time = System.currentTimeMillis();
		}
	}

	static class CartLine {
		int userID, productID, num;
	}

	static class Order {
		int id, userID, payType, status;
		long createTime;
		float price, expressFee, discount;
		JSONObject address;
		JSONArray items;
	}

	static String base;
	static Chat chat;
	static JSONObject catalogue;
	static final Map<Integer, JSONObject> activities = new HashMap<>();
	static final Map<Integer, JSONObject> products = new LinkedHashMap<>();
	static final Map<Integer, User> users = new LinkedHashMap<>();
	static final Map<String, Integer> thirdAccounts = new HashMap<>();
	static final Map<Integer, Pic> pics = new LinkedHashMap<>();
	static final Map<Integer, Comment> comments = new LinkedHashMap<>();
	static final List<Link> praises = new ArrayList<>();
	static final List<Link> follows = new ArrayList<>();
	static final List<CartLine> cart = new ArrayList<>();
	static final Map<Integer, JSONObject> addresses = new HashMap<>();
	static final Map<Integer, Order> orders = new LinkedHashMap<>();
	static final Map<String, byte[]> files = new HashMap<>();
	static int nextUser = 1001, nextPic = 1, nextComment = 1, nextAddress = 1, nextOrder = 1, nextFile = 1;

	public static void main(String[] args) throws Exception {
		base = setting("prilario.server", "PRILARIO_SERVER", "http://127.0.0.1:8090").replaceAll("/+$", "");
		URI uri = URI.create(base);
		chat = new Chat(setting("prilario.chat", "PRILARIO_CHAT", "127.0.0.1"), 5222);
		String file = setting("stub.catalogue", "STUB_CATALOGUE", null);
		catalogue = JSON.parseObject(file != null ? new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)
				: new String(StubServer.class.getResourceAsStream("/catalogue.json").readAllBytes(), StandardCharsets.UTF_8));
		load();
		try {
			chat.connect();
		} catch (Exception e) {
			System.out.println("xmpp: not reachable now (" + e + "), pushes will retry");
		}
		for (User u : users.values()) {
			chat.register(String.valueOf(u.id), u.token);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(setting("stub.bind", "STUB_BIND", "127.0.0.1"),
				uri.getPort() > 0 ? uri.getPort() : 80), 0);
		server.createContext("/", StubServer::handle);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		System.out.println("stub server at " + base);
	}

	static String setting(String property, String env, String fallback) {
		String v = System.getProperty(property);
		if (v == null || v.isEmpty()) {
			v = System.getenv(env);
		}
		return v == null || v.isEmpty() ? fallback : v;
	}

	static void load() {
		for (Object o : catalogue.getJSONArray("activities")) {
			activities.put(((JSONObject) o).getIntValue("id"), (JSONObject) o);
		}
		for (Object o : catalogue.getJSONArray("products")) {
			products.put(((JSONObject) o).getIntValue("id"), (JSONObject) o);
		}
		// seeded users (one buyer with a shipped order, see catalogue.json)
		for (Object o : catalogue.getJSONArray("users")) {
			JSONObject s = (JSONObject) o;
			User u = new User();
			u.id = s.getIntValue("userID");
			u.phone = s.getString("phone");
			u.passwd = s.getString("passwd");
			u.name = s.getString("userName");
			u.sex = s.getIntValue("sex");
			u.province = s.getString("province");
			u.city = s.getString("city");
			u.token = UUID.randomUUID().toString().replace("-", "");
			users.put(u.id, u);
			nextUser = Math.max(nextUser, u.id + 1);
			for (Object a : s.getJSONArray("addresses")) {
				JSONObject address = (JSONObject) a;
				address.put("userID", u.id);
				addresses.put(address.getIntValue("addressID"), address);
				nextAddress = Math.max(nextAddress, address.getIntValue("addressID") + 1);
			}
			for (Object t : s.getJSONArray("orders")) {
				JSONObject seed = (JSONObject) t;
				Order order = newOrder(u.id, addresses.get(seed.getIntValue("addressID")), seed.getString("products"),
						seed.getIntValue("payType"));
				order.id = seed.getIntValue("id");
				order.status = seed.getIntValue("status");
				order.createTime = System.currentTimeMillis() - seed.getIntValue("daysAgo") * 86400000L;
				orders.put(order.id, order);
				nextOrder = Math.max(nextOrder, order.id + 1);
			}
		}
	}

	// ---- HTTP plumbing ----

	static void handle(HttpExchange ex) {
		JSONObject reply;
		try {
			String path = ex.getRequestURI().getPath();
			if ("GET".equals(ex.getRequestMethod())) {
				byte[] bytes = resource(path.substring(1));
				if (bytes != null) {
					send(ex, path.equals("/") ? "text/html;charset=UTF-8" : path.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
					return;
				}
			}
			Map<String, String> p = new HashMap<>();
			List<byte[]> parts = new ArrayList<>();
			List<String> names = new ArrayList<>();
			params(ex, p, parts, names);
			System.out.println(ex.getRequestMethod() + " " + path + " " + p);
			synchronized (StubServer.class) {
				reply = route(path, p, parts, names);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			reply = fail(-1, "服务器错误", null);
		}
		try {
			// no "$ref": the app re-parses pieces of a reply on their own (EcAction.getCartList)
			send(ex, "application/json;charset=UTF-8",
					JSON.toJSONString(reply, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void send(HttpExchange ex, String type, byte[] bytes) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Query string, url-encoded form and multipart text parts into p; multipart files into parts/names. */
	static void params(HttpExchange ex, Map<String, String> p, List<byte[]> parts, List<String> names) throws Exception {
		form(ex.getRequestURI().getRawQuery(), p);
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/")) {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
			if (m.find()) {
				multipart(body, m.group(1), p, parts, names);
			}
		} else {
			form(new String(body, StandardCharsets.ISO_8859_1), p);
		}
	}

	static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			// a bare name (a null value) counts as an empty string
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			p.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	static void multipart(byte[] body, String boundary, Map<String, String> p, List<byte[]> parts, List<String> names) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				return;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(head);
			if (file.find()) {
				parts.add(data);
				names.add(file.group(1));
			} else if (name.find()) {
				p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** An upload, a drawn placeholder picture (img/KIND/RRGGBB.png) or the landing page; else null. */
	static byte[] resource(String path) throws Exception {
		if (path.isEmpty()) {
			return "<html><head><meta charset=\"UTF-8\"><title>stand-in server</title></head><body><p>stand-in server</p></body></html>"
					.getBytes(StandardCharsets.UTF_8);
		}
		if (files.containsKey(path)) {
			return files.get(path);
		}
		Matcher m = Pattern.compile("img/(solid|desc|frame)/([0-9a-fA-F]{6})\\.png").matcher(path);
		if (!m.matches()) {
			return null;
		}
		Color color = new Color(Integer.parseInt(m.group(2), 16));
		BufferedImage img;
		if (m.group(1).equals("frame")) {
			// transparent overlay: two rims, a bridge and the temples' stubs
			img = new BufferedImage(300, 110, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(color);
			g.setStroke(new BasicStroke(9));
			g.drawRoundRect(20, 20, 110, 75, 40, 40);
			g.drawRoundRect(170, 20, 110, 75, 40, 40);
			g.drawArc(130, 30, 40, 30, 0, 180);
			g.drawLine(5, 30, 20, 35);
			g.drawLine(280, 35, 295, 30);
			g.dispose();
		} else {
			boolean desc = m.group(1).equals("desc");
			img = new BufferedImage(desc ? 320 : 120, desc ? 480 : 120, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(color);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.dispose();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- replies ----

	static JSONObject ok(String msg, Object data) {
		return new JSONObject(true).fluentPut("ret", 0).fluentPut("msg", msg).fluentPut("data", data);
	}

	static JSONObject fail(int ret, String msg, Object data) {
		return new JSONObject(true).fluentPut("ret", ret).fluentPut("msg", msg).fluentPut("data", data);
	}

	static JSONObject fail(String msg) {
		return fail(1, msg, null);
	}

	static int num(Map<String, String> p, String name, int fallback) {
		try {
			return Integer.parseInt(p.get(name).trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	static String str(Map<String, String> p, String name) {
		String v = p.get(name);
		return v == null ? "" : v;
	}

	static <T> List<T> page(List<T> list, int start, int end) {
		start = Math.max(0, start);
		end = Math.min(list.size(), end);
		return start >= end ? new ArrayList<T>() : new ArrayList<T>(list.subList(start, end));
	}

	/** An absolute URL for a stored picture path ("default" or none: the default avatar). */
	static String url(String path) {
		if (path == null || path.isEmpty() || path.equals("default")) {
			path = catalogue.getString("defaultUserPic");
		}
		return path.startsWith("http://") || path.startsWith("https://") ? path : base + "/" + path.replaceAll("^/+", "");
	}

	static User user(Map<String, String> p, String name) {
		return users.get(num(p, name, -1));
	}

	static JSONObject token(User u) {
		return new JSONObject(true).fluentPut("userID", String.valueOf(u.id)).fluentPut("loginToken", u.token);
	}

	static boolean follows(int from, int to) {
		for (Link f : follows) {
			if (f.a == from && f.b == to) {
				return true;
			}
		}
		return false;
	}

	/** -1 self, 2 both ways, 1 from follows to, 0 none. */
	static int followFlag(int from, int to) {
		if (from == to) {
			return -1;
		}
		return follows(from, to) ? (follows(to, from) ? 2 : 1) : 0;
	}

	static int praiseCount(int picID) {
		int n = 0;
		for (Link l : praises) {
			if (l.a == picID) {
				n++;
			}
		}
		return n;
	}

	static boolean praised(int picID, int userID) {
		for (Link l : praises) {
			if (l.a == picID && l.b == userID) {
				return true;
			}
		}
		return false;
	}

	static JSONObject userDetail(User u, int viewer) {
		int praiseNum = 0, picNum = 0, attention = 0, fans = 0;
		List<Integer> glasses = new ArrayList<>();
		for (Pic pic : pics.values()) {
			if (pic.userID == u.id) {
				picNum++;
				praiseNum += praiseCount(pic.id);
				if (pic.glassID > 0 && !glasses.contains(pic.glassID)) {
					glasses.add(pic.glassID);
				}
			}
		}
		for (Link f : follows) {
			attention += f.a == u.id ? 1 : 0;
			fans += f.b == u.id ? 1 : 0;
		}
		return new JSONObject(true).fluentPut("userID", u.id).fluentPut("userName", u.name).fluentPut("userPic", url(u.pic))
				.fluentPut("sex", u.sex).fluentPut("province", u.province).fluentPut("city", u.city)
				.fluentPut("description", u.description).fluentPut("praiseNum", praiseNum)
				.fluentPut("followFlag", followFlag(viewer, u.id)).fluentPut("picNum", picNum)
				.fluentPut("glassNum", glasses.size()).fluentPut("attentionNum", attention).fluentPut("fansNum", fans);
	}

	static JSONObject imgInfo(Pic pic, int viewer, String location) {
		User owner = users.get(pic.userID);
		JSONObject product = products.get(pic.glassID);
		int commentNum = 0;
		for (Comment c : comments.values()) {
			commentNum += c.picID == pic.id ? 1 : 0;
		}
		String theme = catalogue.getJSONObject("themes").getString(String.valueOf(pic.themeID));
		return new JSONObject(true).fluentPut("picID", pic.id).fluentPut("picURL", url(pic.path)).fluentPut("userID", pic.userID)
				.fluentPut("userName", owner.name).fluentPut("userPic", url(owner.pic))
				.fluentPut("theme", theme == null ? "试戴秀" : theme).fluentPut("themeID", pic.themeID)
				.fluentPut("location", location).fluentPut("praiseNum", praiseCount(pic.id))
				.fluentPut("praiseFlag", praised(pic.id, viewer) ? 1 : 0).fluentPut("time", pic.time)
				.fluentPut("glassLabel", product == null ? "眼镜" : product.getString("name")).fluentPut("glassID", pic.glassID)
				.fluentPut("description", pic.description).fluentPut("commentNum", commentNum);
	}

	static JSONArray activityList(JSONObject product) {
		JSONArray list = new JSONArray();
		for (Object id : product.getJSONArray("activity")) {
			list.add(activities.get(((Number) id).intValue()));
		}
		return list;
	}

	static JSONObject glasses(JSONObject p) {
		JSONObject g = new JSONObject(true);
		g.putAll(p);
		g.put("picURL", url(p.getString("picURL")));
		g.put("descHtml", url(p.getString("descHtml")));
		if (p.containsKey("tryPic")) {
			g.put("tryPic", url(p.getString("tryPic")));
		}
		JSONArray pictures = new JSONArray();
		for (Object s : p.getJSONArray("pics")) {
			pictures.add(url((String) s));
		}
		g.put("pics", pictures);
		g.put("activity", activityList(p));
		return g;
	}

	static JSONObject comment(Comment c) {
		User from = users.get(c.from), to = users.get(c.to);
		return new JSONObject(true).fluentPut("id", c.id).fluentPut("picID", c.picID).fluentPut("fromUserID", c.from)
				.fluentPut("fromUserName", from.name).fluentPut("fromUserPic", url(from.pic)).fluentPut("toUserID", c.to)
				.fluentPut("toUserName", to == null ? "" : to.name).fluentPut("content", c.content)
				.fluentPut("isReply", c.isReply).fluentPut("time", c.time);
	}

	static JSONObject order(Order o) {
		return new JSONObject(true).fluentPut("id", o.id).fluentPut("status", o.status).fluentPut("payType", o.payType)
				.fluentPut("createTime", o.createTime).fluentPut("price", o.price).fluentPut("expressFee", o.expressFee)
				.fluentPut("discount", o.discount).fluentPut("address", o.address).fluentPut("items", o.items);
	}

	/**
	 * Prices "id|num,id|num" the way DetailProductsOrderActivity does: subtotal of price x num; postage 15,
	 * or 0 when a product has a type 2 activity; the first type 3 (subType 3 or 4) activity of each
	 * product, a later product's overwriting an earlier's, gives "threshold-value": above the threshold a
	 * value over 1 is taken off, otherwise the subtotal is multiplied by it. price is that screen's total
	 * (discounted subtotal plus postage), the amount OrderCheckActivity and the pay buttons charge;
	 * expressFee is the postage and discount the amount taken off. Null for an unknown product or a bad list.
	 */
	static Order newOrder(int userID, JSONObject address, String list, int payType) {
		Order o = new Order();
		o.userID = userID;
		o.payType = payType;
		o.createTime = System.currentTimeMillis();
		o.items = new JSONArray();
		float subtotal = 0, postage = 15;
		String[] param = null;
		for (String entry : list.split(",")) {
			String[] pair = entry.trim().split("\\|");
			JSONObject product;
			int n;
			try {
				product = products.get(Integer.parseInt(pair[0].trim()));
				n = Integer.parseInt(pair[1].trim());
			} catch (Exception e) {
				return null;
			}
			if (product == null || n < 1) {
				return null;
			}
			float price = product.getFloatValue("price");
			subtotal = subtotal + price * n;
			boolean discounted = false;
			for (Object a : activityList(product)) {
				JSONObject activity = (JSONObject) a;
				if (activity.getIntValue("type") == 3) {
					if (!discounted && (activity.getIntValue("subType") == 3 || activity.getIntValue("subType") == 4)) {
						param = activity.getString("param").split("-");
						discounted = true;
					}
				} else if (activity.getIntValue("type") == 2) {
					postage = 0;
				}
			}
			o.items.add(new JSONObject(true).fluentPut("productID", product.getIntValue("id"))
					.fluentPut("productName", product.getString("name")).fluentPut("productPic", url(product.getString("picURL")))
					.fluentPut("unitPrice", price).fluentPut("productNum", n));
		}
		float total = subtotal;
		if (param != null && subtotal > Integer.valueOf(param[0])) {
			total = Float.valueOf(param[1]) > 1 ? subtotal - Float.valueOf(param[1]) : subtotal * Float.valueOf(param[1]);
		}
		o.price = total + postage;
		o.expressFee = postage;
		o.discount = Math.round((subtotal - total) * 100) / 100f;
		JSONObject snapshot = new JSONObject(true);
		snapshot.putAll(address);
		snapshot.remove("userID");
		o.address = snapshot;
		return o;
	}

	// ---- routes ----

	static JSONObject route(String path, Map<String, String> p, List<byte[]> parts, List<String> names) {
		long now = System.currentTimeMillis();
		switch (path) {

		// -- users --
		case "/user/register": {
			String phone = str(p, "phone").trim();
			if (phone.isEmpty() || str(p, "passwd").isEmpty() || str(p, "userName").trim().isEmpty()) {
				return fail("请填写手机号、密码和昵称");
			}
			for (User other : users.values()) {
				if (phone.equals(other.phone)) {
					return fail("该手机号已注册");
				}
			}
			User u = newUser(str(p, "userName"), str(p, "userPic"), num(p, "sex", -1), str(p, "province"), str(p, "city"));
			u.phone = phone;
			u.passwd = str(p, "passwd");
			return ok("注册成功", token(u));
		}
		case "/user/loginByPhone": {
			for (User u : users.values()) {
				if (str(p, "phone").trim().equals(u.phone) && str(p, "passwd").equals(u.passwd)) {
					chat.register(String.valueOf(u.id), u.token);
					return ok("登录成功", token(u));
				}
			}
			// data is not null, so the login screen shows msg (it reads data before ret)
			return fail(1, "手机号或密码错误", new JSONObject(true).fluentPut("userID", "0").fluentPut("loginToken", ""));
		}
		case "/user/loginByToken": {
			User u = user(p, "userID");
			return u != null && u.token.equals(p.get("loginToken")) ? ok("登录成功", null) : fail("登录已失效");
		}
		case "/user/logout": {
			User u = user(p, "userID");
			// the token stays valid: it is also the user's XMPP password
			return u != null && u.token.equals(p.get("loginToken")) ? ok("已退出登录", null) : fail("登录已失效");
		}
		case "/user/loginByThird": {
			User u = users.get(thirdAccounts.get(num(p, "platform", -1) + ":" + str(p, "openID")));
			if (u == null) {
				return fail("新用户");
			}
			chat.register(String.valueOf(u.id), u.token);
			return ok("登录成功", token(u));
		}
		case "/user/registerThird": {
			User u = newUser(str(p, "userName"), str(p, "userPic"), num(p, "sex", -1), str(p, "province"), str(p, "city"));
			return ok("注册成功", token(u));
		}
		case "/user/bindThird": {
			User u = user(p, "userID");
			if (u == null || !u.token.equals(p.get("loginToken")) || str(p, "openID").isEmpty()) {
				return fail("绑定账号失败");
			}
			int platform = num(p, "platform", -1);
			thirdAccounts.put(platform + ":" + str(p, "openID"), u.id);
			// the platforms' sex codes to the app's (0 male, 1 female): WeChat 1/2, QQ 1 male / 0 female
			if (platform == 0) {
				u.sex = u.sex == 1 ? 0 : u.sex == 2 ? 1 : -1;
			} else if (platform == 2) {
				u.sex = u.sex == 1 ? 0 : u.sex == 0 ? 1 : -1;
			}
			return ok("绑定成功", null);
		}
		case "/user/changePwd": {
			User u = user(p, "userID");
			if (u == null || u.passwd == null || !u.passwd.equals(p.get("oldPwd"))) {
				return fail("原密码错误");
			}
			if (str(p, "newPwd").isEmpty() || !str(p, "newPwd").equals(p.get("newPwdAgin"))) {
				return fail("两次输入的新密码不一致");
			}
			u.passwd = str(p, "newPwd");
			return ok("修改密码成功", null);
		}
		case "/user/updateUser": {
			User u = user(p, "userID");
			if (u == null) {
				return fail("用户不存在");
			}
			if (str(p, "userName").trim().isEmpty()) {
				return fail("昵称不能为空");
			}
			// "" keeps the avatar; otherwise it is an upload's relativePath/fileName
			if (!str(p, "userPic").isEmpty()) {
				u.pic = str(p, "userPic");
			}
			u.name = str(p, "userName");
			u.sex = num(p, "sex", u.sex);
			u.province = p.get("province") == null ? u.province : p.get("province");
			u.city = p.get("city") == null ? u.city : p.get("city");
			u.description = p.get("description") == null ? u.description : p.get("description");
			return ok("更新成功", null);
		}
		case "/userSocial/userDetail":
		case "/userSocial/praiseNumAndUserInfo": {
			User u = user(p, "targetUserID");
			return u == null ? fail("用户不存在") : ok("获取成功", userDetail(u, num(p, "userID", -1)));
		}

		// -- uploads and show pictures --
		case "/uploadImg": {
			if (parts.isEmpty()) {
				return fail("没有收到图片");
			}
			String name = names.get(0);
			String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')).toLowerCase() : ".jpg";
			String dir = num(p, "type", 0) == 0 ? "upload/avatar" : "upload/show";
			String fileName = (nextFile++) + "_" + now + (ext.equals(".png") ? ".png" : ".jpg");
			files.put(dir + "/" + fileName, parts.get(0));
			return ok("上传成功", new JSONObject(true).fluentPut("fullPath", base + "/" + dir + "/" + fileName)
					.fluentPut("relativePath", dir).fluentPut("fileName", fileName));
		}
		case "/showPicture/postShowImg": {
			User u = user(p, "userID");
			String file = str(p, "relativePath") + "/" + str(p, "fileName");
			if (u == null) {
				return fail("用户不存在");
			}
			if (!files.containsKey(file)) {
				return fail("图片不存在");
			}
			Pic pic = new Pic();
			pic.id = nextPic++;
			pic.userID = u.id;
			pic.glassID = num(p, "glassID", 0);
			pic.tagLength = num(p, "tagLength", 0);
			pic.tagHeight = num(p, "tagHeight", 0);
			pic.tagAxisX = num(p, "tagAxisX", 0);
			pic.tagAxisY = num(p, "tagAxisY", 0);
			pic.themeID = num(p, "themeID", 1);
			pic.path = file;
			pic.description = str(p, "description");
			pic.location = u.city;
			pic.time = now;
			pics.put(pic.id, pic);
			return ok("发布成功", pic.id);
		}
		case "/showPicture/homePageListShowImg": {
			// hot: pictures from elsewhere than the viewer's city, most praised first (location null);
			// location: pictures from the viewer's city, newest first, labelled with the city
			User viewer = user(p, "userID");
			String city = viewer == null ? "" : viewer.city;
			List<Pic> hot = new ArrayList<>(), local = new ArrayList<>();
			for (Pic pic : pics.values()) {
				(city != null && !city.isEmpty() && city.equals(pic.location) ? local : hot).add(pic);
			}
			hot.sort(Comparator.comparingInt((Pic x) -> -praiseCount(x.id)).thenComparingLong(x -> -x.time));
			local.sort(Comparator.comparingLong(x -> -x.time));
			JSONArray hotPics = new JSONArray(), locationPics = new JSONArray();
			for (Pic pic : page(hot, num(p, "hotStart", 0), num(p, "hotEnd", 0))) {
				hotPics.add(imgInfo(pic, num(p, "userID", -1), null));
			}
			for (Pic pic : page(local, num(p, "locationStart", 0), num(p, "locationEnd", 0))) {
				locationPics.add(imgInfo(pic, num(p, "userID", -1), city));
			}
			return ok("获取成功", new JSONObject(true).fluentPut("hotPics", hotPics).fluentPut("locationPics", locationPics));
		}
		case "/showPicture/listShowImg": {
			// targetUserID -1 (or none): every user's; glassID -1: with any glasses; newest first
			int target = num(p, "targetUserID", -1), glassID = num(p, "glassID", -1);
			List<Pic> list = new ArrayList<>();
			for (Pic pic : pics.values()) {
				if ((target == -1 || pic.userID == target) && (glassID == -1 || pic.glassID == glassID)) {
					list.add(0, pic);
				}
			}
			JSONArray data = new JSONArray();
			for (Pic pic : page(list, num(p, "start", 0), num(p, "end", 0))) {
				data.add(imgInfo(pic, num(p, "userID", -1), pic.location));
			}
			return ok("获取成功", data);
		}
		case "/showPicture/getShowImg": {
			Pic pic = pics.get(num(p, "picID", -1));
			return pic == null ? fail("图片不存在") : ok("获取成功", imgInfo(pic, num(p, "userID", -1), pic.location));
		}
		case "/showPicture/deleteShowImg": {
			Pic pic = pics.remove(num(p, "picID", -1));
			if (pic == null) {
				return fail("图片不存在");
			}
			comments.values().removeIf(c -> c.picID == pic.id);
			praises.removeIf(l -> l.a == pic.id);
			return ok("删除成功", null);
		}
		case "/showPicture/listComment": {
			int picID = num(p, "picID", -1);
			if (!pics.containsKey(picID)) {
				return fail("图片不存在");
			}
			List<Comment> list = new ArrayList<>();
			for (Comment c : comments.values()) {
				if (c.picID == picID) {
					list.add(c);
				}
			}
			JSONArray data = new JSONArray();
			for (Comment c : page(list, num(p, "start", 0), num(p, "end", 0))) {
				data.add(comment(c));
			}
			return ok("获取成功", data);
		}
		case "/showPicture/commentShowImg": {
			Pic pic = pics.get(num(p, "picID", -1));
			User from = user(p, "fromUserID");
			if (pic == null || from == null) {
				return fail("评论失败");
			}
			if (str(p, "content").trim().isEmpty()) {
				return fail("评论不能为空");
			}
			Comment c = new Comment();
			c.id = nextComment++;
			c.picID = pic.id;
			c.from = from.id;
			c.to = users.containsKey(num(p, "toUserID", -1)) ? num(p, "toUserID", -1) : pic.userID;
			c.content = str(p, "content");
			c.isReply = num(p, "isReply", 0) == 1 ? 1 : 0;
			c.time = now;
			comments.put(c.id, c);
			if (c.to != c.from) {
				chat.push(c.to, 2, new JSONObject(true).fluentPut("userID", from.id).fluentPut("userName", from.name)
						.fluentPut("userPic", url(from.pic)).fluentPut("picID", pic.id).fluentPut("commentContent", c.content)
						.fluentPut("commentID", c.id).fluentPut("isReply", c.isReply));
			}
			return ok(c.isReply == 1 ? "回复成功" : "评论成功", comment(c));
		}
		case "/showPicture/deleteComment":
			return comments.remove(num(p, "commentID", -1)) == null ? fail("评论不存在") : ok("删除成功", null);
		case "/showPicture/praise": {
			Pic pic = pics.get(num(p, "picID", -1));
			User u = user(p, "userID");
			if (pic == null || u == null) {
				return fail("操作失败");
			}
			if (num(p, "flag", 1) == 0) {
				praises.removeIf(l -> l.a == pic.id && l.b == u.id);
				return ok("已取消赞", null);
			}
			if (!praised(pic.id, u.id)) {
				praises.add(new Link(pic.id, u.id));
				if (pic.userID != u.id) {
					chat.push(pic.userID, 3, new JSONObject(true).fluentPut("userID", u.id).fluentPut("userName", u.name)
							.fluentPut("userPic", url(u.pic)).fluentPut("picID", pic.id));
				}
			}
			return ok("点赞成功", null);
		}

		// -- social --
		case "/userSocial/follow": {
			User from = user(p, "fromUserID"), to = user(p, "toUserID");
			if (from == null || to == null) {
				return fail("用户不存在");
			}
			if (from == to) {
				return fail("不能关注自己");
			}
			if (!follows(from.id, to.id)) {
				follows.add(new Link(from.id, to.id));
				chat.push(to.id, 1, new JSONObject(true).fluentPut("userID", from.id).fluentPut("userName", from.name)
						.fluentPut("userPic", url(from.pic)));
			}
			return ok("关注成功", null);
		}
		case "/userSocial/cancelFollow": {
			int from = num(p, "fromUserID", -1), to = num(p, "toUserID", -1);
			follows.removeIf(f -> f.a == from && f.b == to);
			return ok("已取消关注", null);
		}
		case "/userSocial/listFans":
		case "/userSocial/listAttention": {
			// newest first; followFlag is that of the listed user's owner (userID) towards each row
			int owner = num(p, "userID", -1);
			boolean fans = path.endsWith("listFans");
			List<Integer> list = new ArrayList<>();
			for (Link f : follows) {
				if ((fans ? f.b : f.a) == owner) {
					list.add(0, fans ? f.a : f.b);
				}
			}
			JSONArray data = new JSONArray();
			for (int id : page(list, num(p, "start", 0), num(p, "end", 0))) {
				User u = users.get(id);
				data.add(new JSONObject(true).fluentPut("userID", u.id).fluentPut("userName", u.name)
						.fluentPut("userPic", url(u.pic)).fluentPut("description", u.description)
						.fluentPut("followFlag", followFlag(owner, u.id)));
			}
			return ok("获取成功", data);
		}
		case "/userSocial/getNews": {
			// what the users the viewer follows did: posted (type 0) or praised (type 1) a picture, newest first
			int viewer = num(p, "userID", -1);
			List<Object[]> news = new ArrayList<>();
			for (Pic pic : pics.values()) {
				if (follows(viewer, pic.userID)) {
					news.add(new Object[] { pic.userID, 0, pic, pic.time });
				}
			}
			for (Link l : praises) {
				if (follows(viewer, l.b)) {
					news.add(new Object[] { l.b, 1, pics.get(l.a), l.time });
				}
			}
			news.sort(Comparator.comparingLong(n -> -(Long) n[3]));
			JSONArray data = new JSONArray();
			for (Object[] n : page(news, num(p, "start", 0), num(p, "end", 0))) {
				User u = users.get((Integer) n[0]);
				Pic pic = (Pic) n[2];
				JSONArray picture = new JSONArray();
				picture.add(new JSONObject(true).fluentPut("picID", pic.id).fluentPut("picURL", url(pic.path))
						.fluentPut("createTime", n[3]));
				data.add(new JSONObject(true).fluentPut("userID", u.id).fluentPut("userName", u.name)
						.fluentPut("userPic", url(u.pic)).fluentPut("type", n[1]).fluentPut("pics", picture));
			}
			return ok("获取成功", data);
		}

		// -- shop --
		case "/ec/listProducts": {
			// empty filters match all; order 0 catalogue order, 1 sales (most first), 2 price (lowest first)
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject product : products.values()) {
				boolean match = true;
				for (String field : new String[] { "category", "color", "material", "crowd" }) {
					String want = str(p, field).trim();
					match &= want.isEmpty() || want.equals(product.getString(field));
				}
				if (match) {
					list.add(product);
				}
			}
			int order = num(p, "order", 0);
			if (order == 1) {
				list.sort(Comparator.comparingInt(x -> -x.getIntValue("sales")));
			} else if (order == 2) {
				list.sort(Comparator.comparingDouble(x -> x.getFloatValue("price")));
			}
			int start = num(p, "start", 0);
			JSONArray data = new JSONArray();
			for (JSONObject product : page(list, start, start + num(p, "pageSize", 10))) {
				data.add(glasses(product));
			}
			return ok("获取成功", data);
		}
		case "/ec/getProduct": {
			JSONObject product = products.get(num(p, "productID", -1));
			return product == null ? fail("商品不存在") : ok("获取成功", glasses(product));
		}
		case "/ec/getTryPics": {
			// the products with a try-on overlay, the asked-for product (if it has one) first
			int wanted = num(p, "productID", -1);
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject product : products.values()) {
				if (product.containsKey("tryPic")) {
					if (product.getIntValue("id") == wanted) {
						list.add(0, product);
					} else {
						list.add(product);
					}
				}
			}
			int start = num(p, "start", 0);
			JSONArray data = new JSONArray();
			for (JSONObject product : page(list, start, start + num(p, "pageSize", 10))) {
				data.add(new JSONObject(true).fluentPut("id", product.getIntValue("id"))
						.fluentPut("picURL", url(product.getString("tryPic"))));
			}
			return ok("获取成功", data);
		}
		case "/ec/tryProduct": {
			JSONObject product = products.get(num(p, "productID", -1));
			if (product == null) {
				return fail("商品不存在");
			}
			product.put("tryNum", product.getIntValue("tryNum") + 1);
			return ok("试戴+1", null);
		}
		case "/ec/addCartItem": {
			User u = user(p, "userID");
			int productID = num(p, "productID", -1), n = num(p, "productNum", 1);
			if (u == null || !products.containsKey(productID) || n < 1) {
				return fail("操作失败");
			}
			for (CartLine line : cart) {
				if (line.userID == u.id && line.productID == productID) {
					line.num += n;
					return ok("添加购物车成功", null);
				}
			}
			CartLine line = new CartLine();
			line.userID = u.id;
			line.productID = productID;
			line.num = n;
			cart.add(line);
			return ok("添加购物车成功", null);
		}
		case "/ec/getCartItems": {
			int userID = num(p, "userID", -1);
			List<CartLine> list = new ArrayList<>();
			for (CartLine line : cart) {
				if (line.userID == userID) {
					list.add(line);
				}
			}
			int start = num(p, "start", 0);
			JSONArray data = new JSONArray();
			for (CartLine line : page(list, start, start + num(p, "pageSize", 10))) {
				JSONObject product = products.get(line.productID);
				data.add(new JSONObject(true).fluentPut("productID", line.productID).fluentPut("productName", product.getString("name"))
						.fluentPut("productPic", url(product.getString("picURL"))).fluentPut("unitPrice", product.getFloatValue("price"))
						.fluentPut("productNum", line.num).fluentPut("activity", activityList(product)));
			}
			return ok("获取成功", data);
		}
		case "/ec/removeCartItem": {
			int userID = num(p, "userID", -1), productID = num(p, "productID", -1);
			return cart.removeIf(l -> l.userID == userID && l.productID == productID) ? ok("删除成功", null) : fail("操作失败");
		}
		case "/ec/addAddress": {
			User u = user(p, "userID");
			if (u == null || str(p, "name").trim().isEmpty() || str(p, "phone").trim().isEmpty() || str(p, "detail").trim().isEmpty()) {
				return fail("保存失败");
			}
			int id = nextAddress++;
			addresses.put(id, new JSONObject(true).fluentPut("addressID", id).fluentPut("userID", u.id).fluentPut("name", str(p, "name"))
					.fluentPut("phone", str(p, "phone")).fluentPut("province", str(p, "province")).fluentPut("city", str(p, "city"))
					.fluentPut("detail", str(p, "detail")).fluentPut("postcode", str(p, "postcode")));
			return ok("保存成功", String.valueOf(id));
		}
		case "/ec/submitTrade": {
			User u = user(p, "userID");
			JSONObject address = addresses.get(num(p, "addressID", -1));
			if (u == null) {
				return fail("用户不存在");
			}
			if (address == null || address.getIntValue("userID") != u.id) {
				return fail("请填写收货信息");
			}
			Order o = newOrder(u.id, address, str(p, "products"), num(p, "payType", 0));
			if (o == null) {
				return fail("商品不存在");
			}
			o.id = nextOrder++;
			orders.put(o.id, o);
			// the ordered products leave the buyer's cart
			for (Object item : o.items) {
				int productID = ((JSONObject) item).getIntValue("productID");
				cart.removeIf(l -> l.userID == u.id && l.productID == productID);
			}
			return ok("提交成功", order(o));
		}
		case "/ec/getTrade": {
			Order o = orders.get(num(p, "tradeID", -1));
			return o == null ? fail("订单不存在") : ok("获取成功", order(o));
		}
		case "/ec/listTrade": {
			// start and end are days (yyyy-MM-dd), both included; newest first
			int userID = num(p, "userID", -1);
			long from = day(str(p, "start"), Long.MIN_VALUE), to = day(str(p, "end"), Long.MAX_VALUE - 86400000L) + 86400000L;
			JSONArray data = new JSONArray();
			for (Order o : orders.values()) {
				if (o.userID == userID && o.createTime >= from && o.createTime < to) {
					data.add(0, order(o));
				}
			}
			return ok("获取成功", data);
		}
		case "/ec/cancelTrade": {
			Order o = orders.get(num(p, "tradeID", -1));
			if (o == null || (o.status != 0 && o.status != 1)) {
				return fail("该订单不能取消");
			}
			o.status = -1;
			return ok("取消订单成功", null);
		}
		case "/ec/finishTrade": {
			Order o = orders.get(num(p, "tradeID", -1));
			if (o == null || o.status != 2 || (p.containsKey("userID") && num(p, "userID", -1) != o.userID)) {
				return fail("该订单不能确认收货");
			}
			o.status = 3;
			return ok("交易完成", null);
		}
		default:
			return fail(-1, "没有这个接口", null);
		}
	}

	static long day(String s, long fallback) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(s.trim()).getTime();
		} catch (Exception e) {
			return fallback;
		}
	}

	/** A user with a fresh loginToken, which is also the password of the XMPP account made for it. */
	static User newUser(String name, String pic, int sex, String province, String city) {
		User u = new User();
		u.id = nextUser++;
		u.name = name;
		u.pic = pic;
		u.sex = sex;
		u.province = province;
		u.city = city;
		u.token = UUID.randomUUID().toString().replace("-", "");
		users.put(u.id, u);
		chat.register(String.valueOf(u.id), u.token);
		return u;
	}
}
