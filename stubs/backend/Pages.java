// Stand-in for the app's real web pages and image hosts, which can't be had here: the question
// search pages of www.homework-search.example (result list, photo result, question and essay
// pages), the photo upload on ocr-cdn.homework-search.example, the essay portal, generated
// images, and a plain page for any other host the app names. Computed from what Backend stores.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import static backend.Backend.*;

final class Pages {

    static final String SEARCH = "http://www.homework-search.example/";
    static final String CDN = "http://ocr-cdn.homework-search.example/";
    static final String PORTAL = "http://portal.essay-service.example";
    static final String SSO = "/unifiedLogin/zuoYeTongSSO";
    // Replies to the JS bridge handlers that WebActivity registers are shown on the plain page
    static final String BRIDGE = "function clear(){}\nfunction withBridge(f){if(window.WebViewJavascriptBridge){f(WebViewJavascriptBridge);}"
            + "else{document.addEventListener('WebViewJavascriptBridgeReady',function(){f(WebViewJavascriptBridge);},false);}}\n"
            + "withBridge(function(b){['getUserInfo','getUserToken','getQUA','setNavigationButtonsHidden'].forEach(function(n){"
            + "b.callHandler(n,'',function(r){document.getElementById('bridge').textContent+=n+': '+r+'\\n';});});});";

    private Pages() {
    }

    static Reply handle(Call c) throws Exception {
        String p = c.path;
        switch (c.host) {
            case "www.homework-search.example":
                if (p.equals("/list")) {
                    int sid = c.intParam("sid", 0);
                    return results(c.param("keyword"), sid, null, clientData(c.param("keyword"), sid));
                } else if (p.equals("/union")) {
                    return union(c);
                } else if (p.equals("/detail")) {
                    return detail(c.param("id"));
                } else if (p.equals("/essay")) {
                    return essayPage(c.intParam("id", 0));
                }
                return null;
            case "ocr-cdn.homework-search.example":
                if (p.equals("/upload") && c.method.equals("POST")) {
                    return upload(c);
                }
                byte[] image = sImages.get(CDN + p.substring(1));
                return image == null ? null : new Reply(200, "image/jpeg", image);
            case "portal.essay-service.example":
                if (p.equals("/topic")) {
                    return topic(c.param("genre"));
                } else if (p.equals("/") || p.equals(SSO)) {
                    return portal(c);
                }
                return null;
            default:
                return other(c);
        }
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Reply page(int status, String title, String script, CharSequence body) {
        return Reply.html(status, "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title>\n<script>"
                + script + "</script></head>\n<body>\n" + body + "\n</body></html>\n");
    }

    /** The client_data value ResultFragment reads: keyword&&&language (Language ordinal). */
    static String clientData(String keyword, int subject) {
        int language;
        if (keyword.codePoints().anyMatch(ch -> Character.UnicodeScript.of(ch) == Character.UnicodeScript.HAN)) {
            language = 1;
        } else if (subject % 10 == 6 || keyword.matches("[A-Za-z][A-Za-z,.'?!_-]*( +[A-Za-z,.'?!_-]+)+")) {
            language = 2;
        } else {
            language = 3;
        }
        return keyword.replace("<", "&lt;").replace(">", "&gt;") + "&&&" + language;
    }

    /** The result list: questions (or, for sid 99, essays) matching the keyword, best first. */
    private static Reply results(String keyword, int sid, String imageUrl, String clientData) throws JSONException {
        StringBuilder b = new StringBuilder();
        b.append("<div id=\"client_data\" style=\"display:none\">").append(clientData).append("</div>\n");
        if (imageUrl != null) {
            b.append("<img class=\"query\" src=\"").append(esc(imageUrl)).append("\" width=\"100%\"/>\n");
        }
        List<JSONObject> hits = sid == 99 ? searchEssays(keyword) : searchQuestions(keyword, sid);
        b.append("<p class=\"summary\">找到 ").append(hits.size()).append(" 条结果</p>\n<ul id=\"list\">\n");
        for (int i = 0; i < hits.size(); i++) {
            JSONObject h = hits.get(i);
            String href;
            String text;
            if (sid == 99) {
                href = "essay?id=" + h.getInt("_id") + "&sid=99";
                text = "<b>" + esc(h.getString("Title")) + "</b> " + esc(abstractOf(h));
            } else {
                href = "detail?id=" + h.getString("ID") + "&sid=" + h.getInt("Subject");
                text = esc(h.getString("Content"));
            }
            // DetailActivity cuts the link at "&keyword", so the keyword comes last but the order
            b.append("<li><a href=\"").append(esc(SEARCH + href + "&keyword=" + encode(keyword) + "&n=" + (i + 1)))
                    .append("\">").append(text).append("</a></li>\n");
        }
        b.append("</ul>");
        return page(200, "搜索结果", "function clear(){document.getElementById('list').innerHTML='';}", b);
    }

    /** The photo search result. No OCR here: the image's bytes pick the stored question it is taken to show. */
    private static Reply union(Call c) throws JSONException {
        String picUrl = c.param("picUrl");
        byte[] image = sImages.get(picUrl);
        if (image == null) {
            return page(404, "未找到图片", "", "<p>没有找到上传的图片：" + esc(picUrl) + "</p>");
        }
        int sid = c.intParam("sid", 0) == 99 ? 0 : c.intParam("sid", 0);
        List<JSONObject> pool = searchQuestions("", sid);
        if (pool.isEmpty()) {
            pool = searchQuestions("", sid = 0);
        }
        JSONObject seen = pool.get((Arrays.hashCode(image) & 0x7fffffff) % pool.size());
        String keyword = seen.getString("Content");
        return results(keyword, sid, picUrl, clientData(keyword, seen.getInt("Subject")));
    }

    private static String joined(JSONArray array, String key) throws JSONException {
        List<String> parts = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            parts.add(key == null ? array.getString(i) : array.getJSONObject(i).getString(key));
        }
        return esc(String.join("；", parts));
    }

