// Stand-in for the app's real JSON APIs, which can't be had here: www.homework-api.example
// (accounts, locations, app settings, reports, tokens, lottery, essay search),
// www.app-updates.example (update check and download) and www.mathsearch.example (question
// search for external/MathSearcher), answered from what Backend stores.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static backend.Backend.*;

final class Api {

    static final String API = "https://www.homework-api.example/";
    static final String UPDATES = "https://www.app-updates.example/download/app/";
    // The secret Utils.sign puts before the signed parameters
    static final String SIGN_SECRET = "SIGN_SECRET_PLACEHOLDER";
    static final int LOTTERY_CHANCES = 3;
    // Grades and genres of essays.json, and parallel to them the filter keys the app sends as
    // gr and gd (res/values/arrays.xml filter_grade_key and filter_subject_key)
    static final String[] GRADES = {"小学", "初中", "高中"};
    static final String[] GRADE_KEYS = {"primary", "junior", "senior"};
    static final String[] GENRES = {"说明文", "议论文", "记叙文", "话题作文", "诗歌", "其他"};
    static final String[] GENRE_KEYS = {"exposition", "argumentation", "narration", "topic", "poem", "other"};
    // The profile fields account/update sends, and the User JSON keys they are stored under
    static final String[][] PROFILE = {{"userNickName", "nickName"}, {"province", "province"}, {"city", "city"},
            {"district", "district"}, {"school", "school"}, {"gender", "gender"}, {"email", "email"},
            {"grade", "grade"}, {"avatar", "avatar"}, {"areaCode", "areaCode"}, {"birthday", "birthday"}};

    private Api() {
    }

    /** www.homework-api.example */
    static Reply handle(Call c) throws Exception {
        String p = c.path;
        switch (p) {
            case "/": return textbooks();
            case "/account/sms/send": return sendCode(c);
            case "/account/sms/checkAndRegist": return register(c);
            case "/account/sms/miguModifyPas": return resetPassword(c);
            case "//ajax/user/miguLogin": return login(c);
            case "/account/sms/check": return changeMobile(c);
            case "/account/update": return updateProfile(c);
            case "/loc/pro": return locations("P", "");
            case "/app/banners": return banners(c);
            case "/app/report": return report(c);
            case "/client/forceupdate": return forceUpdate();
            case "/api/showguide": return showGuide();
            case "/security/ocrtoken": return token("ocr", c.param("sn"));
            case "/security/jytoken": return token("jy", c.json().optString("sn"));
            case "/activity/lottery": return lottery(c);
            case "/activity/profile": return lotteryProfile(c);
            case "/api/search/filter": return searchEssays(c);
        }
        if (p.startsWith("/loc/city/")) {
            return locations("C", p.substring(10));
        } else if (p.startsWith("/loc/area/")) {
            return locations("D", p.substring(10));
        } else if (p.startsWith("/loc/school/")) {
            return schools(p.substring(12), c.param("category"));
        } else if (p.startsWith("/app/splash/")) {
            return splash(p.substring(12));
        } else if (p.startsWith("/img/")) {
            return Pages.image(p);
        }
        return null;
    }

    static JSONObject ok(String msg) throws JSONException {
        return new JSONObject().put("code", 1).put("msg", msg);
    }

    static Reply fail(int code, String msg) throws JSONException {
        return Reply.json(new JSONObject().put("code", code).put("msg", msg));
    }

    // Accounts

