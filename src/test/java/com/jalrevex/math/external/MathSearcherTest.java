/*
 * Drives the MathSearcher singleton end to end against the backend. Before each test the backend
 * is started and a token is fetched with a JYVolley token request, waiting with Helpers.await
 * because the Volley reply arrives asynchronously. The tests then pass that token to search, parse
 * the returned result string back through the same searcher for count, pages and entries, and look
 * up single entries by id.
 */
package com.jalrevex.math.external;

import static com.jalrevex.math.Helpers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.volley.Response;
import com.jalrevex.math.module.ExamEntry;
import com.jalrevex.math.request.JYVolley;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

/** MathSearcher over Apache HttpClient against the stand-in www.mathsearch.example, with a token from JYVolley. */
@RunWith(RobolectricTestRunner.class)
public class MathSearcherTest {

    private final MathSearcher mSearcher = MathSearcher.getInstance();
    private String mToken;

    @Before
    public void getToken() throws Exception {
        Backend.start();
        // One-element array, so the anonymous listener can hand the reply back to this method.
        final JSONObject[] reply = new JSONObject[1];
        JYVolley volley = JYVolley.getInstance();
        volley.getRequestQueue().add(volley.newJYTokenRequest("sn-test", new Response.SimpleResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                reply[0] = response;
            }
        }));
        // Waits until the listener has stored a reply; the token is then read from its token
        // field.
        await(() -> reply[0] != null);
        mToken = reply[0].getString("token");
    }

    /**
     * Collects the entries' ids in list order, for comparing whole result lists.
     */
    private static List<String> ids(List<ExamEntry> entries) {
        List<String> ids = new ArrayList<String>();
        for (ExamEntry entry : entries) {
            ids.add(entry.getID());
        }
        return ids;
    }

    @Test
    public void searchThenEntry() throws Exception {
        String result = mSearcher.search("x", 1, 10, "13900000000", mToken, MathSearcher.DT_PLAIN_TEXT);
        // The result string is parsed again by the searcher itself: three matches on one page.
        assertEquals(3, mSearcher.getResultCount(result));
        assertEquals(1, mSearcher.getTotalPage(result));
        assertEquals(Arrays.asList("Q1001", "Q1002", "Q1004"), ids(mSearcher.getExamEntries(result)));

        // The lookup takes the subject id first, and the returned entry carries that subject id
        // back.
        ExamEntry entry = mSearcher.getEntryByID(20, "Q1002", mToken);
        assertEquals("Q1002", entry.getID());
        assertEquals(20, entry.getSubjectID());
    }

    @Test
    public void filteredPageIsToppedUpFromTheNextPage() throws Exception {
        // Page 1 holds only the chemistry question, which the filter drops
        String result = mSearcher.search("方程式", 1, 1, "", mToken, MathSearcher.DT_PLAIN_TEXT);
        // getExamEntries returns the page as it came, holding only Q1007.
        assertEquals(Arrays.asList("Q1007"), ids(mSearcher.getExamEntries(result)));
        // getFilteredExamEntries drops the excluded question and fetches further results so the
        // page is not left empty, which yields Q1001.
        assertEquals(Arrays.asList("Q1001"),
                ids(mSearcher.getFilteredExamEntries(result, "", mToken, MathSearcher.DT_PLAIN_TEXT)));
    }

    @Test
    public void unknownTokenIsRefused() throws Exception {
        try {
            // A bad token makes search throw with the server's message.
            mSearcher.search("x", 1, 10, "", "bad-token", MathSearcher.DT_PLAIN_TEXT);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("invalid token"));
        }
        // getEntryByID reports the same refusal by returning null instead of throwing.
        assertNull(mSearcher.getEntryByID(20, "Q1002", "bad-token"));
    }
}
