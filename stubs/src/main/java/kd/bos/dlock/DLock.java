package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the platform's distributed lock; one node, so an in-JVM lock per key. Closing
 * releases what this handle holds; a key's lock is dropped once no handle uses it.
 */
public class DLock implements AutoCloseable {

    private static final Map<String, Entry> locks = new HashMap<>();

    private final String key;
    private final Entry entry;
    private int holds;
    private boolean closed;

    private DLock(String key, Entry entry) {
        this.key = key;
        this.entry = entry;
    }

    public static DLock create(String key) {
        synchronized (locks) {
            Entry entry = locks.computeIfAbsent(key, k -> new Entry());
            entry.users++;
            return new DLock(key, entry);
        }
    }

    /**
     * Waits until the key's lock is free and takes it.
     */
    public void lock() {
        entry.lock.lock();
        holds++;
    }

    public void unlock() {
        if (holds > 0) {
            holds--;
            entry.lock.unlock();
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        while (holds > 0) {
            unlock();
        }
        synchronized (locks) {
            if (--entry.users == 0) {
                locks.remove(key);
            }
        }
    }

    private static class Entry {
        private final ReentrantLock lock = new ReentrantLock();
        private int users;
    }
}
