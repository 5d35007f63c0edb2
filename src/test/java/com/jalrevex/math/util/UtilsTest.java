/*
 * Checks static helpers of Utils and FileUtils under Robolectric: request signing, packing version
 * strings into a long, subject names by id, saved favourite pages, history entry files and path
 * lookup for content URIs. The favourite and history tests write files through FileUtils and read
 * them back through FileUtils, so they check round trips and not file formats. Each test builds
 * its own inputs.
 */
package com.jalrevex.math.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.jalrevex.math.module.ExamEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void signHashesSecretAndSortedNonEmptyParams() {
        // JYVolley.sendVerificationCode's params; the empty one is left out of the signature.
        Map<String, String> params = new HashMap<String, String>();
        params.put("op", "true");
        params.put("number", "13800000000");
        params.put("type", "regist");
        params.put("change", "false");
        params.put("key", "android");
        // The hashed text in the comment shows the order: the secret comes first, then a
        // from=android pair that params does not hold. Each remaining non-empty pair follows in
        // key order with no separators, and the digest is compared as upper-case hex.
        params.put("blank", "");
        // SHA-1 of "SIGN_SECRET_PLACEHOLDERfrom=androidchange=falsekey=androidnumber=13800000000op=truetype=regist"
        assertEquals("0D72754560A67C5B3FA17BD2E2E433C910FB10C0", Utils.sign(params));
    }

    @Test
    public void clientVersionsCompareFieldByField() {
        // Each field takes 16 bits counted down from the top, so 1.2.3 packs to 1<<48 + 2<<32 +
        // 3<<16 and the absent fourth field adds 0.
        assertEquals((1L << 48) + (2L << 32) + (3L << 16), Utils.loadClientVersion("1.2.3"));
        // Fields compare as numbers, not text: a second field of 10 outranks 9, whatever the later
        // fields hold.
        assertTrue(Utils.loadClientVersion("1.10.0") > Utils.loadClientVersion("1.9.9"));
        assertTrue(Utils.loadClientVersion("2.0") > Utils.loadClientVersion("1.99.99.99"));
        assertEquals(Utils.loadClientVersion("3.1"), Utils.loadClientVersion("3.1.0.0"));
    }

    @Test
    public void subjectNamesAgreeWithSubjectTests() {
        // Ids 0 to 100 are each checked against the predicates, tried in a fixed order. An id that
        // two predicates accept is expected to get the first one's name.
        for (int id = 0; id <= 100; id++) {
            String expected = Utils.isPhysics(id) ? Utils.SUBJECT_PHYSICS
                    : Utils.isChemistry(id) ? Utils.SUBJECT_CHEMISTRY
                    : Utils.isBiology(id) ? Utils.SUBJECT_BIOLOGY
                    : Utils.isChinese(id) ? Utils.SUBJECT_CHINESE
                    : Utils.isEnglish(id) ? Utils.SUBJECT_ENGLISH
                    : Utils.isHistory(id) ? Utils.SUBJECT_HISTORY
                    : Utils.isGeography(id) ? Utils.SUBJECT_GEOGRAPHY
                    : Utils.isPolitics(id) ? Utils.SUBJECT_POLITICS
                    : Utils.isComposition(id) ? Utils.SUBJECT_COMPOSITION
                    : Utils.SUBJECT_MATH; // math ids and unknown ones
            assertEquals("id " + id, expected, Utils.getSubjectNameByID(id));
        }
        assertTrue(Utils.isMath(10) && Utils.isMath(20) && Utils.isMath(30));
        // This covers the String overload with id 99. The ids 16 and 27 pin two names directly
        // instead of going through the predicates.
        assertEquals(Utils.SUBJECT_COMPOSITION, Utils.getSubjectNameByID("99"));
        assertEquals(Utils.SUBJECT_ENGLISH, Utils.getSubjectNameByID(16));
        assertEquals(Utils.SUBJECT_POLITICS, Utils.getSubjectNameByID(27));
    }

    @Test
    public void favouriteHtmlSaveLoadDelete() {
        String url = "http://www.homework-site.example/detail?id=42";
        // Saving rewrites the page. A stylesheet link to that css host becomes a local asset link
        // with a type attribute, and a relative /redirect/quiz/ image path becomes an absolute
        // /img/ path on the page's own host.
        FileUtils.saveFavoMathHtml("<link href=\"http://jyweb.qiniudn.com/css/searchofficial.css\"/>\n"
                + "<img alt=\"菁优网\" src=\"/redirect/quiz/1.png\"/>\n", url);
        assertEquals("<link href=\"file:///android_asset/searchofficial.css\" type=\"text/css\"/>\n"
                + "<img alt=\"菁优网\" src=\"http://www.homework-site.example/img/1.png\"/>\n",
                FileUtils.getFavoHtmlByUrl(url));

        // Each url has its own file; an article page replaces the first.
        String other = "http://www.homework-site.example/detail?id=43";
        FileUtils.saveFavoHtml("<p>43</p>\n", other);
        // Article pages are rewritten differently: a relative link is made absolute on another
        // host, and an image that is already absolute is kept as it is.
        FileUtils.saveFavoArticleHtml("<link href=\"/a.css\"><img src=\"http://www.leleketang.com/x.png\">\n", url);
        assertEquals("<link href=\"http://a.leleketang.com/a.css\"><img src=\"http://www.leleketang.com/x.png\">\n",
                FileUtils.getFavoHtmlByUrl(url));

        FileUtils.deleteFavoHtmlByUrl(url);
        assertNull(FileUtils.getFavoHtmlByUrl(url));
        // Deleting one URL's file leaves the other URL's file in place.
        assertEquals("<p>43</p>\n", FileUtils.getFavoHtmlByUrl(other));
    }

    private static ExamEntry entry(String id, List<String> options) {
        // As MathSearcher.getEntryFromJson fills one.
        ExamEntry e = new ExamEntry();
        e.setID(id);
        e.setOptions(options);
        // Hashtable, together with the ArrayList of options, is a type the loader reads back.
        // Entry e swaps in a LinkedList so that it is refused on load.
        e.setPointsMap(new Hashtable<String, String>(Collections.singletonMap("k", "v")));
        return e;
    }

    private static List<String> loadedIds() {
        List<String> ids = new ArrayList<String>();
        for (ExamEntry e : FileUtils.loadHistoryEntries()) {
            ids.add(e.getID());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void historyEntriesSkipBadFilesAndCloseEachFile() throws Exception {
        List<String> good = new ArrayList<String>(Arrays.asList("a", "b", "c", "d"));
        for (String id : good) {
            assertTrue(FileUtils.saveEntryToHistoryFile(entry(id, new ArrayList<String>(Arrays.asList("A. 1")))));
        }
        // An entry holding a class no entry of the app's holds is not read.
        assertTrue(FileUtils.saveEntryToHistoryFile(entry("e", new LinkedList<String>(Arrays.asList("A. 1")))));
        // Saving e still reported success, so only reading refuses it, and its id also stays out
        // of every later loadedIds list.
        assertNull(FileUtils.loadHistoryEntry("e"));
        // The first good file listed is corrupt; the ones after it still load.
        for (String name : FileUtils.getHistoryDir().list()) {
            if (!name.equals("e.entry")) {
                FileOutputStream out = new FileOutputStream(new File(FileUtils.getHistoryDir(), name));
                out.write("not an entry".getBytes());
                out.close();
                good.remove(name.replace(".entry", ""));
                break;
            }
        }
        // The three untouched good files load, and their ids are compared in sorted order, as
        // loadedIds sorts them.
        assertEquals(good, loadedIds());
        // Counting the entries of /proc/self/fd before and after a second full load shows whether
        // loadHistoryEntries leaves any file open, the corrupt one included. This needs a
        // Linux-style /proc.
        int open = new File("/proc/self/fd").list().length;
        assertEquals(good, loadedIds());
        assertEquals(open, new File("/proc/self/fd").list().length);
    }

    @Test
    public void pathOfAContentUriNoFileIsFoundForIsTheUri() {
        // CameraActivity.onCaptureImage then finds no such file and stays.
        Context app = RuntimeEnvironment.getApplication();
        Uri gone = Uri.parse("content://gone.example/images/1");
        // When no file is found for a content URI, the lookup returns the URI's own string, not
        // null.
        assertEquals(gone.toString(), FileUtils.getFilePathFromUri(gone, app));
        // A document of a documents provider whose id has no type.
        ProviderInfo docs = new ProviderInfo();
        docs.authority = "docs.example";
        docs.packageName = app.getPackageName();
        docs.name = "Docs";
        // Registering a provider with the documents intent filter makes DocumentsContract treat
        // the URI as a document URI. The id 12 has no type prefix, and the URI string again comes
        // back.
        shadowOf(app.getPackageManager()).addOrUpdateProvider(docs);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(app, "Docs"),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        Uri doc = DocumentsContract.buildDocumentUri("docs.example", "12");
        assertEquals(doc.toString(), FileUtils.getFilePathFromUri(doc, app));
    }
}
