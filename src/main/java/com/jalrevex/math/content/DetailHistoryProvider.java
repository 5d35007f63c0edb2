/*
 * Exposes one SQLite table of detail-history rows through three URI shapes: the whole table, one
 * row by numeric id, and a live-folder view with only _id and name columns. Reads go through
 * SQLiteQueryBuilder with a projection map per shape and default to most recently accessed first.
 * Insert fills in missing timestamps, cache file and entry id, update restamps the accessed time,
 * and each write notifies observers. For a single row, openTypedAssetFile queries it and
 * openPipeHelper hands the cursor to writeDataToPipe, which streams the entry id as text.
 * DatabaseHelper creates the table and drops and recreates it on a version change.
 */
package com.jalrevex.math.content;

import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.jalrevex.math.content.PersistenceHub.DetailHistory;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class DetailHistoryProvider extends ContentProvider implements ContentProvider.PipeDataWriter<Cursor> {
    private static final String TAG = "DetailHistoryProvider";
    
    /**
     * Created in onCreate; the database file is not opened until the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private DatabaseHelper mOpenHelper;
    
    private static final String DATABASE_NAME = "detail_history.db";
    /**
     * Raising this value makes DatabaseHelper.onUpgrade drop and recreate the table on existing
     * installs, so stored rows are lost.
     */
    private static final int DATABASE_VERSION=2;
    
    /**
     * Maps incoming URIs to the three codes below; UriMatcher returns NO_MATCH for anything else,
     * and every switch in this class turns that into IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher;
    private static final int DETAIL_HISTORY = 1;
    private static final int DETAIL_HISTORY_ID = 2;
    private static final int LIVE_FOLDER_DETAIL_HISTORY = 3;
    
    /**
     * Column order matters: writeDataToPipe reads column 1 of a cursor built from this projection,
     * which is COLUMN_NAME_ENTRY_ID.
     */
    private static final String[] READ_DETAIL_HISTORY_PROJECTION = new String[] {
        DetailHistory._ID,
        DetailHistory.COLUMN_NAME_ENTRY_ID,
        DetailHistory.COLUMN_NAME_CREATED,
        DetailHistory.COLUMN_NAME_ACCESSED,
        DetailHistory.COLUMN_NAME_CACHEFILE
    };

    /**
     * Used in two roles: as the path-segment index of the id in detail_history/# (segments
     * [detail_history, 7] give 7), and as the position of the entry-id column in
     * READ_DETAIL_HISTORY_PROJECTION.
     */
    private static final int READ_HISTORY_INDEX = 1;
    /**
     * Identity map over the five table columns; the query builder rewrites each requested column
     * through it.
     */
    private static HashMap<String, String> sDetailHistoryProjectionMap;
    /**
     * Live-folder view: a requested _id or name is rewritten to an SQL alias, so name carries the
     * raw entry_id column.
     */
    private static HashMap<String, String> sLiveFolderProjectionMap;
    
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(PersistenceHub.AUTHORITY, "detail_history", DETAIL_HISTORY);
        sUriMatcher.addURI(PersistenceHub.AUTHORITY,
                "detail_history/#", DETAIL_HISTORY_ID);
        sUriMatcher.addURI(PersistenceHub.AUTHORITY,
                "live_folders/detail_history", LIVE_FOLDER_DETAIL_HISTORY);
        
        sDetailHistoryProjectionMap = new HashMap<String, String>();
        sDetailHistoryProjectionMap.put(DetailHistory._ID, DetailHistory._ID);
        sDetailHistoryProjectionMap.put(DetailHistory.COLUMN_NAME_ENTRY_ID, DetailHistory.COLUMN_NAME_ENTRY_ID);
        sDetailHistoryProjectionMap.put(DetailHistory.COLUMN_NAME_CREATED, DetailHistory.COLUMN_NAME_CREATED);
        sDetailHistoryProjectionMap.put(DetailHistory.COLUMN_NAME_ACCESSED, DetailHistory.COLUMN_NAME_ACCESSED);
        sDetailHistoryProjectionMap.put(DetailHistory.COLUMN_NAME_CACHEFILE, DetailHistory.COLUMN_NAME_CACHEFILE);
        
        sLiveFolderProjectionMap = new HashMap<String, String>();
        sLiveFolderProjectionMap.put("_id", "_id AS _id");
        sLiveFolderProjectionMap.put("name", "entry_id AS name");
    }
    
    /**
     * text/plain is the one stream type offered; getStreamTypes filters the caller's MIME filter
     * against this list, and the label is null because only the type list is read.
     */
    static ClipDescription DETAIL_HISTORY_STREAM_TYPES = new ClipDescription(null, new String[] {
        ClipDescription.MIMETYPE_TEXT_PLAIN,
    });
    
    @Override
    public boolean onCreate() {
        // Returning true reports a successful start even though no database has been opened yet.
        mOpenHelper = new DatabaseHelper(getContext());

        return true;
    }

    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Pick the table and projection for the matched URI
        int match = sUriMatcher.match(uri);
        switch (match) {
            case DETAIL_HISTORY:
                qb.setTables(DetailHistory.TABLE_NAME);
                qb.setProjectionMap(sDetailHistoryProjectionMap);
                break;
            case DETAIL_HISTORY_ID:
                qb.setTables(DetailHistory.TABLE_NAME);
                qb.setProjectionMap(sDetailHistoryProjectionMap);
                // Segments of detail_history/7 are [detail_history, 7], so index 1 yields 7 and
                // the term becomes _id=7; the # in the pattern makes it numeric, and the builder
                // ANDs it with the caller's selection.
                qb.appendWhere(DetailHistory._ID + "=" + uri.getPathSegments().get(READ_HISTORY_INDEX));
                break;
            case LIVE_FOLDER_DETAIL_HISTORY:
                qb.setTables(DetailHistory.TABLE_NAME);
                // Same table, but columns come back under the live-folder aliases _id and name.
                qb.setProjectionMap(sLiveFolderProjectionMap);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // If no sort order is specified, uses the default
        String orderBy;
        // Null and empty sort orders both fall back to most recently accessed first.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "accessed DESC";
        } else {
            orderBy = sortOrder;
        }
        
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        
        // Run the query
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        // Registers the cursor on the requested URI so later notifyChange calls covering that URI
        // signal its observers to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        
        return c;
    }

    
    @Override
    public String getType(Uri uri) {
        // Directory type for the table and live-folder URIs, item type for a single row.
        switch (sUriMatcher.match(uri)) {
            case DETAIL_HISTORY:
            case LIVE_FOLDER_DETAIL_HISTORY:
                return "vnd.android.cursor.dir/vnd.google.detail_history";
            case DETAIL_HISTORY_ID:
                return "vnd.android.cursor.item/vnd.google.detail_history";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    
    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        // Only a single row can be streamed; null for the collection URIs makes openTypedAssetFile
        // defer to the default handling.
        switch (sUriMatcher.match(uri)) {
            case DETAIL_HISTORY:
            case LIVE_FOLDER_DETAIL_HISTORY:
                return null;
            case DETAIL_HISTORY_ID:
                return DETAIL_HISTORY_STREAM_TYPES.filterMimeTypes(mimeTypeFilter);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
    
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
            // A non-null result means a single-row URI whose stream type matched the filter, so
            // mimeTypes[0] is text/plain.
            String[] mimeTypes = getStreamTypes(uri, mimeTypeFilter);
            
            if (mimeTypes != null) {
                // A null sort order falls back to accessed DESC; the id in the URI limits the
                // result to at most one row.
                Cursor c = query(uri, READ_DETAIL_HISTORY_PROJECTION, null, null, null);
                // An id with no row gives an empty cursor, so it is closed here and the caller
                // gets FileNotFoundException instead of an empty stream.
                if (c == null || !c.moveToFirst()) {
                    if (c != null) {
                        c.close();
                    }
                    
                    throw new FileNotFoundException("Unable to query " + uri);
                }
                
                // From here the cursor belongs to writeDataToPipe, which openPipeHelper runs on a
                // background thread and which closes it; the length is unknown because the data
                // flows through a pipe.
                return new AssetFileDescriptor(openPipeHelper(uri, mimeTypes[0], opts, c, this), 0,
                        AssetFileDescriptor.UNKNOWN_LENGTH);
            }
            
            // Collection URIs and filters with no matching stream type fall through to the default
            // ContentProvider behaviour.
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    }

    @Override
    public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType,
            Bundle opts, Cursor c) {
            // Writes straight to the write end of the pipe; the cursor arrives already on its
            // first row from openTypedAssetFile.
            FileOutputStream fout = new FileOutputStream(output.getFileDescriptor());
            PrintWriter pw = null;
            
            try {
                pw = new PrintWriter(new OutputStreamWriter(fout, "UTF-8"));
                // One line of UTF-8 text holding the row's entry id.
                pw.println(c.getString(READ_HISTORY_INDEX));
            } catch (UnsupportedEncodingException e) {
                // Nothing is written
            } finally {
                // The finally block runs on every path, so the cursor and stream are closed even
                // when the encoding lookup fails, ending the reader's stream.
                c.close();
                if (pw != null) {
                    // Flushing before fout.close pushes the buffered line into the pipe; without
                    // it the reader could get nothing.
                    pw.flush();
                }
                try {
                    fout.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Only the table URI accepts inserts; a row URI or the live-folder URI throws.
        if (sUriMatcher.match(uri) != DETAIL_HISTORY) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        ContentValues values;
        
        if (initialValues != null) {
            // Works on a copy so the defaults added below do not change the caller's
            // ContentValues.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        
        // One timestamp feeds both created and accessed, so a new row has them equal unless the
        // caller sets either.
        Long now = Long.valueOf(System.currentTimeMillis());
        
        if (values.containsKey(DetailHistory.COLUMN_NAME_CREATED) == false) {
            values.put(DetailHistory.COLUMN_NAME_CREATED, now);
        }
        
        if (values.containsKey(DetailHistory.COLUMN_NAME_ACCESSED) == false) {
            values.put(DetailHistory.COLUMN_NAME_ACCESSED, now);
        }
        
        if (values.containsKey(DetailHistory.COLUMN_NAME_CACHEFILE) == false) {
            // A missing cache file is stored as an empty string rather than NULL.
            values.put(DetailHistory.COLUMN_NAME_CACHEFILE, "");
        }
        
        if (values.containsKey(DetailHistory.COLUMN_NAME_ENTRY_ID) == false) {
            // A missing entry id falls back to the platform's localized untitled string.
            values.put(DetailHistory.COLUMN_NAME_ENTRY_ID, Resources.getSystem().
                  getString(android.R.string.untitled)); 
        }
        
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The defaults above always put an entry id into values, so the null-column argument never
        // has to supply a column.
        long rowId = db.insert(DetailHistory.TABLE_NAME, DetailHistory.COLUMN_NAME_ENTRY_ID, values);
        
        // SQLiteDatabase.insert returns -1 on failure, so any non-positive id is reported as
        // SQLException.
        if (rowId > 0) {
            Uri detailHistoryUri = ContentUris.withAppendedId(
                    DetailHistory.CONTENT_ID_URI_BASE, rowId);
            // Notifies on the new row's URI, built from CONTENT_ID_URI_BASE plus rowId, not on the
            // table URI that was passed in.
            getContext().getContentResolver().notifyChange(detailHistoryUri, null);
            return detailHistoryUri;
        }
        
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        
        // Whole-table deletes pass the caller's selection through; a null selection deletes every
        // row.
        switch (sUriMatcher.match(uri)) {
            case DETAIL_HISTORY:
                count = db.delete(DetailHistory.TABLE_NAME, selection, selectionArgs);
                break;
            case DETAIL_HISTORY_ID:
                StringBuilder where = new StringBuilder();
                where.append(DetailHistory._ID);
                where.append(" = ");
                where.append(uri.getPathSegments().get(READ_HISTORY_INDEX));
                
                // The id from the URI comes first and any caller selection follows with AND:
                // detail_history/7 with selection s gives _id = 7 AND s.
                if (selection != null) {
                    where.append(" AND ");
                    where.append(selection);
                }
                
                count = db.delete(DetailHistory.TABLE_NAME,
                        where.toString(), selectionArgs);
                break;
            default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Notifies on the given URI even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        
        int count = 0;
        Long now = Long.valueOf(System.currentTimeMillis());
        
        // values must be non-null here. An update that does not set the accessed time gets the
        // current time, so changing any other column also marks the row as accessed.
        if (values.containsKey(DetailHistory.COLUMN_NAME_ACCESSED) == false) {
            values.put(DetailHistory.COLUMN_NAME_ACCESSED, now);
        }
        
        // The live-folder URI is read-only here and falls to the default case.
        switch (sUriMatcher.match(uri)) {
            case DETAIL_HISTORY:
                count = db.update(DetailHistory.TABLE_NAME, values, where, whereArgs);
                break;
            case DETAIL_HISTORY_ID:
                StringBuilder updateWhere = new StringBuilder();
                updateWhere.append(DetailHistory._ID);
                updateWhere.append(" = ");
                // Same combination as delete: _id = id, then AND with the caller's where clause.
                updateWhere.append(uri.getPathSegments().get(READ_HISTORY_INDEX));
                
                if (where != null) {
                    updateWhere.append(" AND ");
                    updateWhere.append(where);
                }
                
                count = db.update(DetailHistory.TABLE_NAME, values, 
                        updateWhere.toString(), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Notifies on the given URI whether or not a row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
    
    /**
     * Package-private access to the helper so code in the same package can reach the database
     * directly.
     */
    DatabaseHelper getOpenHelperForTest() {
        return mOpenHelper;
    }
    
    /**
     * SQLiteOpenHelper calls onCreate when the file has no schema yet and onUpgrade when
     * DATABASE_VERSION is higher than the stored version.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Declaring _id as INTEGER PRIMARY KEY makes it the SQLite rowid, which is what insert
            // returns and what row URIs carry.
            db.execSQL("CREATE TABLE " + DetailHistory.TABLE_NAME + " ("
                    + DetailHistory._ID + " INTEGER PRIMARY KEY,"
                    + DetailHistory.COLUMN_NAME_ENTRY_ID + " TEXT,"
                    + DetailHistory.COLUMN_NAME_CREATED + " INTEGER,"
                    + DetailHistory.COLUMN_NAME_ACCESSED + " INTEGER,"
                    + DetailHistory.COLUMN_NAME_CACHEFILE + " TEXT"
                    + ");");
        }
        

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any upgrade discards all history rows, since the table is dropped before being
            // recreated empty.
            db.execSQL("DROP TABLE IF EXISTS " + DetailHistory.TABLE_NAME);
            onCreate(db);
        }
    }
}
