/*
 * Serves the user and search-history tables at one authority, each as a whole-table URI and a
 * single-row URI. Writes use the inherited mDb: update and delete fold an _id=? term holding the
 * last path segment into the caller's selection, so one helper per table serves both URI shapes.
 * Queries build through SQLiteQueryBuilder with the projection map and default sort order from
 * JYContract and add an _id term for single-row URIs. The notifyChange() override is empty;
 * instead each operation notifies its own URI: insert on success, update and delete only when rows
 * changed, while queries register their cursor on the URI.
 */
package com.jalrevex.math.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.zyt.common.content.SQLiteContentProvider;

public class JYContentProvider extends SQLiteContentProvider {

    /**
     * Match codes for user and search-history URIs; the _ID codes carry a numeric row id as the
     * last path segment.
     */
    public static final int USER = 1;
    public static final int USER_ID = 2;
    public static final int HISTORY = 3;
    public static final int HISTORY_ID = 4;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(JYContract.AUTHORITY, JYContract.Users.TABLE_NAME, USER);
        sUriMatcher.addURI(JYContract.AUTHORITY, JYContract.Users.TABLE_NAME + "/#", USER_ID);
        sUriMatcher.addURI(JYContract.AUTHORITY, JYContract.Histories.TABLE_NAME, HISTORY);
        sUriMatcher.addURI(JYContract.AUTHORITY, JYContract.Histories.TABLE_NAME + "/#", HISTORY_ID);
    }

    /**
     * Empty; notifications are sent per URI inside insertInTransaction, updateInTransaction and
     * deleteInTransaction.
     */
    @Override
    protected void notifyChange() {
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper(Context context) {
        // Returns the shared DBHelper instance on every call; the context argument is not used.
        return DBHelper.getInstance();
    }

    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {

        // -1 stands both for a failed SQLiteDatabase.insert and for URIs with no insert case, such
        // as user/5, which leave it unchanged.
        long rowID = -1;

        int match = sUriMatcher.match(uri);
        switch (match) {
            case USER:
                rowID = insertUserInfo(values);
                break;
            case HISTORY:
                rowID = insertHistoryInfo(values);
                break;
        }

        if (rowID != -1) {
            getContext().getContentResolver().notifyChange(uri, null);
            return Uri.withAppendedPath(uri, String.valueOf(rowID));
        }

        return null;
    }

    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        int result = 0;
        int match = sUriMatcher.match(uri);
        // For a single-row URI the id becomes a bound argument: selection grade=? with args [3] on
        // user/12 becomes (grade=?) AND (_id=?) with args [3, 12]; with no caller selection the
        // clause is just _id=?.
        if (match == USER_ID || match == HISTORY_ID) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }

        switch (match) {
            case USER:
            case USER_ID:
                // USER_ID goes down the same path as USER, with the id in the URI added to the
                // caller's selection above, so only that row can change.
                result = updateUserInfo(uri, values, selection, selectionArgs);
                break;
            case HISTORY:
            case HISTORY_ID:
                result = updateHistoryInfo(uri, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are told only when at least one row changed.
        if (result > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return result;
    }

    @Override
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        int match = sUriMatcher.match(uri);
        // Same id folding as updateInTransaction; the id is appended last so it lines up with the
        // trailing ?.
        if (match == USER_ID || match == HISTORY_ID) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }

        switch (match) {
            case USER:
            case USER_ID:
                result = deleteUserInfo(uri, selection, selectionArgs);
                break;
            case HISTORY:
            // As with update, the id in the path is added to the selection above.
            case HISTORY_ID:
                result = deleteHistoryInfo(uri, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (result > 0)
            getContext().getContentResolver().notifyChange(uri, null);

        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        Cursor ret;

        // Unlike update and delete, queries keep the id out of the bound arguments and pass
        // append=true so the helper adds an _id= term to the builder.
        switch (sUriMatcher.match(uri)) {
            case USER:
                ret = queryUserInfo(uri, projection, selection, selectionArgs, sortOrder, false);
                break;
            case USER_ID:
                ret = queryUserInfo(uri, projection, selection, selectionArgs, sortOrder, true);
                break;
            case HISTORY:
                ret = queryHistoryInfo(uri, projection, selection, selectionArgs, sortOrder, false);
                break;
            case HISTORY_ID:
                ret = queryHistoryInfo(uri, projection, selection, selectionArgs, sortOrder, true);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Cursor observers reload on notifyChange for this URI, which the write methods send only
        // after a successful insert or a change of at least one row.
        ret.setNotificationUri(getContext().getContentResolver(), uri);
        return ret;
    }

    @Override
    public String getType(Uri uri) {

        // USER answers with the composition MIME types from Compositions; unmatched URIs return
        // null here instead of throwing.
        switch (sUriMatcher.match(uri)) {
            case USER:
                return JYContract.Compositions.CONTENT_TYPE;
            case USER_ID:
                return JYContract.Compositions.CONTENT_ITEM_TYPE;
            case HISTORY:
                return JYContract.Histories.CONTENT_TYPE;
            case HISTORY_ID:
                return JYContract.Histories.CONTENT_ITEM_TYPE;

        }

        return null;

    }

    private long insertUserInfo(ContentValues values) {
        // Returns the new rowid, or -1 on failure, which insertInTransaction checks.
        return mDb.insert(JYContract.Users.TABLE_NAME, null, values);
    }

    private Cursor queryUserInfo(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, boolean append) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(JYContract.Users.TABLE_NAME);
        qb.setProjectionMap(JYContract.Users.projectionMap());

        // append is true only for USER_ID; the last segment is numeric because the matcher pattern
        // ends in #, and the builder ANDs this term with the caller's selection.
        if (append) {
            qb.appendWhere("_id=" + uri.getLastPathSegment());
        }
        String orderBy;

        if (TextUtils.isEmpty(sortOrder)) {
            // Falls back to _id ascending.
            orderBy = JYContract.Users.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        SQLiteOpenHelper dbHelper = getDatabaseHelper();

        // Reads open the shared helper's writable database rather than using mDb.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        return c;

    }

    private int updateUserInfo(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // For USER_ID the selection already carries the _id=? term; on the table URI a null
        // selection updates every user row.
        return mDb.update(JYContract.Users.TABLE_NAME, values, selection, selectionArgs);
    }

    private int deleteUserInfo(Uri uri, String selection, String[] selectionArgs) {
        // Same selection rules as updateUserInfo: a null selection on the table URI deletes every
        // user row.
        return mDb.delete(JYContract.Users.TABLE_NAME, selection, selectionArgs);
    }

    private long insertHistoryInfo(ContentValues values) {
        // Returns the new rowid, or -1 on failure.
        return mDb.insert(JYContract.Histories.TABLE_NAME, null, values);
    }

    private int updateHistoryInfo(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return mDb.update(JYContract.Histories.TABLE_NAME, values, selection, selectionArgs);
    }

    private int deleteHistoryInfo(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(JYContract.Histories.TABLE_NAME, selection, selectionArgs);
    }

    private Cursor queryHistoryInfo(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, boolean append) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(JYContract.Histories.TABLE_NAME);
        qb.setProjectionMap(JYContract.Histories.projectionMap());

        if (append) {
            // Same id handling as queryUserInfo: true only for HISTORY_ID.
            qb.appendWhere("_id=" + uri.getLastPathSegment());
        }

        String orderBy;

        if (TextUtils.isEmpty(sortOrder)) {
            // Defaults to _id ascending; a caller can pass Histories.DESC_SORT_ORDER for the
            // reverse order.
            orderBy = JYContract.Histories.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        SQLiteOpenHelper dbHelper = getDatabaseHelper();

        // As with users, a query opens the shared helper's writable database.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        return c;

    }

}
