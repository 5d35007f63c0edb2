/*
 * Exercises JYContentProvider through the application's ContentResolver against a fresh database
 * per test, and DBHelper's favourites methods directly. An observer on the authority URI records
 * every change URI, so tests assert exactly which writes notified and in what order. Covers the
 * single user row, search histories with selections, ordering and single-row URIs, refused and
 * empty writes, and favourite paging by subject.
 */
package com.jalrevex.math.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.jalrevex.math.Helpers;
import com.jalrevex.math.module.FavoriteExam;
import com.jalrevex.math.module.History;
import com.jalrevex.math.module.Language;
import com.jalrevex.math.module.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /**
     * The user table is addressed as the single row with id 0.
     */
    private static final Uri USER_0 = Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0");
    private static final Uri HISTORY = JYContract.Histories.CONTENT_URI;

    private ContentResolver resolver;
    /**
     * Compared as a whole list, so both the count and the order of notifications matter.
     */
    private final List<Uri> changes = new ArrayList<Uri>();

    @Before
    public void freshDatabase() throws Exception {
        Helpers.freshDatabase();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // notifyForDescendants is true so row URIs like user/0 are caught as well as the authority
        // itself; the null Handler makes onChange run on the thread that sends the change.
        resolver.registerContentObserver(JYContract.AUTHORITY_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
    }

    private static User user(String nickName, String school) {
        return new User("a.png", "中国", "北京", "北京", "海淀", school, "7", "张三", nickName, "2",
                "13800000000", "z@x.example", "2001-02-03", "110108");
    }

    private User loadUser() {
        Cursor c = resolver.query(USER_0, User.queryProjections(), null, null, null);
        try {
            // Null when there is no user row, i.e. before an insert or after the delete.
            return c.moveToFirst() ? new User(c) : null;
        } finally {
            c.close();
        }
    }

    private List<String> keywords(String selection, String[] args, String sortOrder) {
        // A null projection asks for every column of the history table.
        Cursor c = resolver.query(HISTORY, null, selection, args, sortOrder);
        List<String> list = new ArrayList<String>();
        while (c.moveToNext()) {
            list.add(new History(c).mKeyword);
        }
        c.close();
        return list;
    }

    private static History history(String keyword, String imgUrl, long timeline) {
        return new History(History.HISTORY_TEXT_TYPE, keyword, imgUrl, null, 1, timeline, 21,
                Language.CHINESE);
    }

    @Test
    public void userRowInsertQueryUpdateDeleteAndNotify() {
        // The way LoginFragment saves and DrawerFragment reads the single user row "user/0".
        assertNull(loadUser());
        // The insert returns the row URI user/0, equal to USER_0.
        assertEquals(USER_0, resolver.insert(JYContract.Users.CONTENT_URI, user("小明", "一中").contentValues()));
        User read = loadUser();
        assertEquals("小明", read.mNickName);
        assertEquals("一中", read.mSchool);
        assertEquals("110108", read.mCode);
        assertEquals("2001-02-03", read.mBirthday);

        assertEquals(1, resolver.update(USER_0, user("小红", "二中").contentValues(), null, null));
        assertEquals("小红", loadUser().mNickName);
        assertEquals("二中", loadUser().mSchool);

        // ProfileFragment's logout.
        assertEquals(1, resolver.delete(USER_0, "_id =? ", new String[]{"0"}));
        assertNull(loadUser());
        // An insert notifies the URI it was given.
        assertEquals(Arrays.asList(JYContract.Users.CONTENT_URI, USER_0, USER_0), changes);
    }

    @Test
    public void searchHistoryInsertQueryUpdateDeleteAndNotify() {
        Uri first = resolver.insert(HISTORY, history("x+1=2", "a.jpg", 100).contentValues());
        Uri second = resolver.insert(HISTORY, history("y^2", "b.jpg", 200).contentValues());
        // In a fresh database the new rows get ids 1 and 2, so the returned URIs end in those ids.
        assertEquals(Uri.withAppendedPath(HISTORY, "1"), first);
        assertEquals(Uri.withAppendedPath(HISTORY, "2"), second);
        // Each insert notifies the collection URI it was given, not the new row's URI.
        assertEquals(Arrays.asList(HISTORY, HISTORY), changes);

        // HistoryFragment lists newest first; with no order the provider gives oldest first.
        assertEquals(Arrays.asList("y^2", "x+1=2"), keywords(null, null, "_id DESC"));
        assertEquals(Arrays.asList("x+1=2", "y^2"), keywords(null, null, null));
        // A row URI queries only that row.
        Cursor c = resolver.query(second, null, null, null, null);
        assertTrue(c.moveToFirst());
        History h = new History(c);
        c.close();
        assertEquals(200, h.mTimeline);
        assertEquals(21, h.mSubject);
        assertEquals(Language.CHINESE, h.mLanguage);

        // ResultFragment updates the row of the same image.
        assertEquals(1, resolver.update(HISTORY, history("y^3", "b.jpg", 300).contentValues(),
                "img_url=?", new String[]{"b.jpg"}));
        assertEquals(Arrays.asList("y^3"), keywords("img_url=?", new String[]{"b.jpg"}, null));

        // Deletes the first row by its timeline value 100.
        assertEquals(1, resolver.delete(HISTORY, "timeline=?", new String[]{"100"}));
        assertEquals(Arrays.asList("y^3"), keywords(null, null, null));
        // A null selection deletes every remaining row; only one is left, so the count is 1.
        assertEquals(1, resolver.delete(HISTORY, null, null));
        assertEquals(Arrays.asList(), keywords(null, null, null));
        // Two inserts, one update and two deletes give five notifications.
        assertEquals(5, changes.size());
    }

    @Test
    public void singleRowUriWritesOnlyItsRow() {
        Uri first = resolver.insert(HISTORY, history("a", "a.jpg", 100).contentValues());
        resolver.insert(HISTORY, history("b", "b.jpg", 200).contentValues());
        // Updating through the first row's URI changes only that row; with no sort order rows come
        // back oldest first, so "c" stays ahead of "b".
        assertEquals(1, resolver.update(first, history("c", "a.jpg", 100).contentValues(), null, null));
        assertEquals(Arrays.asList("c", "b"), keywords(null, null, null));
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(Arrays.asList("b"), keywords(null, null, null));
    }

    @Test
    public void refusedAndEmptyWritesNotifyNoOne() {
        // Insert goes to collection URIs only; writes that change nothing send no change.
        assertNull(resolver.insert(Uri.withAppendedPath(HISTORY, "5"), history("k", "i", 1).contentValues()));
        ContentValues v = new ContentValues();
        v.put(JYContract.Users.NAME, "n");
        // No user row exists in this fresh database, so the update matches nothing and returns 0.
        assertEquals(0, resolver.update(USER_0, v, null, null));
        // No history row has that keyword, so 0 rows go and nothing is notified.
        assertEquals(0, resolver.delete(HISTORY, "keyword=?", new String[]{"none"}));
        assertTrue(changes.isEmpty());

        // Favorites has a contract but no route in the provider.
        try {
            // The provider throws IllegalArgumentException for a URI it does not route; reaching
            // fail() means it did not.
            resolver.query(JYContract.Favorites.CONTENT_URI, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private static FavoriteExam exam(String id, String subjectName, String... options) {
        FavoriteExam e = new FavoriteExam();
        e.questionId = id;
        e.questionContent = "content of " + id;
        e.category = 1;
        e.subjectId = 20;
        e.subjectName = subjectName;
        // Giving no options leaves the field null rather than an empty list.
        e.options = options.length == 0 ? null : new ArrayList<String>(Arrays.asList(options));
        return e;
    }

    private static List<String> ids(List<FavoriteExam> exams) {
        List<String> list = new ArrayList<String>();
        for (FavoriteExam e : exams) {
            list.add(e.questionId);
        }
        return list;
    }

    @Test
    public void favoritesAddPageBySubjectLookUpDelete() throws Exception {
        DBHelper db = DBHelper.getInstance();
        // An empty result comes back as null, not as an empty list.
        assertNull(db.getFavorites("math", null, 10));
        for (String id : new String[]{"m1", "m2", "p1", "m3"}) {
            assertTrue(db.addFavoriteExam(exam(id, id.startsWith("m") ? "math" : "physics", "A. 1", "B. 2")));
            Thread.sleep(2); // favorite_time orders the pages
        }
        // A null exam is refused with false.
        assertFalse(db.addFavoriteExam(null));

        // FavoriteFragment pages newest first, the next page below the last id it holds.
        List<FavoriteExam> page = db.getFavorites("math", null, 2);
        assertEquals(Arrays.asList("m3", "m2"), ids(page));
        // Passing the id of the last row held gives the page after it: m1 is the only older math
        // favourite.
        assertEquals(Arrays.asList("m1"), ids(db.getFavorites("math", page.get(1).id, 2)));
        // Past the oldest math row there is no page, so null comes back.
        assertNull(db.getFavorites("math", db.getFavoriteById("m1").id, 2));
        // With a limit of 0 every matching row is returned, here the single physics favourite.
        assertEquals(Arrays.asList("p1"), ids(db.getFavorites("physics", null, 0)));
        // A null subject lists every favourite across subjects, newest first.
        assertEquals(Arrays.asList("m3", "p1", "m2", "m1"), ids(db.getFavorites(null, null, 0)));

        FavoriteExam m2 = db.getFavoriteById("m2");
        assertEquals("content of m2", m2.questionContent);
        assertEquals("math", m2.subjectName);
        assertEquals(20, m2.subjectId);
        // Options come back as the same list, in the same order.
        assertEquals(Arrays.asList("A. 1", "B. 2"), m2.options);
        assertTrue(db.isFavorite("m2"));
        assertNull(db.getFavoriteById("zz"));

        // DetailFragment removes a favourite by its question id.
        assertTrue(db.deleteFavoriteByEntryId("m2"));
        assertFalse(db.isFavorite("m2"));
        // Deleting a question id that is already gone returns false.
        assertFalse(db.deleteFavoriteByEntryId("m2"));
        // deleteFavoriteById takes the row id, read here from getFavoriteById, not the question
        // id.
        assertTrue(db.deleteFavoriteById(db.getFavoriteById("p1").id));
        // With its only favourite deleted, physics yields null again.
        assertNull(db.getFavorites("physics", null, 0));
    }
}
