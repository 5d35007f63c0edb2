package com.jalrevex.math.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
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
        params.put("blank", "");
        // SHA-1 of "SIGN_SECRET_PLACEHOLDERfrom=androidchange=falsekey=androidnumber=13800000000op=truetype=regist"
        assertEquals("0D72754560A67C5B3FA17BD2E2E433C910FB10C0", Utils.sign(params));
    }

    @Test
    public void clientVersionsCompareFieldByField() {
        assertEquals((1L << 48) + (2L << 32) + (3L << 16), Utils.loadClientVersion("1.2.3"));
        assertTrue(Utils.loadClientVersion("1.10.0") > Utils.loadClientVersion("1.9.9"));
        assertTrue(Utils.loadClientVersion("2.0") > Utils.loadClientVersion("1.99.99.99"));
        assertEquals(Utils.loadClientVersion("3.1"), Utils.loadClientVersion("3.1.0.0"));
    }

    @Test
    public void subjectNamesAgreeWithSubjectTests() {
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
        assertEquals(Utils.SUBJECT_COMPOSITION, Utils.getSubjectNameByID("99"));
        assertEquals(Utils.SUBJECT_ENGLISH, Utils.getSubjectNameByID(16));
        assertEquals(Utils.SUBJECT_POLITICS, Utils.getSubjectNameByID(27));
    }

    @Test
    public void favouriteHtmlSaveLoadDelete() {
        String url = "http://www.homework-site.example/detail?id=42";
        FileUtils.saveFavoMathHtml("<link href=\"http://jyweb.qiniudn.com/css/searchofficial.css\"/>\n"
                + "<img alt=\"菁优网\" src=\"/redirect/quiz/1.png\"/>\n", url);
        assertEquals("<link href=\"file:///android_asset/searchofficial.css\" type=\"text/css\"/>\n"
                + "<img alt=\"菁优网\" src=\"http://www.homework-site.example/img/1.png\"/>\n",
                FileUtils.getFavoHtmlByUrl(url));

        // Each url has its own file; an article page replaces the first.
        String other = "http://www.homework-site.example/detail?id=43";
        FileUtils.saveFavoHtml("<p>43</p>\n", other);
        FileUtils.saveFavoArticalHtml("<link href=\"/a.css\"><img src=\"http://www.leleketang.com/x.png\">\n", url);
        assertEquals("<link href=\"http://a.leleketang.com/a.css\"><img src=\"http://www.leleketang.com/x.png\">\n",
                FileUtils.getFavoHtmlByUrl(url));

        FileUtils.deleteFavoHtmlByUrl(url);
        assertNull(FileUtils.getFavoHtmlByUrl(url));
        assertEquals("<p>43</p>\n", FileUtils.getFavoHtmlByUrl(other));
    }
}