    private static Reply detail(String id) throws JSONException {
        JSONObject q = question(id);
        if (q == null) {
            return null;
        }
        StringBuilder b = new StringBuilder("<div class=\"question\" id=\"question\"><p>").append(esc(q.getString("Content")))
                .append("</p>");
        JSONArray options = q.optJSONArray("Options");
        for (int i = 0; options != null && i < options.length(); i++) {
            b.append("<p class=\"option\">").append(esc(options.getString(i))).append("</p>");
        }
        b.append("</div>\n<div class=\"answer\"><h4>答案</h4><p>").append(joined(q.optJSONArray("Answers"), null))
                .append("</p></div>\n<div class=\"method\"><h4>方法</h4><p>").append(esc(q.optString("Method")))
                .append("</p></div>\n<div class=\"analyse\"><h4>解析</h4><p>").append(esc(q.optString("Analyse")))
                .append("</p></div>\n");
        if (!q.optString("Discuss").isEmpty()) {
            b.append("<div class=\"discuss\"><h4>点评</h4><p>").append(esc(q.getString("Discuss"))).append("</p></div>\n");
        }
        b.append("<div class=\"points\"><h4>考点</h4><p>").append(joined(q.optJSONArray("Points"), "Value"))
                .append("</p></div>\n<p class=\"info\">").append(esc(q.optString("CateName") + " · 难度 " + q.optDouble("Degree")
                + " · " + q.optString("Teacher"))).append("</p>");
        return page(200, q.optString("Label"), "function clear(){}", b);
    }

    private static Reply essayPage(int id) throws JSONException {
        JSONObject e = essay(id);
        if (e == null) {
            return null;
        }
        sViews.merge(id, 1, Integer::sum);
        StringBuilder b = new StringBuilder("<h2>").append(esc(e.getString("Title"))).append("</h2>\n<p class=\"info\">")
                .append(esc(e.getString("Grade") + " · " + e.getString("Genre") + " · " + e.getInt("Wordcnt") + "字 · "
                        + e.getString("Site") + " · 阅读 " + sViews.get(id)))
                .append("</p>\n<div class=\"question\" id=\"question\"><p>").append(esc(e.getString("Text")))
                .append("</p></div>\n<p class=\"tags\">").append(joined(e.getJSONArray("Tags"), null)).append("</p>");
        return page(200, e.getString("Title"), "function clear(){}", b);
    }

    // The essay portal: topics per genre, the most read essays; the SSO path signs the user in

    private static String essayLink(JSONObject e) throws JSONException {
        return SEARCH + "essay?id=" + e.getInt("_id") + "&src=zyt&key=sample&title=" + encode(e.getString("Title"))
                + "&cont=" + encode(abstractOf(e));
    }