    private static Reply sendCode(Call c) throws JSONException {
        // Utils.sign: SHA1 of secret + "from=android" + key=value in key order, empty values skipped
        StringBuilder signed = new StringBuilder(SIGN_SECRET + "from=android");
        for (Map.Entry<String, String> e : new TreeMap<String, String>(c.form).entrySet()) {
            if (!e.getKey().equals("sign") && !e.getKey().isEmpty() && !e.getValue().isEmpty()) {
                signed.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        if (!hex("SHA-1", signed.toString().getBytes(UTF8)).equalsIgnoreCase(c.param("sign"))) {
            return fail(-1, "签名错误");
        }
        String number = c.param("number");
        String type = c.param("type");
        if (number.isEmpty()) {
            return fail(-1, "请输入手机号");
        } else if (type.equals("regist") && sAccounts.containsKey(number)) {
            return fail(-1, "该手机号已注册，请直接登录");
        } else if (type.equals("pas") && !sAccounts.containsKey(number)) {
            return fail(-1, "该手机号尚未注册");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        sCodes.put(number, new String[]{code, type});
        System.out.println("[SMS to " + number + "] 您的验证码是 " + code + "，请勿告诉他人。");
        return Reply.json(ok("验证码已发送"));
    }

    /** Uses up the code last sent to the number, if it matches (and was sent for that type). */
    private static boolean takeCode(String number, String code, String type) {
        String[] sent = sCodes.get(number);
        if (sent == null || !sent[0].equals(code) || (type != null && !type.equals(sent[1]))) {
            return false;
        }
        sCodes.remove(number);
        return true;
    }

    private static Reply signedIn(String number, String msg) throws JSONException {
        return Reply.json(ok(msg).put("user", sAccounts.get(number).getJSONObject("user"))
                .put("sid", UUID.randomUUID().toString().replace("-", "")));
    }

    private static Reply register(Call c) throws JSONException {
        String number = c.param("number");
        if (sAccounts.containsKey(number)) {
            return fail(-1, "该手机号已注册，请直接登录");
        } else if (!takeCode(number, c.param("code"), "regist")) {
            return fail(-1, "验证码错误");
        } else if (c.param("pwd").isEmpty()) {
            return fail(-1, "请输入密码");
        }
        JSONObject user = new JSONObject().put("mobile", number).put("country", "中国").put("gender", "0")
                .put("nickName", "用户" + number.substring(Math.max(0, number.length() - 4)));
        sAccounts.put(number, new JSONObject().put("pwd", c.param("pwd")).put("user", user));
        return signedIn(number, "注册成功");
    }

    private static Reply resetPassword(Call c) throws JSONException {
        String number = c.param("number");
        if (!sAccounts.containsKey(number)) {
            return fail(-1, "该手机号尚未注册");
        } else if (!takeCode(number, c.param("code"), "pas")) {
            return fail(-1, "验证码错误");
        } else if (c.param("newPwd").isEmpty()) {
            return fail(-1, "请输入新密码");
        }
        sAccounts.get(number).put("pwd", c.param("newPwd"));
        return signedIn(number, "密码已修改");
    }

    private static Reply login(Call c) throws JSONException {
        String number = c.param("number");
        JSONObject account = sAccounts.get(number);
        if (account == null) {
            return fail(0, "该手机号尚未注册");
        } else if (!account.getString("pwd").equalsIgnoreCase(c.param("pwd"))) {
            return fail(-1, "密码错误");
        }
        return signedIn(number, "登录成功");
    }

    /** account/sms/check: moves the account of "old" to "number", checked by the code sent to it. */
    private static Reply changeMobile(Call c) throws JSONException {
        String number = c.param("number");
        String old = c.param("old");
        JSONObject account = sAccounts.get(old);
        if (account == null) {
            return fail(-1, "原手机号尚未注册");
        } else if (sAccounts.containsKey(number)) {
            return fail(-1, "该手机号已被使用");
        } else if (!takeCode(number, c.param("code"), null)) {
            return fail(-1, "验证码错误");
        }
        sAccounts.remove(old);
        account.getJSONObject("user").put("mobile", number);
        account.put("latitude", c.param("latitude")).put("longitude", c.param("longitude"));
        sAccounts.put(number, account);
        return signedIn(number, "手机号已更换");
    }

    private static Reply updateProfile(Call c) throws JSONException {
        JSONObject in = c.json();
        JSONObject account = sAccounts.get(in.optString("phoneNumber"));
        if (account == null) {
            return fail(-1, "用户不存在，请先登录");
        }
        JSONObject user = account.getJSONObject("user");
        for (String[] field : PROFILE) {
            if (in.has(field[0])) {
                user.put(field[1], in.getString(field[0]));
            }
        }
        return Reply.json(ok("资料已更新").put("user", user));
    }

    // Locations

    private static Reply locations(String level, String parent) throws JSONException {
        String parentLevel = level.equals("C") ? "P" : "C";
        boolean known = parent.isEmpty();
        JSONArray data = new JSONArray();
        for (int i = 0; i < sLocations.size(); i++) {
            String[] l = sLocations.get(i);
            if (l[0].equals(level) && l[3].equals(parent)) {
                data.put(new JSONObject().put("id", i + 1).put("code", l[1]).put("name", l[2]));
            }
            known |= l[0].equals(parentLevel) && l[1].equals(parent);
        }
        return known ? Reply.json(ok("").put("data", data)) : fail(-1, "未知的地区：" + parent);
    }

    private static Reply schools(String district, String category) throws JSONException {
        boolean known = false;
        JSONArray data = new JSONArray();
        for (String[] l : sLocations) {
            if (l[0].equals("S") && l[3].equals(district) && l[1].equals(category)) {
                data.put(new JSONObject().put("name", l[2]).put("pinyin", l[4]));
            }
            known |= l[0].equals("D") && l[1].equals(district);
        }
        if (!known) {
            return fail(-1, "未知的地区：" + district);
        }
        return data.length() == 0 ? fail(0, "empty") : Reply.json(ok("").put("data", data));
    }

    // App settings, reports, tokens, lottery

    private static Reply banners(Call c) throws JSONException {
        JSONArray banners = new JSONArray();
        JSONArray stored = sApp.getJSONArray("banners");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject b = stored.getJSONObject(i);
            banners.put(new JSONObject().put("title", b.getString("title")).put("linkType", b.getInt("linkType"))
                    .put("linkUrl", b.getString("linkUrl"))
                    .put("imageUrl", API + "img/banner" + (i + 1) + "_" + c.param("dpi") + ".png"));
        }
        return Reply.json(ok("").put("banners", banners));
    }

    private static Reply splash(String clientVersion) throws JSONException {
        String version = sApp.getJSONObject("splash").getString("version");
        return Reply.json(ok("").put("imageVersion", version).put("imageUrl", API + "img/splash" + version + ".png")
                .put("update", !version.equals(clientVersion)));
    }

    private static Reply showGuide() throws JSONException {
        JSONObject guide = sApp.getJSONObject("guide");
        return Reply.json(ok("").put("show", guide.getBoolean("show")).put("version", guide.getString("version")));
    }

    private static Reply forceUpdate() throws JSONException {
        JSONObject release = sApp.getJSONObject("release");
        return Reply.json(ok("").put("version", release.getString("version"))
                .put("minVersion", release.getString("minVersion")).put("info", release.getString("info"))
                .put("url", UPDATES + "zyt-" + release.getString("version") + ".apk"));
    }

    private static Reply report(Call c) throws JSONException {
        JSONObject report = c.json();
        sReports.add(report.toString());
        System.out.println("[report] " + report);
        return Reply.json(ok("已收到").put("count", sReports.size()));
    }

    private static Reply token(String kind, String sn) throws JSONException {
        if (sn.isEmpty()) {
            return fail(-1, "缺少参数");
        }
        String token = kind + "-" + hex("SHA-1", (sn + UUID.randomUUID()).getBytes(UTF8));
        sTokens.add(token);
        return Reply.json(ok("").put("token", token).put("expires", 3600));
    }

    private static Reply lottery(Call c) throws JSONException {
        String device = c.param("deviceId");
        if (device.isEmpty()) {
            return fail(-1, "缺少设备号");
        }
        JSONArray drawn = sDraws.computeIfAbsent(device, d -> new JSONArray());
        if (drawn.length() >= LOTTERY_CHANCES) {
            return fail(0, "抽奖次数已用完");
        }
        JSONArray prizes = sApp.getJSONArray("prizes");
        String prize = prizes.getString(RANDOM.nextInt(prizes.length()));
        drawn.put(prize);
        return Reply.json(ok("").put("actId", c.param("actId")).put("prize", prize)
                .put("left", LOTTERY_CHANCES - drawn.length()));
    }

    private static Reply lotteryProfile(Call c) throws JSONException {
        String device = c.param("deviceId");
        JSONArray drawn = sDraws.containsKey(device) ? sDraws.get(device) : new JSONArray();
        return Reply.json(ok("").put("deviceId", device).put("prizes", drawn)
                .put("left", LOTTERY_CHANCES - drawn.length()));
    }

    /** The bare base URL (getTextbookInfo): the subjects of the question bank and their counts. */
    private static Reply textbooks() throws JSONException {
        Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
        for (int i = 0; i < sQuestions.length(); i++) {
            counts.merge(sQuestions.getJSONObject(i).getInt("Subject"), 1, Integer::sum);
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            data.put(new JSONObject().put("subject", e.getKey()).put("count", e.getValue()));
        }
        return Reply.json(ok("").put("data", data));
    }

    // Essay search: q, pi (from 1), ps, gr grade key, gd genre key (absent for any), wcl/wch word
    // count from the app's "low,high" keys (low inclusive, high exclusive; wch 0 for no upper bound)

    private static boolean matches(String wanted, String value, String[] names, String[] keys) {
        int i = Arrays.asList(names).indexOf(value);
        return wanted.isEmpty() || i >= 0 && keys[i].equals(wanted);
    }

    private static Reply searchEssays(Call c) throws JSONException {
        int low = c.intParam("wcl", 0);
        int high = c.intParam("wch", 0);
        List<JSONObject> hits = new ArrayList<JSONObject>();
        for (JSONObject e : Backend.searchEssays(c.param("q").trim())) {
            int words = e.getInt("Wordcnt");
            if (matches(c.param("gr"), e.getString("Grade"), GRADES, GRADE_KEYS)
                    && matches(c.param("gd"), e.getString("Genre"), GENRES, GENRE_KEYS)
                    && words >= low && (high <= 0 || words < high)) {
                hits.add(e);
            }
        }
        return Reply.json(page(hits, c.intParam("pi", 1), c.intParam("ps", 10), c.param("q"), true));
    }

    /** One page of hits in the search answer shape: Error, Count, PageIndex, PageSize, TotalPage, Keys, Data. */
    private static JSONObject page(List<JSONObject> hits, int index, int size, String query, boolean essays)
            throws JSONException {
        index = Math.max(index, 1);
        size = size <= 0 ? 10 : size;
        JSONArray data = new JSONArray();
        for (int i = (index - 1) * size; i < Math.min(hits.size(), index * size); i++) {
            data.put(essays ? composition(hits.get(i)) : hits.get(i));
        }
        JSONArray keys = new JSONArray();
        for (String key : query.trim().split("\\s+")) {
            if (!key.isEmpty()) {
                keys.put(key);
            }
        }
        return new JSONObject().put("Error", new JSONObject().put("msg", 0)).put("Count", hits.size())
                .put("PageIndex", index).put("PageSize", size).put("TotalPage", (hits.size() + size - 1) / size)
                .put("Keys", keys).put("Data", data);
    }

    // www.mathsearch.example: api/search and api/entry/<ID>, for a token the server issued

    static Reply mathSearch(Call c) throws JSONException {
        if (!sTokens.contains(c.param("token"))) {
            return Reply.json(403, new JSONObject().put("Error", new JSONObject().put("msg", 403).put("text", "invalid token")));
        }
        if (c.path.equals("/api/search")) {
            return Reply.json(page(searchQuestions(c.param("q"), 0), c.intParam("pi", 1), c.intParam("ps", 10),
                    c.param("q"), false));
        } else if (c.path.startsWith("/api/entry/")) {
            JSONObject entry = question(c.path.substring(11));
            return entry == null ? null : Reply.json(entry);
        }
        return null;
    }

    // www.app-updates.example: the version check and the release file it names

    static Reply update(Call c) throws IOException, JSONException {
        JSONObject release = sApp.getJSONObject("release");
        String version = release.getString("version");
        if (c.path.equals("/download/app/version")) {
            String channel = c.param("channel");
            if (channel.isEmpty()) {
                return fail(0, "缺少渠道参数");
            }
            return Reply.json(ok("").put("version", version).put("info", release.getString("info"))
                    .put("url", UPDATES + channel + "-" + version + ".apk"));
        } else if (c.path.startsWith("/download/app/") && c.path.endsWith("-" + version + ".apk")) {
            // A stand-in package: a zip naming the release
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("release.txt"));
                zip.write(("com.jalrevex.math " + version + "\n" + release.getString("info") + "\n").getBytes(UTF8));
                zip.closeEntry();
            }
            return new Reply(200, "application/vnd.android.package-archive", out.toByteArray());
        }
        return null;
    }
}
