// Stand-in for the book service that the app calls, for tests and runs on this machine: the data
// (accounts, tokens, catalogue, shelves, cuttings, counts) and one method per endpoint.
package com.jalnovel.stub;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps every account, token, book, Cutting and download file in memory, seeded once from the
 * /stub/catalogue.json resource, so any change lasts only as long as this object; a missing or
 * malformed resource makes the constructor throw IllegalStateException. call first answers the
 * endpoints that need no login, then resolves accessToken to an account for the rest: a login-only
 * path with an unknown token gets resultCode 401, and an unknown path gets null. call and file are
 * synchronized, so requests run one at a time over the shared maps, and download stores the bytes
 * that file later returns by key.
 */
class BookStore {

	// status bits as the app reads them (EbookStatusConstants)
	static final int ST_DRAFT = 2, ST_REMOVED = 0x10, ST_REMOVED_BY_PLATFORM = 0x20, ST_SEALED = 0x40;
	// obtainType of a shelf entry: 1 my own upload, 2 got with buy
	static final int OBTAIN_OWN = 1, OBTAIN_BOUGHT = 2;
	static final long DAY = 86400000L;

	static class Account {
		String account, passwordHash, nickname;
		Map<String, String> settings = new HashMap<String, String>();
		Set<String> regIds = new HashSet<String>();
		// book id -> time it came onto the shelf, in shelf order
		LinkedHashMap<String, Long> shelf = new LinkedHashMap<String, Long>();
		Map<String, Integer> obtain = new HashMap<String, Integer>();
	}

	static class Book {
		String id, name, author = "", publisher = "", ownerUid, ownerDisplayName, privacy = "public";
		String contentRating = "GENERAL", intro = "", catalog = "", isbn = "", language = "zh-Hant";
		String content = "";
		long category, createdate, eventTime, downloadNum, price;
		int status, number;
	}

	static class Cutting {
		String id, name, ref, metaSite, intro, cutter, cutterDisplayName;
		long createdate;
		int number;
		boolean blacklisted;
		Set<String> holders = new HashSet<String>();
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<Long, String> categoryNames = new LinkedHashMap<Long, String>();
	private final Map<Long, Long> categoryParents = new HashMap<Long, Long>();
	private final JSONArray categoryTree;
	private final LinkedHashMap<String, Book> books = new LinkedHashMap<String, Book>();
	private final LinkedHashMap<String, Cutting> cuttings = new LinkedHashMap<String, Cutting>();
	private final Map<String, Long> browseCounts = new HashMap<String, Long>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final List<String> blockedHosts = new ArrayList<String>();
	private int nextNumber = 1;

	BookStore() {
		try {
			InputStream in = BookStore.class.getResourceAsStream("/stub/catalogue.json");
			JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			in.close();
			long now = System.currentTimeMillis();
			JSONArray a = data.getJSONArray("accounts");
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				addAccount(o.getString("account"), o.getString("password"), o.getString("nickname"));
			}
			categoryTree = data.getJSONArray("categories");
			for (int i = 0; i < categoryTree.length(); i++) {
				JSONObject c = categoryTree.getJSONObject(i);
				categoryNames.put(c.getLong("id"), c.getString("value"));
				categoryParents.put(c.getLong("id"), 0L);
				JSONArray subs = c.getJSONArray("subcategory");
				for (int j = 0; j < subs.length(); j++) {
					categoryNames.put(subs.getJSONObject(j).getLong("id"), subs.getJSONObject(j).getString("value"));
					categoryParents.put(subs.getJSONObject(j).getLong("id"), c.getLong("id"));
				}
			}
			Account owner = accounts.get(data.getString("owner"));
			JSONArray b = data.getJSONArray("books");
			for (int i = 0; i < b.length(); i++) {
				JSONObject o = b.getJSONObject(i);
				Book book = new Book();
				book.id = o.getString("id");
				book.name = o.getString("name");
				book.author = o.getString("author");
				book.publisher = o.getString("publisher");
				book.category = o.getLong("category");
				book.createdate = now - o.getInt("daysAgo") * DAY;
				book.eventTime = book.createdate;
				book.downloadNum = o.getLong("downloadNum");
				book.contentRating = o.optString("contentRating", "GENERAL");
				book.language = o.optString("language", "zh-Hant");
				book.intro = o.getString("intro");
				book.catalog = o.getString("catalog");
				JSONArray paras = o.getJSONArray("content");
				for (int j = 0; j < paras.length(); j++) {
					book.content += (j > 0 ? "\n" : "") + paras.getString(j);
				}
				book.ownerUid = owner.account;
				book.ownerDisplayName = owner.nickname;
				book.number = nextNumber++;
				books.put(book.id, book);
				owner.shelf.put(book.id, book.createdate);
				owner.obtain.put(book.id, OBTAIN_OWN);
			}
			JSONArray c = data.getJSONArray("cuttings");
			for (int i = 0; i < c.length(); i++) {
				JSONObject o = c.getJSONObject(i);
				Cutting cut = newCutting(o.getString("id"), o.getString("ref"), owner, owner.nickname,
						now - o.getInt("daysAgo") * DAY);
				cut.name = o.getString("name");
				cut.intro = o.getString("intro");
				cut.blacklisted = o.optBoolean("blacklisted");
			}
			JSONArray h = data.getJSONArray("blockedHosts");
			for (int i = 0; i < h.length(); i++) {
				blockedHosts.add(h.getString(i));
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read stub/catalogue.json", e);
		}
	}

