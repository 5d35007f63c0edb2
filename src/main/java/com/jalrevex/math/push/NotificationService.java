/*
 * Stores push notifications in their own SQLite file through one process-wide instance. The
 * SQLiteOpenHelper creates the single table on first use. save appends one row per call,
 * getScrollData reads pages ordered from the newest insert back, and getCount gives the total for
 * paging. Rows go in and out as XGNotification objects, with the columns mapped by hand in both
 * directions.
 */
package com.jalrevex.math.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps received push notifications in a table of its own, for a message list.
 */
public class NotificationService {
    private static final String DATABASE_NAME = "XGNotification.db";
    /**
     * Raising this runs onUpgrade, which drops the table and recreates it, losing every stored
     * notification.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "notification";

    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static NotificationService sInstance;

    private final SQLiteOpenHelper mHelper;

    /**
     * synchronized so two first calls on different threads cannot build two helpers on the same
     * file; the application context keeps the singleton from holding an Activity.
     */
    public static synchronized NotificationService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NotificationService(context.getApplicationContext());
        }
        return sInstance;
    }

    private NotificationService(Context context) {
        // The database file is opened or created lazily, on the first getWritableDatabase or
        // getReadableDatabase call, not here.
        mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The AUTOINCREMENT _id grows with every insert, so ordering by it gives insertion
                // order for the paging query; msg_id has no unique constraint, so the same message
                // saved twice gives two rows.
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "msg_id INTEGER,"
                        + "title TEXT,"
                        + "content TEXT,"
                        + "activity TEXT,"
                        + "notificationActionType INTEGER,"
                        + "update_time TEXT);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // No migration: the old table and its rows are discarded, then recreated empty.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                onCreate(db);
            }
        };
    }

    public void save(XGNotification notification) {
        ContentValues values = new ContentValues();
        values.put("msg_id", notification.getMsg_id());
        values.put("title", notification.getTitle());
        values.put("content", notification.getContent());
        values.put("activity", notification.getActivity());
        values.put("notificationActionType", notification.getNotificationActionType());
        values.put("update_time", notification.getUpdate_time());
        // Each call adds a new row; SQLiteDatabase.insert returns -1 on failure and does not
        // throw, and that result is not checked here.
        mHelper.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * One page of stored notifications, newest first: at most maxResult rows after skipping
     * offset rows.
     */
    public List<XGNotification> getScrollData(int offset, int maxResult) {
        List<XGNotification> list = new ArrayList<XGNotification>();
        // The limit string is SQLite's "offset,count" form; for example offset 20 and maxResult 10
        // give the 21st to 30th rows counted from the newest.
        Cursor c = mHelper.getReadableDatabase().query(TABLE,
                new String[] {"msg_id", "title", "content", "activity", "notificationActionType", "update_time"},
                null, null, null, null, "_id DESC", offset + "," + maxResult);
        try {
            while (c.moveToNext()) {
                XGNotification n = new XGNotification();
                // Column indexes follow the projection order above, msg_id at 0 through
                // update_time at 5, so changing one list means changing the other.
                n.setMsg_id(c.getLong(0));
                n.setTitle(c.getString(1));
                n.setContent(c.getString(2));
                n.setActivity(c.getString(3));
                n.setNotificationActionType(c.getInt(4));
                n.setUpdate_time(c.getString(5));
                list.add(n);
            }
        } finally {
            // Closed in finally so the cursor is released even when reading a row throws.
            c.close();
        }
        return list;
    }

    public int getCount() {
        // Counts every row in the table; the long result is narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(mHelper.getReadableDatabase(), TABLE);
    }
}
