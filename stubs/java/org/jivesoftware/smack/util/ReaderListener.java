/*
 * Stand-in for Smack's org.jivesoftware.smack.util.ReaderListener (4.1.0-alpha snapshot, 2014).
 */
package org.jivesoftware.smack.util;

/** Told about every chunk an {@link ObservableReader} reads. */
public interface ReaderListener {
    void read(String str);
}