	private Account addAccount(String account, String password, String nickname) {
		Account a = new Account();
		a.account = account;
		a.passwordHash = hash(password);
		a.nickname = nickname;
		accounts.put(account.toLowerCase(Locale.ROOT), a);
		return a;
	}

	private Cutting newCutting(String id, String ref, Account cutter, String displayName, long time) {
		Cutting c = new Cutting();
		c.id = id;
		c.ref = ref;
		c.metaSite = URI.create(ref).getHost();
		c.cutter = cutter.account;
		c.cutterDisplayName = displayName;
		c.createdate = time;
		c.number = nextNumber++;
		c.holders.add(cutter.account);
		cuttings.put(id, c);
		return c;
	}

	static String hash(String text) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			return new BigInteger(1, d).toString(16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	synchronized byte[] file(String key) {
		return files.get(key);
	}

	/** Answers one JSON endpoint; null for an unknown path. base is this server's URL for apache_url. */
	synchronized JSONObject call(String path, JSONObject req, String base) throws JSONException {
		switch (path) {
		case "/pus/services/getCategory": return getCategory();
		case "/pus/EBookServlet2/getBookList": return getBookList(req);
		case "/pus/services/getTodayUploadList": return getTodayUploadList(req);
		case "/pus/services/getCuttingList": return getCuttingList(req);
		case "/pus/EBookServlet2/searchAll": return search(req, true, true);
		case "/pus/EBookServlet2/searchCutting": return search(req, false, true);
		case "/pus/EBookServlet2/searchBook": return search(req, true, false);
		case "/pus/services/getBookStatistics": return getBookStatistics();
		case "/pus/services/getBookDetail": return getBookDetail(req);
		case "/pus/services/contentmore": return contentMore(req);
		case "/pus/stat/getBrowsingCount": return getBrowsingCount(req);
		case "/pus/services/login": return login(req);
		case "/pus/services/registerByApp": return register(req);
		}
		Account me = accounts.get(tokens.get(req.optString("accessToken")));
		if (me == null) {
			return knownWithToken(path) ? code(401) : null;
		}
		switch (path) {
		case "/pus/services/changePassword": return changePassword(me, req);
		case "/pus/services/usersetting/get":
			String content = me.settings.get(req.optString("configType", "0"));
			return code(200).put("content", content == null ? "{}" : content);
		case "/pus/services/usersetting/set":
			me.settings.put(req.optString("configType", "0"), req.optString("content", "{}"));
			return code(200);
		case "/pus/services/cmreg/add":
		case "/pus/services/cmreg/remove":
			String id = req.optString("id", "");
			if (id.length() == 0) return code(400);
			if (path.endsWith("add")) me.regIds.add(id); else me.regIds.remove(id);
			return code(200);
		case "/pus/services/searchShelf": return searchShelf(me, req);
		case "/pus/services/getBookshelf": return getBookshelf(me);
		case "/pus/services/bookShelfLen": return code(200).put("total", me.shelf.size());
		case "/pus/services/buy": return buy(me, req);
		case "/pus/services/checkBook": return code(mayDownload(me, books.get(req.optString("bookId"))));
		case "/pus/services/download": return download(me, req, base);
		case "/pus/services/removeBook": return removeBook(me, req);
		case "/pus/services/removeBookByDownloader":
			String bookId = req.optString("bookId");
			Book b = books.get(bookId);
			if (!me.shelf.containsKey(bookId) || b.ownerUid.equals(me.account)) return code(404);
			me.shelf.remove(bookId);
			return code(200);
		case "/pus/services/postBook":
		case "/pus/services/editBook":
		case "/pus/services/setOriginUnsearchableAndSaveAnother": return saveBook(me, path, req);
		case "/pus/services/PVExtractByUrl": return extractByUrl(me, req);
		case "/pus/services/collectCutting": return collectCutting(me, req);
		}
		return null;
	}

	private static boolean knownWithToken(String path) {
		return path.matches("/pus/services/(changePassword|usersetting/(get|set)|cmreg/(add|remove)|searchShelf"
				+ "|getBookshelf|bookShelfLen|buy|checkBook|download|removeBook|removeBookByDownloader|postBook"
				+ "|editBook|setOriginUnsearchableAndSaveAnother|PVExtractByUrl|collectCutting)");
	}

	static JSONObject code(int resultCode) throws JSONException {
		return new JSONObject().put("resultCode", resultCode);
	}

	// ---- catalogue ----

	/** A book shows in lists and searches: a published public book with no other status bit. */
	private static boolean listed(Book b) {
		return b.status == 0 && b.privacy.equals("public");
	}

	private boolean inCategory(Book b, long cat) {
		return cat == 0 || b.category == cat
				|| (categoryParents.containsKey(b.category) && categoryParents.get(b.category) == cat);
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private List<Book> listedBooks(long cat) {
		List<Book> list = new ArrayList<Book>();
		for (Book b : books.values()) {
			if (listed(b) && inCategory(b, cat)) list.add(b);
		}
		list.sort((x, y) -> Long.compare(y.createdate, x.createdate));
		return list;
	}

	private JSONObject getCategory() throws JSONException {
		JSONArray data = new JSONArray();
		for (int i = 0; i < categoryTree.length(); i++) {
			JSONObject c = categoryTree.getJSONObject(i);
			JSONObject top = categoryEntry(c.getLong("id"));
			JSONArray subs = new JSONArray();
			JSONArray src = c.getJSONArray("subcategory");
			for (int j = 0; j < src.length(); j++) {
				subs.put(categoryEntry(src.getJSONObject(j).getLong("id")).put("subcategory", new JSONArray()));
			}
			data.put(top.put("subcategory", subs));
		}
		return code(200).put("Data", data);
	}

	private JSONObject categoryEntry(long id) throws JSONException {
		int pub = 0, priv = 0;
		for (Book b : books.values()) {
			if (b.status == 0 && inCategory(b, id)) {
				if (b.privacy.equals("public")) pub++; else priv++;
			}
		}
		return new JSONObject().put("id", id).put("value", categoryNames.get(id)).put("publicNum", pub).put("privateNum", priv);
	}

	private static <T> List<T> page(List<T> all, JSONObject req) {
		int offset = Math.max(0, req.optInt("offset", 0));
		int length = req.optInt("length", 30);
		if (length < 0) length = 30;
		return all.subList(Math.min(offset, all.size()), (int) Math.min((long) offset + length, all.size()));
	}

	private JSONObject getBookList(JSONObject req) throws JSONException {
		List<Book> all = listedBooks(parseLong(req.optString("category", "0")));
		if (req.optString("sorting").equals("downloadNum")) {
			all.sort((x, y) -> Long.compare(y.downloadNum, x.downloadNum));
		}
		List<Book> part = page(all, req);
		JSONArray list = new JSONArray();
		for (Book b : part) list.put(product(b));
		return code(200).put("data", new JSONObject().put("totalCount", all.size()).put("returnCount", part.size())
				.put("sorting", req.optString("sorting", "createdate")).put("list", list));
	}

	private List<Book> todayBooks(long cat) {
		long start = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
		List<Book> today = new ArrayList<Book>();
		for (Book b : listedBooks(cat)) {
			if (b.createdate >= start) today.add(b);
		}
		return today;
	}

	private JSONObject getTodayUploadList(JSONObject req) throws JSONException {
		List<Book> all = todayBooks(parseLong(req.optString("category", "0")));
		List<Book> part = page(all, req);
		JSONArray list = new JSONArray();
		for (Book b : part) list.put(product(b));
		return code(200).put("returnCount", part.size()).put("totalCount", all.size()).put("queryResult", list);
	}

	private JSONObject getBookStatistics() throws JSONException {
		return code(200).put("totalNum", listedBooks(0).size()).put("todayUploadPublicNum", todayBooks(0).size());
	}

	private List<Cutting> cuttingsNewestFirst() {
		List<Cutting> all = new ArrayList<Cutting>(cuttings.values());
		all.sort((x, y) -> Long.compare(y.createdate, x.createdate));
		return all;
	}

	private JSONObject getCuttingList(JSONObject req) throws JSONException {
		List<Cutting> all = cuttingsNewestFirst();
		List<Cutting> part = page(all, req);
		JSONArray list = new JSONArray();
		for (Cutting c : part) {
			list.put(new JSONObject().put("ref", c.ref).put("name", c.name).put("createdate", c.createdate)
					.put("metaSite", c.metaSite).put("bookId", c.id).put("intro", c.intro)
					.put("cuttingCnt", c.holders.size()).put("cutterDisplayName", c.cutterDisplayName));
		}
		return code(200).put("returnCount", part.size()).put("totalCount", all.size()).put("queryResult", list);
	}

	/** A list item (ProductBean): the keys it reads unconditionally come first. */
	private JSONObject product(Book b) throws JSONException {
		return new JSONObject().put("bookId", b.id).put("createdate", Long.toString(b.createdate)).put("name", b.name)
				.put("ownerDisplayName", b.ownerDisplayName).put("author", b.author).put("publisher", b.publisher)
				.put("thumbnailImage", b.id + ".png").put("ownerUid", b.ownerUid).put("eventTime", b.eventTime)
				.put("downloadNum", b.downloadNum).put("price", b.price)
				.put("category", categoryNames.containsKey(b.category) ? categoryNames.get(b.category) : "")
				.put("categoryID", b.category).put("privacy", b.privacy).put("productNumber", productNumber("EB", b.number))
				.put("status", b.status).put("convStatus", 0).put("cover", "/pus/cover/" + b.id + ".png");
	}

	private JSONObject product(Cutting c) throws JSONException {
		return new JSONObject().put("bookId", c.id).put("createdate", Long.toString(c.createdate)).put("name", c.name)
				.put("ownerDisplayName", c.cutterDisplayName).put("author", "").put("publisher", "")
				.put("thumbnailImage", "").put("ownerUid", c.cutter).put("eventTime", c.createdate)
				.put("privacy", "public").put("productNumber", productNumber("CT", c.number)).put("ref", c.ref)
				.put("metaSite", c.metaSite).put("cutterDisplayName", c.cutterDisplayName)
				.put("cuttingCnt", c.holders.size()).put("status", 0).put("convStatus", 0).put("cover", "");
	}

	/** 16 characters then the number in hex (the detail page shows the hex tail); only Cuttings hold "C". */
	private static String productNumber(String prefix, int n) {
		return prefix + "00000000000000" + Integer.toHexString(n);
	}

	private static boolean nameHas(String name, String keyword) {
		return name.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
	}

	private JSONObject search(JSONObject req, boolean withBooks, boolean withCuttings) throws JSONException {
		String keyword = req.optString("keyword", "").trim();
		List<JSONObject> found = new ArrayList<JSONObject>();
		if (keyword.length() > 0) {
			if (withBooks) {
				for (Book b : listedBooks(0)) if (nameHas(b.name, keyword)) found.add(product(b));
			}
			if (withCuttings) {
				for (Cutting c : cuttingsNewestFirst()) if (nameHas(c.name, keyword)) found.add(product(c));
			}
			found.sort((x, y) -> Long.compare(y.optLong("createdate"), x.optLong("createdate")));
		}
		JSONArray list = new JSONArray();
		for (JSONObject o : page(found, req)) list.put(o);
		JSONObject result = new JSONObject().put("searchType", "name").put("totalCount", found.size()).put("list", list);
		return code(200).put("data", new JSONObject().put("searchResult", new JSONArray().put(result)));
	}

	private JSONObject searchShelf(Account me, JSONObject req) throws JSONException {
		String keyword = req.optString("keyword", "").trim();
		JSONArray list = new JSONArray();
		for (Map.Entry<String, Long> e : me.shelf.entrySet()) {
			Book b = books.get(e.getKey());
			if (keyword.length() > 0 && nameHas(b.name, keyword)) {
				list.put(product(b).put("eventTime", e.getValue()).put("obtainType", me.obtain.get(b.id)));
			}
		}
		return code(200).put("queryResult", list);
	}

	/** Whether the account may see a book's detail: listed, or its own, or on its shelf. */
	private static boolean visible(Account me, Book b) {
		return listed(b) || (me != null && (b.ownerUid.equals(me.account) || me.shelf.containsKey(b.id)));
	}

	private JSONObject getBookDetail(JSONObject req) throws JSONException {
		Book b = books.get(req.optString("bookId"));
		if (b == null) return code(404);
		if (!visible(accounts.get(tokens.get(req.optString("accessToken"))), b)) return code(403);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		JSONObject o = product(b).put("resultCode", 200).put("coverImage", b.id + ".png")
				.put("date", day.format(new Date(b.createdate))).put("publishDate", day.format(new Date(b.createdate)))
				.put("language", b.language).put("isbn", b.isbn).put("contentRating", b.contentRating)
				.put("catalog", b.catalog).put("intro", b.intro);
		if (req.optBoolean("returnContent")) o.put("content", b.content);
		return o;
	}

	/** Slices of a book's text, nth slice of sectionWords characters; only for books that show in lists. */
	private JSONObject contentMore(JSONObject req) throws JSONException {
		Book b = books.get(req.optString("bookId"));
		if (b == null) return code(404);
		if (!listed(b)) return code(403);
		String text = b.content.replace("\n", req.optString("linefeed", "\n"));
		int size = req.optInt("sectionWords", text.length());
		if (size <= 0) size = Math.max(1, text.length());
		long start = Math.min((long) Math.max(0, req.optInt("nth", 0)) * size, text.length());
		int end = (int) Math.min(start + size, text.length());
		return code(200).put("content", text.substring((int) start, end)).put("bookTotalLength", text.length())
				.put("isEOF", end >= text.length());
	}

	private JSONObject getBrowsingCount(JSONObject req) throws JSONException {
		JSONArray fields = req.optJSONArray("fields");
		if (fields == null) return code(400);
		int inc = req.optInt("inc", 0);
		JSONArray result = new JSONArray();
		for (int i = 0; i < fields.length(); i++) {
			String f = fields.getString(i);
			Long count = browseCounts.get(f);
			long n = (count == null ? 0 : count) + inc;
			browseCounts.put(f, n);
			result.put(new JSONObject().put("field", f).put("count", n));
		}
		return code(200).put("countResult", result);
	}

	// ---- accounts ----

	private JSONObject login(JSONObject req) throws JSONException {
		Account a = accounts.get(req.optString("account", "").trim().toLowerCase(Locale.ROOT));
		if (a == null || !a.passwordHash.equals(hash(req.optString("password", "")))) return code(801);
		String token = newToken(a);
		JSONObject profile = new JSONObject().put("ownerUid", a.account).put("account", a.account)
				.put("nickname", a.nickname).put("level", 400);
		return code(200).put("data", new JSONObject().put("accessToken", token).put("profile", profile));
	}

	private String newToken(Account a) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, a.account.toLowerCase(Locale.ROOT));
		return token;
	}

