/*
 * Holds the names shared between the provider and its callers: one authority, and for each of four
 * tables (composition, user, search_history, favorite) its table name, content URI, cursor MIME
 * types and column names. Column names sit in BaseColumns sub-interfaces, so each also inherits
 * _id and _count; the final classes add URIs, types, sort orders and a projectionMap() builder
 * that maps columns to themselves. JYContentProvider passes the user and history maps to
 * SQLiteQueryBuilder and uses their default sort orders when a query gives none.
 */
package com.jalrevex.math.content;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zyt.common.content.ProjectionMap;

public class JYContract {

    public static final String AUTHORITY = "com.jalrevex.math.content";

    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * The strings are the SQL column names and differ from some constant names: SUBJECT is Genre,
     * EXTRACT is Abstract and SUBJECT_INDEX is Subject.
     */
    public interface CompositionColumns extends BaseColumns {
        public static final String COUNT = "Count";
        public static final String WORDCNT = "Wordcnt";
        public static final String GRADE = "Grade";
        public static final String SUBJECT = "Genre";
        public static final String TITLE = "Title";
        public static final String URL = "Url";
        public static final String EXTRACT = "Abstract";
        public static final String SITE = "Site";
        public static final String SUBJECT_INDEX = "Subject";
        public static final String TAGS = "Tags";
    }

    public static final class Compositions implements CompositionColumns {

        private Compositions() {
        }

        public static final String TABLE_NAME = "composition";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

        /**
         * Evaluates to vnd.android.cursor.dir/composition; the item type uses the
         * vnd.android.cursor.item prefix.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"
                + TABLE_NAME;

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"
                + TABLE_NAME;

        /**
         * Builds a new map on each call; each two-argument add maps a column name to itself.
         */
        public static final ProjectionMap projectionMap() {
            return new ProjectionMap.Builder().add(COUNT, COUNT).add(WORDCNT, WORDCNT)
                    .add(GRADE, GRADE).add(SUBJECT, SUBJECT).add(TITLE, TITLE).add(URL, URL)
                    .add(EXTRACT, EXTRACT).add(SITE, SITE).add(SUBJECT_INDEX).add(TAGS, TAGS)
                    .build();
        }
    }

    /**
     * Column names for the user table; the area code column is areaCode, exposed as CODE.
     */
    public interface UserColumns extends BaseColumns {

        public static final String COUNTRY = "country";

        public static final String PROVINCE = "province";

        public static final String CITY = "city";

        public static final String DISTRICT = "district";

        public static final String CODE = "areaCode";

        public static final String SCHOOL = "school";

        public static final String GRADE = "grade";
        
        public static final String NAME = "name";
        
        public static final String NICK_NAME = "nickName";
        
        public static final String AVATAR = "avatar";
        
        public static final String GENDER = "gender";
        
        public static final String MOBILE = "mobile";
        
        public static final String EMAIL = "email";
        
        public static final String BIRTHDAY = "birthday";

    }

    public static final class Users implements UserColumns {

        private Users() {
        }

        public static final String TABLE_NAME = "user";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "user");

        /**
         * Uses the composition subtype, giving the same strings as Compositions rather than the
         * user table name.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"
                + "composition";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"
                + "composition";

        /**
         * Ascending row id; queryUserInfo uses it when the caller passes no sort order.
         */
        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
        
        /**
         * Builds a new map of fourteen columns on each call, each mapped to itself.
         */
        public static final ProjectionMap projectionMap() {
            return new ProjectionMap.Builder().add(COUNTRY,COUNTRY).add(PROVINCE,PROVINCE).
                    add(CITY,CITY).add(DISTRICT,DISTRICT).add(SCHOOL,SCHOOL).add(GRADE,GRADE).
                    add(NAME,NAME).add(NICK_NAME,NICK_NAME).add(AVATAR,AVATAR).add(GENDER,GENDER).
                    add(MOBILE,MOBILE).add(EMAIL,EMAIL).add(BIRTHDAY,BIRTHDAY).add(CODE,CODE).build();
        }

    }

    /**
     * Column names for the search_history table; TYPE is stored as search_type.
     */
    public interface HistoryColumns extends BaseColumns {

        public static final String TYPE = "search_type";

        public static final String KEYWORD = "keyword";

        public static final String IMG_URL = "img_url";

        public static final String IMG_RAW_URL = "img_raw_url";

        public static final String IS_SEARCH_OK = "is_search_ok";

        public static final String TIMELINE = "timeline";

        public static final String SUBJECT = "subject";

        public static final String LANGUAGE = "language";

    }

    public static final class Histories implements HistoryColumns {

        private Histories() {
        }

        public static final String TABLE_NAME = "search_history";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "search_history");

        /**
         * Evaluates to vnd.android.cursor.dir/history although the table is search_history;
         * JYContentProvider.getType returns these for history URIs.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"
                + "history";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"
                + "history";

        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

        /**
         * Reverse of DEFAULT_SORT_ORDER, for callers that pass it explicitly as the sort order.
         */
        public static final String DESC_SORT_ORDER = _ID + " DESC";
        
        /**
         * Builds a new map of eight columns on each call, each mapped to itself.
         */
        public static final ProjectionMap projectionMap() {
            return new ProjectionMap.Builder().add(TYPE,TYPE).add(KEYWORD,KEYWORD).
                    add(IMG_URL,IMG_URL).add(IMG_RAW_URL,IMG_RAW_URL).add(IS_SEARCH_OK,IS_SEARCH_OK)
                    .add(TIMELINE,TIMELINE).add(SUBJECT,SUBJECT).add(LANGUAGE,LANGUAGE)
                    .build();
        }
    }

    /**
     * Column names for the favorite table; every SQL name carries a question_ or favorite_ prefix.
     */
    public interface FavoriteColumns extends BaseColumns {

        public static final String QUESTION_ID = "question_id";

        public static final String QUESTION_CONTENT = "question_content";

        public static final String OPTIONS = "question_options";
        
        public static final String QUESTION_CATE = "question_cate";
        
        public static final String SUBJECT = "question_subject";
        
        public static final String SUBJECT_NAME = "question_subject_name";
        
        public static final String FAVORITE_TIME = "favorite_time";
        
        public static final String FAVORITE_USER = "favorite_user";
    }

    public static final class Favorites implements FavoriteColumns {
        private Favorites() {
        }

        public static final String TABLE_NAME = "favorite";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "favorite");

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"
                + TABLE_NAME;

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"
                + TABLE_NAME;

        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
        
        /**
         * Unlike the user and history maps, this one includes _ID, so _id can be requested through
         * it.
         */
        public static final ProjectionMap projectionMap() {
            return new ProjectionMap.Builder().add(_ID,_ID).add(QUESTION_ID,QUESTION_ID).
                    add(QUESTION_CONTENT,QUESTION_CONTENT).add(QUESTION_CATE,QUESTION_CATE).add(OPTIONS,OPTIONS)
                    .add(SUBJECT,SUBJECT).add(SUBJECT_NAME,SUBJECT_NAME).add(FAVORITE_TIME,FAVORITE_TIME)
                    .add(FAVORITE_USER,FAVORITE_USER).build();
        }
        
        /**
         * Returns a fresh array on each call; cursor column indexes follow this order, with _id at
         * 0, question_id at 1 and question_options before question_cate.
         */
        public static final String[] allProjections() {
            String[] projection = { _ID, QUESTION_ID, QUESTION_CONTENT, OPTIONS, QUESTION_CATE, 
                    SUBJECT, SUBJECT_NAME, FAVORITE_TIME, FAVORITE_USER };
            
            return projection;
        }

    }

}
