/*
 * Wraps a stream so that a caller can skip a fixed count of leading bytes without the wrapped
 * stream moving. skip() draws first from that count and, once it reaches zero, passes skips on to
 * the wrapped stream. Reads and close go straight to the wrapped stream and never touch the count.
 */
package studio.calbetor.app;

import java.io.IOException;
import java.io.InputStream;

final class SkippedPrefixInputStream extends InputStream {
    public final InputStream inputStream;
    /**
     * Only skip() counts this down; read() leaves it unchanged.
     */
    public long remainingBytesToSkip;

    public SkippedPrefixInputStream(long bytesToSkip, InputStream inputStream) {
        this.inputStream = inputStream;
        this.remainingBytesToSkip = bytesToSkip;
    }

    @Override // java.io.InputStream
    public final int available() throws IOException {
        // The sum is done in long, so it can't overflow. For example, 3,000,000,000 plus 10
        // exceeds Integer.MAX_VALUE, and the method reports 0.
        long available = this.remainingBytesToSkip + this.inputStream.available();
        if (available > Integer.MAX_VALUE) {
            return 0;
        }
        return (int) available;
    }

    @Override // java.io.InputStream
    public final void close() throws IOException {
        this.inputStream.close();
    }

    @Override // java.io.InputStream
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        return this.inputStream.read(buffer, offset, length);
    }

    @Override // java.io.InputStream
    public final int read() throws IOException {
        return this.inputStream.read();
    }

    // The prefix is reported as skipped without consuming the underlying stream
    @Override // java.io.InputStream
    public final long skip(long n) throws IOException {
        if (n <= 0) {
            return 0L;
        } else if (this.remainingBytesToSkip == 0) {
            return this.inputStream.skip(n);
        } else {
            long intMax = Integer.MAX_VALUE;
            // Each call is capped by n, the remaining count and Integer.MAX_VALUE. For example,
            // with 100 left, skip(250) returns 100, and the next skip goes to the wrapped stream.
            long min = Math.min(n, Math.min(this.remainingBytesToSkip, intMax));
            this.remainingBytesToSkip -= min;
            return min;
        }
    }
}
