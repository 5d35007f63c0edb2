/*
 * A single shared SQLite helper that creates and migrates three tables (search history, favorites
 * and user) and reads and writes favorite questions. getInstance builds the one instance from the
 * application context. The constructor opens a writable database into the db field, and every
 * query and write method below uses that field directly. Each read method runs the same
 * eight-column SELECT, maps each row into a FavoriteExam and decodes the options column from a
 * JSON array string; addFavoriteExam writes that same string form. Read and delete methods catch
 * their exceptions and return false or null.
 */
package com.jalrevex.math.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.module.FavoriteExam;

import java.util.ArrayList;

import org.json.JSONArray;

public class DBHelper extends SQLiteOpenHelper {

    public static final String TAG = "DBHelper";

    private static final String DATABASE_NAME = "JalreVexMath.db";
    /**
     * Raising this number makes the framework call onUpgrade with the version stored on the device
     * as oldVersion.
     */
    private static final int DB_VERSION = 6;
    private static final String TABLE_HISTORY = "search_history";
    private static final String TABLE_FAVORITE = "favorite";

    /**
     * Created lazily in getInstance; all callers share it.
     */
    private static DBHelper sInstance;

    /**
     * 使用getWritableDatabase() 替代
     */
    @Deprecated
    private SQLiteDatabase db;

    /**
     * The method is synchronized so that two threads that both find sInstance null cannot each
     * build their own helper. The application context is taken from JalrevexApplication, so
     * callers pass nothing.
     */
    public static synchronized DBHelper getInstance() {
        if (sInstance == null) {
            sInstance = new DBHelper(JalrevexApplication.getInstance());
        }
        return sInstance;
    }

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
        // Opening the database here runs onCreate or onUpgrade at construction time. If opening
        // throws, the error is only printed and db stays null; later calls that use db then fail
        // inside their own try blocks.
        try {
            db = getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install gets the current schema directly, including the subject, is_search_ok
        // and language columns that onUpgrade adds to older databases, so onUpgrade never runs on
        // it.
        db.execSQL("CREATE TABLE "
                + TABLE_HISTORY
                + "(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "search_type INTEGER NOT NULL DEFAULT 1,"
                + "keyword TEXT,"
                + "img_url TEXT,"
                + "img_raw_url TEXT,"
                + "is_search_ok TINYINT NOT NULL DEFAULT 0,"
                + "timeline INTEGER NOT NULL DEFAULT 0,"
                + "subject INTEGER NOT NULL DEFAULT 20,"
                + "language INTEGER NOT NULL DEFAULT 1"
                + ")");
        createFavoriteTable(db);
        createUserTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The blocks are independent and can run in sequence. From version 3: the first block is
        // skipped; the second adds is_search_ok and language; favorite is created (3<4); user is
        // created (3<6). From version 4: the two columns are added, favorite already exists, and
        // user is created. From version 5: only the user table is created.
        if (oldVersion <= 2) {
            db.execSQL("ALTER TABLE " + TABLE_HISTORY + " ADD COLUMN subject INTEGER NOT NULL DEFAULT 20");
        }
        if (oldVersion <= 4) {
            db.execSQL("ALTER TABLE " + TABLE_HISTORY + " ADD COLUMN is_search_ok TINYINT NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE " + TABLE_HISTORY + " ADD COLUMN language INTEGER NOT NULL DEFAULT 1");
        }
        if(oldVersion<4){
            createFavoriteTable(db);
        }
        if(oldVersion<6){
            createUserTable(db);
        }
    }

