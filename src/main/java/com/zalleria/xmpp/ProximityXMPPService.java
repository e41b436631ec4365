/*
 * Runs an Android service that owns one Smack XMPP connection, driven from its own Looper thread,
 * and routes outgoing work to that connection. Callers get a handler from getAnyHandler or
 * getAuthenticatedHandler. When the connection is ready (and authenticated, for the second getter)
 * they get the XMPP thread's handler; otherwise they get a queuing handler that keeps copies of
 * their messages. The connection listener moves the binder's status through authenticating and
 * connected, and at each step drains the matching queue into the XMPP thread handler.
 * startXMPPThread spawns the thread, which builds the connection, connects and then loops,
 * handling later reconnect, rebuild and destroy messages. The connection, handlers, Dao and thread
 * are static, so later service instances share and reuse them.
 */
package com.zalleria.xmpp;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.SSLCertificateSocketFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zalleria.QueuingHandler;
import com.zalleria.R;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.utils.BaseProximityUtils;
import com.zalleria.ui.utils.StateManagerLoader;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AnalyticsUtils;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XPacket;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.sasl.packet.SaslStanzas;
import org.jivesoftware.smack.tcp.FastStartXMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * Service that holds the xmpp connection routines
 * 
 */
public class ProximityXMPPService extends Service {
	/**
	 * Message "what" codes handled by buildXMPPHandler: the two non-negative codes send a Bundle
	 * payload through the Dao, and the negative codes control the connection.
	 */
	public static final int SEND_STANDARD_SAVED_MESSAGE = 0;
	public static final int SEND_STANDARD_OTHER_PACKET = 1;
	public static final int DISCONNECT = -1;
	public static final int RECONNECT = -2;
	public static final int ONDESTROY = -3;
	public static final int RECONNECT_PLUS_REBUILD_CONNECTION = -4;
	public static final String TAG = "ProximityXMPPService";

	/**
	 * Status values stored through binder.setConnectionStatus; login only calls conn.login while
	 * the status is CONNECTION_INFO_AUTHENTICATING.
	 */
	public static final int CONNECTION_INFO_DISCONNECTED = 0;
	public static final int CONNECTION_INFO_CONNECTING = 1;
	public static final int CONNECTION_INFO_AUTHENTICATING = 2;
	public static final int CONNECTION_INFO_CONNECTED = 3;
	public static final int CONNECTION_INFO_AUTHENTICATION_FAILED = 4;

	/**
	 * Static so a newly created service instance finds the running thread, connection and queues;
	 * the constructor passes the old queue handlers to buildMessageQueuingHandler so pending
	 * messages carry over.
	 */
	static QueuingHandler xmppThreadHandler;
	static QueuingHandler authenticatedMessageQueuingHandler;
	static QueuingHandler unauthenticatedMessageQueuingHandler;
	static AbstractXMPPConnection conn;
	static Dao dao;
	static Thread xmppThread;
	/**
	 * While true, both handler getters return a queue even when connected; it is cleared when the
	 * app is in the foreground or when a held queue is released.
	 */
	private boolean holdAllMessages = false;
	private boolean isConnecting = false; // This is true while a connect attempt is running

	/**
	 * Attached to the connection in buildConnection, both for a new connection and when an
	 * existing one is reset.
	 */
	private ConnectionListener connectionListener = new ConnectionListener() {

		@Override
		public void connected(XMPPConnection connection) {
			// Connected means the transport is up but not logged in; AUTHENTICATING is the status
			// login waits for, and messages that need no login can now be flushed.
			binder.setConnectionStatus(CONNECTION_INFO_AUTHENTICATING);
			Log.d(TAG, "Connected");
			releaseHeldUnauthenticatedMessages();
		}

		@Override
		public void authenticated(XMPPConnection connection) {
			Log.d(TAG, "Authenticated");
			AnalyticsUtils.track("Authenticated");

			binder.setConnectionStatus(CONNECTION_INFO_CONNECTED);
			releaseHeldMessages();
		}

		@Override
		public void connectionClosed() {
			Log.d(TAG, "connectionClosed");
			AnalyticsUtils.disconnected();
			binder.setConnectionStatus(CONNECTION_INFO_DISCONNECTED);
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			Log.d(TAG, "connectionClosedOnError");
			AnalyticsUtils.disconnected();
			binder.setConnectionStatus(CONNECTION_INFO_DISCONNECTED);
			// Starts a fresh connect attempt inside the callback, which blocks there until
			// connect's loop finishes (connected, or the fast-start login ends).
			connect(true);
		}

		@Override
		public void reconnectingIn(int seconds) {
			Log.d(TAG, "reconnectingIn " + seconds);
		}

		@Override
		public void reconnectionSuccessful() {
			Log.d(TAG, "reconnectionSuccessful");
			AnalyticsUtils.track("Authenticated");
			binder.setConnectionStatus(CONNECTION_INFO_CONNECTED);
		}

		@Override
		public void reconnectionFailed(Exception e) {
			Log.d(TAG, "reconnectFailed");
			AnalyticsUtils.disconnected();
			binder.setConnectionStatus(CONNECTION_INFO_DISCONNECTED);
			connect(true);
		}
	};

