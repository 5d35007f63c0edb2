/*
 * Queries a remote math search service over HTTP and turns its JSON replies into ExamEntry
 * objects. search and getEntryByID make the GET requests. getExamEntries, getFilteredExamEntries,
 * getResultCount and getTotalPage each parse a reply string the caller got from search, and every
 * entry is built by getEntryFromJson. getFilteredExamEntries may call search once more itself to
 * fill a short page. No state is shared besides the single instance.
 */
package com.jalrevex.math.external;

import com.jalrevex.math.module.ExamEntry;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MathSearcher {
	private static MathSearcher sInstance = null;
	/**
	 * Values for the datatype argument of search, sent as the dt query parameter.
	 */
	public static final int DT_PLAIN_TEXT = 1;
	public static final int DT_SPEECH = 2;
	public static final int DT_IMAGE = 3;

	private MathSearcher() {

	}

	/**
	 * Creates the instance on the first call and returns the stored one on later calls.
	 */
	public static MathSearcher getInstance() {
		if (sInstance == null) {
			sInstance = new MathSearcher();
		}
		return sInstance;
	}

	/**
	 * Maps each object in the reply's Data array through getEntryFromJson, in order. On a
	 * JSONException, such as a missing Data key or a bad field, the trace is printed and the
	 * entries parsed before the failure are returned. The list may be empty or partial but is not
	 * null.
	 */
	public List<ExamEntry> getExamEntries(String result) {
		List<ExamEntry> entries = new ArrayList<ExamEntry>();
		try {
			JSONObject jsobj = new JSONObject(result);
			JSONArray array = jsobj.getJSONArray("Data");
			for (int i = 0; i < array.length(); i++) {
				entries.add(getEntryFromJson(array.getJSONObject(i)));

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return entries;
	}

	/**
	 * Keeps only entries that pass the filter. If fewer than PageSize pass, it requests the next
	 * page once with the same keys and appends passing entries until the page is full. Example:
	 * with PageSize 10 and PageIndex 3, if 7 pass, page 4 is requested and at most 3 more are
	 * added. Any exception, including a network failure inside search, is printed and the entries
	 * gathered so far are returned.
	 */
	public List<ExamEntry> getFilteredExamEntries(String result, String account,
			String token, int datatype) {

		List<ExamEntry> entries = new ArrayList<ExamEntry>();
		try {
			JSONObject jsobj = new JSONObject(result);
			JSONArray array = jsobj.getJSONArray("Data");
			for (int i = 0; i < array.length(); i++) {
				ExamEntry entry = getEntryFromJson(array.getJSONObject(i));
				// Keeps an entry only if its VIP level is zero or below and its subject ID is a
				// multiple of 10. Subject 20 with VIP 0 is kept; subject 21 or VIP 1 is dropped.
				if (entry.getVipLevel() <= 0
						&& entry.getSubjectID() % 10 == 0) {
					entries.add(entry);
				}
			}

			// Top up a short page with matching entries from the next page
			int pageSize = jsobj.getInt("PageSize");
			if (entries.size() < pageSize) {
				int pageIndex = jsobj.getInt("PageIndex");
				JSONArray jkeys = jsobj.getJSONArray("Keys");
				// Rebuilds the query from Keys, with each key followed by a space, so ["x","y"]
				// gives "x y ".
				String keyStr = "";
				for (int i = 0; i < jkeys.length(); i++) {
					keyStr += jkeys.getString(i) + " ";
				}
				String newres = search(keyStr, pageIndex + 1, pageSize,
						account, token, datatype);
				JSONObject newobj = new JSONObject(newres);
				JSONArray newarray = newobj.getJSONArray("Data");
				for (int i = 0; i < newarray.length(); i++) {
					ExamEntry entry = getEntryFromJson(newarray.getJSONObject(i));
					if (entry.getVipLevel() <= 0
							&& entry.getSubjectID() % 10 == 0) {
						entries.add(entry);
						// Stops once the page is full, so this loop adds no more entries than are
						// needed to reach PageSize.
						if (entries.size() >= pageSize) {
							break;
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return entries;
	}

	/**
	 * Returns -1 when the reply cannot be parsed or has no Count, so callers must treat -1 as a
	 * failure and not as a count.
	 */
	public int getResultCount(String result) {
		try {
			JSONObject jsobj = new JSONObject(result);
			return jsobj.getInt("Count");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Uses the same pattern for TotalPage, returning -1 on any failure.
	 */
	public int getTotalPage(String result) {
		try {
			JSONObject jsobj = new JSONObject(result);
			return jsobj.getInt("TotalPage");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Sends one search GET and returns the raw reply body. Each call builds a new client with 6000
	 * ms connect and read timeouts. Keys, account and token are URL-encoded as UTF-8; page index,
	 * page size and datatype go in as integers. A non-200 status throws with the body in the
	 * message. Protocol and I/O errors are printed and rethrown wrapped in a plain Exception.
	 */
	public String search(String keys, int pageIndex, int pageSize,
			String account, String token, int datatype) throws Exception {
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 6000);
		HttpConnectionParams.setSoTimeout(httpParams, 6000);

		HttpClient client = new DefaultHttpClient(httpParams);
		// keys, int pi, int ps, string user, int dt, string token
		String params = String
				.format(Locale.CHINA,
						"?q=%s&pi=%d&ps=%d&user=%s&dt=%d&token=%s&v=30",
						URLEncoder.encode(keys, "UTF-8"), pageIndex, pageSize,
						URLEncoder.encode(account, "UTF-8"), datatype,
						URLEncoder.encode(token, "UTF-8"));
		URI uri = new URI("https://www.mathsearch.example/api/search" + params);
		HttpGet get = new HttpGet(uri);
		get.addHeader("Accept", "application/json");
		get.addHeader("Accept-Encoding", "identity");
		try {
			HttpResponse response = client.execute(get);
			int code = response.getStatusLine().getStatusCode();
			if (code == HttpStatus.SC_OK) {
				return EntityUtils.toString(response.getEntity());
			} else {
				throw new Exception("发送失败:"
						+ EntityUtils.toString(response.getEntity()));
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new Exception("客户端协议异常" + e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("I/O异常" + e);
		}

	}

	/**
	 * Puts ID in the URL path, and sid with the encoded token in the query. Returns the parsed
	 * entry on status 200 and null on any other status. Every exception, JSON parse errors
	 * included, is printed and rethrown as a plain Exception with a prefix chosen by its kind.
	 */
	public ExamEntry getEntryByID(int sid, String ID, String token)
			throws Exception {
		try {
			HttpClient client = new DefaultHttpClient();
			StringBuilder sb = new StringBuilder();
			String params = String.format(Locale.CHINA, "?sid=%d&token=%s",
					sid, URLEncoder.encode(token, "utf-8"));
			URI uri = new URI("https://www.mathsearch.example/api/entry/" + ID
					+ params);

			HttpGet get = new HttpGet(uri);
			get.addHeader("Accept", "application/json");
			get.addHeader("Accept-Encoding", "identity");

			HttpResponse res = client.execute(get);
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(res.getEntity());
				JSONObject jsobj = new JSONObject(result);
				return getEntryFromJson(jsobj);
			} else {
				sb.append(EntityUtils.toString(res.getEntity()));
				return null;
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new Exception("客户端协议异常" + e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("I/O异常" + e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("创建连接失败: " + e);
		}
	}

	/**
	 * Copies the known keys of one entry object into a new ExamEntry. The text fields Method,
	 * Analyse, Discuss, Label, CateName, Teacher and Star become empty strings when absent. Absent
	 * numeric fields and collections are not set. A key that is present with the wrong kind of
	 * value can throw a JSONException, which reaches the caller.
	 */
	public ExamEntry getEntryFromJson(JSONObject obj) throws JSONException {
		ExamEntry entry = new ExamEntry();
		if (obj.has("ID")) {
			entry.setID(obj.getString("ID"));
		}
		if (obj.has("Content")) {
			entry.setContent(obj.getString("Content"));
		}
		if (obj.has("Method")) {
			entry.setMethod(obj.getString("Method"));
		} else {
			entry.setMethod("");
		}
		if (obj.has("Analyse")) {
			entry.setAnalysis(obj.getString("Analyse"));
		} else {
			entry.setAnalysis("");
		}
		if (obj.has("Discuss")) {
			entry.setDiscuss(obj.getString("Discuss"));
		} else {
			entry.setDiscuss("");
		}
		if (obj.has("Degree")) {
			entry.setDegree(obj.getDouble("Degree"));
		}
		if (obj.has("Cate")) {
			entry.setCate(obj.getInt("Cate"));
		}
		if (obj.has("Label")) {
			entry.setLabel(obj.getString("Label"));
		} else {
			entry.setLabel("");
		}
		if (obj.has("VIP")) {
			entry.setVipLevel(obj.getInt("VIP"));
		}
		if (obj.has("Subject")) {
			entry.setSubjectID(obj.getInt("Subject"));
		}
		if (obj.has("Seq")) {
			entry.setSeq(obj.getInt("Seq"));
		}
		if (obj.has("Score")) {
			entry.setScore(obj.getDouble("Score"));
		}
		if (obj.has("CateName")) {
			entry.setCateName(obj.getString("CateName"));
		} else {
			entry.setCateName("");
		}
		if (obj.has("Teacher")) {
			entry.setTeacher(obj.getString("Teacher"));
		} else {
			entry.setTeacher("");
		}
		// Points is an array of {Key, Value} objects folded into a map; if a Key repeats, its last
		// Value wins.
		if (obj.has("Points")) {
			JSONArray ids = obj.getJSONArray("Points");
			Hashtable<String, String> map = new Hashtable<String, String>();
			for (int i = 0; i < ids.length(); i++) {
				JSONObject jsobj = ids.getJSONObject(i);
				map.put(jsobj.getString("Key"), jsobj.getString("Value"));
			}
			entry.setPointsMap(map);
		}

		if (obj.has("Topics")) {
			JSONArray ids = obj.getJSONArray("Topics");
			Hashtable<String, String> map = new Hashtable<String, String>();
			for (int i = 0; i < ids.length(); i++) {
				JSONObject jsobj = ids.getJSONObject(i);
				map.put(jsobj.getString("Key"), jsobj.getString("Value"));
			}
			entry.setTopicsMap(map);
		}

		// Options, like Answers below, is an array of strings kept in array order.
		if (obj.has("Options")) {
			JSONArray ids = obj.getJSONArray("Options");
			List<String> options = new ArrayList<String>();
			for (int i = 0; i < ids.length(); i++) {
				options.add(ids.getString(i));
			}
			entry.setOptions(options);
		}

		if (obj.has("Answers")) {
			JSONArray ids = obj.getJSONArray("Answers");
			List<String> answers = new ArrayList<String>();
			for (int i = 0; i < ids.length(); i++) {
				answers.add(ids.getString(i));
			}
			entry.setAnswers(answers);
		}

		if (obj.has("Star")) {
			entry.setStar(obj.getString("Star"));
		} else {
			entry.setStar("");
		}
		
		if(obj.has("Point")) {
			entry.setPoint(obj.getInt("Point"));
		} 

		return entry;
	}
}
