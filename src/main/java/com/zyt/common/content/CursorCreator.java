package com.zyt.common.content;

import android.database.Cursor;

/**
 * Builds an object from the current row of a cursor.
 */
public interface CursorCreator<T> {

    /**
     * Reads the row the cursor is on now; the caller positions it first.
     */
    T createFromCursor(Cursor c);
}
