package com.zyt.common.io;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps returned byte arrays for reuse, up to a total size. getBuf hands back a kept array of
 * exactly the asked length, or a new one.
 */
public class ByteArrayPool {

    private final List<byte[]> mBuffers = new ArrayList<byte[]>();
    private final int mSizeLimit;
    private int mCurrentSize;

    public ByteArrayPool(int sizeLimit) {
        mSizeLimit = sizeLimit;
    }

    public synchronized byte[] getBuf(int len) {
        // Linear scan; only an exact length match is reused, and a longer array is never cut down.
        for (int i = 0; i < mBuffers.size(); i++) {
            byte[] buf = mBuffers.get(i);
            if (buf.length == len) {
                mBuffers.remove(i);
                // mCurrentSize counts only the arrays held in the pool, so taking one out lowers
                // it.
                mCurrentSize -= len;
                return buf;
            }
        }
        return new byte[len];
    }

    /**
     * Keeps the array for reuse; the oldest arrays are dropped once the pool is over its limit.
     */
    public synchronized void returnBuf(byte[] buf) {
        // An array longer than the whole limit could never be kept, so it is not added.
        if (buf == null || buf.length > mSizeLimit) {
            return;
        }
        mBuffers.add(buf);
        mCurrentSize += buf.length;
        // Drops from the front, the longest held first; e.g. limit 100, holding 60 and 30,
        // returning 40 drops the 60 and leaves 70.
        while (mCurrentSize > mSizeLimit) {
            mCurrentSize -= mBuffers.remove(0).length;
        }
    }
}