	/** 1001 shorter than 6, 1002 longer than 12, 1003 a character other than an English letter or digit; else 0. */
	private static int passwordCode(String pw) {
		if (pw.length() < 6) return 1001;
		if (pw.length() > 12) return 1002;
		return pw.matches("[A-Za-z0-9]+") ? 0 : 1003;
	}

	private JSONObject register(JSONObject req) throws JSONException {
		String account = req.optString("account", "").trim();
		String nickname = req.optString("nickname", "").trim();
		String pw = req.optString("password", "");
		// the same rules as the app's own checks before it sends
		if (!account.matches("^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$")) return code(1100);
		if (!nickname.matches("[\\.a-zA-Z0-9_\\p{InCJKUnifiedIdeographs}]{1,20}")) return code(1101);
		if (passwordCode(pw) != 0) return code(passwordCode(pw));
		boolean emailTaken = accounts.containsKey(account.toLowerCase(Locale.ROOT));
		boolean nickTaken = false;
		for (Account a : accounts.values()) nickTaken |= a.nickname.equalsIgnoreCase(nickname);
		if (emailTaken || nickTaken) return code(emailTaken && nickTaken ? 812 : emailTaken ? 802 : 803);
		Account a = addAccount(account, pw, nickname);
		String expire = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(System.currentTimeMillis() + 30 * DAY));
		return code(200).put("data", new JSONObject().put("ownerUid", a.account).put("accessToken", newToken(a))
				.put("expireDate", expire));
	}

