package com.android.volley;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers cached by a RequestQueue. Entries stay in memory (the most recently used ones) for the
 * queue's lifetime and, unless put in memory only, are also written to one file each under the
 * root directory, so they outlive the process.
 */
public class Cache {

    /**
     * Cap on entries held in memory; older ones stay on disk only.
     */
    private static final int MAX_MEMORY_ENTRIES = 64;

    public static class Entry {
        public byte[] data;
        public Map<String, String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        /** Time in ms since the epoch after which the entry is stale. */
        public long ttl;

        public boolean isExpired() {
            return ttl < System.currentTimeMillis();
        }
    }

    private final File mRootDirectory;
    /**
     * Access order makes this an LRU map: each get or put moves the key to the end, and the least
     * recently used entry is dropped once there are more than 64.
     */
    private final Map<String, Entry> mEntries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
            return size() > MAX_MEMORY_ENTRIES;
        }
    };

    /**
     * A null root keeps everything in memory.
     */
    public Cache(File rootDirectory) {
        mRootDirectory = rootDirectory;
    }

    /**
     * Expired entries are returned too; the caller decides by isExpired. A hit on disk is promoted
     * into memory.
     */
    public synchronized Entry get(String key) {
        Entry entry = mEntries.get(key);
        if (entry == null && mRootDirectory != null) {
            entry = read(key);
            if (entry != null) {
                mEntries.put(key, entry);
            }
        }
        return entry;
    }

    /**
     * The memory entry is always replaced; the disk file is rewritten only when the cache has a
     * root and the put is not in-memory.
     */
    public synchronized void put(String key, Entry entry, boolean inMemory) {
        mEntries.put(key, entry);
        if (!inMemory && mRootDirectory != null) {
            write(key, entry);
        }
    }

    private File getFile(String key) {
        // The file name is the key's hash in hex, e.g. "a" (hash 97) gives "61". Different keys
        // can share a file, so the key is stored inside it.
        return new File(mRootDirectory, Integer.toHexString(key.hashCode()));
    }

    /**
     * File layout: key, ttl, header count, header name/value pairs, body length, body.
     */
    private void write(String key, Entry entry) {
        mRootDirectory.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(getFile(key))))) {
            out.writeUTF(key);
            out.writeLong(entry.ttl);
            out.writeInt(entry.responseHeaders.size());
            for (Map.Entry<String, String> header : entry.responseHeaders.entrySet()) {
                out.writeUTF(header.getKey());
                out.writeUTF(header.getValue());
            }
            out.writeInt(entry.data.length);
            out.write(entry.data);
        } catch (IOException e) {
            // Drops a half-written file so a later read finds none.
            getFile(key).delete();
        }
    }

    private Entry read(String key) {
        File file = getFile(key);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (!key.equals(in.readUTF())) {
                // Another key with the same hash owns this file.
                return null;
            }
            Entry entry = new Entry();
            entry.ttl = in.readLong();
            for (int i = in.readInt(); i > 0; i--) {
                entry.responseHeaders.put(in.readUTF(), in.readUTF());
            }
            entry.data = new byte[in.readInt()];
            in.readFully(entry.data);
            return entry;
        } catch (IOException e) {
            // Corrupt or truncated files are removed and count as a miss.
            file.delete();
            return null;
        }
    }
}
