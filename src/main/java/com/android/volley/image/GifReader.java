package com.android.volley.image;

import com.zyt.common.io.ByteArrayPool;
import com.zyt.common.io.PoolingRandomAccessFileReader;

import java.io.IOException;

/**
 * A reader for the signature, color tables and data blocks of a GIF file.
 *
 */
class GifReader extends PoolingRandomAccessFileReader {
    public GifReader(String filename, ByteArrayPool pool) throws IOException {
        super(filename, pool);
    }

    boolean checkSignature() throws IOException {
        return readAndEquals(3, "GIF");
    }

    void readColorTable(int[] colors, int count) throws IOException {
        // A count of n gives 2^(n+1) entries, so 7 gives 256; colors must hold at least that many.
        int size = 1<<(count+1);
        for (int i=0; i<size; i++) {
            // The final 0xff000000 assigns an alpha value of 0xff == 255 == fully opaque
            colors[i] = 0xff000000 | readUnsignedByte()<<16 | readUnsignedByte()<<8 | readUnsignedByte();
        }
    }

    boolean readAndEquals(int length, String compare) throws IOException {
        byte[] buf = mPool.getBuf(length);
        // A short read counts as a mismatch.
        boolean equals = read(buf) == length;
        if (equals) {
            for (int i=0; i<length; ++i) {
                if (buf[i] != compare.charAt(i)) {
                    equals = false;
                    break;
                }
            }
        }
        // The buffer goes back to the pool on both outcomes.
        mPool.returnBuf(buf);
        return equals;
    }

    /**
     * Each sub-block begins with its length byte; a zero length ends the chain. A file that ends
     * before it throws EOFException.
     */
    void skipBlocks() throws IOException {
        while (true) {
            int blockSize = readUnsignedByte();
            if (blockSize == 0) {
                break;
            } else {
                skipBytes(blockSize);
            }
        }
    }
}