	private JSONObject changePassword(Account me, JSONObject req) throws JSONException {
		if (!me.passwordHash.equals(hash(req.optString("oldPassword", "")))) return code(801);
		String pw = req.optString("newPassword", "");
		if (passwordCode(pw) != 0) return code(passwordCode(pw));
		me.passwordHash = hash(pw);
		tokens.values().removeIf(me.account.toLowerCase(Locale.ROOT)::equals);
		JSONObject profile = new JSONObject().put("nicknameOnRegister", me.nickname).put("account", me.account)
				.put("accessToken", newToken(me));
		return code(200).put("profile", profile);
	}

	// ---- shelf ----

	private JSONObject getBookshelf(Account me) throws JSONException {
		List<Map.Entry<String, Long>> entries = new ArrayList<Map.Entry<String, Long>>(me.shelf.entrySet());
		entries.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
		JSONArray list = new JSONArray();
		for (Map.Entry<String, Long> e : entries) {
			Book b = books.get(e.getKey());
			list.put(new JSONObject().put("bookId", b.id).put("name", b.name).put("author", b.author)
					.put("ownerUid", b.ownerUid).put("cover", "/pus/cover/" + b.id + ".png").put("thumbnailImage", b.id + ".png")
					.put("convStatus", 0).put("eventTime", e.getValue()).put("privacy", b.privacy).put("status", b.status)
					.put("obtainType", me.obtain.get(b.id)));
		}
		return code(200).put("queryResult", list);
	}