    /**
     * question_options holds a JSON array string or NULL; question_subject_name falls back to
     * 'math' when the insert leaves it out.
     */
    private void createFavoriteTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE "
                + TABLE_FAVORITE
                + "(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "question_id VARCHAR NOT NULL,"
                + "question_content VARCHAR NOT NULL,"
                + "question_options VARCHAR,"
                + "question_cate INTEGER NOT NULL,"
                + "question_subject INTEGER NOT NULL,"
                + "question_subject_name VARCHAR NOT NULL DEFAULT 'math',"
                + "favorite_time INTEGER NOT NULL,"
                + "favorite_user VARCHAR"
                + ")");
    }

    /**
     * 用户信息记录表.
     */
    private void createUserTable(SQLiteDatabase db){

        // The table name is written as a literal here, not through a constant like the other two
        // tables.
        db.execSQL("CREATE TABLE user(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "country TEXT," +
                "province TEXT," +
                "city TEXT," +
                "district TEXT," +
                "school TEXT," +
                "grade TEXT," +
                "name TEXT," +
                "nickName TEXT," +
                "gender TEXT," +
                "avatar TEXT," +
                "mobile TEXT," +
                "email TEXT," +
                "birthday TEXT," +
                "areaCode TEXT)");
    }

    /**
     * 查找收藏夹记录是否存在.
     */
    public boolean isFavorite(String questionId){

        Cursor c = null;
        try {
            // COUNT always yields exactly one row, even when nothing matches, so moveToFirst has a
            // row to read. Zero matches gives count 0 and returns false.
            c = db.rawQuery("SELECT COUNT(0) FROM " + TABLE_FAVORITE + " "
                    + "WHERE question_id = ? ", new String[]{questionId});
            if(c != null){
                c.moveToFirst();
                int count = c.getInt(0);
                return count > 0 ? true : false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(c != null){
                c.close();
            }
        }
        // Reached only when the query throws or returns a null cursor.
        return false;
    }

    public boolean deleteFavoriteById(long id){

        try {
            // The id is turned into a string to bind it as a selection argument. The result is
            // true only when at least one row was removed; exceptions are swallowed and give
            // false.
            return db.delete(TABLE_FAVORITE, "_id = ?", new String[]{id + ""}) > 0;
        } catch (Exception e) {

        }
        return false;
    }

    public boolean deleteFavoriteByEntryId(String entryId){

        try {
            // Removes every row with this question_id, since the schema does not make question_id
            // unique.
            return db.delete(TABLE_FAVORITE, "question_id = ?", new String[]{entryId}) > 0;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * 查询所有的收藏.
     */
    public ArrayList<FavoriteExam> getFavoriteExams(){

        // Passing null selects the unfiltered branch of getFavoriteBySubjectName, so every
        // favorite is returned, newest first.
        return getFavoriteBySubjectName(null);
    }
    public FavoriteExam getFavoriteById(String questionId){
        // Stays null when no row matches or the query fails.
        FavoriteExam exam = null;
        Cursor c = null;
        try {
            // The column order fixes the indexes read below: options is index 5, subject name 6
            // and time 7. They are read out of order, so they must be kept in step with this list.
            c = db.rawQuery("SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM " + TABLE_FAVORITE + " "
                    + "WHERE question_id=?",
                    new String[]{questionId});
            // Only the first matching row is mapped, even when duplicates exist.
            if (c != null && c.moveToNext()){
                exam = new FavoriteExam();
                exam.id = c.getLong(0);
                exam.questionId = c.getString(1);
                exam.questionContent = c.getString(2);
                exam.category = c.getInt(3);
                exam.subjectId = c.getInt(4);
                exam.subjectName = c.getString(6);
                exam.favoriteTime = c.getLong(7);
                String options = c.getString(5);
                // A null or empty options string leaves exam.options unset. A string that fails to
                // parse is dropped silently, and the exam is still returned without options.
                if(!TextUtils.isEmpty(options)){
                    try{
                        JSONArray arrays = new JSONArray(options);
                        ArrayList<String> optionList = new ArrayList<String>();
                        for(int i = 0; i< arrays.length(); i++){
                            optionList.add(arrays.getString(i));
                        }
                        exam.options = optionList;
                    }catch (Exception e){

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(c != null){
                c.close();
            }
        }
        return exam;
    }
    /**
     * 查询特定科目的收藏.
     */
    public ArrayList<FavoriteExam> getFavoriteBySubjectName(String subjectName){

        // The result is null, not an empty list, when no rows match or an error occurs, so callers
        // must check for null.
        ArrayList<FavoriteExam> exams = null;
        Cursor c = null;
        try {
            // TextUtils.isEmpty treats null and "" the same, so both mean "all subjects".
            if(TextUtils.isEmpty(subjectName)){
                c = db.rawQuery("SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM "
                        + TABLE_FAVORITE +
                        " ORDER BY favorite_time DESC", null);
            }else{
                c = db.rawQuery("SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM "
                        + TABLE_FAVORITE +
                        " WHERE question_subject_name= ? ORDER BY favorite_time DESC",
                        new String[]{subjectName});
            }
            // The getCount check is what makes an empty result come back as null.
            if(c != null && c.getCount() > 0){
                exams = new ArrayList<FavoriteExam>();
                while (c.moveToNext()){
                    FavoriteExam exam = new FavoriteExam();
                    exam.id = c.getLong(0);
                    exam.questionId = c.getString(1);
                    exam.questionContent = c.getString(2);
                    exam.category = c.getInt(3);
                    exam.subjectId = c.getInt(4);
                    exam.subjectName = c.getString(6);
                    exam.favoriteTime = c.getLong(7);
                    String options = c.getString(5);
                    if(!TextUtils.isEmpty(options)){
                        try{
                            JSONArray arrays = new JSONArray(options);
                            ArrayList<String> optionList = new ArrayList<String>();
                            for(int i = 0; i< arrays.length(); i++){
                                optionList.add(arrays.getString(i));
                            }
                            exam.options = optionList;
                        }catch (Exception e){

                        }
                    }
                    // Each row is added even if its options failed to parse.
                    exams.add(exam);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(c != null){
                c.close();
            }
        }
        return exams;
    }

    /**
     * 分页查询收藏记录.
     */
    public ArrayList<FavoriteExam> getFavoriteByPage(String subjectName, int page, int pagesize){

        ArrayList<FavoriteExam> exams = null;
        Cursor c = null;
        try {
            // Pages are 1-based, and non-positive values fall back to page 1 with size 20.
            // Example: page 3 with pagesize 20 gives start (3-1)*20 = 40, so rows 41 to 60 in
            // newest-first order.
            if(page <= 0){
                page = 1;
            }
            if(pagesize <= 0){
                pagesize = 20;
            }
            int start = (page -1)*pagesize;
            if(TextUtils.isEmpty(subjectName)){
                c = db.rawQuery("SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM "
                        + TABLE_FAVORITE +
                        " ORDER BY favorite_time DESC LIMIT ?,?",
                        new String[]{start + "",pagesize + ""});
            }else{
                c = db.rawQuery("SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM "
                        + TABLE_FAVORITE +
                        " WHERE question_subject_name= ? ORDER BY favorite_time DESC LIMIT ?,?",
                        new String[]{subjectName,start + "",pagesize + ""});
            }
            // Same row mapping as getFavoriteBySubjectName; a page past the end returns null.
            if(c != null && c.getCount() > 0){
                exams = new ArrayList<FavoriteExam>();
                while (c.moveToNext()){
                    FavoriteExam exam = new FavoriteExam();
                    exam.id = c.getLong(0);
                    exam.questionId = c.getString(1);
                    exam.questionContent = c.getString(2);
                    exam.category = c.getInt(3);
                    exam.subjectId = c.getInt(4);
                    exam.subjectName = c.getString(6);
                    exam.favoriteTime = c.getLong(7);
                    String options = c.getString(5);
                    if(!TextUtils.isEmpty(options)){
                        try{
                            JSONArray arrays = new JSONArray(options);
                            ArrayList<String> optionList = new ArrayList<String>();
                            for(int i = 0; i< arrays.length(); i++){
                                optionList.add(arrays.getString(i));
                            }
                            exam.options = optionList;
                        }catch (Exception e){

                        }
                    }
                    exams.add(exam);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(c != null){
                c.close();
            }
        }
        return exams;
    }

    /**
     * 加载收藏记录.
     */
    public ArrayList<FavoriteExam> getFavorites(String subjectName, Long lastId, int limit){

        ArrayList<FavoriteExam> exams = null;
        Cursor c = null;
        try {
            // A non-positive limit falls back to 20.
            if(limit <= 0){
                limit = 20;
            }
            if(TextUtils.isEmpty(subjectName)){
                if(lastId == null){
                    c = db.rawQuery("SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM "
                            + TABLE_FAVORITE
                            + " ORDER BY favorite_time DESC LIMIT 0,?",
                            new String[]{limit + ""});
                }else{
                    // Example: lastId 50 and limit 20 return up to 20 rows whose _id is below 50,
                    // with the latest favorite_time first.
                    c = db.rawQuery("SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM "
                            + TABLE_FAVORITE
                            + " WHERE  _id < ? ORDER BY favorite_time DESC LIMIT 0,?",
                            new String[]{lastId + "", limit + ""});
                }

            }else{
                if(lastId == null){
                    c = db.rawQuery("SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM "
                            + TABLE_FAVORITE
                            + " WHERE question_subject_name= ? ORDER BY favorite_time DESC LIMIT 0,?",
                            new String[]{subjectName, limit + ""});
                }else{
                    // Both the subject filter and the id cutoff apply; the three arguments are
                    // bound in the order subject, lastId, limit.
                    c = db.rawQuery("SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM "
                            + TABLE_FAVORITE
                            + " WHERE question_subject_name= ? AND _id < ? ORDER BY favorite_time DESC LIMIT 0,?",
                            new String[]{subjectName, lastId + "", limit + ""});
                }

            }
            // Returns null when the batch is empty, which callers can take as the end of the list.
            if(c != null && c.getCount() > 0){
                exams = new ArrayList<FavoriteExam>();
                while (c.moveToNext()){
                    FavoriteExam exam = new FavoriteExam();
                    exam.id = c.getLong(0);
                    exam.questionId = c.getString(1);
                    exam.questionContent = c.getString(2);
                    exam.category = c.getInt(3);
                    exam.subjectId = c.getInt(4);
                    exam.subjectName = c.getString(6);
                    exam.favoriteTime = c.getLong(7);
                    String options = c.getString(5);
                    if(!TextUtils.isEmpty(options)){
                        try{
                            JSONArray arrays = new JSONArray(options);
                            ArrayList<String> optionList = new ArrayList<String>();
                            for(int i = 0; i< arrays.length(); i++){
                                optionList.add(arrays.getString(i));
                            }
                            exam.options = optionList;
                        }catch (Exception e){

                        }
                    }
                    exams.add(exam);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(c != null){
                c.close();
            }
        }

        return exams;
    }

    /**
     * Behaves like getFavorites(null, lastId, limit), with no subject filter.
     */
    public ArrayList<FavoriteExam> getFavorites(Long lastId, int limit){

        ArrayList<FavoriteExam> exams = null;
        Cursor c = null;
        try {
            if(limit <= 0){
                limit = 20;
            }
            if(lastId == null){
                c = db.rawQuery("SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM "
                        + TABLE_FAVORITE
                        + " ORDER BY favorite_time DESC LIMIT 0,?",
                        new String[]{limit + ""});
            }else{
                // lastId is bound as text through string concatenation; a null lastId takes the
                // branch above, so "null" is never bound here.
                c = db.rawQuery("SELECT _id,question_id,question_content,question_cate,question_subject,question_options,question_subject_name,favorite_time FROM "
                        + TABLE_FAVORITE
                        + " WHERE _id < ? ORDER BY favorite_time DESC LIMIT 0,?",
                        new String[]{lastId + "", limit + ""});
            }
            // Same null-when-empty contract as the other read methods.
            if(c != null && c.getCount() > 0){
                exams = new ArrayList<FavoriteExam>();
                while (c.moveToNext()){
                    FavoriteExam exam = new FavoriteExam();
                    exam.id = c.getLong(0);
                    exam.questionId = c.getString(1);
                    exam.questionContent = c.getString(2);
                    exam.category = c.getInt(3);
                    exam.subjectId = c.getInt(4);
                    exam.subjectName = c.getString(6);
                    exam.favoriteTime = c.getLong(7);
                    String options = c.getString(5);
                    if(!TextUtils.isEmpty(options)){
                        try{
                            JSONArray arrays = new JSONArray(options);
                            ArrayList<String> optionList = new ArrayList<String>();
                            for(int i = 0; i< arrays.length(); i++){
                                optionList.add(arrays.getString(i));
                            }
                            exam.options = optionList;
                        }catch (Exception e){

                        }
                    }
                    exams.add(exam);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(c != null){
                c.close();
            }
        }

        return exams;
    }

    /**
     * 添加收藏记录.
     */
    public boolean addFavoriteExam(FavoriteExam exam){

        // A null exam returns false without touching the database.
        if(exam != null){
            ContentValues cv = new ContentValues();
            // exam.id is not written, so SQLite assigns a new _id on each insert.
            cv.put("question_id",exam.questionId);
            cv.put("question_content",exam.questionContent);
            cv.put("question_cate",exam.category);
            cv.put("question_subject",exam.subjectId);
            cv.put("question_subject_name", exam.subjectName);
            // favorite_time is always the insert moment, and any value already in
            // exam.favoriteTime is ignored. This is what the DESC ordering in every read method
            // sorts on.
            cv.put("favorite_time", System.currentTimeMillis());
            // A null or empty option list leaves question_options NULL, which the readers treat as
            // "no options". Serialization errors are swallowed, and the row is still inserted
            // without options.
            if(exam.options != null
                    && exam.options.size() > 0){
                try {
                    JSONArray array = new JSONArray(exam.options);
                    String options = array.toString();
                    cv.put("question_options", options);
                } catch (Exception e) {

                }
            }
            // insert returns the new row id, or -1 on failure, so a value above 0 means success.
            // Nothing checks for an existing row with the same question_id, so callers that want
            // one row per question must check isFavorite first.
            return db.insert(TABLE_FAVORITE, null, cv) > 0;
        }
        return false;
    }


}
