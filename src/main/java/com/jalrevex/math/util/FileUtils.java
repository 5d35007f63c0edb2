/*
 * Keeps the app's on-disk data in one directory tree and offers static helpers to read, write and
 * delete it. The tree lives on external storage when that is mounted and in the app's internal
 * cache otherwise, and each directory getter creates its folder before returning it. The tree
 * holds text caches for search results and details, history entries stored by Java serialization,
 * saved HTML pages named by the MD5 of their URL, and camera, crash and splash files. No state is
 * shared across calls; each method rebuilds its path from the getters on every call.
 */
package com.jalrevex.math.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.module.ExamEntry;
import com.zyt.common.util.Objects;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FileUtils {

    /**
     * Layout under the app dir: Cache holds Search, Detail, History and Images plus saved HTML and
     * the splash page, while Camera and crash sit directly beside Cache.
     */
    private static final String APP_DIR = "jingyoumath";
    private static final String CACHE_DIR = "Cache";
    private static final String SEARCH_DIR = "Search";
    private static final String DETAIL_DIR = "Detail";
    private static final String HISTORY_DIR = "History";
    private static final String IMAGE_DIR = "Images";

    private static final String ENTRY_CACHE_EXTENSION = ".entry";
    private static final String CAMERA_DIR = "Camera";
    private static final String CRASH_DIR = "crash";
    private static final String SPLASH_HTML_FILE = "splash.html";

    /**
     * Picks the storage root on each call, so a card mounted or removed between calls moves later
     * files to the other root without moving the earlier ones.
     */
    public static File getAppDir() {
        File dir;
        if (Objects.equals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState()))
            dir = new File(Environment.getExternalStorageDirectory(), APP_DIR);
        else
            dir = new File(JalrevexApplication.getInstance().getCacheDir(), APP_DIR);

        // mkdirs creates any missing parents as well; its result is ignored, so callers may get a
        // directory that could not be created.
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Each nested getter calls the one above it, so one call to a leaf getter such as getSearchDir
     * checks and creates the whole chain.
     */
    public static File getCacheDir() {
        File dir = new File(getAppDir(), CACHE_DIR);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static File getSearchDir() {
        File dir = new File(getCacheDir(), SEARCH_DIR);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static File getDetailDir() {
        File dir = new File(getCacheDir(), DETAIL_DIR);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static File getHistoryDir() {
        File dir = new File(getCacheDir(), HISTORY_DIR);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static File getImageDir() {
        File dir = new File(getCacheDir(), IMAGE_DIR);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Returns null when the file is absent, and an empty string when opening or reading fails
     * after the existence check.
     */
    public static String loadSearchData(String path) {

        File file = new File(getSearchDir(), path);
        if (file.exists()) {

            String content = "";
            try {
                InputStreamReader read = new InputStreamReader(new FileInputStream(file), "utf-8");// 考虑到编码格式
                BufferedReader bufferedReader = new BufferedReader(read);
                String lineTxt = null;
                StringBuffer buffer = new StringBuffer("");
                // readLine strips any line terminator and the loop then appends a single newline,
                // so "a\r\nb" comes back as "a\nb\n" and a final newline is always present.
                while ((lineTxt = bufferedReader.readLine()) != null) {
                    buffer.append(lineTxt);
                    buffer.append("\n");
                }
                content = buffer.toString();
                read.close();
                bufferedReader.close();

            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return content;

        }

        return null;

    }

    /**
     * Appends UTF-8 bytes to the end of the file and creates it if needed; nothing is added
     * between calls, so callers supply their own separators.
     */
    public static void appendSearchData(String path, String data) {
        if (TextUtils.isEmpty(data))
            return;

        File file = new File(getSearchDir(), path);

        try {
            OutputStream out = new FileOutputStream(file, true);
            out.write(data.getBytes("UTF-8"));
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }





    /**
     * Write-once: an existing detail file is kept unchanged and the new info is dropped, as is an
     * empty or null info.
     */
    public static void saveDetailInfo(String path, String info) {
        File file = new File(getDetailDir(), path);
        if (file.exists())
            return;

        if (TextUtils.isEmpty(info))
            return;

        try {
            OutputStream out = new FileOutputStream(file);
            out.write(info.getBytes("UTF-8"));
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads in the same way as loadSearchData: null for a missing file, "" on read failure, and
     * every line ends with a newline.
     */
    public static String getDetailInfo(String path) {
        File file = new File(getDetailDir(), path);
        if (file.exists()) {

            String content = "";
            try {
                InputStreamReader read = new InputStreamReader(new FileInputStream(file), "utf-8");// 考虑到编码格式
                BufferedReader bufferedReader = new BufferedReader(read);
                String lineTxt = null;
                StringBuffer buffer = new StringBuffer("");
                while ((lineTxt = bufferedReader.readLine()) != null) {
                    buffer.append(lineTxt);
                    buffer.append("\n");
                }
                content = buffer.toString();
                read.close();
                bufferedReader.close();

            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return content;
        }

        return null;
    }



    /**
     * Checks only for History/<id>.entry; it does not check that the file can be deserialized.
     */
    public static boolean entryFileExist(String id) {
        try {
            boolean exist = false;
            File dir = getHistoryDir();
            if (!dir.exists())
                return exist;

            File fi = new File(dir, id + ENTRY_CACHE_EXTENSION);
            if (fi.exists())
                exist = true;
            return exist;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true only when writeObject completes; it returns false for a null entry, a null or
     * empty ID, an existing file or a write error, and it never overwrites an existing entry.
     */
    public static boolean saveEntryToHistoryFile(ExamEntry entry) {
        boolean result = false;
        String fn;
        File f;
        if (entry == null || entry.getID() == null || "".equals(entry.getID()))
            return result;

        fn = entry.getID() + ENTRY_CACHE_EXTENSION;
        f = new File(getHistoryDir(), fn);
        if (f.exists())
            return result;


        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            fos = new FileOutputStream(f);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(entry);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (Exception e) {
                }

            if (oos != null)
                try {
                    oos.close();
                } catch (Exception e) {
                }
        }

        return result;
    }

    /**
     * Reads a history entry file. The files lie in shared storage, so only the classes an ExamEntry
     * holds (MathSearcher.getEntryFromJson) are read.
     */
    private static class EntryInputStream extends ObjectInputStream {
        EntryInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // Any class in the stream outside these three, including one nested in a field, fails
            // with InvalidClassException before it is loaded, and the whole read fails with it.
            String name = desc.getName();
            if (!name.equals(ExamEntry.class.getName()) && !name.equals(ArrayList.class.getName())
                    && !name.equals(Hashtable.class.getName()))
                throw new InvalidClassException(name, "not in a history entry");
            return super.resolveClass(desc);
        }
    }

    /**
     * Returns every History file ending in .entry that deserializes; list order comes from the
     * file system and is not sorted.
     */
    public static List<ExamEntry> loadHistoryEntries() {
        List<ExamEntry> data = new ArrayList<ExamEntry>();

        String[] fileNames;
        File historyDir;
        File f;

        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try {
            historyDir = getHistoryDir();
            if (!historyDir.exists())
                return data;

            fileNames = historyDir.list();
            for (int i = 0; i < fileNames.length; i++) {
                // Files without the extension, such as leftovers from other code, are ignored
                // rather than read.
                if (!fileNames[i].endsWith(ENTRY_CACHE_EXTENSION))
                    continue;


                f = new File(historyDir, fileNames[i]);
                try {
                    fis = new FileInputStream(f);
                    ois = new EntryInputStream(fis);

                    data.add((ExamEntry) ois.readObject());
                } catch (Exception e) {
                    // A corrupt or foreign file is skipped; the other entries still load.
                    e.printStackTrace();
                } finally {
                    if (fis != null)
                        fis.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null)
                try {
                    fis.close();
                } catch (Exception e) {
                }
            if (ois != null)
                try {
                    ois.close();
                } catch (Exception e) {
                }
        }

        return data;
    }

    /**
     * Returns null when the file is missing, cannot be read, or holds a class outside the allowed
     * set.
     */
    public static ExamEntry loadHistoryEntry(String id) {
        ExamEntry entry = null;

        File historyDir;
        File f;

        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try {
            historyDir = getHistoryDir();
            if (!historyDir.exists())
                return entry;

            f = new File(historyDir, id + ENTRY_CACHE_EXTENSION);
            fis = new FileInputStream(f);
            ois = new EntryInputStream(fis);

            entry = (ExamEntry) ois.readObject();
        } catch (Exception e) {
            entry = null;
            e.printStackTrace();
        } finally {
            if (fis != null)
                try {
                    fis.close();
                } catch (Exception e) {
                }
            if (ois != null)
                try {
                    ois.close();
                } catch (Exception e) {
                }
        }

        return entry;
    }




    /**
     * The path is relative to the Search directory; the delete result is ignored.
     */
    public static void deleteSearchFile(String path) {
        File file = new File(getSearchDir(), path);
        if (file.exists())
            file.delete();

    }

    /**
     * The path is relative to the Cache root, not one of its subfolders; the favourite-HTML delete
     * uses this.
     */
    public static void deleteCacheFile(String path) {
        File file = new File(getCacheDir(), path);
        if (file.exists())
            file.delete();

    }

    @SuppressLint("NewApi")
    public static String getFilePathFromUri(Uri uri, Context c) {
        String path = null;
        String oPath = uri.toString();
        if (uri.getScheme().compareTo("file") == 0)
            path = oPath.replace("file://", "");
        else {
            Cursor cursor = null;
            try {
                // Will return "image:x*"
                if (Build.VERSION.SDK_INT >= 19 &&
                        DocumentsContract.isDocumentUri(c, uri)) {
                    String wholeID = DocumentsContract.getDocumentId(uri);
                    // Keeps the part after the first colon: a document ID "image:42" gives "42",
                    // and an ID with no colon is kept whole because indexOf returns -1.
                    String id = wholeID.substring(wholeID.indexOf(':') + 1);
                    String[] column = {MediaStore.Images.Media.DATA};
                    String sel = MediaStore.Images.Media._ID + "=?";

                    // Only image documents are rows of the images table; others keep the uri.
                    if (wholeID.startsWith("image:"))
                        cursor = c.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                column, sel, new String[]{id}, null);
                    // A cursor with no row, or a document that is not an image, leaves path as the
                    // original Uri string.
                    if (cursor != null && cursor.moveToFirst())
                        path = cursor.getString(cursor.getColumnIndex(column[0]));
                    else
                        path = oPath;
                } else {
                    // For other content Uris, asks the provider itself for its DATA column.
                    String[] proj = {MediaStore.MediaColumns.DATA};
                    cursor = c.getContentResolver().query(uri, proj, null, null, null);
                    if (cursor != null && cursor.moveToFirst())
                        path = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    else
                        path = oPath;

                }
            } finally {
                // The cursor is closed whichever branch opened it, including when a query or read
                // throws.
                if (cursor != null)
                    cursor.close();
            }
        }

        return path;
    }




    public static File getCameraDir() {
        File dir = new File(getAppDir(), CAMERA_DIR);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static String getCameraPath() {
        return getCameraDir().getAbsolutePath();
    }

    /**
     * Output file of a photo taken for a web page's file input (WebActivity).
     */
    public static File getCaptureFile() {
        // Every call returns the same file name, so each new capture replaces the last one.
        return new File(getCameraDir(), "web_capture.jpg");
    }

    public static File getCrashDir() {
        File dir = new File(getAppDir(), CRASH_DIR);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Deletes only the direct children; a subdirectory that still holds files is not removed,
     * because File.delete fails on a non-empty directory, and errors are swallowed.
     */
    public static void clearDir(File dir) {
        if (dir == null || !dir.exists())
            return;

        File[] files;
        try {
            files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears the directory getPhotoDirectory picks, so it empties whichever root is active at the
     * moment of the call.
     */
    public static void clearImgcache() {
        File dir = getPhotoDirectory(JalrevexApplication.getInstance());
        if (dir == null || !dir.exists())
            return;

        File[] files;
        try {
            files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns null for a null or missing file or on any read error; otherwise the text comes with
     * one newline after every line.
     */
    public static String getFileTextData(File file) {
        String str = null;

        InputStreamReader reader = null;
        BufferedReader bufferedReader = null;
        try {
            if (file != null && file.exists()) {
                reader = new InputStreamReader(new FileInputStream(file), "utf-8");
                bufferedReader = new BufferedReader(reader);

                StringBuffer buffer = new StringBuffer("");
                String lineTxt;
                while ((lineTxt = bufferedReader.readLine()) != null) {
                    buffer.append(lineTxt);
                    buffer.append("\n");
                }
                str = buffer.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return str;
    }

    /**
     * Skips a null file or text, and removes the old file before writing; a write that fails
     * leaves a missing or partial file and reports nothing.
     */
    public static void saveFileTextData(File file, String str) {
        OutputStream out = null;

        if (file == null || str == null)
            return;

        if (file.exists())
            file.delete();

        try {
            out = new FileOutputStream(file);
            out.write(str.getBytes("UTF-8"));
            out.flush();
        } catch (Exception e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * getCacheDir has already tried to create the folder, so this returns null only when that
     * creation failed.
     */
    public static File getSplashImageFile() {
        File dir = getCacheDir();
        if (!dir.exists())
            return null;

        return new File(dir, SPLASH_HTML_FILE);
    }

    /**
     * Gives "" when the folder is unavailable but null when the file is missing or unreadable, so
     * callers meet two empty cases.
     */
    public static String getSplashHtml() {
        File dir = getCacheDir();
        if (!dir.exists())
            return "";

        File file = new File(dir, SPLASH_HTML_FILE);
        return getFileTextData(file);
    }

    public static void saveSplashHtml(String html) {
        File dir = getCacheDir();
        if (!dir.exists())
            return;

        File file = new File(dir, SPLASH_HTML_FILE);
        saveFileTextData(file, html);
    }

    /**
     * Rewrites link hrefs only when the page holds the given image src prefix, turning
     * href="/x.css" into the same path under a fixed absolute host.
     */
    public static void saveFavoArticleHtml(String html, String url) {
        if (html.contains("src=\"http://www.leleketang.com"))
            html = html.replaceAll("link href=\"", "link href=\"http://a.leleketang.com");

        saveFavoHtml(html, url);
    }

    public static void saveFavoMathHtml(String html, String url) {
        // Point stylesheets at local assets and relative image links at an absolute host
        html = html.replace("http://jyweb.qiniudn.com/css/searchofficial.css",
                "file:///android_asset/searchofficial.css\" type=\"text/css");
        html = html.replace("/css/mobile-main.css", "file:///android_asset/favicon.css\" type=\"text/css");
        html = html
                .replace("img alt=\"菁优网\" src=\"/redirect/quiz",
                        "img alt=\"菁优网\" src=\"http://www.homework-site.example/img");

        saveFavoHtml(html, url);
    }

    /**
     * The file name is the URL's MD5 in hex plus ".html", so saving the same URL again replaces
     * the earlier page and different URLs never share a name unless their digests collide.
     */
    public static void saveFavoHtml(String html, String url) {
        String md5 = Str2MD5(url);
        File dir = getCacheDir();
        if (!dir.exists())
            return;

        File file = new File(dir, md5 + ".html");
        saveFileTextData(file, html);
    }

    /**
     * Finds the page through the same digest as saveFavoHtml, so the URL must match exactly,
     * character for character.
     */
    public static String getFavoHtmlByUrl(String url) {
        String md5 = Str2MD5(url);
        File dir = getCacheDir();
        if (!dir.exists())
            return "";

        File file = new File(dir, md5 + ".html");
        return getFileTextData(file);
    }

    /**
     * Targets the same Cache-root file name that saveFavoHtml writes.
     */
    public static void deleteFavoHtmlByUrl(String url) {
        String md5 = Str2MD5(url);
        deleteCacheFile(md5 + ".html");
    }

    /**
     * With storage mounted this is the Camera folder under the app dir; otherwise it is Camera
     * under the given context's cache, made with mkdir, because its parent already exists.
     */
    public static File getPhotoDirectory(Context context) {
        File file;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = getCameraDir();
        } else {
            file = new File(context.getCacheDir(), CAMERA_DIR);
            if (!file.exists())
                file.mkdir();
        }
        return file;
    }

    /**
     * Sums file sizes under f recursively and leaves out names ending in "crop.jpg": a.jpg of 100
     * bytes plus a_crop.jpg of 50 bytes gives 100.
     */
    public static long getUnCropImgSize(File f) {
        long size = 0;
        File flist[] = f.listFiles();
        for (File file : flist) {
            if (file.isDirectory())
                size = size + getUnCropImgSize(file);
            else if (!file.getName().endsWith("crop.jpg"))
                size = size + file.length();
        }
        return size;
    }

    /**
     * Hashes the string's bytes in the platform default charset and renders the 16-byte digest as
     * 32 lowercase hex characters.
     */
    public static String Str2MD5(String str) {
        String reStr = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes());
            byte[] bytes = md5.digest();
            StringBuffer stringBuffer = new StringBuffer("");
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i];
                // Java bytes are signed, so adding 256 maps them to 0..255: byte -1 becomes 255,
                // giving "ff".
                if (b < 0)
                    b += 256;

                // Pads single-digit values so that every byte takes two characters: 10 gives "0a"
                // and not "a".
                if (b < 16)
                    stringBuffer.append("0");
                stringBuffer.append(Integer.toHexString(b));
            }
            reStr = stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
        }

        return reStr;
    }
}
