/*
 * Stand-in for Smack's org.jivesoftware.smack.debugger.SmackDebugger (4.1.0-alpha snapshot, 2014).
 * A connection whose configuration has the debugger enabled makes one from the class named by the
 * system property "smack.debuggerClass" (constructor (XMPPConnection, Writer, Reader)) and then
 * reads and writes through it.
 */
package org.jivesoftware.smack.debugger;

import java.io.Reader;
import java.io.Writer;

import org.jivesoftware.smack.PacketListener;

public interface SmackDebugger {
    void userHasLogged(String user);

    Reader getReader();

    Writer getWriter();

    Reader newConnectionReader(Reader reader);

    Writer newConnectionWriter(Writer writer);

    /** Gets every incoming packet; may be null. */
    PacketListener getReaderListener();

    /** Gets every outgoing packet; may be null. */
    PacketListener getWriterListener();
}
