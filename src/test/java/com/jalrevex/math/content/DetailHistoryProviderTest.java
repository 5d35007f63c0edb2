/*
 * Exercises the detail-history content provider through the application's ContentResolver under
 * Robolectric: insert, query order, update, delete, default values, streaming a row as text, and
 * which URIs accept inserts. A content observer registered before each test collects every change
 * URI into a shared list, so tests can count notifications. The insert and entries helpers wrap
 * the resolver so that tests compare only entry ids. Tests expect a fresh provider each time,
 * since the first insert must get row id 1.
 */
package com.jalrevex.math.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.jalrevex.math.content.PersistenceHub.DetailHistory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetailHistoryProviderTest {

    /**
     * Resolver of the Robolectric application, assigned in observe before each test.
     */
    private ContentResolver resolver;
    /**
     * Every URI reported to the observer, in delivery order; insertListByAccessUpdateDelete
     * expects one entry per insert, update and delete.
     */
    private final List<Uri> changes = new ArrayList<Uri>();

    @Before
    public void observe() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Registered with notifyForDescendants true, so changes reported on row URIs under the
        // collection URI reach onChange too.
        resolver.registerContentObserver(DetailHistory.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
    }

    /**
     * Inserts one row at the collection URI with an entry id and an access time, and returns the
     * new row's URI.
     */
    private Uri insert(String entryId, long accessed) {
        ContentValues v = new ContentValues();
        v.put(DetailHistory.COLUMN_NAME_ENTRY_ID, entryId);
        v.put(DetailHistory.COLUMN_NAME_ACCESSED, accessed);
        return resolver.insert(DetailHistory.CONTENT_URI, v);
    }

    /**
     * Queries with no projection, selection or sort order, so rows come in the provider's default
     * order; works for both the collection URI and a single row URI.
     */
    private List<String> entries(Uri uri) {
        Cursor c = resolver.query(uri, null, null, null, null);
        List<String> list = new ArrayList<String>();
        while (c.moveToNext()) {
            list.add(c.getString(c.getColumnIndex(DetailHistory.COLUMN_NAME_ENTRY_ID)));
        }
        c.close();
        return list;
    }

    @Test
    public void insertListByAccessUpdateDelete() {
        Uri a = insert("q-a", 100);
        Uri b = insert("q-b", 200);
        // Row URIs are the id base with the row id appended; the first row inserted here gets id
        // 1.
        assertEquals(ContentUris.withAppendedId(DetailHistory.CONTENT_ID_URI_BASE, 1), a);
        // Each insert notifies with its own row URI, in insert order.
        assertEquals(Arrays.asList(a, b), changes);
        // Most recently accessed first.
        assertEquals(Arrays.asList("q-b", "q-a"), entries(DetailHistory.CONTENT_URI));
        assertEquals(Arrays.asList("q-a"), entries(a));

        // Touching a row refreshes its access time.
        ContentValues v = new ContentValues();
        v.put(DetailHistory.COLUMN_NAME_CACHEFILE, "a.html");
        // The update sets only the cache file, yet the next check shows q-a moved ahead of q-b, so
        // an update also refreshes the access time.
        assertEquals(1, resolver.update(a, v, null, null));
        assertEquals(Arrays.asList("q-a", "q-b"), entries(DetailHistory.CONTENT_URI));

        assertEquals(1, resolver.delete(b, null, null));
        assertEquals(Arrays.asList("q-a"), entries(DetailHistory.CONTENT_URI));
        // Two inserts, one update and one delete make four notifications.
        assertEquals(4, changes.size());
    }

    @Test
    public void insertFillsDefaults() {
        // With null values the provider fills every column itself.
        Uri uri = resolver.insert(DetailHistory.CONTENT_URI, null);
        Cursor c = resolver.query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        // The entry id defaults to the platform's untitled string, and the cache file defaults to
        // an empty string.
        assertEquals(RuntimeEnvironment.getApplication().getString(android.R.string.untitled),
                c.getString(c.getColumnIndex(DetailHistory.COLUMN_NAME_ENTRY_ID)));
        assertEquals("", c.getString(c.getColumnIndex(DetailHistory.COLUMN_NAME_CACHEFILE)));
        long created = c.getLong(c.getColumnIndex(DetailHistory.COLUMN_NAME_CREATED));
        assertTrue(created > 0);
        // A new row's access time starts equal to its creation time.
        assertEquals(created, c.getLong(c.getColumnIndex(DetailHistory.COLUMN_NAME_ACCESSED)));
        c.close();
    }

    @Test
    public void rowStreamsItsEntryIdAsText() throws Exception {
        Uri uri = insert("q-stream", 1);
        // Asking for any text type on a row yields a stream of its entry id, read here as UTF-8.
        AssetFileDescriptor fd = resolver.openTypedAssetFileDescriptor(uri, "text/*", null);
        BufferedReader in = new BufferedReader(new InputStreamReader(fd.createInputStream(), "UTF-8"));
        assertEquals("q-stream", in.readLine());
        in.close();
        try {
            // A row id with no row behind it raises FileNotFoundException instead of giving an
            // empty stream.
            resolver.openTypedAssetFileDescriptor(Uri.withAppendedPath(DetailHistory.CONTENT_URI, "99"), "text/plain", null);
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void onlyTheCollectionTakesInserts() {
        // The first insert, at the collection URI, succeeds; the second, at a row URI, throws
        // IllegalArgumentException.
        try {
            insert("q", 1);
            resolver.insert(ContentUris.withAppendedId(DetailHistory.CONTENT_ID_URI_BASE, 1), new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Exactly one row remains, so the refused insert added nothing.
        assertEquals(1, entries(DetailHistory.CONTENT_URI).size());
    }
}