	/**
	 * Returned from onBind and also holds the connection status that the listener, login and the
	 * connect loops read and write.
	 */
	XMPPBinder binder;
	/**
	 * Outlives connection rebuilds; registerPacketFilters points it at the current binder before
	 * adding it to the connection.
	 */
	IQPacketListener mIQPacketListener;

	Context ctx;

	/**
	 * Constructor
	 */
	public ProximityXMPPService() {
		Log.d(TAG, "New ProximityXMPPService()");

		// Passing the current static handler hands its queued messages to the replacement; on
		// first construction it is null and the new queue starts empty.
		authenticatedMessageQueuingHandler = buildMessageQueuingHandler(authenticatedMessageQueuingHandler);
		unauthenticatedMessageQueuingHandler = buildMessageQueuingHandler(unauthenticatedMessageQueuingHandler);
		// The service itself serves as Context until setContext replaces it; hasInternet, login
		// and buildConnection all read ctx.
		ctx = this;

		binder = new XMPPBinder(ctx, this, new StateManagerLoader.DefaultStateManagerLoader(ctx));

		if (mIQPacketListener == null) {
			mIQPacketListener = new IQPacketListener(binder);
		} else {
			mIQPacketListener.setBinder(binder);
		}

	}

	/**
	 * Replaces the Context used by this service.
	 * 
	 * @param c
	 *            the new Context
	 */
	public void setContext(Context c) {
		ctx = c;
	}

	/**
	 * Check if the xmppThread is created and running. If not, make it!
	 * 
	 */
	public void startXMPPThread(final boolean sendInitialPresence) {
		// A missing or finished thread is replaced by one that runs startXMPP and then stays
		// inside its Looper until ONDESTROY quits it.
		if (xmppThread == null || !xmppThread.isAlive()) {
			xmppThread = new Thread() {
				public void run() {
					startXMPP(sendInitialPresence);
				}
			};
			xmppThread.start();
		} else {
			// With the thread alive but disconnected, and no connect loop running, a RECONNECT is
			// posted so the reconnect runs on the XMPP thread; sendInitialPresence does not reach
			// that path, which always rebuilds with true.
			if (conn != null && !conn.isConnected() && !isConnecting) {
				if (getXMPPHandler() != null) {
					Message m = getXMPPHandler().obtainMessage(RECONNECT, null);
					Bundle data = new Bundle();
					m.setData(data);
					m.sendToTarget();
				}
			}
		}
	}

	public boolean isAlive() {
		return (xmppThread != null) && xmppThread.isAlive();
	}

	public boolean hasQueue() {
		return authenticatedMessageQueuingHandler.hasQueue() || unauthenticatedMessageQueuingHandler.hasQueue();
	}

	// This builds out the handler for holding messages until they can be
	// sent, taking over any messages still queued in the old handler.
	private QueuingHandler buildMessageQueuingHandler(QueuingHandler oldHandler) {
		return new QueuingHandler() {
			List<Message> messageQueue = new ArrayList<Message>();

			public QueuingHandler initialize(QueuingHandler oldHandler) {
				if (oldHandler != null) {
					messageQueue.addAll(oldHandler.getAndClearQueue());
				}
				return this;
			}

			@Override
			public synchronized List<Message> getAndClearQueue() {
				List<Message> newList = new ArrayList<Message>();
				newList.addAll(messageQueue);
				messageQueue.clear();
				return newList;
			}

			@Override
			public void handleMessage(Message msg) {
			}

			@Override
			public synchronized void queueMessageIfXMPPNotReady(Message msg) {
				// Stores a copy from Message.obtain, so the queued message is a separate instance
				// from the caller's.
				messageQueue.add(Message.obtain(msg));
			}

			@Override
			public synchronized boolean hasQueue() {
				return messageQueue.size() > 0;
			}

		}.initialize(oldHandler);
	}

