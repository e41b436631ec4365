/*
 * Stand-in for Smack's org.jivesoftware.smack.util.WriterListener (4.1.0-alpha snapshot, 2014).
 */
package org.jivesoftware.smack.util;

/** Told about every chunk written to an {@link ObservableWriter}. */
public interface WriterListener {
    void write(String str);
}
