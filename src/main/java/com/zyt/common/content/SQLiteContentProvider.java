/*
 * Wraps the three write calls of a ContentProvider in one pattern: put the writable database into
 * the shared mDb field, open a transaction, let the subclass do the work, commit, then notify. The
 * helper is taken from the subclass once, in onCreate, so every write needs onCreate to have run
 * first. Queries are left wholly to the subclass, which must implement query itself.
 */
package com.zyt.common.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A ContentProvider over one SQLite database. Each insert, update or delete runs in a transaction
 * on the writable database, which subclasses reach as mDb inside the *InTransaction methods;
 * notifyChange() follows a write that changed something.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    private SQLiteOpenHelper mOpenHelper;

    /**
     * Set anew at the start of each insert, update and delete, before the subclass method runs.
     */
    protected SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mOpenHelper = getDatabaseHelper(getContext());
        return true;
    }

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    protected SQLiteOpenHelper getDatabaseHelper() {
        return mOpenHelper;
    }

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    protected abstract void notifyChange();

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result;
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            result = insertInTransaction(uri, values);
            // Reached only if the subclass returned without throwing; an exception skips it, so
            // endTransaction in finally rolls the work back and the exception goes on to the
            // caller with no notification.
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        // A null Uri means nothing was inserted, so no change is sent.
        if (result != null) {
            notifyChange();
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            count = updateInTransaction(uri, values, selection, selectionArgs);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        // An update that matched no row returns 0 and sends no change.
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        mDb = mOpenHelper.getWritableDatabase();
        mDb.beginTransaction();
        try {
            count = deleteInTransaction(uri, selection, selectionArgs);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        // As with update, deleting zero rows stays silent.
        if (count > 0) {
            notifyChange();
        }
        return count;
    }
}
