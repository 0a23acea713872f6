/*
 * Wraps another input stream, forwards every call to it, and keeps a running total of bytes
 * consumed through read and skip, which hasRead returns. Mark and reset are passed straight
 * through without changing the total, so after a reset the count still includes bytes that will be
 * read again.
 */
package priv.tb.magi.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * a stream count the read in bytes
 */
public class CountingInputStream extends InputStream {

    private final InputStream real;
    private long readin;

    public CountingInputStream(InputStream in) {
        real = in;
        readin = 0;
    }

    /**
     * read in size
     */
    public long hasRead() {
        return readin;
    }


    @Override
    public int available() throws IOException {
        return real.available();
    }

    @Override
    public void close() throws IOException {
        real.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        real.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return real.markSupported();
    }

    @Override
    public int read() throws IOException {
        int in = real.read();
        // A return of -1 marks end of stream and adds nothing to the count.
        if(in >= 0) {
            readin ++;
        }
        return in;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int in = real.read(buffer);
        if(in > 0) {
            readin += in;
        }
        return in;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int in = real.read(buffer, byteOffset, byteCount);
        if(in > 0) {
            readin += in;
        }
        return in;
    }

    @Override
    public synchronized void reset() throws IOException {
        real.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long skip = real.skip(byteCount);
        // The count grows by what the wrapped stream reports as skipped, not by the amount
        // requested.
        readin += skip;
        return skip;
    }
}
