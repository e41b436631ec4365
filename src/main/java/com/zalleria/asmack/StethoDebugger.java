/*
 * Wraps an XMPP connection's reader and writer in observable streams so that every raw stanza is
 * logged and reported to Stetho's network inspector as a request/response pair, matched by the
 * stanza's id attribute. Each written stanza becomes an OkHttpInspectorRequest passed to
 * requestWillBeSent, and its url() label is stored in the static packetURLs map under that id.
 * Each read stanza that has an id becomes an OkHttpInspectorResponse, whose url() looks that label
 * up; the entry is removed once the response is reported. newConnectionReader and
 * newConnectionWriter move the same listeners onto fresh wrappers, and userHasLogged starts
 * connection-state logging.
 */
package com.zalleria.asmack;

import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.stetho.inspector.network.NetworkEventReporter;
import com.facebook.stetho.inspector.network.NetworkEventReporterImpl;
import com.zalleria.utils.ParseHelper;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.ObservableReader;
import org.jivesoftware.smack.util.ObservableWriter;
import org.jivesoftware.smack.util.ReaderListener;
import org.jivesoftware.smack.util.WriterListener;

/**
 * Allows Stetho debug to work properly
 */
@SuppressWarnings("unused")
public class StethoDebugger implements SmackDebugger {
	/*
	 * Parse Header Constants
	 */
	public static final int HOST_HEADER = 0;
	public static final int USER_HEADER = 1;
	public static final int CONNECTION_ID_HEADER = 2;

	/**
	 * Log the interpreted XML packets as well.
	 */
	public static boolean printInterpreted = false;
	/**
	 * Static, so all debugger instances share it. A label is put here when a stanza is written and
	 * removed when a stanza with the same id is read, so a written stanza that never gets a
	 * matching reply keeps its entry.
	 */
	private static Map<String, String> packetURLs = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * One reporter from Stetho's singleton getter; every request and response event below goes
	 * through it.
	 */
	private final NetworkEventReporter mEventReporter = NetworkEventReporterImpl.get();

	private int requestCounter = 0;
	private int responseCounter = 0;
	private XMPPConnection connection = null;
	private ReaderListener readerListener;
	private WriterListener writerListener;
	private PacketListener listener = null;
	private ConnectionListener connListener = null;

	private Writer writer;
	private Reader reader;

	/**
	 * createDebug wraps the streams at once, so getReader and getWriter already return the
	 * observable wrappers when construction ends.
	 */
	public StethoDebugger(XMPPConnection connection, Writer writer, Reader reader) {
		this.connection = connection;
		this.writer = writer;
		this.reader = reader;

		createDebug();
	}

	/**
	 * Creates the debug process, which is a collection of listeners for
	 * reading, writing and others
	 */
	private void createDebug() {
		// Create a special Reader that wraps the main Reader and reports data
		// to the log and Stetho.
		final ObservableReader debugReader = new ObservableReader(reader);
		readerListener = new ReaderListener() {
			public void read(String str) {
				Log.d("STETHO", "RCV (" + connection.getConnectionCounter() + "): " + str);

				// A stanza without an id attribute is only logged. A response is reported only
				// when an id is found, so that it can pair with the request written under the same
				// id.
				String requestId = ParseHelper.parseAttributeValueFromXML(str, "id");

				if (requestId != null) {
					NetworkEventReporter.InspectorResponse inspectorResponse = new OkHttpInspectorResponse(
							requestId, str);

					mEventReporter.responseHeadersReceived(inspectorResponse);
					// Both the raw and the encoded length are the character count of the stanza
					// string, not a byte count.
					mEventReporter.dataReceived(requestId, str.length(), str.length());
					mEventReporter.responseReadFinished(requestId);
					// Removal comes after the three reporter calls, so the response's url() can
					// still find the label stored for the matching request.
					packetURLs.remove(requestId);
				}

			}
		};
		debugReader.addReaderListener(readerListener);

		// Create a special Writer that wraps the main Writer and reports data
		// to the log and Stetho.
		final ObservableWriter debugWriter = new ObservableWriter(writer);
		writerListener = new WriterListener() {
			public void write(String str) {
				Log.d("STETHO", "SENT (" + connection.getConnectionCounter() + "): " + str);

				// Unlike the read side, every written stanza is reported, even when no id is found
				// and the id is null.
				String requestId = ParseHelper.parseAttributeValueFromXML(str, "id");

				NetworkEventReporter.InspectorRequest inspectorRequest = new OkHttpInspectorRequest(
						requestId, str, connection.getHost(), connection.getUser(), connection.getConnectionID());
				mEventReporter.requestWillBeSent(inspectorRequest);

				// Stores the label built from the stanza kind and its xmlns, so the later response
				// with the same id shows the same label.
				packetURLs.put(requestId, inspectorRequest.url());
			}
		};
		debugWriter.addWriterListener(writerListener);

		// Assign the reader/writer objects to use the debug versions. The
		// packet reader and writer will use the debug versions when they are
		// created.
		reader = debugReader;
		writer = debugWriter;

		// Create a listener that logs received packets when printInterpreted
		// is enabled.
		listener = new PacketListener() {
			public void processPacket(Packet packet) {
				if (printInterpreted)
					Log.d("STETHO", "RCV PKT (" + connection.getConnectionCounter() + "): " + packet.toXML());
			}
		};

		// Registered on the connection only in userHasLogged. Each callback logs one event, tagged
		// with the connection counter.
		connListener = new AbstractConnectionListener() {
			public void connectionClosed() {
				Log.d("STETHO", "Connection closed (" + connection.getConnectionCounter() + ")");
			}
			public void connectionClosedOnError(Exception e) {
				Log.d("STETHO", "Connection closed due to an exception ("
						+ connection.getConnectionCounter() + ")");
			}
			public void reconnectionFailed(Exception e) {
				Log.d("STETHO", "Reconnection failed due to an exception ("
						+ connection.getConnectionCounter() + ")");
			}
			public void reconnectionSuccessful() {
				Log.d("STETHO", "Connection reconnected (" + connection.getConnectionCounter() + ")");
			}
			public void reconnectingIn(int seconds) {
				Log.d("STETHO", "Connection (" + connection.getConnectionCounter() + ") will reconnect in " + seconds);
			}
		};
	}

