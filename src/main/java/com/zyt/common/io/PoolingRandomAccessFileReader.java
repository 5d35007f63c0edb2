package com.zyt.common.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A read-only RandomAccessFile that carries a pool for the temporary buffers of its readers.
 */
public class PoolingRandomAccessFileReader extends RandomAccessFile {

    protected final ByteArrayPool mPool;

    public PoolingRandomAccessFileReader(String filename, ByteArrayPool pool) throws IOException {
        // Opens read-only; a missing file throws FileNotFoundException here.
        super(filename, "r");
        mPool = pool;
    }
}