	// This function builds out the majority of our logic behind our XMPP data
	// passing.
	// It looks for messages from the service and processes those here
	private static QueuingHandler buildXMPPHandler(final Dao pdao) {

		return new QueuingHandler() {
			public void queueMessageIfXMPPNotReady(Message msg) {

			}

			@Override
			public List<Message> getAndClearQueue() {
				return new ArrayList<Message>();
			}

			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				switch (msg.what) {
					case SEND_STANDARD_SAVED_MESSAGE:
						pdao.sendStandardMessage(data);
						break;
					case SEND_STANDARD_OTHER_PACKET:
						pdao.sendStandardPacket(data);
						break;
					case DISCONNECT:
						// call disconnect
						Log.d(TAG, "DISCONNECT message sent");
						disconnect();
						break;
					case RECONNECT:
						// call disconnect
						Log.d(TAG, "RECONNECT message sent");
						// buildConnection keeps the existing conn object because it is now
						// disconnected, resets its listeners, and installs a fresh
						// xmppThreadHandler; connect then blocks this thread until the connection
						// is back.
						disconnect();
						pdao.getService().buildConnection(true);
						pdao.getService().connect(true);
						break;
					case ONDESTROY:
						// call disconnect
						Log.d(TAG, "ONDESTROY msg sent");
						disconnect();
						// Quit message loop when messages (in this case it
						// should only be this message) are finished
						Looper.myLooper().quit();
						break;
					case RECONNECT_PLUS_REBUILD_CONNECTION:
						Log.d(TAG, "RECONNECT_PLUS_REBUILD_CONNECTION message sent");
						disconnect();
						// With conn null, buildConnection creates a new connection object,
						// choosing fast-start or plain TCP by whether login credentials exist at
						// that moment.
						conn = null;
						pdao.getService().buildConnection(true);
						pdao.getService().connect(true);
						break;
				}
			}

			// XMPPTCPConnection disconnect
			private void disconnect() {
				Log.d(TAG, "disconnect() called");
				// Only an open connection is closed; a NotConnectedException from disconnect is
				// just logged.
				if (pdao.getConnection().isConnected()) {
					try {
						pdao.getConnection().disconnect();
					} catch (SmackException.NotConnectedException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public boolean hasQueue() {
				return false;
			}
		};
	}

	/**
	 * Fetches the Handler used to send messages to the XMPP thread, or the
	 * unauthenticated queue if the thread isn't ready
	 * 
	 * @return the Handler for the XMPP thread
	 */
	public QueuingHandler getAnyHandler() {
		QueuingHandler retVal = null;
		// Stop holding messages while the app is in the foreground
		if (MyInfo.isInForeground()) {
			holdAllMessages = false;
		}

		// Being connected is enough here; unlike getAuthenticatedHandler, login state is not
		// checked.
		if (xmppThreadHandler != null && conn != null && conn.isConnected() && !holdAllMessages) {
			Log.d("XMPPMessageQueue", "XMPPThread OK, sending message");
			retVal = xmppThreadHandler;
		} else {
			Log.d("XMPPMessageQueue", "XMPPThread isn't ready, queuing message");
			Log.d("XMPPMessageQueue", "xmppThreadHandler: " + xmppThreadHandler + " conn: " + conn
					+ " holdAllmessages: " + holdAllMessages);
			if (conn != null) {
				Log.d("XMPPmessageQueue", "conn.isConnected(): " + conn.isConnected());
			}
			// Messages queued here are drained by releaseHeldUnauthenticatedMessages when the
			// listener reports connected.
			retVal = unauthenticatedMessageQueuingHandler;
		}
		return retVal;
	}

	/**
	 * Fetches the Handler used to send messages to the XMPP thread
	 * 
	 * @return the Handler for the XMPP thread
	 */
	public Handler getXMPPHandler() {
		return xmppThreadHandler;
	}

	/**
	 * Fetches the Handler used to send messages to the XMPP thread, or the
	 * authenticated queue if the thread isn't ready or authenticated
	 * 
	 * @return the Handler for the XMPP thread
	 */
	public QueuingHandler getAuthenticatedHandler() {
		QueuingHandler retVal = null;
		// Stop holding messages while the app is in the foreground
		if (MyInfo.isInForeground()) {
			holdAllMessages = false;
		}

		// Example: connected but not yet logged in gives the authenticated queue;
		// releaseHeldMessages drains it when the authenticated callback fires.
		if (xmppThreadHandler != null && conn != null && conn.isConnected() && !holdAllMessages) {
			if (!conn.isAuthenticated()) {
				Log.d("XMPPMessageQueue", "XMPPThread isn't authenticated yet, queuing message");
				retVal = authenticatedMessageQueuingHandler;
			} else {
				Log.d("XMPPMessageQueue", "XMPPThread OK, sending message");
				retVal = xmppThreadHandler;
			}
		} else {
			Log.d("XMPPMessageQueue", "XMPPThread isn't ready, queuing message");
			retVal = authenticatedMessageQueuingHandler;
		}
		return retVal;
	}

	// Sends any pending unauthenticated messages once connected.
	public void releaseHeldUnauthenticatedMessages() {
		// If any guard fails, the queue is left intact for a later call; otherwise the messages
		// are posted to the XMPP thread in the order they were queued.
		if (dao != null && xmppThreadHandler != null && unauthenticatedMessageQueuingHandler != null && conn != null
				&& conn.isConnected()) {
			if (unauthenticatedMessageQueuingHandler.hasQueue()) {
				List<Message> pendingMessages = unauthenticatedMessageQueuingHandler.getAndClearQueue();

				// Releasing a queue also ends any hold set by holdAllMessages.
				holdAllMessages = false;

				Log.d(TAG, "Sending stored unauthenticated queue (size: " + pendingMessages.size() + ")");
				for (Message m : pendingMessages) {
					if (m != null) {
						xmppThreadHandler.sendMessage(m);
					}
				}
			}
		}
	}

	// Once a user signs in, send any and all queued messages.
	public void releaseHeldMessages() {
		if (dao != null && xmppThreadHandler != null && authenticatedMessageQueuingHandler != null && conn != null
				&& conn.isConnected() && conn.isAuthenticated()) {
			if (authenticatedMessageQueuingHandler.hasQueue()) {
				List<Message> pendingMessages = authenticatedMessageQueuingHandler.getAndClearQueue();

				holdAllMessages = false;

				Log.d(TAG, "Sending stored queue (size: " + pendingMessages.size() + ")");
				// The Dao's queue is processed on the calling thread before the held messages are
				// posted to the XMPP thread.
				dao.processQueue();
				for (Message m : pendingMessages) {
					if (m != null) {
						xmppThreadHandler.sendMessage(m);
					}
				}
			}
		}
	}

	// Makes the handler getters queue every message until the app is in the
	// foreground again or a held queue is released.
	public void holdAllMessages() {
		holdAllMessages = true;
	}

	private boolean hasInternet() {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		// A network that is still connecting counts as available, so waitForInternet can return
		// before the link is fully up.
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	/**
	 * Loops once per second while credentials exist and the connection is not authenticated; it
	 * returns after a successful login, or after a SASL not-authorized failure, once it has set
	 * AUTHENTICATION_FAILED.
	 */
	public void login() {

		if (conn != null) {
			if (!conn.isConnected()) {
				connect(true);
			}

			boolean shouldAuthenticate = MyInfo.hasLoginCredentials();
			while (!conn.isAuthenticated() && shouldAuthenticate) {
				if (!conn.isConnected()) {
					connect(true);
				}
				try {
					// Login is attempted only once the connected callback has set AUTHENTICATING;
					// until then the loop just sleeps and checks again.
					if (binder.getConnectionStatus() == CONNECTION_INFO_AUTHENTICATING) {

						conn.login(MyInfo.getXMPPUsername(), MyInfo.getXMPPPassword(),
								MyInfo.getLoginResource(this.ctx));
						return;
					}
				} catch (SASLErrorException e1) {
					SaslStanzas.SASLFailure f = e1.getSASLFailure();
					if (f.getSASLErrorString().equals("not-authorized")) {
						binder.setConnectionStatus(CONNECTION_INFO_AUTHENTICATION_FAILED);
						return;
					} else {
						e1.printStackTrace();
					}
				} catch (Exception e) {
					// Any other failure is retried; a dropped connection also sets DISCONNECTED,
					// and connect is called on the next pass.
					if (!conn.isConnected()) {
						binder.setConnectionStatus(CONNECTION_INFO_DISCONNECTED);
					}
					e.printStackTrace();
				}
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
					// do nothing.
				}
			}
		}
	}

	/**
	 * Repeats a combined connect and login until conn is authenticated, first waiting for a
	 * network each time. Example: for not-authorized failures, tries one to four reset the service
	 * through the binder and retry after a second; on try five the status becomes
	 * AUTHENTICATION_FAILED and the method returns. Any other exception sets DISCONNECTED and is
	 * retried with no limit.
	 */
	private void connectAndLoginFaststart(boolean sendPresence) {
		int tryCounter = 0;

		while (conn != null && !conn.isAuthenticated()) {
			isConnecting = true;

			waitForInternet();

			tryCounter++;
			try {

				((FastStartXMPPTCPConnection) conn).fastStartLogin(MyInfo.getXMPPUsername(), MyInfo.getXMPPPassword(),
						MyInfo.getLoginResource(ctx));
				// Presence is added as an XMPP action, not sent directly, and only when requested
				// and while the app is in the foreground.
				if (sendPresence && MyInfo.isInForeground()) {
					BaseProximityUtils.addXMPPAction(new XMPPActions.SendPresenceAction(null, Presence.Type.available));
				}

				isConnecting = false;
				return;

			} catch (SASLErrorException e1) {
				SaslStanzas.SASLFailure f = e1.getSASLFailure();
				if (f.getSASLErrorString().equals("not-authorized")) {
					Log.d(TAG, "CONNECTION STATUS: Authentification Fail #" + tryCounter);
					if (tryCounter >= 5) {
						binder.setConnectionStatus(CONNECTION_INFO_AUTHENTICATION_FAILED);
						isConnecting = false;
						return;
					} else {
						binder.resetService();
					}

				}
				e1.printStackTrace();
			} catch (Exception e) {
				binder.setConnectionStatus(CONNECTION_INFO_DISCONNECTED);
				e.printStackTrace();
			}
			try {
				// wait 1 sec before retrying
				Thread.sleep(1000);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		isConnecting = false;
	}

	// Instead of attempting to connect when we don't have an
	// internet connection, sleep the XMPP thread while there's
	// no internet
	private void waitForInternet() {
		// Blocks the calling thread, checking every 500 ms and setting DISCONNECTED on each pass.
		while (!hasInternet()) {
			Log.d(TAG, "No internet, xmpp thread sleeping until internet is available");
			binder.setConnectionStatus(CONNECTION_INFO_DISCONNECTED);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With credentials and a fast-start connection, connecting and logging in happen together in
	 * connectAndLoginFaststart. Otherwise it only opens the transport and leaves login to login().
	 * It retries every 500 ms after the first attempt until conn is connected or null.
	 */
	private void connect(boolean sendPresence) {
		isConnecting = true;
		boolean multipleAttempts = false;
		boolean shouldAuthenticate = MyInfo.hasLoginCredentials();

		// If we're already a valid user and the connection listener asked us to
		// reconnect
		// we can now attempt to log back in
		if (shouldAuthenticate && conn instanceof FastStartXMPPTCPConnection) {
			waitForInternet();
			connectAndLoginFaststart(sendPresence);
			isConnecting = false;

		} else {
			// Otherwise re-connect
			while (conn != null && !conn.isConnected()) {
				if (multipleAttempts) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					multipleAttempts = true;
				}
				try {
					waitForInternet();
					binder.setConnectionStatus(CONNECTION_INFO_CONNECTING);

					if (!conn.isConnected()) {
						conn.connect();
					}
				} catch (SmackException conne) {
					conne.printStackTrace();
					try {
						conn.disconnect();
					} catch (SmackException.NotConnectedException e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			isConnecting = false;
		}

	}

	// Builds the connection if needed and logs in when it is connected but
	// not yet authenticated
	public void tryToLogin() {
		// buildConnection does not connect, so for a newly built connection isConnected is false
		// and no login happens here.
		if (conn == null)
			buildConnection(true);

		if (conn.isConnected()) {
			Log.i(TAG, "Connected: " + conn.isConnected());
			if (!conn.isAuthenticated()) {
				this.login();
			}
		}
	}

	/**
	 * Uses ProximityTrustManager for TLS in both branches: below Ice Cream Sandwich through a TLS
	 * SSLContext, and otherwise through SSLCertificateSocketFactory.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void buildConnection(final boolean sendInitialPresence) {

		TrustManager[] myTMs = new TrustManager[] { new ProximityTrustManager() };
		SSLSocketFactory ssl = null;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			SSLContext context;
			try {
				context = SSLContext.getInstance("TLS");
				context.init(null, myTMs, null);
				ssl = context.getSocketFactory();
			} catch (NoSuchAlgorithmException | KeyManagementException e) {
				e.printStackTrace();
			}
		} else {
			ssl = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0);
			((SSLCertificateSocketFactory) ssl).setTrustManagers(myTMs);
		}

		String serverFQDN = MyInfo.getXMPPFQDN();
		String serverHost = MyInfo.getXMPPHost();
		// If either server value is missing, MyInfo is initialized from ctx and both values are
		// read again.
		if (serverHost == null || serverFQDN == null) {
			MyInfo.init(this.ctx);
			serverFQDN = MyInfo.getXMPPFQDN();
			serverHost = MyInfo.getXMPPHost();
		}

		Log.d(TAG, "### serverFQDN: " + serverFQDN);
		// The port comes from a string resource; parseInt throws NumberFormatException if it is
		// not numeric.
		ConnectionConfiguration config = new ConnectionConfiguration(serverFQDN,
				Integer.parseInt(ctx.getString(R.string.XMPP_PORT)), serverHost);

		config.setCompressionEnabled(true);
		config.setDebuggerEnabled(MyInfo.getManualDebugModeActive());
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		config.setSocketFactory(ssl);
		config.setHostnameVerifier(new ProximityHostnameVerifier());
		config.setLegacySessionDisabled(false);
		config.setReconnectionAllowed(true);
		config.setSendPresence(sendInitialPresence);

		// Smack Auto-Ping Manager (interval is in seconds)
		PingManager.setDefaultPingInterval(70);

		// only reconnect/rebuild if it's not already going
		if (conn == null || !conn.isConnected()) {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
				// Clearing collectors, interceptors and listeners lets registerPacketFilters add
				// its own without stacking them on top of old ones.
				conn.clearConnectionListeners();
				conn.clearPacketCollectors();
				conn.clearPacketInterceptors();
				conn.clearPacketListeners();

				conn.addConnectionListener(connectionListener);
			} else {
				// The fast-start type is what makes connect take the combined connect-and-login
				// path.
				if (MyInfo.hasLoginCredentials()) {
					conn = new FastStartXMPPTCPConnection(config);
				} else {
					conn = new XMPPTCPConnection(config);
				}

				conn.addConnectionListener(connectionListener);
			}
			// The Dao is created once and afterwards pointed at the current connection; the XMPP
			// handler is rebuilt around it each time.
			if (dao == null) {
				dao = new Dao(this, conn);
			} else {
				dao.resetConnection(this, conn);
			}
			xmppThreadHandler = buildXMPPHandler(dao);

		}
		registerPacketFilters();

	}

	// Creates the Looper and connections and XMPP thread
	private void startXMPP(final boolean sendInitialPresence) {
		// Enter the message Looper. When the looper quits, the thread should
		// be finished
		Looper.prepare();
		Log.i("XMPPService", "Connecting...");

		// Create the connection and store it in conn so
		// other components can access it later
		buildConnection(sendInitialPresence);
		connect(sendInitialPresence);
		Looper.loop();
	}

	/**
	 * Adds one interceptor for outgoing presence and listeners for messages, presence and IQ
	 * traffic, including raw XPacket elements matched by element name.
	 */
	private void registerPacketFilters() {
		// Register filters and callbacks onto the connection
		if (conn != null) {
			conn.addPacketInterceptor(new OutgoingPresencePacketInterceptor(binder), new PacketFilter() {
				public boolean accept(Packet packet) {
					// Example: an XPacket named "presence" or any Presence is intercepted; other
					// packets pass without interception.
					if (packet instanceof XPacket && ((XPacket) packet).getElementName().equals("presence")) {
						return true;
					} else {
						return packet instanceof Presence;
					}
				}
			});

			conn.addPacketListener(new MessagePacketListener(binder), new PacketFilter() {

				public boolean accept(Packet packet) {
					if (packet instanceof org.jivesoftware.smack.packet.Message) {
						return true;
					}
					return false;
				}
			});

			conn.addPacketListener(new PresencePacketListener(binder), new PacketFilter() {

				public boolean accept(Packet packet) {
					if (packet instanceof Presence) {
						return true;
					}
					return false;
				}
			});

			mIQPacketListener.setBinder(binder);
			conn.addPacketListener(mIQPacketListener, new PacketFilter() {

				@Override
				public boolean accept(Packet packet) {
					if (packet instanceof IQ) {
						return true;
					} else if (packet instanceof XPacket) {
						String tag = ((XPacket) packet).getElementName();
						switch (tag) {
						case "iq":
						case "user":
						case "query":
						case "users":
						case "x":
							return true;
						default:
							return false;

						}
					}
					return false;
				}

			});
		}
	}

	/**
	 * Callbacks are kept by IQPacketListener under the packet ID, so the reply whose ID matches
	 * can reach them.
	 */
	public void registerIQPacketCallback(String packetId, IQPacketCallback callback) {
		IQPacketListener.registerCallbackForID(packetId, callback);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		// In the foreground nothing is torn down and the status is left as it is.
		if (MyInfo.isInForeground()) {
			Log.d(TAG, "onDestroy() called but app is in foreground, might be an old service.");
		} else {
			// Only a running XMPP thread is told; a queued destroy would reach the next service's.
			QueuingHandler handler = xmppThreadHandler;
			if (handler != null) {
				Message m = handler.obtainMessage(ONDESTROY, null);

				// add data to message
				Bundle data = new Bundle();
				m.setData(data);
				m.sendToTarget();
			}
			// The status is set at once, before the XMPP thread has handled ONDESTROY and actually
			// disconnected.
			binder.setConnectionStatus(CONNECTION_INFO_DISCONNECTED);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public static boolean isPublicToken(String addr) {
		if (addr == null)
			return false;
		// Example: "pt_abc" gives true and "abc" gives false.
		return addr.startsWith("pt_");
	}

	/**
	 * Return a clean jid (no resource)
	 */
	public static String strip_resource(String from) {
		if (from == null)
			return null;
		// Example: "alice@host/phone" gives "alice@host"; a JID without a slash comes back
		// unchanged.
		return from.split("/")[0];
	}

	public static String getPublicTokenFromMessage(org.jivesoftware.smack.packet.Message m) {
		// Returns null when the extension is absent; a present extension of another type causes a
		// ClassCastException at the cast.
		DefaultPacketExtension ptE = (DefaultPacketExtension) m.getExtension("proximity:publictoken");
		String publictoken = null;
		if (ptE != null) {
			publictoken = ptE.getCData();
		}
		return publictoken;

	}

	public boolean isConnected() {
		return conn != null && conn.isConnected();
	}

	public static boolean isGroupJID(String contactjid) {
		if (contactjid == null)
			return false;
		return contactjid.contains("@conference");
	}

	public static boolean isPubSubAddress(String address) {
		if (address == null)
			return false;
		// Matches only the exact address "pubsub." plus the current XMPP host.
		return address.equals("pubsub." + MyInfo.getXMPPHost());
	}

	public static String getResource(String fulljid) {
		String resource = null;
		if (fulljid != null) {
			// Takes the text after the first slash, so "a@b/c/d" gives "c/d"; with no slash the
			// result is null.
			int startIndexOfResource = fulljid.indexOf("/");
			if (startIndexOfResource != -1) {
				resource = fulljid.substring(startIndexOfResource + 1);
			}
		}
		return resource;
	}

	public static String add_resource(String jid, String resource) {
		// Example: "a@b" and "phone" give "a@b/phone"; neither argument is checked.
		return jid + "/" + resource;
	}
}
