/*
 * Hands bytes from writers to a reader through a circular array. write appends at the tail and
 * grows the array rather than dropping bytes, while read drains from head and returns 0 instead of
 * waiting. Each method reads or changes head and length only inside synchronized(lock).
 */
package com.lorvano.terminal.terminal;

/**
 * Byte ring buffer with non-blocking reads. Capacity doubles on demand so writes
 * never drop bytes.
 */
public final class ByteQueue {
    private byte[] buf;
    private int head;
    private int length;
    private final Object lock = new Object();

    public ByteQueue(int capacity) { this.buf = new byte[capacity]; }

    /** Returns bytes read, 0 when the queue is empty. */
    public int read(byte[] dest, int offset, int len) {
        synchronized (lock) {
            if (length == 0) {
                return 0;
            }
            int want = Math.min(len, length);
            // Copies in at most two pieces because the queued bytes may wrap past the array end.
            // With an 8-byte array, head 6, length 4 and len 10: want is 4, first is 2 (indices
            // 6-7), the rest comes from 0-1, and head becomes (6+4)%8 = 2.
            int first = Math.min(want, buf.length - head);
            System.arraycopy(buf, head, dest, offset, first);
            if (want > first) {
                System.arraycopy(buf, 0, dest, offset + first, want - first);
            }
            head = (head + want) % buf.length;
            length -= want;
            lock.notifyAll();
            return want;
        }
    }

    public void write(byte[] src, int offset, int len) {
        synchronized (lock) {
            // The inner loop keeps doubling until everything fits, and the queued bytes are copied
            // unwrapped to index 0 so head can reset. Example: capacity 4, head 2, length 3,
            // writing 3 grows to 8 and appends at tail 3.
            while (length + len > buf.length) {
                byte[] bigger = new byte[buf.length * 2];
                while (length + len > bigger.length) bigger = new byte[bigger.length * 2];
                if (length > 0) {
                    int first = Math.min(length, buf.length - head);
                    System.arraycopy(buf, head, bigger, 0, first);
                    if (length > first) System.arraycopy(buf, 0, bigger, first, length - first);
                }
                buf = bigger;
                head = 0;
            }
            int tail = (head + length) % buf.length;
            int first = Math.min(len, buf.length - tail);
            System.arraycopy(src, offset, buf, tail, first);
            if (len > first) System.arraycopy(src, offset + first, buf, 0, len - first);
            length += len;
            lock.notifyAll();
        }
    }

    public int available() {
        synchronized (lock) { return length; }
    }

    public void clear() {
        synchronized (lock) { head = 0; length = 0; }
    }
}
