package com.jalrevex.math.content;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract of DetailHistoryProvider: its authority, URIs and the columns of "detail_history".
 */
public final class PersistenceHub {
    /**
     * Must match the authority the provider is declared with in the manifest, or resolvers find no
     * provider for these URIs.
     */
    public static final String AUTHORITY = "com.jalrevex.math.persistence.History";

    private PersistenceHub() {
    }

    /**
     * _ID and _COUNT come from BaseColumns; _ID is the row id that gets appended to
     * CONTENT_ID_URI_BASE.
     */
    public static final class DetailHistory implements BaseColumns {
        public static final String TABLE_NAME = "detail_history";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        /**
         * Append a row id to get the URI of one row.
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");

        public static final String COLUMN_NAME_ENTRY_ID = "entry_id";
        public static final String COLUMN_NAME_CREATED = "created";
        public static final String COLUMN_NAME_ACCESSED = "accessed";
        public static final String COLUMN_NAME_CACHEFILE = "cachefile";

        private DetailHistory() {
        }
    }
}