	/**
	 * When a new connection is established, creates a new Debug process.
	 *
	 * @param reader
	 *            the new connection reader to debug
	 */
	public Reader newConnectionReader(Reader reader) {
		((ObservableReader) this.reader).removeReaderListener(readerListener);
		// The listener was just detached from the previous wrapper, so one listener instance never
		// observes two readers. The new wrapper around the given reader receives it and replaces
		// the field that getReader returns.
		ObservableReader debugReader = new ObservableReader(reader);
		debugReader.addReaderListener(readerListener);
		this.reader = debugReader;

		return this.reader;
	}

	/**
	 * When a new connection is established, creates a new Debug process.
	 *
	 * @param writer the new connection writer to debug
	 */
	public Writer newConnectionWriter(Writer writer) {
		((ObservableWriter) this.writer).removeWriterListener(writerListener);
		// Same steps as newConnectionReader: detach from the old wrapper, wrap the given writer,
		// attach the listener, replace the field.
		ObservableWriter debugWriter = new ObservableWriter(writer);
		debugWriter.addWriterListener(writerListener);
		this.writer = debugWriter;

		return this.writer;
	}

	/**
	 * Notification message saying that the user has succesfully logged into the
	 * server. Logs the login and starts listening to connection events.
	 *
	 * @param user
	 *            the logged in user
	 */
	public void userHasLogged(String user) {
		String title = "User logged (" + connection.getConnectionCounter() + "): " + user + "@"
				+ connection.getServiceName() + ":" + connection.getPort();
		Log.d("STETHO", title);

		// Connection-state logging starts only here, after login, not at construction.
		connection.addConnectionListener(connListener);
	}

	public Reader getReader() {
		return reader;
	}

	public Writer getWriter() {
		return writer;
	}

	/**
	 * Gives the packet listener for parsed incoming packets, which logs nothing unless
	 * printInterpreted is true.
	 */
	public PacketListener getReaderListener() {
		return listener;
	}

	public PacketListener getWriterListener() {
		// No packet listener is offered for outgoing packets; written stanzas are still reported
		// through the writer listener.
		return null;
	}

	// Currently returns the input unchanged.
	public static String prettyFormat(String input, int indent) {
		// The indent argument is never read.
		return input;
	}

	public static String prettyFormat(String input) {
		return prettyFormat(input, 2);
	}

	/**
	 * Name/value pair kept in a list, so the inspector can read headers by index in the order they
	 * were added.
	 */
	private static class StethoHeader {
		private String name;
		private String value;

		public StethoHeader(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Inspector view of a received stanza. It has a fixed 200 OK status and headers for read time,
	 * size, full body text, content type and length, in that order.
	 */
	private static class OkHttpInspectorResponse
			implements NetworkEventReporter.InspectorResponse {
		private final String mRequestId;
		private String body;
		/**
		 * Headers are held twice: the list keeps insertion order for index access, and the map
		 * serves lookup by name. headerCount uses the map's size, which matches the list because
		 * the constructor adds five distinct names.
		 */
		private Map<String, String> headerMap;
		private List<StethoHeader> headerList;
		private String type = "";
		private String query = "";

		public OkHttpInspectorResponse(String requestId, String data) {
			mRequestId = requestId;
			body = data;

			if (body == null)
				body = "";

			headerMap = new HashMap<>();
			headerList = new ArrayList<>();

			// Read time is the device's clock at construction, in the default locale's date-time
			// format.
			addHeader("response.readTime", SimpleDateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis())));
			// Both response.size and Content-Length are the raw stanza's length, taken before
			// reduceDataSize.
			addHeader("response.size", String.valueOf(data.length()));
			body = StethoDebugger.reduceDataSize(body);
			parseBody(body);
			addHeader("Body", prettyFormat(body));
			addHeader("Content-Type", "text/plain; charset=UTF-8");
			addHeader("Content-Length", String.valueOf(data.length()));
		}

