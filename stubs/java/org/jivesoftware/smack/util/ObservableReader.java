/*
 * Stand-in for Smack's org.jivesoftware.smack.util.ObservableReader (4.1.0-alpha snapshot, 2014):
 * a Reader that tells its listeners what it read (used by debuggers).
 */
package org.jivesoftware.smack.util;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Only reads and close reach the wrapped reader: ready() gives false and mark is unsupported here,
 * unlike Smack, which delegates both.
 */
public class ObservableReader extends Reader {
    private final Reader wrappedReader;
    private final List<ReaderListener> listeners = new CopyOnWriteArrayList<ReaderListener>();

    public ObservableReader(Reader wrappedReader) {
        this.wrappedReader = wrappedReader;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int count = wrappedReader.read(cbuf, off, len);
        if (count > 0) {
            String str = new String(cbuf, off, count);
            for (ReaderListener listener : listeners) {
                listener.read(str);
            }
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        wrappedReader.close();
    }

    public void addReaderListener(ReaderListener readerListener) {
        if (readerListener != null && !listeners.contains(readerListener)) {
            listeners.add(readerListener);
        }
    }

    public void removeReaderListener(ReaderListener readerListener) {
        listeners.remove(readerListener);
    }
}