    private static void signIn(Call c, StringBuilder b) {
        String mobile = c.param("mobileNo");
        String nick = c.param("nickName");
        if (hex("MD5", (mobile + Api.SIGN_SECRET).getBytes(UTF8)).equalsIgnoreCase(c.param("sign"))) {
            b.append("<p class=\"user\">欢迎你，").append(esc(nick)).append("</p>\n<script>if(window.android){android.zuoYeTongAppLogin(")
                    .append(JSONObject.quote(mobile)).append(",encodeURIComponent(").append(JSONObject.quote(nick))
                    .append("));}</script>\n");
        } else {
            b.append("<p class=\"user\">登录校验失败，请重新登录</p>\n");
        }
    }

    private static Reply portal(Call c) throws JSONException {
        StringBuilder b = new StringBuilder();
        if (c.path.equals(SSO)) {
            signIn(c, b);
        }
        b.append("<h3>作文专题</h3>\n<ul>\n");
        for (String genre : Api.GENRES) {
            int count = 0;
            for (int i = 0; i < sEssays.length(); i++) {
                count += sEssays.getJSONObject(i).getString("Genre").equals(genre) ? 1 : 0;
            }
            b.append("<li><a href=\"").append(esc(PORTAL + "/topic?genre=" + encode(genre) + "&src=zyt&key=artical&title="
                    + encode(genre) + "&cont=" + encode(count + "篇" + genre))).append("\">").append(genre).append("（")
                    .append(count).append("）</a></li>\n");
        }
        List<JSONObject> essays = new ArrayList<JSONObject>();
        for (int i = 0; i < sEssays.length(); i++) {
            essays.add(sEssays.getJSONObject(i));
        }
        Collections.sort(essays, (x, y) -> sViews.getOrDefault(y.optInt("_id"), 0) - sViews.getOrDefault(x.optInt("_id"), 0));
        b.append("</ul>\n<h3>热门范文</h3>\n<ul>\n");
        for (JSONObject e : essays.subList(0, Math.min(5, essays.size()))) {
            b.append("<li><a href=\"").append(esc(essayLink(e))).append("\">").append(esc(e.getString("Title")))
                    .append("</a></li>\n");
        }
        b.append("</ul>");
        return page(200, "作文", "function clear(){}", b);
    }

    private static Reply topic(String genre) throws JSONException {
        if (!Arrays.asList(Api.GENRES).contains(genre)) {
            return null;
        }
        StringBuilder b = new StringBuilder("<h2>").append(esc(genre)).append("</h2>\n<ul>\n");
        for (int i = 0; i < sEssays.length(); i++) {
            JSONObject e = sEssays.getJSONObject(i);
            if (e.getString("Genre").equals(genre)) {
                b.append("<li><a href=\"").append(esc(essayLink(e))).append("\">").append(esc(e.getString("Title")))
                        .append("</a> ").append(esc(abstractOf(e))).append("</li>\n");
            }
        }
        b.append("</ul>");
        return page(200, genre, "function clear(){}", b);
    }

    // Photo upload: POST the image bytes as the body to /upload?token=<security/ocrtoken token>

    private static Reply upload(Call c) throws JSONException {
        if (!sTokens.contains(c.param("token"))) {
            return Api.fail(-1, "token 无效");
        } else if (c.body.length == 0) {
            return Api.fail(-1, "图片为空");
        }
        String url = CDN + hex("SHA-1", c.body).substring(0, 20) + ".jpg";
        sImages.put(url, c.body);
        return Reply.json(Api.ok("上传成功").put("url", url).put("size", c.body.length));
    }

    /** A PNG whose pattern and colour follow from its path (banners, splash, share images). */
    static Reply image(String path) throws IOException {
        BufferedImage image = new BufferedImage(480, 270, BufferedImage.TYPE_INT_RGB);
        int color = path.hashCode() & 0xffffff;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, (x / 30 + y / 30) % 2 == 0 ? color : color ^ 0x404040);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    /** Any other host the app names (help, share, partner and lottery pages, images, styles). */
    private static Reply other(Call c) throws IOException {
        if (c.path.matches(".*\\.(png|jpg|jpeg|gif)")) {
            return image(c.path);
        } else if (c.path.endsWith(".css")) {
            return new Reply(200, "text/css; charset=utf-8", ("/* " + c.host + c.path + " */\n").getBytes(UTF8));
        }
        StringBuilder b = new StringBuilder("<h2>").append(esc(c.host)).append("</h2>\n<p>").append(esc(c.path))
                .append("</p>\n");
        if (c.path.endsWith(SSO)) {
            signIn(c, b);
        }
        b.append("<pre id=\"bridge\"></pre>");
        return page(200, c.host, BRIDGE, b);
    }
}