		public String getBody() {
			return body;
		}

		private void parseBody(String body) {
			type = ParseHelper.parseAttributeValueFromXML(body, "type");
			query = ParseHelper.parseAttributeValueFromXML(body, "xmlns");
		}

		@Override
		public String requestId() {
			return mRequestId;
		}

		@Override
		public String url() {
			// Gives the label stored when the request with this id was written. Map.get returns
			// null when no such request was recorded or its entry is already gone.
			return packetURLs.get(this.requestId());
		}

		@Override
		public int statusCode() {
			return 200;
		}

		@Override
		public String reasonPhrase() {
			return "OK";
		}

		@Override
		public boolean connectionReused() {
			return false;
		}

		@Override
		public int connectionId() {
			return -1;
		}

		@Override
		public boolean fromDiskCache() {
			return false;
		}

		@Override
		public int headerCount() {
			return headerMap.size();
		}

		@Override
		public String headerName(int index) {
			// The index follows the order of the addHeader calls, so index 2 is the Body header.
			return headerList.get(index).getName();
		}

		@Override
		public String headerValue(int index) {
			return headerList.get(index).getValue();
		}

		@Nullable
		@Override
		public String firstHeaderValue(String name) {
			return headerMap.get(name);
		}

		private void addHeader(String name, String value) {
			headerList.add(new StethoHeader(name, value));
			headerMap.put(name, value);
		}
	}

	/**
	 * Inspector view of a written stanza. Its headers are host, user, connectionID and
	 * request.size, in that order, and its method is the stanza's type attribute.
	 */
	private static class OkHttpInspectorRequest
			implements NetworkEventReporter.InspectorRequest {
		private final String mRequestId;
		private String body;
		private Map<String, String> headerMap;
		private List<StethoHeader> headerList;
		private String host = "";
		private String user = "";
		private String connectionID = "";
		private String type = "";
		private String query = "";


		/**
		 * Null data becomes an empty string, so request.size is then 0 and url() returns an empty
		 * label.
		 */
		OkHttpInspectorRequest(String requestId, String data, String host, String user, String connectionID) {
			if (data == null)
				data = "";

			mRequestId = requestId;
			body = data;
			this.host = host;
			this.user = user;
			this.connectionID = connectionID;

			headerMap = new HashMap<String, String>();
			headerList = new ArrayList<>();
			addHeader("host", host);
			addHeader("user", user);
			addHeader("connectionID", connectionID);
			addHeader("request.size", String.valueOf(data.length()));
			body = StethoDebugger.reduceDataSize(body);
			parseBody(body);
		}

		private void parseBody(String body) {
			type = ParseHelper.parseAttributeValueFromXML(body, "type");
			query = ParseHelper.parseAttributeValueFromXML(body, "xmlns");
		}

		@Override
		public String id() {
			return mRequestId;
		}

		@Override
		public String friendlyName() {
			return null;
		}

		@Override
		public Integer friendlyNameExtra() {
			return null;
		}

		@Override
		public String url() {
			String type = "UNKNOWN";
			String cuttedQuery;
			if (body == null || body.length() == 0)
				return "";
			else {
				// Only bodies that begin exactly with "<iq", "<presence" or "<message" are
				// recognised; anything else, including text with leading whitespace, stays
				// "UNKNOWN".
				if (body.startsWith("<iq")) {
					type = "IQ";
				} else if (body.startsWith("<presence")) {
					type = "PRESENCE";
				} else if (body.startsWith("<message")) {
					type = "MESSAGE";
				}
				cuttedQuery = query;

				if (query != null) {
					if (query.contains("http://jabber.org/"))
						cuttedQuery = query.substring("http://jabber.org/".length());

					if (cuttedQuery.contains("/"))
						cuttedQuery = cuttedQuery.replaceAll("/", ":");
				}
			}
			return type + " [" + cuttedQuery + "]";
		}

		@Override
		public String method() {
			return type;
		}

		@Override
		public byte[] body() throws IOException {
			// Encodes the unchanged stanza text with the platform's default charset.
			return StethoDebugger.prettyFormat(body).getBytes();
		}

		@Override
		public int headerCount() {
			// The four header names added in the constructor are distinct, so the map's size
			// equals the list's.
			return headerMap.size();
		}

		@Override
		public String headerName(int index) {
			return headerList.get(index).getName();
		}

		@Override
		public String headerValue(int index) {
			return headerList.get(index).getValue();
		}

		@Nullable
		@Override
		public String firstHeaderValue(String name) {
			return headerMap.get(name);
		}

		private void addHeader(String name, String value) {
			headerList.add(new StethoHeader(name, value));
			headerMap.put(name, value);
		}

		/**
		 * @return the type
		 */
		public String getType() {
			return type;
		}
	}

	// Currently returns the body unchanged.
	private static String reduceDataSize(String body) {
		return body;
	}
}