	private JSONObject buy(Account me, JSONObject req) throws JSONException {
		Book b = books.get(req.optString("bookId"));
		if (b == null) return code(404);
		if (me.shelf.containsKey(b.id)) return code(805);
		if (!listed(b)) return code(403);
		me.shelf.put(b.id, System.currentTimeMillis());
		me.obtain.put(b.id, OBTAIN_BOUGHT);
		b.downloadNum++;
		return code(200);
	}

	/** 200 when the book is on the account's shelf and not removed by the platform. */
	private static int mayDownload(Account me, Book b) {
		if (b == null) return 404;
		if (!me.shelf.containsKey(b.id) || (b.status & ST_REMOVED_BY_PLATFORM) != 0) return 403;
		return 200;
	}

	private JSONObject download(Account me, JSONObject req, String base) throws JSONException {
		Book b = books.get(req.optString("bookId"));
		int check = mayDownload(me, b);
		if (check != 200) return code(check);
		byte[] xml = BookService.bookXml(b.content);
		String md5;
		try {
			md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(xml)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		String key = UUID.randomUUID().toString().replace("-", "");
		files.put(key, xml);
		return code(200).put("md5", md5).put("apache_url", base + "/pus/files/" + key + ".xml");
	}

	private JSONObject removeBook(Account me, JSONObject req) throws JSONException {
		Book b = books.get(req.optString("bookId"));
		if (b == null) return code(404);
		if (!b.ownerUid.equals(me.account)) return code(403);
		// stays on shelves: the app hides an owner's removed book, other holders still see it
		b.status |= ST_REMOVED;
		return code(200);
	}

	/**
	 * postBook makes a new book; editBook rewrites the owner's book; setOriginUnsearchableAndSaveAnother
	 * seals the owner's published book (out of lists and search, kept on the shelves of those who got
	 * it, dropped from the owner's shelf) and saves the text as a new book. storedType 2 is a draft.
	 */
	private JSONObject saveBook(Account me, String path, JSONObject req) throws JSONException {
		String name = req.optString("bookName", "").trim();
		String content = req.optString("bookContent", "").trim();
		if (name.length() == 0 || content.length() == 0) return code(400);
		long now = System.currentTimeMillis();
		Book b;
		if (path.endsWith("editBook")) {
			b = books.get(req.optString("bookId"));
			if (b == null) return code(404);
			if (!b.ownerUid.equals(me.account) || (b.status & (ST_REMOVED | ST_REMOVED_BY_PLATFORM)) != 0) return code(403);
			if ((b.status & ST_DRAFT) != 0 && req.optInt("storedType", 0) != ST_DRAFT) b.createdate = now;
		} else {
			if (path.endsWith("AndSaveAnother")) {
				Book old = books.get(req.optString("bookId"));
				if (old == null) return code(404);
				if (!old.ownerUid.equals(me.account)) return code(403);
				old.status |= ST_SEALED;
				me.shelf.remove(old.id);
			}
			b = new Book();
			b.number = nextNumber++;
			b.id = "u" + b.number;
			b.ownerUid = me.account;
			b.createdate = now;
			books.put(b.id, b);
			me.obtain.put(b.id, OBTAIN_OWN);
		}
		String display = req.optString("ownerDisplayName", "");
		b.ownerDisplayName = display.length() > 0 ? display : me.nickname;
		b.name = name;
		b.content = content;
		b.author = req.optString("bookAuthor", "");
		b.privacy = req.optString("privacy", "private").equals("public") ? "public" : "private";
		b.language = req.optString("language", "zh-Hant");
		b.category = req.optLong("categoryID", 0);
		b.status = req.optInt("storedType", 0) == ST_DRAFT ? ST_DRAFT : 0;
		b.eventTime = now;
		me.shelf.remove(b.id);
		me.shelf.put(b.id, now);
		return code(200).put("bookId", b.id);
	}

	// ---- cuttings ----

	/**
	 * Makes a Cutting of the URL without fetching it. A URL with no scheme is taken as http://.
	 * 806 when the scheme is not http or https, there is no host, or the host (or a parent domain)
	 * is in the data file's blockedHosts; 805 when a Cutting of the same URL exists.
	 */
	private JSONObject extractByUrl(Account me, JSONObject req) throws JSONException {
		String url = req.optString("url", "").trim();
		if (!url.contains("://")) url = "http://" + url;
		String host;
		try {
			URI u = new URI(url);
			host = u.getHost();
			if (host == null || !("http".equalsIgnoreCase(u.getScheme()) || "https".equalsIgnoreCase(u.getScheme()))) {
				return code(806);
			}
		} catch (Exception e) {
			return code(806);
		}
		host = host.toLowerCase(Locale.ROOT);
		for (String blocked : blockedHosts) {
			if (host.equals(blocked) || host.endsWith("." + blocked)) return code(806);
		}
		for (Cutting c : cuttings.values()) {
			if (c.ref.equals(url)) return code(805);
		}
		String display = req.optString("ownerDisplayName", "");
		Cutting c = newCutting("c" + nextNumber, url, me, display.length() > 0 ? display : me.nickname,
				System.currentTimeMillis());
		String rest = url.substring(url.indexOf("://") + 3);
		c.name = rest.endsWith("/") ? rest.substring(0, rest.length() - 1) : rest;
		c.intro = url;
		return code(200).put("bookId", c.id);
	}

	private JSONObject collectCutting(Account me, JSONObject req) throws JSONException {
		Cutting c = cuttings.get(req.optString("bookId"));
		if (c == null) return code(404);
		if (c.blacklisted) return code(806);
		if (!c.holders.add(me.account)) return code(805);
		return code(200);
	}
}
