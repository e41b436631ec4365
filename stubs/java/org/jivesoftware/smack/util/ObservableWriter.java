/*
 * Stand-in for Smack's org.jivesoftware.smack.util.ObservableWriter (4.1.0-alpha snapshot, 2014):
 * a Writer that tells its listeners what was written (used by debuggers).
 */
package org.jivesoftware.smack.util;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObservableWriter extends Writer {
    private final Writer wrappedWriter;
    private final List<WriterListener> listeners = new CopyOnWriteArrayList<WriterListener>();

    public ObservableWriter(Writer wrappedWriter) {
        this.wrappedWriter = wrappedWriter;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        wrappedWriter.write(cbuf, off, len);
        String str = new String(cbuf, off, len);
        for (WriterListener listener : listeners) {
            listener.write(str);
        }
    }

    @Override
    public void flush() throws IOException {
        wrappedWriter.flush();
    }

    @Override
    public void close() throws IOException {
        wrappedWriter.close();
    }

    public void addWriterListener(WriterListener writerListener) {
        if (writerListener != null && !listeners.contains(writerListener)) {
            listeners.add(writerListener);
        }
    }

    public void removeWriterListener(WriterListener writerListener) {
        listeners.remove(writerListener);
    }
}
