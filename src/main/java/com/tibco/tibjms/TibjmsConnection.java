package com.tibco.tibjms;

import java.io.EOFException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.QueueConnection;
import javax.jms.ResourceAllocationException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XATopicConnection;

public class TibjmsConnection
    implements
        Connection, TibjmsxConst {

    /**
     * Version text from the server's init response; _doInitMsg sets it to "<unknown>" when the
     * response lacks the version, major, minor or update fields.
     */
    String _server_version = null;

    short  _server_version_major = 0;

    short  _server_version_minor = 0;

    short  _server_version_update = 0;
    
    short  _server_version_build = 0;

    /**
     * Built by Tibjmsx.versionAsNumber from major, minor and update only, so the build part never
     * affects it; recomputed after every successful init, including reconnects.
     */
    int    _server_version_numeric = 0;

    String _userName = null;

    /**
     * Holds only what Tibjmsx.manglePassword returned for the caller's password, or stays null
     * when none was given; every init message, handshake or reconnect, sends it as the "pass"
     * property.
     */
    byte[] _password = null;

	/**
	 * Properties map given to _create; _create passes it to each new server link before
	 * connecting.
	 */
	Map    _properties = null;

    /**
     * Connection id from the server's init response, zero until the first success. Once set, it
     * goes back to the server as "conid" on reconnect and in daemon start, stop and close requests
     * and temporary destination deletes. An init response that leaves it zero is rejected.
     */
    long   _connid = 0;

    /**
     * Parsed server URLs in the order given; _create guarantees at least one. With two or more,
     * the link is allowed to reconnect and _reconnect cycles through them as a ring.
     */
    Vector _urls = null;

    /**
     * Position in _urls of the URL tried last or in use. getUrls, getActiveURL and toString read
     * from it, and _reconnect starts with the entry after it.
     */
    int    _urlIndex = 0;

    String _clientID = null;

    /**
     * Becomes true after a successful init only when no client id came from the factory or the
     * caller, which allows one later id change; a successful _setClientIDEx sets it back to false.
     */
    private boolean _canChangeID = false;

    TibjmsConnectionMetaData _metaData = null;

    /**
     * Receives disconnects and, when switched on in Tibjmsx, fault-tolerance events through
     * _invokeOnExceptionCallback, which reads this field without taking _lock.
     */
    ExceptionListener        _exceptionListener = null;

    /**
     * Set only by StartCB when the server confirms a start, cleared by _stop and _close.
     * Non-handshake init messages send it as "cstarted" so a reconnected server knows whether
     * delivery was running.
     */
    boolean                  _started = false;

    /**
     * Set once, under _lock, by the first _close; every later close returns at once and most
     * public calls then throw IllegalStateException.
     */
    boolean                  _closed = false;

    /**
     * Set under the _connectionRequests lock when a disconnect flushes the request table; from
     * then on _start, _stop and _setClientIDEx throw instead of sending a request whose reply
     * could never be matched.
     */
    boolean                  _closing = false;

    /**
     * Stays true until the application starts, stops, closes, sets an exception listener or sets
     * the client id; an application call to setClientID is allowed only while it is still true.
     */
    boolean                  _clear = true;

    /**
     * Server capabilities copied from the init response when the matching property is present; the
     * defaults written here hold when the server omits them.
     */
    boolean                  _secure = true;

    boolean                  _flowControl = false;

    boolean                  _compliantConsumers = false;

    /**
     * Server's "sau" answer. Together with an authentication-only SSL link it makes _doInitMsg ask
     * the server to cancel SSL right after the handshake.
     */
    private boolean          _ssl_auth_only = false;

    int                      _npsend_mode = 0;

    int                      _maxMsgSize = 0;

    int                      _xa_default_timeout = 0;

    boolean                  _xaNewProtocol = false;

    boolean                  _jms20CompliantDeliveryCount = false;

    boolean                  _compliantTempDests = false;

    /**
     * Starts true and is sent as "newtmp". Turned off for good the first time a server answers
     * without "newtmp", which also empties _tempDests; while on, each reconnect init lists every
     * temporary destination.
     */
    boolean                  _newTempDests = true;

    /**
     * Temporary destinations created on this connection, keyed by address and guarded by locking
     * the map itself.
     */
    HashMap                  _tempDests = new HashMap();

    /**
     * Link to the current server. _create replaces it for each URL it tries; _reconnect reuses the
     * same object and points it at the next URL.
     */
    TibjmsxLink              _link = null;

    /**
     * Orders connection state changes in start, stop, close, session creation, client id changes
     * and temporary destination deletes. Start, stop and setClientID send their request and wait
     * for the reply while holding it, so those calls run one after another.
     */
    Object                   _lock = new Object();

    boolean                  _inProcessing = false;

    /**
     * True from the moment the server confirms a stop until every session has stopped; _start
     * returns without effect while it is set.
     */
    boolean                  _stopping = false;

    /**
     * Sessions keyed by TibjmsxLongKey of the session id. Its lock also guards _dups_ok_sessions
     * and the shared _sessionKey.
     */
    HashMap                  _sessions = new HashMap();

    /**
     * Non-transacted sessions with DUPS_OK_ACKNOWLEDGE or ack mode 24, created on first need; DOT
     * clones it and asks each session to send its pending acknowledgements.
     */
    Vector                   _dups_ok_sessions = null;

    HashMap                  _subscriptions = new HashMap();

    /**
     * Consumers keyed by consumer id; _processDataMessage routes every incoming data message by
     * looking its consumer ids up here.
     */
    HashMap                  _consumers = new HashMap();

    /**
     * Connection consumers, created on first use under _lock; a reconnect replays their state
     * before that of the sessions.
     */
    Vector                   _connectionConsumers = null;

    /**
     * Milliseconds to wait for a server reply; _doInitMsg resets it to 60000 after every
     * successful init.
     */
    long                     _requestTimeout = 60000L;

    /**
     * Priority put on start, stop, session and client id requests.
     */
    int                      _requestPriority = 5;

    /**
     * Multicast switch and daemon URL chosen by _setMulticastParms, where set global Tibjmsx
     * values override the factory properties.
     */
    boolean                  _multicastEnabled = true;
    String                   _multicastDaemon = null;

    /**
     * Copied from the factory; when true, every init message carries "admin".
     */
    private boolean          _isAdmin = false;

    /**
     * Defaults for _setConnectAttemptParms: two connect rounds and four reconnect rounds, 500 ms
     * apart; a timeout of zero means no ConnectTimeoutThread is started.
     */
    int                      _connect_attempt_count = 2;

    int                      _connect_attempt_delay = 500;

    int                      _reconnect_attempt_count = 4;

    int                      _reconnect_attempt_delay = 500;

    int                      _connectAttemptTimeout = 0;

    int                      _reconnectAttemptTimeout = 0;

    /**
     * Watchdog for the connect or reconnect attempt now in progress. _startConnectTimeoutThread
     * creates it and _notifyConnectTimeoutThread drops it, so each attempt gets a new one bound to
     * the link in use at that moment.
     */
    ConnectTimeoutThread     _connectTimeoutThread = null;

    /**
     * Ping interval from the "pit" property of the init response, applied to the link after every
     * successful connect or reconnect.
     */
    int                      _pingInterval = 0;

    /**
     * Heartbeat settings from "shbc" and "ctms". Both must be positive for the Checker to watch
     * this connection, which it times out after _clientTimeoutServer seconds without link
     * activity.
     */
    int                      _serverHeartbeatClient = 0;

    int                      _clientTimeoutServer = 0;

    /**
     * Set by the Checker when the server link goes quiet; it makes the disconnect report use the
     * terminated text instead of the link's own exception.
     */
    boolean                  _timedout = false;

    /**
     * Non-zero turns on trace output to that target. Set from "ctrc" in init responses and async
     * commands unless _setNoTrace has disabled tracing.
     */
    short                    _traceTarget = 0;

    long                     _metric_connections = 0;

    long                     _metric_byte_rate = 0;

    boolean                  _noTrace = false;

    /**
     * Response ids of start, stop, client id and close requests still waiting for a reply, keyed
     * by Integer with null values. Its lock also guards _closing and _md_closing. A disconnect
     * hands the whole table to the link's pushConnectionRequests.
     */
    private HashMap          _connectionRequests = new HashMap();

    /**
     * Local host name and address, resolved once per JVM by _determineHost under _hostLock; the
     * name is sent as "host" in server and daemon init messages.
     */
    static Object            _hostLock = new Object();

    static boolean           _hostDetermined = false;

    static String            _hostName = null;

    static byte[]            _hostIPAddr = null;

    /**
     * Every connection whose handshake succeeded and that is not yet closed. The Checker and DOT
     * threads iterate copies of it, and the close that empties it stops DOT.
     */
    private static ArrayList _connections = new ArrayList();

    /**
     * Pause in milliseconds between DOT passes, copied from Tibjmsx.dupsInterval; DOT reads the
     * value of the connection that created it.
     */
    int                      _DUPS_OK_INTERVAL = Tibjmsx.dupsInterval;

    /**
     * DOT clears _haveDups under this lock before each pass and waits on it only while _haveDups
     * is still false; _close notifies it when it stops DOT.
     */
    static Object            _dupsNotifier = new Object();

    static boolean           _haveDups = false;

    /**
     * The single DUPS_OK sender thread shared by all connections, created with the first DUPS_OK
     * session and stopped when the last registered connection closes.
     */
    static DOT               _dot = null;

    //proxy info
    String                   _proxyHost = null;
    /**
     * Proxy settings copied from the factory for information; each new link takes them straight
     * from the factory.
     */
    int                      _proxyPort = 0;
    String                   _proxyUsername = null;
    String                   _proxyPassword = null;

    private Object _UTCoffsetLock = new Object();

    /**
     * Server clock minus local clock in milliseconds, guarded by _UTCoffsetLock. Differences
     * within _UTC_OFFSET_MIN of zero are stored as zero.
     */
    private long   _UTCoffset = 0;

    private static final int _UTC_OFFSET_MIN = 100;         //minimum UTC_offset

    /**
     * One of the _CLOSED_ constants, which picks the text in _getTerminatedText; a cause string
     * the server gave when it refused a reconnect, kept in _closedReasonString, takes precedence
     * over it.
     */
    int                      _closedReason = 0;

    String                   _closedReasonString = null;

    /**
     * Server's "mc_enabled" answer from the latest init; _setMulticastConsumerFlags copies it to
     * every consumer created as multicast.
     */
    boolean                  _serverMcastEnabled = false;

    /**
     * Durable name mapped to the list of TibjmsxMsgId sent for it; the map and each list are
     * guarded by _durablesLock.
     */
    private HashMap          _durables = new HashMap();

    private Object           _durablesLock = new Object();

    /**
     * Guards the daemon link, its open, start and stop flags and _md_refs.
     */
    Object                   _md_lock = new Object();

    /**
     * Daemon-side counterparts of the server fields: connection id, URL list, current index, link,
     * watchdog, version and open or started state.
     */
    long                     _md_connid = 0;

    Vector                   _md_urls = null;

    int                      _md_urlIndex = 0;

    TibjmsxLink              _md_link = null;

    /**
     * Number of holders counted by _retainMulticastDaemonConnection; when
     * _releaseMulticastDaemonConnection brings it to zero the daemon link is closed.
     */
    int                      _md_refs = 0;

    ConnectTimeoutThread     _md_connectTimeoutThread = null;

    String                   _md_version = null;

    short                    _md_version_major = 0;

    short                    _md_version_minor = 0;

    short                    _md_version_update = 0;
    
    short                    _md_version_build = 0;

    int                      _md_version_numeric = 0;
    
    boolean                  _md_closed = false;

    boolean                  _md_closing = false;

    private boolean          _md_started = false;

    private boolean          _md_stopping = false;
    
    /**
     * Values of _closedReason. _CLOSED_SERVER has no case of its own in _getTerminatedText, so it
     * gets the generic text.
     */
    static final int               _CLOSED_USER = 1;
    static final int               _CLOSED_SERVER = 2;
    static final int               _CLOSED_TIMEOUT = 3;

    /**
     * Picks the text for a closed or lost connection: a server-supplied cause first, then the text
     * for _closedReason. Example: after a Checker timeout with no cause string, the
     * missing-heartbeat text is returned.
     */
    String _getTerminatedText()
    {
        if (_closedReasonString != null)
            return _closedReasonString;

        switch (_closedReason)
        {
        case _CLOSED_USER:
            return "Connection closed by user";

        case _CLOSED_TIMEOUT:
            return "Connection has been terminated due to missing server heartbeats";
        default:
            return "Connection has been terminated";
        }
    }

    /**
     * Callbacks from the multicast daemon link's reader, each passed on to the owning connection's
     * daemon methods.
     */
    private class MDaemonLinkEventHandler implements TibjmsxLink.LinkEventHandler
    {
        TibjmsConnection _connection = null;

        protected MDaemonLinkEventHandler(TibjmsConnection connection)
        {                
            _connection = connection;
        }
        
        private MDaemonLinkEventHandler() {}

        /**
         * A disconnect seen while the link is being closed on purpose needs no handling; any other
         * disconnect cleans up the daemon side and tells the multicast listeners.
         */
        public void onEventDisconnected(Exception e, boolean closing)
        {
            if (closing)
                return;

            _connection._onDisconnectedMd(e);
        }

        public void onEventProcessMessage(byte [] msg)
            throws EOFException,
                   JMSException
        {
            _connection._processMessage(_connection._md_link, msg);
        }

        /**
         * Retries the daemon URLs while holding _md_lock, so other daemon calls wait for the whole
         * retry. After a success the multicast consumers are rebuilt on a separate daemon thread,
         * so this callback returns without waiting for it.
         */
        public boolean onEventReconnect()
        {
            boolean rc = false;
            
            synchronized(_md_lock) {
                if (_md_link != null) {
                    rc = _connection._reconnectMD();
                }

                if (rc) {
                    try {
                        // The constructor starts the thread; a failure to start is ignored and the
                        // reconnect still reports success.
                        new MDaemonReinitializationThread();

                    } catch (Exception e) {
                        //ignore
                    }
                }
            }

            return rc;
        }

        public String getTerminatedText()
        {
            return _connection._getTerminatedText();
        }
    }

    /**
     * Callbacks from the server link's reader, passed on to the owning connection.
     */
    private class ServerLinkEventHandler implements TibjmsxLink.LinkEventHandler
    {
        TibjmsConnection _connection = null;

        protected ServerLinkEventHandler(TibjmsConnection connection)
        {                
            _connection = connection;
        }
        
        private ServerLinkEventHandler() {}

        public String getTerminatedText()
        {
            return _connection._getTerminatedText();
        }

        public void onEventDisconnected(Exception e, boolean closing)
        {
            if (closing)
            {
                //just clear the outbound queue and return, leave the rest open until
                //the connection is actually closing
                _connection._pushConnectionRequests();

            } else
            {
                //cleanup md only on server disconnect; its close is not the user's, so the reason
                //already set (such as a heartbeat timeout) is kept
                int reason = _closedReason;
                try {
                    // With do_consumers true, _closeMd closes every multicast consumer and, since
                    // from_server is false, also detaches and disconnects the daemon link.
                    _closeMd(false, true);
                } catch (Exception ee) {
                    //ignore
                }
                // _closeMd with from_server false sets _closedReason to _CLOSED_USER, so the saved
                // value is written back before _onDisconnected builds its report text.
                _closedReason = reason;

                _connection._onDisconnected(e);
            }
        }

        public void onEventProcessMessage(byte [] msg)
            throws EOFException,
                   JMSException
        {
            _connection._processMessage(_connection._link, msg);
        }

        /**
         * Drops the daemon link without touching consumers before retrying the servers. After a
         * success the multicast consumers are rebuilt on their own thread, but only when multicast
         * is enabled on both sides and at least one consumer still uses it.
         */
        public boolean onEventReconnect()
        {
            try {
                _closeMd(false, false);
            } catch (JMSException e) {
                //ignore
            }

            boolean rc = _connection._reconnect();

            if (rc) {
                if (_multicastEnabled &&
                    _connection._serverMcastEnabled &&
                    _connection._hasMulticastConsumers()) {
                    new MDaemonReinitializationThread();
                }
            }

            return rc;
        }
        
    }  //end ServerLinkEventHandler

    
    /**
     * Starts itself in the constructor as a daemon thread; run disconnects from the daemon and
     * then lets every session rebuild its multicast consumers.
     */
    private class MDaemonReinitializationThread implements Runnable
    {
        Thread _t = null;

        MDaemonReinitializationThread()
        {
            _t = new Thread(this);

            // A failure to mark the thread as daemon is ignored and the thread still starts.
            try {_t.setDaemon(true);} catch (Throwable e) {}
            _t.setName("TIBCO EMS Multicast Reinitialization Thread");
            _t.start();
        }

        public void run()
        {
            _reinitializeMulticastConsumers();
        }
    }

    //----------------------------------------------------------------------
    //check if this connection can be used from the current callback thread.
    //throw exception if can't.
    void _checkLegalAPIUse(int op)
        throws javax.jms.IllegalStateException
    {
        // Throws only when called from a listener callback running on this same connection. In a
        // completion listener (type 1) only ops 7 and 1 pass; in a consumer callback (type 2) any
        // op is refused unless Tibjmsx.allowCallbackClose is set. Example: stop passes op 1 and
        // close passes op 0, so stop is allowed inside a completion listener but close is not. op
        // also indexes the action text used in the message.
        TibjmsxCallbackThreadInfo  info = Tibjmsx.ListenerCallbackArgs.get();

        if (info != null)
        {
            //ignore if called outside the listener callback
            if (info.getConnection() == this)
            {
                int type = info.getCallbackType();

                switch (type)
                {
                case 1:
                    //completion listener
                    if (op != 7 && op != 1)
                        throw new javax.jms.IllegalStateException("Illegal to " + TibjmsxCallbackThreadInfo.actions[op] +
                                                                  " in a completion listener.");
                    break;

                case 2:
                    if (Tibjmsx.allowCallbackClose == false)
                        throw new javax.jms.IllegalStateException("Illegal to " + TibjmsxCallbackThreadInfo.actions[op] +
                                                                  " from a consumer's callback");
                    break;

                default:
                    break;

                }  //end switch (type)

            }  //end if (info.getConnection() == this)

        }  //end if (info != null)
    }

    //----------------------------------------------------------------------

    private static Object  _checkerLock = new Object();

    /**
     * At most one Checker runs for all connections. It is created under _checkerLock and sets this
     * back to null itself when it finds _connections empty.
     */
    private static Checker _checker = null;

    /**
     * Daemon thread that wakes every second and closes the socket of any server or daemon link
     * whose last activity is older than its connection's timeout; it ends once no connections are
     * registered.
     */
    static class Checker implements Runnable
    {
        Thread _t = null;

        Checker()
        {
            _t = new Thread(this);
            
            try {_t.setDaemon(true);} catch (Throwable e) {}
            _t.setName("TIBCO EMS Connections Checker");
            _t.start();
        }

        public void run()
        {
            try 
            {
                while (true)
                {
                    // The one-second pause bounds how late a timeout is noticed: a link can stay
                    // quiet up to about a second past its limit.
                    Thread.sleep(1000);

                    //false means there are no connections left to check
                    boolean keep_running = _checkConnections();

                    if (keep_running == false)
                        break;
                }
            }
            catch (InterruptedException e) {}
        }

        /**
         * Only links in state 1 are judged; a null link or one in any other state never counts as
         * timed out. Example: with a "ctms" of 30 the interval is 30000 ms, so a link last active
         * 31000 ms ago is reported.
         */
        private boolean _linkTimedOut(TibjmsxLink link, long interval)
        {
            if (link == null)
                return false;
            
            if (link._state != 1)
                return false;

            long cur = System.currentTimeMillis();

            long diff = cur - link._lastActiveTime;

            if (diff >= interval)
                return true;

            return false;
        }

        /**
         * Copies the registry under its lock and checks the copy outside it, so closeSocket never
         * runs while _connections is held. Returns false, after clearing _checker, only when the
         * registry is empty.
         */
        private boolean _checkConnections()
        {
            TibjmsConnection connection = null;
            Object array[] = null;

            synchronized (_connections)
            {
                if (_connections.size() == 0)
                {
                    // Clearing _checker while still holding _connections means a connection that
                    // registers next finds no checker in _createChecker and starts a new one.
                    synchronized(_checkerLock)
                    {
                        _checker = null;
                    }
                    return false;
                }

                array = _connections.toArray();

            }  //end synchronized (_connections)

            for (int i = 0; i < array.length; i++)
            {
                boolean timedout = false;

                connection = (TibjmsConnection)array[i];

                if (connection == null)
                    continue;

                if (connection._serverHeartbeatClient <= 0)
                    continue;

                if (connection._clientTimeoutServer <= 0)
                    continue;

                TibjmsxLink  server_link = connection._link;
                TibjmsxLink  md_link     = connection._md_link;

                long interval = connection._clientTimeoutServer * 1000L;

                // A server timeout first marks the connection and sets _CLOSED_TIMEOUT, then
                // closes the socket, so the disconnect that follows reports the heartbeat text.
                if (_linkTimedOut(server_link, interval) == true)
                {    
                    connection._timedout  = true;
                    connection._closedReason = _CLOSED_TIMEOUT;
                    
                    if (server_link != null)
                        server_link.closeSocket();

                    timedout = true;
                }

                // The daemon link is closed together with a timed-out server link, or on its own
                // when only it went quiet for the same interval.
                if (timedout == true ||  //close md anyway in this case
                    _linkTimedOut(md_link, interval) == true)
                {
                    if (md_link != null)
                        md_link.closeSocket();
                }

            }  //end for

            return true;
        }
    }

    /**
     * Starts the shared Checker unless one is running or this connection lacks heartbeat settings;
     * called after each successful connect or reconnect, by which time the settings are known.
     */
    private void _createChecker()
    {    
        synchronized (_checkerLock)
        {
            if (_checker != null)
                return;

            if (_serverHeartbeatClient <= 0)
                return;

            if (_clientTimeoutServer <= 0)
                return;

            _checker = new Checker();
        }
    }

    /**
     * Zeroes both heartbeat settings so the Checker skips this connection until a new init
     * response supplies them; _reconnect does this first, so a slow reconnect is not timed out.
     */
    void _resetServerHeartbeats()
    {
        _serverHeartbeatClient = 0;
        _clientTimeoutServer = 0;
    }
        
    //----------------------------------------------------------------------

    public short getTraceTarget()
    {
        return _traceTarget;
    }

    //----------------------------------------------------------------------

    public String getUrls()
    {
        // Lists the URLs as comma-separated text starting at _urlIndex and wrapping round, so the
        // current URL comes first. Example: URLs a, b, c with _urlIndex 1 give "b,c,a". Returns
        // null when no URLs are known.
        Vector  urls = _urls;
        int     start = _urlIndex;
        String  content = "";

        if (urls == null || urls.size() == 0)
            return null;

        TibjmsxURL  tmp;
        int         i = _urlIndex;
        boolean     first = true;

        while (true)
        {
            tmp = (TibjmsxURL)_urls.elementAt(i);

            if (first == false)
                content += ",";

            first = false;

            content += tmp.getURL();

            i++;

            if (i == urls.size())
                i = 0;

            if (i == start)
                break;
        }

        return content;
    }  //end getUrls

    //----------------------------------------------------------------------

    public int getUrlCount()
    {
        //just to prevent NPE's
        if (_urls == null)
            return 0;
        
        return _urls.size();
    }  //end getUrlCount

    //----------------------------------------------------------------------

    private boolean _processConnectionAcks(TibjmsConnection connection)
    {
        // Asks each DUPS_OK session of one connection to send pending acknowledgements, working on
        // a clone so sessions can be added or removed meanwhile. Returns true if any session did
        // work; a closed connection or one without DUPS_OK sessions reports false.
        if (connection._closed)
            return false;

        boolean  processed = false;
        Vector dups_array = connection._dups_ok_sessions;

        if (dups_array == null)
            return false;

        dups_array = (Vector)dups_array.clone();

        for (int i = 0; i < dups_array.size(); i++)
        {
            TibjmsxSessionImp  s = (TibjmsxSessionImp)dups_array.elementAt(i);

            // The |= lets every session run even after one has already reported work.
            processed |= s._processSessionDupsOkAcks();
        }

        return processed;
    }

    /**
     * Walks every registered connection, not only this one, because the single DOT thread serves
     * them all; the registry is copied so the lock is not held while acknowledgements go out.
     */
    private boolean _processAcks()
    {
        boolean processed = false;

        Object array[] = null;

        synchronized (_connections)
        {
            array = _connections.toArray();

        }  //end synchronized (_connections)

        for (int i = 0; i < array.length; i++)
        {
            processed |= _processConnectionAcks((TibjmsConnection) array[i]);
        }

        return processed;
    }

    //----------------------------------------------------------------------

    class DOT implements Runnable
    {
        /**
         * Thread behind DOT, the single sender that flushes DUPS_OK acknowledgements for all
         * connections; the constructor starts it.
         */
        Thread _t = null;

        /**
         * True after a pass found nothing to send; a second empty pass then waits on _dupsNotifier
         * instead of sleeping again.
         */
        boolean _nodups = false;

        /**
         * Set by stop and checked after each pass, sleep and wait, so the loop ends soon after
         * stop interrupts it.
         */
        boolean _stopped = false;

        public DOT()
        {
            _t = new Thread(this);

            try {_t.setDaemon(true);} catch (Throwable e) {}
            _t.setName("TIBCO EMS DUPS_OK Sender");
            _t.start();
        }

        void stop()
        {
            _stopped = true;

            _t.interrupt();
        }

        /**
         * Each loop clears _haveDups, flushes acknowledgements and then sleeps _DUPS_OK_INTERVAL.
         * After two empty passes in a row it waits on _dupsNotifier until notified and then
         * flushes at once without sleeping. Example: passes with work, none, none lead to sleep,
         * sleep, then wait.
         */
        public void run()
        {
            boolean  processed;

            while (true)
            {
                try
                {
                    synchronized (_dupsNotifier)
                    {
                        // Cleared before the pass, so a signal that arrives during the pass leaves
                        // it true and keeps DOT from waiting afterwards.
                        _haveDups = false;
                    }

                    processed = _processAcks();

                    if (_stopped)
                        break;

                    if (processed)
                    {
                        _nodups = false;
                    }

                    if (processed == false &&
                        _nodups == true)
                    {
                        synchronized (_dupsNotifier)
                        {
                            // Checked again under the lock, so a signal given between the pass and
                            // this point is not lost.
                            if (_haveDups == false)
                            {
                                _dupsNotifier.wait();
                                if (_stopped)
                                    break;

                                //we've been notified, it's likely there are dups ok
                                //to be acknowledged, so process them immediately
                                //and don't wait.
                                _nodups = false;
                                continue;
                            }
                        }
                    }

                    if (processed == false)
                        _nodups = true;

                    //wait for the next dups ok interval
                    Thread.sleep(_DUPS_OK_INTERVAL);
                    if (_stopped)
                        break;
                }
                catch (InterruptedException e)
                {
                    // An interrupt from stop ends the loop and restores the interrupt flag; any
                    // other interrupt only cuts the current sleep or wait short.
                    if (_stopped)
                    {
                        Thread.currentThread().interrupt();
                        break;
                    }

                }
            }

        }  //end run

    }  //end class DOT

    //----------------------------------------------------------------------

    private static void _determineHost()
    {
        // Resolves the local host once per JVM. The flag is set before the lookup, so a failed
        // lookup is not retried and leaves both values null.
        synchronized (_hostLock)
        {
            try {
                if (_hostDetermined == false)
                {
                    _hostDetermined = true;
                    InetAddress self = InetAddress.getLocalHost();
                    
                    if (self != null)
                    {
                        _hostName = self.getHostName();
                        _hostIPAddr = self.getAddress();
                        
                    }

                }  //end if(!_hostDetermined)

                return;

            } catch (UnknownHostException e) {
                //these are legal exceptions which happen on some machines

            } catch (SecurityException e) {
                //we're running in an applet or signed jar

            }

            _hostName = null;
            _hostIPAddr = null;

        }  //end synchronized(_hostLock)

        return;
    }

    //----------------------------------------------------------------------

    private void _setConnectAttemptParms(Map props, TibjmsxCFImpl factory)
    {
        // Fills attempt counts, delays and timeouts in three layers: factory properties, then the
        // global Tibjmsx settings that override them and are written back into the factory, then
        // lower bounds. Values that are not positive Integers leave the current setting alone.
        int                new_attempt_count = 0;
        int                new_attempt_delay = 0;
        Object             obj = null;
        boolean            connect_attempt_timeout_defined = false;

        //process properties first
        if (props != null)
        {
            //property setting
            obj = props.get("com.tibco.tibjms.connect.attemptcount");
            if (obj != null && obj instanceof Integer)
                new_attempt_count = ((Integer)obj).intValue();
            
            if (new_attempt_count > 0)
                _connect_attempt_count = new_attempt_count;
            
            obj = props.get("com.tibco.tibjms.connect.attemptdelay");
            if (obj != null && obj instanceof Integer)
                new_attempt_delay = ((Integer)obj).intValue();
            
            if (new_attempt_delay > 0)
                _connect_attempt_delay = new_attempt_delay;
         
            int timeout = 0;

            obj = props.get("com.tibco.tibjms.connect.attempttimeout");
            if (obj != null && obj instanceof Integer)
                timeout = ((Integer)obj).intValue();

            if (timeout > 0){
                _connectAttemptTimeout = timeout;
                connect_attempt_timeout_defined = true;
            }

            //older property name, used only if the one above is not set
            if (connect_attempt_timeout_defined == false){
                obj = props.get("com.tibco.tibjms.connect.attempt.timeout");
                if (obj != null && obj instanceof Integer)
                    timeout = ((Integer)obj).intValue();

                if (timeout > 0)
                    _connectAttemptTimeout = timeout;
            }

            // Reset so the values read for the first connect cannot carry over into the reconnect
            // settings.
            new_attempt_count = 0;
            new_attempt_delay = 0;
            timeout = 0;

            obj = props.get("com.tibco.tibjms.reconnect.attemptcount");
            if (obj != null && obj instanceof Integer)
                new_attempt_count = ((Integer)obj).intValue();
            
            if (new_attempt_count > 0)
                _reconnect_attempt_count = new_attempt_count;
            
            obj = props.get("com.tibco.tibjms.reconnect.attemptdelay");
            if (obj != null && obj instanceof Integer)
                new_attempt_delay = ((Integer)obj).intValue();
            
            if (new_attempt_delay > 0)
                _reconnect_attempt_delay = new_attempt_delay;

            obj = props.get("com.tibco.tibjms.reconnect.attempttimeout");
            if (obj != null && obj instanceof Integer)
                timeout = ((Integer)obj).intValue();

            if (timeout > 0)
                _reconnectAttemptTimeout = timeout;
        }

        //process tibjms.connect_attempts parms, which override the properties
        //and are written back to the factory

        if (factory._wasCreatedByUfo == false ||
            Tibjmsx.restore830ConnectBehavior)
        {
            // The global settings apply only when the factory's _wasCreatedByUfo is false, or when
            // Tibjmsx.restore830ConnectBehavior is set.
            if (Tibjmsx.connectAttempts != null)
            {
                new_attempt_count = 0;
                new_attempt_delay = 0;

                // The text is "count,delay"; a missing or unparsable part becomes 0 and leaves
                // that setting as it was. Example: "5,abc" sets the count to 5 and keeps the
                // delay.
                StringTokenizer tknzr = new StringTokenizer(Tibjmsx.connectAttempts,",");

                if (tknzr.hasMoreTokens())
                {
                    String str = tknzr.nextToken();
                
                    try{
                        new_attempt_count =  Integer.parseInt(str);

                    }catch(NumberFormatException e){
                        new_attempt_count = 0;
                    }

                }  //end if (tknzr.hasMoreTokens())

                if (tknzr.hasMoreTokens())
                {
                    String str = tknzr.nextToken();

                    try{
                        new_attempt_delay =  Integer.parseInt(str);

                    }catch(NumberFormatException e){
                        new_attempt_delay = 0;
                    }

                }  //end if (tknzr.hasMoreTokens())

                if (new_attempt_count > 0)
                {
                    _connect_attempt_count = new_attempt_count;
                    factory._addProperty("com.tibco.tibjms.connect.attemptcount", new Integer(_connect_attempt_count));
                }

                if (new_attempt_delay > 0)
                {
                    _connect_attempt_delay = new_attempt_delay;
                    factory._addProperty("com.tibco.tibjms.connect.attemptdelay", new Integer(_connect_attempt_delay));
                }

            }  //end if (Tibjmsx.connectAttempts != null)
                
            if (Tibjmsx.connectAttemptTimeout > 0)
            {
                _connectAttemptTimeout = Tibjmsx.connectAttemptTimeout;
                factory._addProperty("com.tibco.tibjms.connect.attempttimeout", new Integer(_connectAttemptTimeout));
            }

            //
            //reconnect attempt params
            //
            if (Tibjmsx.reconnectAttempts != null)
            {
                new_attempt_count = 0;
                new_attempt_delay = 0;

                // Same "count,delay" format as the connect setting, applied to reconnects.
                StringTokenizer tknzr = new StringTokenizer(Tibjmsx.reconnectAttempts,",");

                if (tknzr.hasMoreTokens())
                {
                    String str = tknzr.nextToken();
                
                    try{
                        new_attempt_count =  Integer.parseInt(str);

                    }catch(NumberFormatException e){
                        new_attempt_count = 0;
                    }

                }  //end if (tknzr.hasMoreTokens())

                if (tknzr.hasMoreTokens())
                {
                    String str = tknzr.nextToken();

                    try{
                        new_attempt_delay =  Integer.parseInt(str);

                    }catch(NumberFormatException e){
                        new_attempt_delay = 0;
                    }

                }  //end if (tknzr.hasMoreTokens())

                if (new_attempt_count > 0)
                {
                    _reconnect_attempt_count = new_attempt_count;
                    factory._addProperty("com.tibco.tibjms.reconnect.attemptcount", new Integer(_reconnect_attempt_count));
                }

                if (new_attempt_delay > 0)
                {
                    _reconnect_attempt_delay = new_attempt_delay;
                    factory._addProperty("com.tibco.tibjms.reconnect.attemptdelay", new Integer(_reconnect_attempt_delay));
                }

            }  //end if (Tibjmsx.reconnectAttempts != null)
                
            if (Tibjmsx.reconnectAttemptTimeout > 0)
            {
                _reconnectAttemptTimeout = Tibjmsx.reconnectAttemptTimeout;
                factory._addProperty("com.tibco.tibjms.reconnect.attempttimeout", new Integer(_reconnectAttemptTimeout));
            }
        }

        //
        //reposition individual parms as necessary
        //

        if (_connect_attempt_delay > 0 &&
            _connect_attempt_delay < 250)
        {
            // Positive delays under 250 ms are raised to 250 and positive timeouts under 100 ms to
            // 100; each raised value is also written to the factory. Example: a connect delay of
            // 100 becomes 250.
            _connect_attempt_delay = 250;
            factory._addProperty("com.tibco.tibjms.connect.attemptdelay", new Integer(_connect_attempt_delay));
        }

        if (_connectAttemptTimeout > 0 &&
            _connectAttemptTimeout < 100)
        {
            _connectAttemptTimeout = 100;
            factory._addProperty("com.tibco.tibjms.connect.attempttimeout", new Integer(_connectAttemptTimeout));
        }

        if (_reconnect_attempt_delay > 0 &&
            _reconnect_attempt_delay < 250)
        {
            _reconnect_attempt_delay = 250;
            factory._addProperty("com.tibco.tibjms.reconnect.attemptdelay", new Integer(_reconnect_attempt_delay));
        }

        if (_reconnectAttemptTimeout > 0 &&
            _reconnectAttemptTimeout < 100)
        {
            _reconnectAttemptTimeout = 100;
            factory._addProperty("com.tibco.tibjms.reconnect.attempttimeout", new Integer(_reconnectAttemptTimeout));
        }
        
    }  //end _setConnectAttemptParms

    //----------------------------------------------------------------------

    private void _setMulticastParms(Map  props)
    {
        // Starts from the global Tibjmsx values, lets the properties replace them, then applies
        // the globals once more. The result is enabled only when the global switch and any
        // property both allow it, and a property daemon is used only when the global daemon is
        // null.
        Object obj;

        _multicastEnabled = Tibjmsx.multicastEnabled;
        _multicastDaemon = Tibjmsx.multicastDaemon;

        if (props != null)
        {
            //property setting

            obj = props.get("com.tibco.tibjms.multicast.enabled");
            if (obj != null && obj instanceof Boolean)
                _multicastEnabled = ((Boolean)obj).booleanValue();

            obj = props.get("com.tibco.tibjms.multicast.daemon");
            if (obj != null && obj instanceof String)
                _multicastDaemon = (String)obj;

        }
        
        if (Tibjmsx.multicastEnabled == false)
            _multicastEnabled = false;

        if (Tibjmsx.multicastDaemon != null)
            _multicastDaemon = Tibjmsx.multicastDaemon;
    }

    //-----------------------------------------------------------------------
    
    class ConnectTimeoutThread extends Thread
    {
        /**
         * Watchdog for one connect or reconnect attempt on one link: if no outcome is reported
         * within _timeout ms, it records a timeout exception and closes the link's socket so the
         * blocked attempt fails. _connectTimeoutLock guards the flags below.
         */
        Object                 _connectTimeoutLock = new Object();
        boolean                _connectComplete = false;
        boolean                _connectFailure = false;
        /**
         * Set by a failure report; with a still connected link it makes the watchdog start a new
         * pass instead of closing the socket.
         */
        boolean                _ignoreFailure = false;
        boolean                _stopped = false;
        /**
         * Set only when the watchdog closes the socket before the attempt completed; a failure
         * report clears it.
         */
        JMSException           exceptionCausedByTimeoutThread = null;
        int                    _timeout = 0;
        TibjmsxLink            _locallink = null;

        ConnectTimeoutThread(int timeout, TibjmsxLink link)
        {
            _timeout = timeout;
            _locallink = link;
            setName("Connect Timeout Thread");
        }

        /**
         * Holds _connectTimeoutLock for its whole run and releases it only inside wait, so _notify
         * gets in only while the thread waits. Each outer pass sets a fresh deadline of now plus
         * _timeout.
         */
        public void run()
        {
            long current = 0;
            long end = 0;

            synchronized (_connectTimeoutLock)
            {
                while (true)
                {
                    // Set by _notify or _stop; ends the thread at the start of the next pass.
                    if (_stopped)
                        break;

                    end = _timeout + System.currentTimeMillis();

                    try 
                    {
                        while (true)
                        {
                            if (_connectComplete == true)
                                break;

                            if (_connectFailure == true)
                                break;

                            if (_stopped)
                                break;

                            current = System.currentTimeMillis();

                            long wait_interval = end - current;

                            // Deadline reached with no report: leave the wait loop and decide
                            // below whether to close the socket.
                            if (wait_interval < 1)
                                break;

                            _connectTimeoutLock.wait(wait_interval);
                        }

                    } catch (Exception e) {}

                    if (_locallink.isConnected() &&
                        (_connectComplete == true || _ignoreFailure == true)) {
                        // A completed attempt, or a failure to be ignored, on a link still
                        // connected starts a new pass, where _stopped, set by _notify, ends the
                        // thread.
                        continue;
                    }

                    if (_connectComplete == false)
                        exceptionCausedByTimeoutThread = new JMSException("Failed to initialize connection before timeout");

                    // If closing the socket throws, another pass starts with a new deadline
                    // instead of ending the thread.
                    try {_locallink.closeSocket();} catch (Exception e) {continue;}
                    break;

                }  //end while (true)

            }  //end synchronized (_connectTimeoutLock)
        }

        /**
         * Reports the outcome: connectComplete true is success, anything else failure. It wakes
         * and stops the thread; a failure report also drops any timeout exception, so callers must
         * read _getExceptionByTimeoutThread first, as _create does.
         */
        void _notify(boolean ignoreFailure, boolean connectComplete)
        {
            synchronized (_connectTimeoutLock)
            {
                _connectComplete = connectComplete;
                _ignoreFailure = ignoreFailure;
                _connectFailure = !connectComplete;
                if(_connectFailure) {                                
                    exceptionCausedByTimeoutThread = null;
                }
                _connectTimeoutLock.notify();
                _stop();
            }
        }

        /**
         * The interrupt makes a waiting thread leave wait with an exception that run catches,
         * after which it sees _stopped.
         */
        void _stop()
        {
            _stopped = true;

            try{
                interrupt();
            }catch(Exception e){}
        }
        
        //save the exception produced
        JMSException _getExceptionByTimeoutThread()
        {
            return exceptionCausedByTimeoutThread;
        }

    }  //end ConnectTimeoutThread
    
    //-----------------------------------------------------------------------

    private void _startConnectTimeoutThread(int timeout)
    {
        // Reuses a watchdog that _notifyConnectTimeoutThread has not cleared yet; calling start on
        // an already started thread throws IllegalThreadStateException, which is ignored here.
        if (_connectTimeoutThread == null)
            _connectTimeoutThread = new ConnectTimeoutThread(timeout, _link);

        try {_connectTimeoutThread.start();} catch (Exception e) {}
    }

    //-----------------------------------------------------------------------

    private void _notifyConnectTimeoutThread(boolean ignoreFailure, boolean connectComplete)
    {
        // Reports the outcome and forgets the watchdog, so the next attempt creates a new one
        // bound to the current link; does nothing when no watchdog is running.
        if (_connectTimeoutThread != null)
        {
            _connectTimeoutThread._notify(ignoreFailure, connectComplete);

            //clear
            _connectTimeoutThread = null;
        }
    }
    
    //-----------------------------------------------------------------------

    boolean _shouldReconnectServer()
    {
        // Only a list of two or more URLs lets the server link reconnect on its own.
        if (_urls == null)
            return false;

        if (_urls.size() <= 1)
            return false;

        return true;
    }

    //-----------------------------------------------------------------------

    void _create(TibjmsxCFImpl factory,
                 String        urls, 
                 String        clientID, 
                 String        userName, 
                 String        password,
                 Map           properties)
        throws JMSException
    {
        // Connects on behalf of the constructor: reads settings, resolves credentials and URLs,
        // then in each of _connect_attempt_count rounds tries every URL in order with a new link
        // and returns on the first success response. When all fail it throws the last exception,
        // reworded for multi-URL lists; a server rejection stops all further tries.
        boolean       licensing = false;

        _isAdmin = factory._isAdmin;

        _setConnectAttemptParms(properties, factory);

        _setMulticastParms(properties);

        _properties = properties;
        
        // Factory credentials are used only when the caller passed no user name. Both must be
        // strings, and if either is present both caller values are replaced, including a password
        // passed with the null user name.
        if ((userName==null) && (properties!=null)){
        	Object tmpuser = properties.get("com.tibco.tibjms.factory.username");
        	if((tmpuser!=null) && ((tmpuser instanceof String)==false)){
        		throw new JMSException("Invalid value of com.tibco.tibjms.factory.username");
        	}

        	Object tmppass = properties.get("com.tibco.tibjms.factory.password");
        	if((tmppass!=null) && ((tmppass instanceof String)==false)){
        		throw new JMSException("Invalid value of com.tibco.tibjms.factory.password");
        	}
        	
        	if((tmpuser != null) || (tmppass != null)){
        		userName = (String)tmpuser;
        		password = (String)tmppass;
        	}
        }

        // A client id set on the factory takes precedence over the one passed in.
        _clientID = factory._clientID;

        if (_clientID == null)
            _clientID = clientID;

        // detect licensing prefix
        if (urls.startsWith("$lic:"))
        {
            // The "$lic:" prefix is removed and marks the handshake as licensing, which also makes
            // _doInitMsg send "admin".
            urls = urls.substring(5);
            licensing = true;
        }
        
        // parseMultiple returns null for text it cannot parse; only an empty specification then
        // falls back to the single URL from TibjmsxURL.parse(null).
        _urls = TibjmsxURL.parseMultiple(urls);

        if (_urls == null) 
        {
            if ((urls != null) && (urls.length() > 0))
            {
                throw new JMSException("Invalid server URL specification: "+urls);
            }
            else
            {
                _urls = new Vector();
                _urls.addElement(TibjmsxURL.parse(null));
            }
        }

        // Every URL in a list must use the protocol of the first one.
        if (_urls.size() >1)
        {
            TibjmsxURL url = null;
            int protocol = 0;

            for (int i = 0; i < _urls.size(); i++)
            {
                url = (TibjmsxURL) _urls.elementAt(i);

                if (i == 0)
                {
                    protocol = url.protocol;
                }
                else if (protocol != url.protocol)
                {
                    throw new JMSException("Illegal to use different protocols when multiple URLs are specified");
                }

            }  //end for

        }  //end if (_urls.size() > 1)
        
        if (_urls.size() == 0)
            throw new JMSException("Invalid URL");

        // An empty user name or password counts as none, so the handshake sends "anonymous" and
        // leaves out "pass".
        if(userName!=null && userName.length()==0)
            userName = null;
        _userName = userName;

        if(password!=null && password.length()==0)
            password = null;

        // Only the mangled form is kept in the connection; the plain password still goes to each
        // link through setUserNamePassword.
        if (password != null)
            _password = Tibjmsx.manglePassword(password);

        //determine local host and ip address
        _determineHost();

        _metaData = new TibjmsConnectionMetaData(this);

        _clear = true;

        //-------------------------------------------------------------------

        _proxyHost = factory._proxyHost;
        _proxyPort = factory._proxyPort;
        _proxyUsername = factory._proxyUsername;
        _proxyPassword = factory._proxyPassword;

        //-------------------------------------------------------------------

        Throwable        ex = null;
        // Remembered up front because a list of several URLs changes how the final exception is
        // worded.
        boolean          multipleURLException = _urls.size() > 1;
        boolean          security_exception = false;
        JMSException     te = null;
        boolean          breakloop = false;

        for (int i = 0; i < _connect_attempt_count; i++)
        {
            // Rounds after the first wait the attempt delay plus up to 99 ms of random jitter.
            // Example: a delay of 500 sleeps between 500 and 599 ms.
            if (i > 0)
            {
                try
                {
                    Random r = new Random(System.currentTimeMillis());
                    Thread.sleep(_connect_attempt_delay + ((long)(r.nextDouble() * 100)));

                } catch (InterruptedException e)
                {
                    // The interrupt flag is restored before the connect is abandoned, so the
                    // caller can still see it.
                    Thread.currentThread().interrupt();
                    throw new JMSException("Thread interrupted during connect attempts: Failed to connect to any server at: " + urls);
                }
            }

            _urlIndex = 0;

            while (_urlIndex < _urls.size())
            {
                TibjmsxURL url = (TibjmsxURL)_urls.elementAt(_urlIndex);
                // Each URL gets a new link with its own ServerLinkEventHandler; the link of a
                // failed URL is disconnected and left behind.
                _link = TibjmsxLink.create(new ServerLinkEventHandler(this), url);
                _link.setUserNamePassword(userName, password);
                _link.setProxyInfo(factory._proxyHost, factory._proxyPort,
                                   factory._proxyUsername, factory._proxyPassword);

                // Reconnect is allowed on the link only when the list has two or more URLs.
                _link.setReconnect(_shouldReconnectServer());

                _link.setProperties(_properties);

                // With a connect timeout, a watchdog bound to this new link is started and any
                // timeout exception kept from a previous URL is forgotten.
                if (_connectAttemptTimeout > 0)
                {
                    _startConnectTimeoutThread(_connectAttemptTimeout);
                    te = null;
                }
                
                TibjmsMessage response = null;

                try
                {
                    _link.connect(url);
                    
                    //abnormal termination of init message results in null response

                    response = _doInitMsg(true, null, licensing);

                    _link.setPing(_pingInterval);

                    // Success: the connection joins _connections before the reader starts and the
                    // Checker is created, so the Checker finds it on its first scan.
                    if (response != null &&
                        response._type == 10)
                    {
                        //link established
                        synchronized(_connections)
                        {
                            _connections.add(this);
                        }

                        //enter read loop
                        _notifyConnectTimeoutThread(false, true);
                        _link.start();

                        _createChecker();

                        //erase everything clear-text
                        if (_link instanceof TibjmsxLinkSSL)
                            TibjmsSSL._erasePass();

                        return;  //!!! successful return from within try block
                    }
                    
                    //unsuccessful connect attempt disconnect as necessary
                    _notifyConnectTimeoutThread(true, false);
                    _link.disconnect();

                    // The exception built from the refused or missing response becomes the latest
                    // failure for this URL.
                    ex = Tibjmsx.buildException(response);

                } catch (JMSException e)
                {
                    _link.disconnect();

                    ex = e;

                    // The watchdog's own exception, if it fired, is saved before the failure
                    // report clears it; below it can replace the link error.
                    if (_connectTimeoutThread != null) 
                    {
                        //get the timeout thread's exception, if any
                        te = _connectTimeoutThread._getExceptionByTimeoutThread();
                        _notifyConnectTimeoutThread(true, false);
                    }
                }

                // Moved past the failed URL, so after the loop _urlIndex - 1 names the URL that
                // produced ex.
                _urlIndex++;
                
                // InvalidClientIDException, ResourceAllocationException and JMSSecurityException
                // end both loops at once; any other failure moves on to the next URL and round.
                breakloop = _serverRejectedClient((JMSException)ex); 

                if (breakloop)
                    security_exception = true;
                
                if (breakloop)
                    break;  //skip the rest of the attempts              
            }

            if (breakloop)
                break;  

        }  //end for (int i = 0; i < _connect_attempt_count; i++)
        
        //erase everything clear-text
        if (_link instanceof TibjmsxLinkSSL)
            TibjmsSSL._erasePass();
            
        //adjust exception if necessary
        if (ex != null)
        {
            // For a list of several URLs the final exception names the whole list and the failing
            // URL. A security exception keeps its type and chains every cause's message in quotes.
            // Example: causes "bad login" then "denied" give 'bad login' + 'denied'.
            if (multipleURLException)
            {
                Throwable prev_e = null;
                String    underlying_msg = "";

                if (ex instanceof JMSSecurityException){
                    prev_e = ex;
                    underlying_msg = "'" + ex.getMessage();  //open for for the loop below

                    while (true){
                        ex = ex.getCause();

                        if (ex == null){
                            //open quotes (if any) have been closed above
                            break;
                        }

                        //for each the rest of the linked exceptions do
                        underlying_msg += "' + '" + ex.getMessage();
                    }
                    
                    //always close the open quote (if any) in the msg
                    underlying_msg += "'";
                    
                    // Walking the cause chain moved ex down to null, so the top exception is put
                    // back.
                    ex = prev_e;
                }else {
                    underlying_msg = ex.getMessage();
               }
                
                String msg = "Failed to connect to any server at: " + urls + 
                    " [Error: " + underlying_msg +
                    ": url that returned this exception = " + 
                    ((TibjmsxURL)_urls.elementAt(_urlIndex -1)).getFullURL() + " ]";

                JMSException jmse = null;

                // Only the security case links the original exception. ResourceAllocation and
                // InvalidClientID copies carry only the message, and any other type becomes a
                // plain JMSException linking one level of the underlying error.
                if (ex instanceof JMSSecurityException)
                {
                    //for security exception just change the message and set linked ex on ex itself
                    jmse = new JMSSecurityException(msg);
                    jmse.setLinkedException((JMSException)ex);
                }
                else if (ex instanceof ResourceAllocationException)
                    jmse = new ResourceAllocationException(msg);

                else if (ex instanceof InvalidClientIDException)
                    jmse = new InvalidClientIDException(msg);
                else
                {
                    jmse = new JMSException("Failed to connect to any server at: " + urls);

                    // wrap one level of the underlying exception

                    if (ex instanceof JMSException &&
                        ((JMSException) ex).getLinkedException() != null)
                    {    // get the inner linked exception
                        jmse.setLinkedException(((JMSException) ex).getLinkedException());
                    } else
                    {
                        // if nothing else - the ex exception itself will get wrapped into the new jmse
                        jmse.setLinkedException((JMSException)ex);
                    }
                    
                }

                ex = jmse;
            }

            //prevent timeout exceptions from replacing server rejections
            if (security_exception == false) 
            {
                // A watchdog timeout replaces the link error unless the server rejected the
                // client; with a single URL the timeout exception is thrown unchanged.
                if (te != null)
                {
                    if (multipleURLException)
                    {
                        ex = new JMSException("Failed to connect to any server at: " + urls + "[Error: " + te.getMessage());
                    }
                    else
                    {
                        ex = te;
                    }
                }
            }

            throw (JMSException)ex;
        }
        
        //close connect timeout thread
        _notifyConnectTimeoutThread(true, false);
        
        //reached only when no attempt produced an exception
        throw new JMSException("Failed to connect to any server at: " + urls);
    }

    private boolean _serverRejectedClient(JMSException e)
    {
        // once we get some "definite" negative responses from server about 
        // the validity of the client and connection requested,
        // stop trying other servers for the same error.

        if ((e != null) && ((e instanceof InvalidClientIDException) || 
                            (e instanceof ResourceAllocationException) || 
                            (e instanceof JMSSecurityException)))
            return true;

        return false;
    }

    //----------------------------------------------------------------------

    long _getUTCoffset()
    {
        // Read under the same lock as _setUTCoffset, so the long value is never seen half written.
        synchronized (_UTCoffsetLock)
        {
            return _UTCoffset;
        }
    }

    //----------------------------------------------------------------------

    private void _setUTCoffset(TibjmsMessage msg) 
        throws JMSException
    {
        // The offset is the server's "svrutc" minus local time when the message is handled.
        // Example: server 1000050 and local 1000000 give 50, which is within 100 and stored as 0;
        // a difference of 150 would be kept.
        long server_utc = msg.getLongProperty("svrutc");
        
        synchronized (_UTCoffsetLock)
        {
            _UTCoffset = server_utc - System.currentTimeMillis();
            
            if (Math.abs(_UTCoffset) <= _UTC_OFFSET_MIN)
            {
                _UTCoffset = 0;
            }
        }
    }
    
    //----------------------------------------------------------------------

    TibjmsMessage _doInitMsg(boolean handshake, TibjmsxStream streams[])
        throws JMSException
    {
        // Init without the licensing flag, used by _reconnect with handshake false and the
        // recovery streams.
        return _doInitMsg(handshake, streams, false);
    }

    /**
     * Builds and sends the init request synchronously and, on a success response, copies the
     * server's settings into this connection. handshake true is the first connect; false is a
     * reconnect, which also sends the started state, recovery streams and temporary destinations.
     * A missing or non-success response is returned unchanged for the caller to judge, while a
     * success without a connection id throws.
     */
    TibjmsMessage _doInitMsg(boolean handshake, TibjmsxStream streams[],
                             boolean licensing)
        throws JMSException
    {
        TibjmsMessage msg = null;
        TibjmsMessage response = null;

        TibjmsxLinkSSL sslLink = null;
        boolean auth_only = false;

        msg = new TibjmsMessage(12);
        msg._responseID = Tibjmsx.getResponseID();

        // An SSL link reports "cssl", and "cau" as well when it was set up for authentication
        // only.
        if (_link instanceof TibjmsxLinkSSL)
        {
            sslLink = (TibjmsxLinkSSL) _link;
            auth_only = sslLink._auth_only;
            msg.setBooleanProperty("cssl", true);
            if (auth_only)
            {
                //authentication-only connection
                msg.setBooleanProperty("cau", true);
            }
        }

        // The client version sent is fixed at 8.6.0 build 4, the same values _doInitMsgMd sends to
        // the daemon.
        msg.setShortProperty("major",  (short)8);
        msg.setShortProperty("minor",  (short)6);
        msg.setShortProperty("update", (short)0);
        msg.setShortProperty("vbuild", (short)4);
        
        msg.setStringProperty("cltype", "J");

        msg.setStringProperty("user", (_userName == null) ? "anonymous" : _userName);
        
        // Tells the server whether this client has more than one URL to fail over to.
        msg.setBooleanProperty("conft", _urls.size() > 1);

        msg.setBooleanProperty("newtmp", _newTempDests);

        if (_isAdmin || licensing)
        {
        	msg.setBooleanProperty("admin", true);
        }
        if (licensing)
            msg.setBooleanProperty("lic", true);

        // Any XA connection type asks for XA support and for the newer XA exchange in the same
        // message.
        if (this instanceof XAConnection ||
            this instanceof XATopicConnection ||
            this instanceof XAQueueConnection)
        {
            msg.setBooleanProperty("cxa", true);
            msg.setBooleanProperty("cxanp", true);
        }

        if (_multicastEnabled == true)
        {
            msg.setBooleanProperty("mc_enabled", true);
        }

        if (handshake == false)
        {
            // An authentication-only SSL link always reports not started here, because delivery is
            // restarted with a separate start request after the init succeeds.
            if (auth_only == false)
            {
                msg.setBooleanProperty("cstarted", _started);
            }
            else
            {
                msg.setBooleanProperty("cstarted", false);
            }
            
            //1st entry is payload to recover transactions,
            //2nd is connection consumer state

            if ((streams != null) &&
                (streams.length > 0) &&
                (streams[0] != null))
            {
                // Only the bytes up to curpos of each stream are sent; _handleReconnectSessions
                // supplies transacted session ids in slot 0, null when there are none, and
                // connection consumer state in slot 1.
                msg._setBytesProperty("txok", streams[0].buffer, 0, streams[0].curpos);
            }
            if ((streams != null) &&
                (streams.length > 1) &&
                (streams[1] != null))
            {
                msg._setBytesProperty("qcstate", streams[1].buffer, 0, streams[1].curpos);
            }

            // Lets the reconnected server recreate this connection's temporary destinations;
            // skipped once tracking was turned off.
            if (_newTempDests)
                _addTempDests(msg);
            
        }  //end if (handshake == false)

        if (_password != null)
            msg.setBytesProperty("pass", _password);

        if (_clientID != null && _clientID.length() > 0)
            msg.setStringProperty("clid", _clientID);

        if (this instanceof TibjmsTopicConnection  ||
            this instanceof TibjmsXATopicConnection)
        {
            msg.setIntProperty("ctype", 2);
        }
        else
        if (this instanceof TibjmsQueueConnection  ||
            this instanceof TibjmsXAQueueConnection)
        {
            msg.setIntProperty("ctype", 1);
        }
        else 
        {
            msg.setIntProperty("ctype", 0);
        }

        if (_hostName != null)
            msg.setStringProperty("host", _hostName);

        // Zero on the first handshake, so "conid" is sent only on reconnect or when an earlier
        // init already gave this connection an id.
        if (_connid != 0)
            msg.setLongProperty("conid", _connid);

        // needed for UST
        msg.setLongProperty("cltutc", System.currentTimeMillis());

        try
        {
            response = _link.syncSendRequest(msg, _requestTimeout);

            //
            // !!! now we must check response with the caller
            //

            if (response != null && response._type == 10)
            {    
                // Trace settings from the server are ignored once tracing was disabled with
                // _setNoTrace.
                if (_noTrace == false && response.propertyExists("ctrc"))
                    _traceTarget = response.getShortProperty("ctrc");

                if (_noTrace == false && response.propertyExists("ctrmillis"))
                    TibjmsxTrace.setDoMillis(response.getBooleanProperty("ctrmillis"));

                // UST - universal server time
                if (response.propertyExists("svrutc"))
                    _setUTCoffset(response);

                // Reset before reading, so a server that omits the flag disables multicast, and
                // consumers created as multicast follow the result.
                _serverMcastEnabled = false;
                if (response.propertyExists("mc_enabled")) 
                {
                    _serverMcastEnabled = response.getBooleanProperty("mc_enabled");
                }

                _setMulticastConsumerFlags(_serverMcastEnabled);

                try
                {
                    // A missing version, major, minor or update field gives "<unknown>" and zero
                    // parts, leaving the build part unchanged; a missing build alone gives 0.
                    _server_version = response.getStringProperty("version");
                    _server_version_major = response.getShortProperty("major");
                    _server_version_minor = response.getShortProperty("minor");
                    _server_version_update = response.getShortProperty("update");

                    try{
                        _server_version_build = response.getShortProperty("vbuild");
                    }catch(Exception e){
                        _server_version_build = 0;
                    }

                } catch (Exception e)
                {
                    //ignore
                    _server_version  = "<unknown>";
                    _server_version_major = 0;
                    _server_version_minor = 0;
                    _server_version_update = 0;
                } 

                _server_version_numeric = Tibjmsx.versionAsNumber(
                        _server_version_major, 
                        _server_version_minor,
                        _server_version_update);

                try
                {
                    // Optional flags that cannot be read keep their previous values.
                    _compliantConsumers = response.getBooleanProperty("compc");

                } catch (Exception e)
                {
                    //ignore
                }

                try
                {
                    _ssl_auth_only = response.getBooleanProperty("sau");

                } catch (Exception e)
                {
                    //ignore
                }

                // A new id also renames the link and sets its type to 0; _processDataMessage
                // copies that type onto each incoming message.
                if (response.propertyExists("conid"))
                {
                    _connid = response.getLongProperty("conid");

                    _link.setLinkId("Server-" + _connid);
                    _link.setType(0);
                }

                // An id kept from an earlier init also passes this check.
                if (_connid == 0) {
                    throw new JMSException("Invalid server response, no connection id");
                }

                if (response.propertyExists("pit"))
                    _pingInterval = response.getIntProperty("pit");

                // Heartbeats are taken only as a pair; after _resetServerHeartbeats a response
                // without them leaves this connection unwatched by the Checker.
                if (response.propertyExists("shbc") && response.propertyExists("ctms")) {
                    _serverHeartbeatClient = response.getIntProperty("shbc");
                    _clientTimeoutServer = response.getIntProperty("ctms");
                }

                if (response.propertyExists("conns"))
                    _metric_connections = response.getLongProperty("conns");

                if (response.propertyExists("bytes"))
                    _metric_byte_rate = response.getLongProperty("bytes");

                // With no client id at this point, one later setClientID is allowed.
                if (_clientID == null)
                    _canChangeID = true;

                _requestTimeout = 60000L;


                if (response.propertyExists("secure"))
                    _secure = response.getBooleanProperty("secure");

                if (response.propertyExists("pfc"))
                    _flowControl = response.getBooleanProperty("pfc");

                if (response.propertyExists("ctd"))
                    _compliantTempDests = response.getBooleanProperty("ctd");

                if (response.propertyExists("npsmd"))
                    _npsend_mode = response.getIntProperty("npsmd");
                
                if (response.propertyExists("maxcmsg"))
                    _maxMsgSize = response.getIntProperty("maxcmsg");
                
                if (response.propertyExists("xadtmout"))
                    _xa_default_timeout = response.getIntProperty("xadtmout");
                
                if (response.propertyExists("xanp"))
                    _xaNewProtocol = response.getBooleanProperty("xanp");

                if (response.propertyExists("j20dc"))
                    _jms20CompliantDeliveryCount = response.getBooleanProperty("j20dc");

                boolean  newtmp = false;
                if (response.propertyExists("newtmp"))
                    newtmp = response.getBooleanProperty("newtmp");
                
                // The first server without "newtmp" turns tracking off for the rest of this
                // connection's life and empties the table, so later reconnects send neither "tmpq"
                // nor "tmpt" entries.
                if (newtmp == false && _newTempDests == true)
                {
                    _newTempDests = false;
                    synchronized(_tempDests)
                    {
                        _tempDests.clear();
                    }
                }

                // When the client asked for authentication-only SSL and the server agreed with
                // "sau", the link is flagged to cancel SSL and a type-58 request is sent
                // synchronously.
                if (sslLink != null)
                {
                    if (auth_only)
                    {    
                        if (_ssl_auth_only == true)
                        {
                            // server accepts cancelling ssl on an authentication-only connection
                            sslLink._request_cancel_ssl = true;
                            TibjmsMessage cmd = new TibjmsMessage(58);
                            cmd._responseID = Tibjmsx.getResponseID();

                            _link.syncSendRequest(cmd, _requestTimeout);
                        }
                    }
                }
                if (handshake == false && auth_only && _started)
                {
                    // restart delivery on a reconnected authentication-only connection
                    // that had been started
                    TibjmsMessage start = new TibjmsMessage(14,
                                                            Tibjmsx.getResponseID(), _requestPriority);

                    _link.syncSendRequest(start, _requestTimeout); 
                }
            }   
            else 
            {
                // Non-success or missing responses return here without touching any connection
                // field.
                return response;
            }        
        }
        catch (JMSException e)
        {
            throw e;
        }

        return response;
    }

    //----------------------------------------------------------------------
    
    public void _setNoTrace(boolean no_trace)
    {
        // Turning tracing off also clears any trace target already set and blocks later server
        // trace settings.
        _noTrace = no_trace;

        if (_noTrace)
            _traceTarget = 0;
    }

    //----------------------------------------------------------------------
    
    TibjmsxStream[] _handleReconnectSessions()
    {
        // Collects what a reconnect must replay: every connection consumer and then every session
        // write into one shared qcstate stream. The ids of transacted sessions with no transaction
        // started go as var-longs into a second stream. Returns {transacted stream or null,
        // qcstate}.
        TibjmsxStream transactedGroup = null;
        Vector temp = null;
        int  numTransactedSessions = 0;

        TibjmsxStream[] streams = new TibjmsxStream[2];

        TibjmsConnectionConsumer  connectionConsumer = null;
        TibjmsxSessionImp         sess = null;

        TibjmsxStream qcstate = new TibjmsxStream();
         
        //first, process clients' connection consumers
        if (_connectionConsumers != null)
        {
            temp = (Vector)_connectionConsumers.clone();

            int size = temp.size();

            for (int i = 0; i < size; i++)
            {
                connectionConsumer = (TibjmsConnectionConsumer)temp.elementAt(i);

                connectionConsumer._onFTSwitch(qcstate);

            }  //end for

        }  //end if (_connectionConsumers != null)

        //next, process sessions
        Vector sessions = _getAllSessions();

        for (int i = 0; i < sessions.size(); i++)
        {
            sess = (TibjmsxSessionImp)sessions.elementAt(i);

            // Only transacted sessions whose transaction has not started are listed. Example: two
            // such sessions write two var-long ids and count 2.
            if (sess._transacted && sess._tx_started == false)
            {
                if (transactedGroup == null)
                    transactedGroup = new TibjmsxStream();
                
                transactedGroup.writeVarLong(sess._sessid);
                numTransactedSessions++;
            }
                
            //if this session is part of the connection consumer,
            //it has been processed in the previous step
            if (sess._alreadyProcessedForFT == false)
                sess._onFTSwitch(qcstate);

            // Cleared after each pass, so the next reconnect processes the session again unless
            // the flag is set anew.
            sess._alreadyProcessedForFT = false;

        }  //end for (int i = 0; i < sessions.size(); i++)

        streams[0] = transactedGroup;
        streams[1] = qcstate;

        return streams;
    }

    //---------------------------------------------------------------------
    //reconnect to the next server from the url list
    //returns true if successfully reconnected
    boolean _reconnect()
    {
        // Called from the server link's reconnect event. It clears heartbeats, gives up at once
        // with fewer than two URLs and builds the replay state. Then for each of
        // _reconnect_attempt_count rounds it sleeps and tries every URL once, starting after the
        // current one. Returns true on the first success; a refused reply carrying "cause" ends
        // all rounds and keeps that text.
        TibjmsxStream         streams[] = null;
        TibjmsxURL            reconnectURL = null;
        int                   attempt_count = _reconnect_attempt_count;
        TibjmsMessage         response = null;

        //reset heartbeat till it's established
        _resetServerHeartbeats();

        if (_urls.size() <= 1)
            return false;


        // With Tibjmsx.ftEventsException on, the exception listener hears of the disconnect (code
        // 23), each try (code 24) and the final reconnect (code 28).
        if(Tibjmsx.ftEventsException == true) {
            _invokeOnExceptionCallback(23, null, 0);
        }

        // A configured fault-tolerance delay runs before any try; an interrupt during it abandons
        // the reconnect.
        if (Tibjmsx.ftDelay > 0) {
            System.err.println("[Tibjms]: waiting " + Tibjmsx.ftDelay + " milliseconds before reconnecting via FT.");
            try {
                Thread.sleep(Tibjmsx.ftDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
            System.err.println("[Tibjms]: proceeding with FT reconnect.");
        }

        // Built once before any try, so every URL receives the same recovery state.
        streams = _handleReconnectSessions();

        int index = _urlIndex;

        for (int i = 0; i < attempt_count; i++)
        {
            try
            {
                // Adding the connection id to the seed makes the jitter differ between connections
                // that reconnect in the same millisecond.
                Random r = new Random(System.currentTimeMillis() + _connid);
                Thread.sleep(_reconnect_attempt_delay + ((long)(r.nextDouble() * 100)));
                
            } catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return false;
            }

            // Example: with three URLs and index 1 the tries go to 2, 0 and then 1, the URL just
            // lost being tried last.
            _urlIndex = index + 1;

            while (true)
            {
                if (_urlIndex >= _urls.size())
                    _urlIndex = 0;

                reconnectURL = (TibjmsxURL)_urls.elementAt(_urlIndex);

                //set hostname verifier
                if(_link instanceof TibjmsxLinkSSL) {
                    TibjmsxLinkSSL ssl = (TibjmsxLinkSSL)_link;
                    String hname = ssl._expected_hostname; // get hostname from hostname config
                    if(hname == null)
                        hname = reconnectURL.host;      // or use server we're connecting to
                    ssl.setHostNameVerifier(hname);
                }

                if(Tibjmsx.ftEventsException == true){
                    _invokeOnExceptionCallback(24, null, i+1);
                }

                if (_reconnectAttemptTimeout > 0)
                    _startConnectTimeoutThread(_reconnectAttemptTimeout);

                if (true == _link.reconnect(reconnectURL))
                {
                    try
                    {
                        response = _doInitMsg(false, streams);

                        if (response != null)
                        {
                            if (response._type == 10)
                            {    
                                // Success: the watchdog is told, the ping restarts, the listener
                                // may hear of the switch and the Checker is started again with the
                                // new heartbeat settings.
                                _notifyConnectTimeoutThread(false, true);
                                _link.setPing(_pingInterval);

                                if(Tibjmsx.ftEventsException == true || Tibjmsx.ftSwitchException == true) {
                                    _invokeOnExceptionCallback(28, null, 0);
                                }
                                
                                // Requests still pending on the link are pushed with code 4, then
                                // each session resends its close-consumer requests that did not
                                // complete.
                                _link.pushRequests((byte)4);
                                _createChecker();

                                Vector sessions = _getAllSessions();
                                for (int j = 0; j < sessions.size(); j++) {
                                	TibjmsxSessionImp sess = (TibjmsxSessionImp)sessions.elementAt(j);
                                	sess.resendPendingCloseConsumerRequests();
                                }
                                
                                return true;

                            }

                            // Setting i past the last round and leaving the URL loop makes this
                            // refusal end the whole reconnect; the cause text is then used by
                            // _getTerminatedText.
                            if (response.propertyExists("cause"))
                            {
                                _closedReasonString = response.getStringProperty("cause");
                                i = _reconnect_attempt_count;
                                break;
                            }

                        }

                        //unsuccessful connect attempt disconnect as necessary
                        _notifyConnectTimeoutThread(true, false);
                        _link.disconnect();
                        
                    } catch (JMSException e)
                    {
                        // An exception during the init exchange counts as a failed try and the
                        // loop goes on to the next URL.
                        _notifyConnectTimeoutThread(true, false);
                    }
                }  // if (true == _link.reconnect(reconnectURL))
                else
                {
                    //unsuccessful connect attempt
                    _notifyConnectTimeoutThread(true, false);
                }

                //we return after going through the reconnectURL list once
                if (_urlIndex == index)
                    break;

                _urlIndex++;
            }
        }

        // Every round failed; any watchdog still running is stopped before false is returned.
        _notifyConnectTimeoutThread(true, false);

        return false;
    }

    //-----------------------------------------------------------------------
    private void _invokeOnExceptionCallback(int code, Exception e, int attempt)
    {
        // Builds the exception for a disconnect (code 11) or a fault-tolerance event (codes 23,
        // 24, 28) and hands it to the exception listener; nothing is built when no listener is
        // set. Exceptions from the listener are swallowed so they cannot end the reader or
        // reconnect thread.
        if(_exceptionListener == null) {
            return;
        }

        JMSException err = null;

        String desc = null;
        String msg = null;
        String url = null;
        String rcon_desc = null;

        // Uses the URL at _urlIndex, which during a reconnect is the URL being tried.
        url = ((TibjmsxURL)_urls.elementAt(_urlIndex)).getURL();
        switch(code) {
            case 11:
            {
                String text = _getTerminatedText();

                // After a heartbeat timeout the terminated text is used even when the link
                // supplied an exception; otherwise a JMSException from the link is passed on as it
                // is.
                if (_timedout)
                    err = Tibjmsx.buildException(text, null, null);
                else if (e != null && e instanceof JMSException)
                    err = (JMSException)e;
                else
                    err = Tibjmsx.buildException(text, null, e);

                rcon_desc = "Disconnected";
                break;
            }
            case 23:
                desc = "Disconnected from "+url+", will attempt to reconnect";                            
                msg = desc;
                rcon_desc = "Disconnected"; 
                break;
            case 24:
                desc = "Reconnecting to "+url+", attempt "+attempt+" out of "+_reconnect_attempt_count;
                msg = desc;
                rcon_desc = "Reconnecting"; 
                break;
            case 28:
                // Example: with only ftSwitchException on, the error code becomes "FT-SWITCH: "
                // followed by the URL alone; otherwise it repeats the description.
                if(Tibjmsx.ftSwitchException == true && Tibjmsx.ftEventsException == false) {
                    desc = "Connection has performed fault-tolerant switch to "+url;
                    msg = url;
                }
                else {
                    desc = "Reconnected to "+url;
                    msg = desc;
                }
                rcon_desc = "Reconnected"; 
                break;
            default:
                desc = "Unknown";
                msg = desc;
                rcon_desc = desc;
                break;
        }   

        if (err == null)
            err = new JMSException(desc, "FT-SWITCH: "+msg);

        try
        {
            if (_traceTarget != 0)
            {
                TibjmsxTrace.write(_traceTarget, "before exception callback conn={0,number,###0.##} status={1}",
                                   new Object[]{new Long(_connid), rcon_desc});
            }

            // Runs on the calling thread, which during disconnect or reconnect is the link's
            // thread, so a slow listener delays them.
            _exceptionListener.onException(err);

            if (_traceTarget != 0)
            {
                TibjmsxTrace.write(_traceTarget, "after exception callback conn={0,number,###0.##} status={1}",
                                   new Object[]{new Long(_connid), rcon_desc});
            }

        }catch(Exception e2) {
            ;
        }

    }

    //----------------------------------------------------------------------
    
    class StartCB implements TibjmsxResponseCallback
    {
        /**
         * Sets _started only for a success reply; _start never sets it itself, so this callback is
         * the one place a start takes effect.
         */
        public void onResponse(TibjmsMessage response)
        {
            //mark started only when the server confirms
            if (response != null &&
                response._type == 10)
            {
                _started = true;
            }
        }
    }
    
    //----------------------------------------------------------------------
    //this method can be called directly by the reader thread of either
    //the client or the server.

    private void _pushConnectionRequests()
    {
        // Marks the connection closing and hands every waiting request id to the link with code 8
        // in one step under the table lock. Start, stop or setClientID calls that come later see
        // _closing and throw instead of waiting for a reply that cannot arrive.
        synchronized(_connectionRequests)
        {
            _closing = true;
            
            _link.pushConnectionRequests(
                    (byte)8,
                    _connectionRequests);
                    
            _connectionRequests.clear();
        }
    }

    //----------------------------------------------------------------------

    private void _removeConnectionRequests(int responseID)
    {
        synchronized(_connectionRequests)
        {
            // Every id added by start, stop, client id and close paths is removed here once its
            // reply arrived or the request was abandoned.
            _connectionRequests.remove(Integer.valueOf(responseID));
        }
    }
    
    //----------------------------------------------------------------------
    //this can be called by the user through application API

    private void _start()
        throws JMSException
    {
        // Adds a response id first, then under _lock sends the start request and waits for the
        // reply; StartCB sets _started. After that every session and the daemon link are started.
        // Returns quietly when already started or while a stop is still finishing.
        int           responseID = -1;
        TibjmsMessage request = null;
        TibjmsMessage response = null;
        StartCB       cb;

        // Lock-free shortcut; a closed or closing connection falls through so the locked checks
        // throw the exact exception.
        if (_started && _closed == false && _closing == false)
        {
            return;
        }
        
        //throw an exception if the CLOSE_CONNECTION
        //is already in the transit or if it's already processed
        //so no start could come back from server. 
        //no confirmation will ever be received
        //from the server.
        synchronized(_connectionRequests)
        {
            if (_closing)
                throw new javax.jms.IllegalStateException("Connection is being closed");

            responseID = Tibjmsx.getResponseID();
            
            //quickly add this request to the transit list
            _connectionRequests.put(Integer.valueOf(responseID), null);
            
        }  //end synchronized
        
        synchronized(_lock)
        {
            if (_started || _stopping)
            {
                //balance the access
                _removeConnectionRequests(responseID);
                return;
            }
            
            if(_closed)
            {
                //balance the access
                _removeConnectionRequests(responseID);
                throw new javax.jms.IllegalStateException("Connection is closed");
            }
            
            // Starting counts as activity, so an application setClientID afterwards is refused.
            _clear = false;
            
            if (_started){
                //balance the access
                _removeConnectionRequests(responseID);
                return;
            }
            
            request = new TibjmsMessage(14,
                                        responseID, _requestPriority);
            
            cb = new StartCB();
            
            response = _link.sendRequestMsg(request, _requestTimeout, cb);
            
            //balance the access
            _removeConnectionRequests(responseID);
            
            // A missing or non-success reply becomes an exception, and sessions and daemon stay
            // unstarted.
            if (response == null ||
                response._type != 10)
            {
                throw Tibjmsx.buildException(response);
            }
            
            Vector sessions = _getAllSessions();
            
            for (int i = 0; i < sessions.size(); i++)
            {
                ((TibjmsxSessionImp)sessions.elementAt(i))._start();
            }

            // Does nothing when no daemon link exists.
            _startMd();
            
        }  //end synchronized(_lock)
    }
    
    //-----------------------------------------------------------------------
    //this can be called by the user through application API

    private void _stop()
        throws JMSException
    {
        // Mirror of _start: after the server confirms, _started is cleared and _stopping set under
        // _lock. The sessions are then stopped outside the lock, and until they finish _start
        // returns without effect.
        TibjmsMessage     request = null;
        TibjmsMessage     response = null;
        int               responseID = -1;

        Vector sessions = null;

        if (_started == false && _closed == false && _closing == false)
        {
            return;
        }
        
        //throw an exception if the CLOSE_CONNECTION
        //is already in the transit or if it's already processed
        //so no stop could come back from server. 
        //no confirmation will ever be received
        //from the server.
        synchronized(_connectionRequests)
        {
            if (_closing)
                throw new javax.jms.IllegalStateException("Connection is being closed");

            responseID = Tibjmsx.getResponseID();
            
            //quickly add this request to the transit list
            _connectionRequests.put(Integer.valueOf(responseID), null);
            
        }  //end synchronized(_connectionRequests)
        
        synchronized(_lock)
        {
            if (_closed)
            {
                //balance the access
                _removeConnectionRequests(responseID);
                throw new javax.jms.IllegalStateException("Connection is closed");
            }
            
            _clear = false;

            // Already stopped: the response id is released and nothing is sent.
            if (_started == false)
            {
                //balance the access
                _removeConnectionRequests(responseID);
                return;
            }

            request = new TibjmsMessage(15,
                                        responseID, _requestPriority);
            
            response = _link.sendRequestMsg(request, _requestTimeout);
            
            //balance access
            _removeConnectionRequests(responseID);
            
            if (response == null ||
                response._type != 10)
            {
                throw Tibjmsx.buildException(response);
            }

            sessions = _getAllSessions();

            _started = false;
            _stopping = true;

        }  //end synchronized(_lock)
            
        for (int i = 0; i < sessions.size(); i++)
        {
            ((TibjmsxSessionImp)sessions.elementAt(i))._stop();
        }
        
        // Cleared after every session has stopped, so a later _start can proceed.
        _stopping = false;

        _stopMd();
    }

    //----------------------------------------------------------------------
    //this can be called by the user through application API

    private void _close(boolean from_server)
        throws JMSException
    {
        // Closes once: the first caller sets _closed under _lock and closes every session outside
        // it. A user close then sends a close request and disconnects the link; a close caused by
        // the server skips both. The connection leaves _connections last, and if it was the final
        // one the shared DOT thread is stopped.
        TibjmsxSessionImp  sess = null;
        Vector             sessions = null;

        boolean            send_close_req = false;
        int                cleanup = 1;
        int                responseID = 0;
        TibjmsMessage      request = null;

        synchronized(_lock)
        {
            if (_closed)
                return;

            _clear = false;
            _closed = true;

            // A user close records _CLOSED_USER; a server close keeps the reason already set, for
            // example a heartbeat timeout.
            if (from_server == false)
            {    
                _closedReason = _CLOSED_USER;
                send_close_req = true;

            } else
            {
                //cleanup connection requests of all types
                _link.pushRequests((byte)2);
            }

            // Sessions are copied and _started cleared under the lock, so the slow session closes
            // can run without holding it.
            sessions = _getAllSessions();
            _started = false;
            
        }  //end synchronized(_lock)

        for (int i = 0; i < sessions.size(); i++)
        {
            sess = (TibjmsxSessionImp)sessions.elementAt(i);

            try
            {
                //force close no matter where we get this, lets us cleanup
                //pending ack requests
                sess._close(from_server, cleanup > 0);
                
            } catch (Exception e) {}
            
        }  //end for

        if (send_close_req)
        {
            synchronized(_connectionRequests)
            {
                // If a disconnect already flushed the table, no close request is sent, since its
                // reply could not be matched.
                if (_closing)
                {
                    //dont send a request if this is already in the process
                    send_close_req = false;
                } else
                {
                    //add a synthetic request to the transit list
                    responseID = Tibjmsx.getResponseID();
                    _connectionRequests.put(Integer.valueOf(responseID), null);
                }
                
            }  //end synchronized(_connectionRequests)
            
        }

        synchronized(_lock)
        {
            //we don't need the sessions anymore
            _sessions.clear();
            if (_dups_ok_sessions != null)
                _dups_ok_sessions.clear();
            _consumers.clear();
            _subscriptions.clear();

            if (from_server == false)
            {
                if (send_close_req)
                {
                    _link.setClosing();
                    
                    request = new TibjmsMessage(13, 
                                                responseID, 
                                                9);
                    
                    //NB :- exception is thrown if there's a net error
                    
                    try
                    {
                        //lose delivery info.  don't care
                        _link.sendRequestMsg(request, -1L);
                    } catch (JMSException e) {}
                    
                    //balance the access
                    _removeConnectionRequests(responseID);
                }

                // The link is disconnected even when the close request failed or was skipped, and
                // leftover requests are then flushed.
                _link.disconnect();
                //cleanup the rest of the requests
                _link.pushRequests((byte)2);

            }  //end if (from_server == false)

            //remove only when everything has been shutdown gracefully
            synchronized (_connections)
            {
                // Removal happens only after shutdown, so the Checker and DOT can still see the
                // connection until then.
                _connections.remove(this);

                if (_connections.size() == 0)
                {
                    synchronized(_dupsNotifier)
                    {
                        // DOT is detached under _dupsNotifier, then stopped and notified, waking
                        // it from wait so it sees _stopped.
                        DOT dot = _dot;
                        _dot = null;
                        
                        if (dot != null)
                        {
                            dot.stop();
                            _dupsNotifier.notify();
                        }
                    }  //end synchronized(_dupsNotifier)

                }  //end if (_connections.size() == 0)

            }  //end synchronized (_connections)

            _started = false;

        }  //end synchronized(_lock)
    }
    
    //----------------------------------------------------------------------
    //this is part of the disconnect event handling; the exception is passed
    //on to the exception listener
    void _onDisconnected(Exception e)
    {
        //just cleanup everything here, no server request!!!
        _pushConnectionRequests();

        // Flushing first marks the connection closing, so no new start, stop or setClientID can
        // register; the listener is called only after every session is closed, with code 11.
        try
        {
            //just close everything, except the connection state is closed by the server
            _close(true);

        } catch (JMSException ee) {}

        _link.pushRequests((byte)2);
        _invokeOnExceptionCallback(11, e, 0);
    }

    //-----------------------------------------------------------------------

    private TibjmsxLongKey _sessionKey = new TibjmsxLongKey();

    /**
     * Returns a copy of the sessions in map order so callers can iterate without holding
     * _sessions. Lookups elsewhere reuse one mutable _sessionKey and so must hold the _sessions
     * lock while setting and using it.
     */
    private Vector _getAllSessions()
    {
        Vector  array = null;

        synchronized (_sessions)
        {
            array = new Vector();  //sized automatically as needed

            for (Iterator i = _sessions.values().iterator(); i.hasNext();)
            {
                array.addElement(i.next());
            }
        }

        return array;
    }

    //-----------------------------------------------------------------------
    
    void _addSession(TibjmsxSessionImp sess)
    {
        synchronized (_sessions)
        {
            _sessions.put(new TibjmsxLongKey(sess._sessid), sess);
        }
    }
    
    //-----------------------------------------------------------------------
    
    TibjmsxSessionImp _getSession(long sessionid)
    {
        TibjmsxSessionImp  sess = null;

        synchronized (_sessions)
        {
            _sessionKey.set(sessionid);
            sess = (TibjmsxSessionImp)_sessions.get(_sessionKey);
        }

        return sess;
    }
    
    //-----------------------------------------------------------------------
    
    void _closeSession(TibjmsxSessionImp sess)
    {
        // Removes the session and, unless it belongs to a connection consumer, all its consumers
        // from the routing table, then takes it off the DUPS_OK list, which the same lock guards.
        synchronized (_sessions)
        {
            _sessionKey.set(sess._sessid);
            _sessions.remove(_sessionKey);

            if (sess._connectionConsumerSession == null)
            {    
                //all consumers owned by this session
                for (int i = 0; i < sess._consumers.size(); i++)
                {
                    _removeConsumer((TibjmsMessageConsumer)sess._consumers.elementAt(i));
                }
            }
            
            //remove dups_ok sessions from the list

            if (sess._transacted == false &&
                (sess._ackMode == Session.DUPS_OK_ACKNOWLEDGE ||
                 sess._ackMode == 24))
            {
                if (_dups_ok_sessions != null)
                {
                    _dups_ok_sessions.remove(sess);
                }
            }
        }
    }
    
    //-----------------------------------------------------------------------
    
    void _addTempDest(TibjmsDestination dest)
        throws JMSException
    {
        // Keyed by address, so a second destination with the same address replaces the first; a
        // null destination is ignored.
        if (dest == null)
            return;
        
        synchronized(_tempDests)
        {
            _tempDests.put(dest._address, dest);
        }
    }
    
    //-----------------------------------------------------------------------
    
    void _removeTempDest(TibjmsDestination dest)
        throws JMSException
    {
        if (dest == null)
            return;
        
        synchronized(_tempDests)
        {
            _tempDests.remove(dest._address);
        }
    }
    
    //-----------------------------------------------------------------------
    
    boolean _isValidTempDest(TibjmsDestination dest)
    {
        // A null destination is never valid; otherwise validity means the address is still in the
        // table.
        boolean     valid = false;

        if (dest == null)
            return valid;
        
        synchronized(_tempDests)
        {
            valid = _tempDests.containsKey(dest._address);
        }
        
        return valid;
    }
    
    //-----------------------------------------------------------------------

    private void _addTempDests(TibjmsMessage msg)
        throws JMSException
    {
        // Writes each temporary destination as numbered properties, queues as tmpq0, tmpq1 and so
        // on and all others as tmpt0 and so on; map order decides the numbering. Example: one
        // queue and two topics give tmpq0, tmpt0 and tmpt1.
        synchronized(_tempDests)
        {
            //shortcut
            if (_tempDests.isEmpty())
                return;
            
            int tq = 0, tt = 0;
            
            for (Iterator i = _tempDests.values().iterator(); i.hasNext();)
            {
                TibjmsDestination dest = (TibjmsDestination)i.next();
                
                if (dest instanceof TibjmsQueue)
                {
                    msg.setStringProperty("tmpq" + tq,
                                          dest._address);
                    tq++;
                }
                else
                {
                    msg.setStringProperty("tmpt" + tt,
                                           dest._address);
                    tt++;
                }
            }
            
        }  //end synchronized(_tempDests)
    }

    //-----------------------------------------------------------------------

    void _addConsumer(TibjmsMessageConsumer c)
        throws JMSException
    {
        // Registering by consumer id is what lets _processDataMessage route incoming data messages
        // to this consumer.
        synchronized(_consumers)
        {
            _consumers.put(new TibjmsxLongKey(c._consid), c);
        }
    }
    
    //-----------------------------------------------------------------------
    
    private TibjmsxLongKey _consKey = new TibjmsxLongKey();

    void _removeConsumer(TibjmsMessageConsumer c)
    {
        // Uses the shared _consKey, set and used only inside the _consumers lock, as with
        // _sessionKey.
        synchronized(_consumers)
        {
            _consKey.set(c._consid);
            _consumers.remove(_consKey);
        }
    }

    //-----------------------------------------------------------------------

    void _removeConsumer(long consid)
    {
        synchronized(_consumers)
        {
            _consKey.set(consid);
            _consumers.remove(_consKey);
        }
    }

    //-----------------------------------------------------------------------
    
    TibjmsMessageConsumer _getConsumer(long consid)
    {
        TibjmsMessageConsumer  c = null;

        synchronized(_consumers)
        {
            _consKey.set(consid);
            c = (TibjmsMessageConsumer)_consumers.get(_consKey);
        }

        return c;
    }

    //-----------------------------------------------------------------------
    
    void _addConnectionConsumer(ConnectionConsumer cc)
    {
        // The vector is created on first use under _lock, as is every change to it.
        synchronized(_lock)
        {
            if (_connectionConsumers == null)
            {
                _connectionConsumers =  new Vector();
            }
            
            _connectionConsumers.addElement(cc);

        }  //end synchronized(_lock)
    }
    
    //-----------------------------------------------------------------------

    void _removeConnectionConsumer(ConnectionConsumer cc)
    {
        synchronized(_lock)
        {
            if (_connectionConsumers != null)
                _connectionConsumers.removeElement(cc);

        }  //end synchronized(_lock)
    }
    
    //-----------------------------------------------------------------------
    //this can be called by the user through application API
    TibjmsxSessionImp _createSession(int sessionType, boolean transacted, int ackMode)
        throws JMSException
    {
        // Non-XA form of _createSession.
        return _createSession(sessionType, transacted, ackMode, false);
    }
    
    //-----------------------------------------------------------------------
    //this can be called by the user through application API
    TibjmsxSessionImp _createSession(int sessionType, boolean transacted, int ackMode, boolean isXA)
        throws JMSException
    {
        // Checks the ack mode, builds the request under _lock, sends it without the lock and then,
        // under _lock again, builds the session class matching sessionType (0 generic, 2 topic,
        // any other value queue) and the XA flag. A connection closed while the request was in
        // flight throws IllegalStateException.
        TibjmsxSessionImp  sess = null; 

        TibjmsMessage      request = null;
        TibjmsMessage      response = null;
        long               sessid = 0;
        String             uniqueid = null;
        int                tmpAckMode = -1;
        boolean            extendedMode = false;

        // Transacted and XA sessions skip the ack mode check.
        if (isXA == false && transacted == false)
            if (Tibjmsx.checkAcknowledgeMode(ackMode, this) == false)
                throw new IllegalArgumentException("Invalid acknowledge mode value " + ackMode);
        
        synchronized(_lock)
        {
            if (_closed)
                throw new javax.jms.IllegalStateException("Connection is closed");

            _clear = false;
            
            request = new TibjmsMessage(16,
                                        Tibjmsx.getResponseID(), 
                                        _requestPriority);
            
            request.setBooleanProperty("tx", transacted);

            tmpAckMode = ackMode;

            // Ack modes 23 and 24 are sent as CLIENT_ACKNOWLEDGE and DUPS_OK_ACKNOWLEDGE with
            // extendedMode set, while the session itself keeps the original value.
            if (transacted == false)
            {
                switch(ackMode)
                {
                case 23:
                    tmpAckMode =  Session.CLIENT_ACKNOWLEDGE;
                    extendedMode = true;
                    break;

                case 24:
                    tmpAckMode =  Session.DUPS_OK_ACKNOWLEDGE;
                    extendedMode = true;
                    break;

                }  //end switch(ackMode)

            }  //end if (transacted == false)

            request.setIntProperty("ac", tmpAckMode);
            request.setByteProperty("stype", (byte)sessionType);

            request.setBooleanProperty("xa", isXA);

        }  //end synchronized(_lock)

        response = _link.sendRequestMsg(request, _requestTimeout);

        synchronized(_lock)
        {
            if (_closed)
                throw new javax.jms.IllegalStateException("Connection is closed");
            
            if (response == null || response._type != 10)
            {
                throw Tibjmsx.buildException(response);
            }
            
            sessid = 0;
            uniqueid = null;
            
            try
            {
                // A missing session id or unique id, seen as 0 or null, marks the response as
                // malformed.
                sessid = response.getLongProperty("sessid");
                uniqueid = response.getStringProperty("msgid");
            } 
            catch (Exception e)
            {
                sessid = 0;
                uniqueid = null;
            }
            
            if (sessid == 0 || uniqueid == null)
                throw new JMSException("Malformed server response"); 
            
            if (sessionType == 0) {
                if(isXA == false) {
                    sess = new TibjmsxSessionImp(this, sessid, ackMode, extendedMode, transacted, 
                                                 false);
                }
                else {
                    sess = new TibjmsXASession(this, sessid);
                }
            }
            else if (sessionType == 2) {
                if(isXA == false) {
                    sess = new TibjmsTopicSession(this, sessid, ackMode, extendedMode, transacted, 
                                                  false);
                }
                else {
                    sess = new TibjmsXATopicSession(this, sessid);                    
                }
            } 
            else {
                if(isXA == false) {
                    sess = new TibjmsQueueSession(this, sessid, ackMode, extendedMode, transacted, 
                                                  false);
                }
                else {
                    sess = new TibjmsXAQueueSession(this, sessid);                     
                }
            }
            
            sess._uniqueid = uniqueid;
            // Example: unique id "ABC" gives the message id prefix "ID:ABC:".
            sess._msgid = "ID:" + uniqueid + ":";
            sess._jms20CompliantDeliveryCount = _jms20CompliantDeliveryCount;

            // The session is in fault-tolerant mode whenever the connection has more than one URL.
            sess._ftmode = (_urls != null) ? (_urls.size() > 1) : false;
            
            _addSession(sess);
           
            // DUPS_OK sessions join the list DOT scans, and the first one ever starts DOT.
            if (sess._transacted == false &&
                (sess._ackMode == Session.DUPS_OK_ACKNOWLEDGE ||
                 sess._ackMode == 24))
            {
                //put this session on the global DUPS_OK list

                synchronized(_sessions)
                {
                    if (_dups_ok_sessions == null)
                        _dups_ok_sessions = new Vector();

                    _dups_ok_sessions.add(sess);

                } 

                synchronized(_dupsNotifier)
                {
                    if (_dot == null)
                        _dot = new DOT();

                }
            }
            
            //the session inherits the started state of the connection
            sess._started = _started;
            
            if (_traceTarget != 0)
            {
                TibjmsxTrace.write(_traceTarget, 
                                   "{0}Connection Create {1}Session conn={2,number,###0.##} sess={3,number,###0.##} transacted={4} ackmode={5,number,###0.##}",
                                   new Object[]{_getTypeStr(), sess._getTypeStr(), new Long(_connid), new Long(sess._sessid),
                                                transacted ? "true" : "false", new Integer(ackMode)});
            }
         
            return sess;
            
        }  //end synchronized(_lock)
    }
    
    //----------------------------------------------------------------------
    //this can be called directly by the reader thread of the client.
    void _processMessage(TibjmsxLink l, byte[] buf)
        throws EOFException,
               JMSException
    {
        // Entry point of the link reader: reads the type byte after the header and dispatches data
        // messages, responses, pings and server commands. An unknown type is only printed in debug
        // mode and otherwise ignored.
        TibjmsxStream s = new TibjmsxStream(buf);
        int curpos;
        int type;
        TibjmsMessage msg = null;
        long matchid = 0;
        
        //determine the IS header and skip it
        s.skipRvHeader();

        // Position of the type byte, reused below to turn a ping into a pong in place.
        curpos = s.curpos;

        type = s.readUnsignedByte();
        
        switch (type)
        {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            //data messages
            _processDataMessage(l, s, type);
            break;
            
        case 10:
        case 11:
            //responses and errors
            matchid = s.readInt();
            
            //determine if not a simple OK response
            if (type == 10 && s.available() == 0) 
            {
                // A type-10 reply with no body completes the waiting request with the shared
                // Tibjmsx.response_ok instead of a parsed message; a match id of 0 means nobody
                // waits, so the reply is dropped.
                if (matchid > 0)
                    l.processResponse(Tibjmsx.response_ok, matchid);
            }
            else 
            {
                // A full reply is matched by the response id read from the parsed message, not by
                // matchid.
                msg = new TibjmsMessage(buf, 1);
                
                if (matchid > 0)
                    l.processResponse(msg, msg._responseID);
            }
            
            break;
            
        case 30:
            //ping: send pong back
            s.buffer[curpos] = (byte)31;
            // Only the type byte is changed, and the same buffer goes back from offset 1.
            l.send(s.buffer, 1); //offset for the next header
            break;

        case 55:
            //nothing needs to be done
            break;

        case 70:
            msg = new TibjmsMessage(buf, 1);
            _processFTInfoMsg(msg);
            break;

        case 88:
            msg = new TibjmsMessage(buf, 1);
            _handleAsyncCmd(msg);
            break;

        case 118:
            msg = new TibjmsMessage(buf, 1);
            _processMDaemonStats(msg);
            break;

        case 124:
            msg = new TibjmsMessage(buf, 1);
            _processMulticastStatus(msg);
            break;

        default:
            if (Tibjmsx._debug)
            {
                Tibjmsx.print("[Tibjms Error]: " + "unrecognized protocol message sent by the server. type=" + type);

                try
                {
                    msg = new TibjmsMessage(buf, 1);
                    Tibjmsx.print("Message Content: " + msg);

                } catch (Exception e) {}
            }
            
            break;
        }
    }
    
    void _processFTInfoMsg( TibjmsMessage ftmsg)
        throws EOFException, JMSException
    {

    }

    //----------------------------------------------------------------------
    //this can be called directly by the reader thread of either
    //the client or the server.
    
    //can invoke user callback
    void _processDataMessage(TibjmsxLink l, TibjmsxStream s, int type)
        throws JMSException
    {
        // First scans the header fields for the sequence id (field 26) and the start of the
        // consumer id block (field 25), then parses the message and posts it to each listed
        // consumer that still exists, has a session and is open. Every consumer but the last gets
        // its own clone. Example: three consumers get clone, clone, original.
        TibjmsMessage     m = null;
        int               b;
        long              dest_count;
        long              sfid;
        long              consumer_id;
        TibjmsMessageConsumer c = null;

        TibjmsxSessionImp  sess = null;
        long              seqid = -1;
        int               curpos = 0;
        
        try
        {
            s.readInt();

            while (s.available() > 0)
            {
                b = s.readUnsignedByte();
                
                // Fields 22 to 24 are skipped with skipLength 2 or 4, field 25 is a block whose
                // start is remembered and then skipped, field 26 is the sequence id, and any other
                // field is a var-long length followed by that many bytes, with -1 meaning none.
                switch (b)
                {
                case 22:
                    s.skipLength(2);
                    break;
                    
                case 23:
                case 24:
                    s.skipLength(4);
                    break;
                    
                case 25:
                    //destination ids
                    curpos = s.curpos;
                    s.skip(s.readUnsignedShort());
                    break;
                    
                case 26:
                    seqid = s.readVarLong();
                    break;
                    
                default:
                    sfid = s.readVarLong();
                    if (sfid != -1)
                        s.skip((int)sfid);
                }
            }
        } catch (EOFException e)
        {
            throw new JMSException("Corrupted message");
        }
        
        // Both fields are required; curpos 0 means field 25 was never seen.
        if (seqid == -1 || curpos == 0)
        {
            throw new JMSException("Corrupted incoming data message: seq=" + seqid + " destids=" + curpos);
        }
        
        // The whole buffer is parsed again from offset 0 as the message itself.
        m = TibjmsMessage.createFromBytes(s.buffer, 0);
        
        if (_traceTarget != 0)
        {
            TibjmsxTrace.write(_traceTarget, 
                               "received msg from daemon conn={0,number,###0.##} seqid={1,number,###0.##} msgid={2}",
                               new Object[]{new Long(_connid), 
                                            new Long(m._sequenceID), 
                                            (m._JMSMessageID!=null ? m._JMSMessageID : "{not set}") });
        }
        
        // The session comes from the message's own session id; the link type tells where the
        // message arrived from.
        m._session = _getSession(m._sessid);
	if (l != null){
	    m._linkType = l._type;
	}
        
        try
        {
            // Back at the consumer id block: a 2-byte value, then a var-long count and that many
            // var-long consumer ids.
            s.curpos = curpos;
            s.readUnsignedShort();   //count
            
            dest_count = s.readVarLong();
            
            for (int i = 0; i < dest_count; i++)
            {
                consumer_id = s.readVarLong();
                
                c = _getConsumer(consumer_id);
                
                if (c == null)
                    continue;
                
                sess = c._getSession();

                if (sess == null)
                    continue;

                if (c._isClosed())
                    continue;
                
                TibjmsMessage toPost;

                // Consumers skipped as unknown or closed still count in this test, so if the last
                // listed one is skipped no consumer receives the original object.
                if (i != (dest_count-1))
                {
                    //clone every message for each consumer except for the last one
                    toPost = (TibjmsMessage)m.clone();
                }
                else
                {
                    toPost = m;
                }
                
                //unsolicited delivery
                sess._postMessage(c, toPost, true);
                
            }  //end for (int i = 0; i < dest_count; i++)

        } catch (EOFException e)
        {
            throw new JMSException("Corrupted message");

        }
    }
    
    //-----------------------------------------------------------------------
    
    void _handleAsyncCmd(TibjmsMessage msg)
        throws JMSException
    { 
        // Applies a server command: a new trace target is adopted and forwarded as type 119 to a
        // connected daemon link, and a "svrutc" time refreshes the clock offset. The message type
        // is changed in place and the send happens outside _md_lock.
        TibjmsxLink             mdLink = null;

        if (_noTrace == false)
        {
            if (msg.propertyExists("ctrc"))
            {
                _traceTarget = msg.getShortProperty("ctrc");
            
                //forward to the multicast daemon
                synchronized(_md_lock)
                {
                    if (_md_link != null && _md_link.isConnected())
                    {
                        msg._type = 119;
                        mdLink = _md_link;
                    }

                }  //end synchronized(_md_lock)

                if (mdLink != null)
                    mdLink.send(msg, 2);

            }  //end if (msg.propertyExists("ctrc"))

        }  //end if (_noTrace == false)

        // UST - universal server time
        if (msg.propertyExists("svrutc"))
            _setUTCoffset(msg);
    }
    
    //-----------------------------------------------------------------------
    
    ConnectionConsumer _createConnectionConsumer(Destination dest,
                                                 String name,
                                                 boolean durable,
                                                 boolean shared,
                                                 String selector,
                                                 ServerSessionPool sp,
                                                 int maxMessages)
        throws JMSException
    {
        // Checks the arguments, builds the connection consumer and, with tracing on, writes one
        // line for the kind made: shared, plain or durable.
        TibjmsConnectionConsumer  conConsumer = null;

        if (dest == null || sp == null)
            throw new JMSException("null parameter");
        
        // maxMessages 0 is accepted; only negative values are refused.
        if (maxMessages < 0)
            throw new JMSException("invalid maxMessages");
        
        conConsumer = new TibjmsConnectionConsumer(this,
                                                   dest,
                                                   name,
                                                   durable,
                                                   shared,
                                                   selector,
                                                   sp,
                                                   maxMessages);
        
        if (conConsumer != null)
        {
            if (_traceTarget != 0)
            {
                if (shared)
                {
                    TibjmsxTrace.write(_traceTarget, 
                                       "{0}Connection Create Shared{1}ConnectionConsumer conn={2,number,###0.##} dest={3} name={4} msgsel=[{5}] maxmsg={6,number,###0.##}",
                                       new Object[]{_getTypeStr(), (durable ? " Durable" : " "), new Long(_connid), 
                                                    dest.toString(), 
                                                    name,
                                                    (selector != null ? selector : "{not set}"), 
                                                    new Integer(maxMessages)});
                }
                else if (!durable) 
                {
                    TibjmsxTrace.write(_traceTarget, 
                                       "{0}Connection Create ConnectionConsumer conn={1,number,###0.##} dest={2} msgsel=[{3}] maxmsg={4,number,###0.##}",
                                       new Object[]{_getTypeStr(), new Long(_connid), 
                                                    dest.toString(), 
                                                    (selector != null ? selector : "{not set}"), 
                                                    new Integer(maxMessages)});
                }
                else
                {
                    TibjmsxTrace.write(_traceTarget, 
                                       "{0}Connection Create DurableConnectionConsumer conn={1,number,###0.##} dest={2} durname={3} msgsel=[{4}] maxmsg={5,number,###0.##}",
                                       new Object[]{_getTypeStr(), new Long(_connid), 
                                                    dest.toString(), 
                                                    name,
                                                    (selector != null ? selector : "{not set}"), 
                                                    new Integer(maxMessages)});
                }
            }
        }
        
        return conConsumer;
    }
    
    //-----------------------------------------------------------------------
    //this can be called by the user through application API
    
    public ConnectionConsumer createSharedConnectionConsumer(Topic topic,
                                                             String subscriptionName,
                                                             String messageSelector,
                                                             ServerSessionPool sessionPool,
                                                             int maxMessages)
        throws JMSException
    {
        // pass through for shared nondurable
        return _createConnectionConsumer(topic, subscriptionName, false, true,
                                         messageSelector, sessionPool, 
                                         maxMessages);
    }
    
    //-----------------------------------------------------------------------
    //this can be called by the user through application API
    
    public ConnectionConsumer createSharedDurableConnectionConsumer(Topic topic,
                                                                    String subscriptionName,
                                                                    String messageSelector,
                                                                    ServerSessionPool sessionPool,
                                                                    int maxMessages)
        throws JMSException
    {
        // pass through for shared durable
        return _createConnectionConsumer(topic, subscriptionName, true, true,
                                         messageSelector, sessionPool, 
                                         maxMessages);
    }
    
    //-----------------------------------------------------------------------
    // connects to the multicast daemon
    
    void _createMdLink(String lspec)
        throws JMSException
    {
        // Connects to the multicast daemon with the same round and URL loops and exception
        // rewording as _create, but with a MDaemonLinkEventHandler and no credentials. A single
        // daemon URL is doubled by _setMulticastDaemon, so the list has two entries and the
        // multi-URL wording applies.
        _setMulticastDaemon(lspec);
        
        if (_md_urls == null)
        {
            if ((lspec != null) && (lspec.length() > 0))
            {
                throw new JMSException("Invalid server URL specification: "+lspec);
            }
            else
            {
                _md_urls = new Vector();
                _md_urls.addElement(TibjmsxURL.parse(null));
            }
        }

        if (_md_urls.size() >1)
        {
            TibjmsxURL url = null;
            int protocol = 0;

            for (int i = 0; i < _md_urls.size(); i++)
            {
                url = (TibjmsxURL) _md_urls.elementAt(i);

                if (i == 0)
                {
                    protocol = url.protocol;
                }
                else if (protocol != url.protocol)
                {
                    throw new JMSException("Illegal to use different protocols when multiple URLs are specified");
                }

            }  //end for

        }  //end if (_md_urls.size() > 1)
        
        if (_md_urls.size() == 0)
            throw new JMSException("Invalid URL");
        
        Throwable        ex = null;
        boolean          multipleURLException = _md_urls.size() > 1;
        boolean          security_exception = false;
        JMSException     te = null;
        boolean          breakloop = false;

        for (int i = 0; i < _connect_attempt_count; i++)
        {
            if (i > 0)
            {
                try
                {
                    Random r = new Random(System.currentTimeMillis());
                    Thread.sleep(_connect_attempt_delay + ((long)(r.nextDouble() * 100)));

                } catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    throw new JMSException("Thread interrupted during connect attempts: Failed to connect to server at: "+lspec);
                }
            }

            _md_urlIndex = 0;

            while (_md_urlIndex < _md_urls.size())
            {
                TibjmsxURL url = (TibjmsxURL)_md_urls.elementAt(_md_urlIndex);
                
                _md_link = TibjmsxLink.create(new MDaemonLinkEventHandler(this), url);
                // The daemon link may always reconnect, unlike the server link, which needs two
                // URLs.
                _md_link.setReconnect(true);

                // The daemon watchdog uses the server's connect timeout setting.
                if (_connectAttemptTimeout > 0)
                {
                    _startMdConnectTimeoutThread(_connectAttemptTimeout);
                    te = null;
                }
                TibjmsMessage md_response = null;

                try
                {
                    _md_link.connect(url);
                    
                    //abnormal termination of init message results in null response
                    
                    md_response = _doInitMsgMd(true);
                    _md_link.setPing(_pingInterval);
                    
                    if (md_response != null &&
                        md_response._type == 10)
                    {
                        //link established, the rest is ignored here
                        
                        //enter read loop
                        _notifyMdConnectTimeoutThread(false, true);
                        _md_link.start();
                        // The closed and closing flags are reset only after success, so a daemon
                        // link closed earlier can be opened again; _md_closing is reset under the
                        // same lock that sets it.
                        _md_closed = false;
                        
                        synchronized(_connectionRequests)
                        {
                            _md_closing = false;
                        }
                        
                        return;
                        
                    }
                    else {
                        //unsuccessful connect attempt disconnect as necessary
                        _notifyMdConnectTimeoutThread(true, false);
                        _md_link.disconnect();
                    }
                    
                    // Reached only after a refused response, once the link above was disconnected.
                    ex = Tibjmsx.buildException(md_response);
                    
                } catch (JMSException e)
                {
                    _md_link.disconnect();
                    
                    ex = e;
                    
                    if (_md_connectTimeoutThread != null)
                    {
                        //get the timeout thread's exception, if any
                        te = _md_connectTimeoutThread._getExceptionByTimeoutThread();
                        _notifyMdConnectTimeoutThread(true, false);
                    }
                }

                _md_urlIndex++;
                
                breakloop = _serverRejectedClient((JMSException)ex); 
                
                if (breakloop)
                    security_exception = true;
                
                if (breakloop)
                    break;  //skip the rest of the attempts              
            }  //end while (md_url_index)
            
            if (breakloop)
                break;  
              
        }  //end for (i) connect_attempts
            
        //adjust exception if necessary
        if (ex != null)
        {
            if (multipleURLException)
            {
                // Unlike _create, a security failure here keeps only the top message and links no
                // exception.
                String    underlying_msg = ex.getMessage();

                String msg = "Failed to connect to any multicast daemon at: " + lspec + 
                " [Error: " + underlying_msg +
                ": url that returned this exception = " + 
                    ((TibjmsxURL)_md_urls.elementAt(_md_urlIndex -1)).getFullURL() + " ]";
                
                JMSException jmse = null;
                
                if (ex instanceof JMSSecurityException)
                {
                    jmse = new JMSSecurityException(msg);
                }
                else if (ex instanceof ResourceAllocationException)
                    jmse = new ResourceAllocationException(msg);
                
                else if (ex instanceof InvalidClientIDException)
                    jmse = new InvalidClientIDException(msg);
                else
                {
                    jmse = new JMSException("Failed to connect to any server at: " + lspec);
                    
                    // wrap one level of the underlying exception
                    
                    if (ex instanceof JMSException &&
                        ((JMSException) ex).getLinkedException() != null)
                    {    // get the inner linked exception
                        jmse.setLinkedException(((JMSException) ex).getLinkedException());
                    } else
                    {
                        // if nothing else - the ex exception itself will get wrapped into the new jmse
                        jmse.setLinkedException((JMSException)ex);
                    }
                    
                }
                
                ex = jmse;
	    }
            
            //prevent timeout exceptions from replacing server rejections
            if (security_exception == false) 
            {
                if (te != null)
                {
                    if (multipleURLException)
                    {
                        ex = new JMSException("Failed to connect to any multicast daemon at: " + lspec + "[Error: " + te.getMessage());
                    }
                    else
                    {
                        ex = te;
                    }
                }
            }
            
            throw (JMSException)ex;
        }
        
        //close connect timeout thread
        _notifyMdConnectTimeoutThread(true, false);
        
        //reached only when no attempt produced an exception
        throw new JMSException("Failed to connect to any multicast daemon at: " + lspec);
        
    }
    
    //-----------------------------------------------------------------------
    
    private TibjmsMessage _doInitMsgMd(boolean handshake)
        throws JMSException
    {
        // Sends the daemon init request synchronously with the client id, host, started state,
        // trace target and, when set, the server heartbeat setting. On success it records the
        // daemon version and id and returns the response; any other response is returned
        // unchanged.
        TibjmsMessage msg = null;
        TibjmsMessage response = null;

        msg = new TibjmsMessage(110);
        msg._responseID = Tibjmsx.getResponseID();
        
        msg.setShortProperty("major",  (short)8);
        msg.setShortProperty("minor",  (short)6);
        msg.setShortProperty("update", (short)0);
        msg.setShortProperty("vbuild", (short)4);
        
        msg.setBooleanProperty("conft", _md_urls.size() > 1);

        if (_clientID != null && _clientID.length() > 0)
            msg.setStringProperty("clid", _clientID);

        if (_hostName != null) 
            msg.setStringProperty("host", _hostName);

        // Sent only when an earlier daemon init gave this connection an id.
        if (_md_connid != 0)
            msg.setLongProperty("mdconid", _md_connid);

        // needed for UST
        msg.setLongProperty("cltutc", System.currentTimeMillis());

        // tell the daemon if we are started or not
        msg.setBooleanProperty("cstarted", _started);

        msg.setShortProperty("ctrc", _traceTarget);
        
        if (_serverHeartbeatClient > 0) 
            msg.setIntProperty("shbc", _serverHeartbeatClient);

        try
        {
            response = _md_link.syncSendRequest(msg, _requestTimeout);
            
            //
            // !!! now we must check response with the caller
            //
            if (response != null &&
                response._type == 10)
            {    
                _md_version = response.getStringProperty("version");
                _md_version_major = response.getShortProperty("major");
                _md_version_minor = response.getShortProperty("minor");
                _md_version_update = response.getShortProperty("update");

                try{
                    _md_version_build = response.getShortProperty("vbuild");
                }catch(Exception e){
                    _md_version_build = 0;
                }

                _md_version_numeric = Tibjmsx.versionAsNumber(
			      _md_version_major, 
			      _md_version_minor,
			      _md_version_update);
                
                if (response.propertyExists("mdconid"))
                {
                    _md_connid = response.getLongProperty("mdconid");
                    
                    _md_link.setLinkId("MDaemon-" + _md_connid);
                    _md_link.setType(1);
                }
                
                // An id kept from an earlier daemon init also passes this check.
                if (_md_connid == 0) {
                    throw new JMSException("Invalid server response, no connection id");
                }
                
                return response;
                
            }   
           
        }
        catch (JMSException e)
        {
            throw e;

        }
        
        return response;
    }
    
    //-----------------------------------------------------------------------
    // reconnect to the next multicast daemon from the url list

    public boolean _reconnectMD()
    {
        // Same ring order and round structure as _reconnect, but for the daemon: no session state
        // is replayed and no fault-tolerance exception events are raised; on success the multicast
        // exception listener hears of the temporary loss.
        TibjmsxURL            md_reconnectURL = null;
        int                   attempt_count = _reconnect_attempt_count;
        TibjmsMessage         response = null;

        // The server heartbeats belong to the server link, which stays up, so they are kept. With
        // one URL or fewer no reconnect is tried. A list built by _setMulticastDaemon always
        // has at least two.
        if (_md_urls.size() <= 1)
            return false;

        if (Tibjmsx.ftDelay > 0) {
            System.err.println("[Tibjms]: waiting " + Tibjmsx.ftDelay + " milliseconds before reconnecting via FT.");
            try {
                Thread.sleep(Tibjmsx.ftDelay);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
            System.err.println("[Tibjms]: proceeding with FT reconnect.");
        }

        int index = _md_urlIndex;

        for (int i = 0; i < attempt_count; i++)
        {
            try
            {
                // Seeded with the server connection id as in _reconnect.
                Random r = new Random(System.currentTimeMillis() + _connid);
                Thread.sleep(_reconnect_attempt_delay + ((long)(r.nextDouble() * 100)));
                
            } catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return false;
            }

            // Example: a single daemon URL doubled into two entries, with index 0, is tried as
            // entry 1 and then entry 0, both the same daemon.
            _md_urlIndex = index + 1;

            while (true)
            {
                if (_md_urlIndex >= _md_urls.size())
                    _md_urlIndex = 0;

                md_reconnectURL = (TibjmsxURL)_md_urls.elementAt(_md_urlIndex);

                if (_reconnectAttemptTimeout > 0)
                    _startMdConnectTimeoutThread(_reconnectAttemptTimeout);

                if (true == _md_link.reconnect(md_reconnectURL))
                {
                    try
                    {
                        response = _doInitMsgMd(false);

                        if (response != null &&
                            response._type == 10)
                        {    
                            _notifyMdConnectTimeoutThread(false, true);
                            _md_link.setPing(_pingInterval);

                            try
                            {
                                // The listener is told before pending requests are pushed; any
                                // exception it throws is ignored.
                                _invokeMulticastExceptionListener("Temporarily lost connection with the Multicast Daemon but reconnected.");
                            } catch (Exception e) {
                                //ignore
                            }
                            
                            _md_link.pushRequests((byte)4);
                            _createChecker();

                            _md_closed = false;
                            
                            synchronized(_connectionRequests)
                            {
                                _md_closing = false;
                            }
                            
                            return true;

                        }
                        else {
                            //unsuccessful connect attempt disconnect as necessary
                            _notifyMdConnectTimeoutThread(true, false);
                            _md_link.disconnect();
                        }
                        
                    } catch (JMSException e)
                    {
                        _notifyMdConnectTimeoutThread(true, false);
                    }
                }
                else {
                    //unsuccessful connect attempt disconnect as necessary
                    _notifyMdConnectTimeoutThread(true, false);                        
                }
                    
                //we return after going through the reconnectURL list once
                if (_md_urlIndex == index)
                    break;

                _md_urlIndex++;
            }  //end while (true)
        }

        _notifyMdConnectTimeoutThread(true, false);

        return false;
    }
    
    //------------------------------------------------------------------
    // Manages the md ConnectTimeout thread life
    
    private void _startMdConnectTimeoutThread(int timeout)
    {
        // Same reuse rule as _startConnectTimeoutThread, but bound to the daemon link.
        if (_md_connectTimeoutThread == null)
        {
            _md_connectTimeoutThread = new ConnectTimeoutThread(timeout, _md_link);
        }
        try {_md_connectTimeoutThread.start();} catch (Exception e) {}
    }
    
    //------------------------------------------------------------------
    
    private void _notifyMdConnectTimeoutThread(boolean ignoreFailure, boolean connectComplete)
    {
        if (_md_connectTimeoutThread != null)
        {
            _md_connectTimeoutThread._notify(ignoreFailure, connectComplete);
            // clear it
            _md_connectTimeoutThread = null;
        }
    }
        
    //-----------------------------------------------------------------------
    
    private void _startMd()
        throws JMSException
    {
        // Same steps as _start for the daemon: check under _md_lock, add a response id, check
        // again under _md_lock, then send the start request outside the lock with both connection
        // ids. StartCBMd sets _md_started on success; with no daemon link nothing happens.
        int responseID = -1;
        TibjmsxLink mdl = null;
        
        synchronized(_md_lock)
        {
            if (_md_link == null)
                return;

            if (_md_started && _md_closed == false && _md_closing == false)
                return;
        }
        
        synchronized(_connectionRequests)
        {
            if (_md_closing)
                throw new javax.jms.IllegalStateException("Multicast Daemon Connection is being closed");

            responseID = Tibjmsx.getResponseID();
            
            //quickly add this request to the transit list
            _connectionRequests.put(new Integer(responseID), null);
            
        }  //end synchronized(_connectionRequests)
        
        
        synchronized(_md_lock)
        {
            if (_md_started || _md_stopping)
            {
                //balance the access
                _removeConnectionRequests(responseID);
                return;
            }
            
            if(_md_closed)
            {
                //balance the access
                _removeConnectionRequests(responseID);
                throw new javax.jms.IllegalStateException("Multicast Daemon Connection is closed");
            }
            
            if (_md_started)
            {
                //balance the access
                _removeConnectionRequests(responseID);
                return;
            }
            
            mdl = _md_link;
            
        }  //end synchronized(_md_lock) ------------------------------------
        
        TibjmsMessage request = new TibjmsMessage(112,
						  responseID, _requestPriority);
        
        request.setLongProperty("conid", _connid);
        request.setLongProperty("mdconid", _md_connid);
        
        StartCBMd cb = new StartCBMd();
        TibjmsMessage response = mdl.sendRequestMsg(request, _requestTimeout, cb);
        
        //balance the access
        _removeConnectionRequests(responseID);
        
        if (response == null || response._type != 10)
        {
            throw Tibjmsx.buildException(response);
        }
    }
    
    //--------------------------------------------------------------------------
    
    class StartCBMd implements TibjmsxResponseCallback
    {
        public void onResponse(TibjmsMessage response)
        {
            if (response != null &&
                response._type == 10)
            {
                _md_started = true;
            }
        }
    }
    
    //--------------------------------------------------------------------------
    
    private void _stopMd()
        throws JMSException
    {
        // Mirror of _startMd for stopping the daemon side; _md_stopping makes a concurrent
        // _startMd return quietly until the stop finishes or fails.
        int               responseID = -1;
        TibjmsMessage     request = null;
        TibjmsMessage     response = null;
        TibjmsxLink       mdl = null;

        synchronized(_md_lock)
        {
            if (_md_link == null)
                return;

            if (_md_started == false && _md_closed == false && _md_closing == false)
                return;
        }
	
        synchronized(_connectionRequests)
        {
            if (_md_closing)
                throw new javax.jms.IllegalStateException("Multicast Daemon Connection is being closed");

            responseID = Tibjmsx.getResponseID();
            
            //quickly add this request to the transit list
            _connectionRequests.put(new Integer(responseID), null);
            
        }  //end synchronized(_connectionRequests)
        
        synchronized(_md_lock)
        {
            if (_md_closed)
            {
                //balance the access
                _removeConnectionRequests(responseID);
                throw new javax.jms.IllegalStateException("Multicast Daemon Connection is closed");
            }
            
            if (_md_started == false)
            {
                //balance the access
                _removeConnectionRequests(responseID);
                return;
            }
	    // Set before the request leaves, under the same lock _startMd checks.
	    _md_stopping = true;
            mdl = _md_link;

        }  //end synchronized(_md_lock)

        request = new TibjmsMessage(113,
                                    responseID, _requestPriority);
        
        request.setLongProperty("conid", _connid);
        request.setLongProperty("mdconid", _md_connid);
        
        response = mdl.sendRequestMsg(request, _requestTimeout);
        
        //balance access
        _removeConnectionRequests(responseID);
        
        if (response == null ||
            response._type != 10)
        {
	    // the daemon is still started; a later _startMd or _stopMd may try again
	    synchronized(_md_lock) {
		_md_stopping = false;
	    }
            throw Tibjmsx.buildException(response);
        }
	synchronized(_md_lock) {
	    _md_started = false;
	    _md_stopping = false;
	}
    }
    
    //----------------------------------------------------------------------
    
    private void _setMulticastConsumerFlags(boolean mc_enabled) 
    {
        // Only consumers created as multicast are changed; their current multicast state follows
        // the server's flag from the latest init.
        synchronized(_consumers)
        {
            TibjmsMessageConsumer  c = null;

            for (Iterator i = _consumers.values().iterator(); i.hasNext();)
            {
                c = (TibjmsMessageConsumer)i.next();

                if (c._createdAsMulticast == true)
                    c._isMulticast = mc_enabled;

            }  //end for
        }  //end synchronized
    }

    //----------------------------------------------------------------------
    
    private Vector _getAllMulticastConsumers()
    {
        // Returns a copy of the consumers now in multicast mode, so callers can close them without
        // holding _consumers.
        Vector  consumers = null;
        
        synchronized (_consumers)
        {
            consumers = new Vector();  //sized automatically as needed
            
            TibjmsMessageConsumer c = null;
            for (Iterator i = _consumers.values().iterator(); i.hasNext();)
            {
                c = (TibjmsMessageConsumer)i.next();

                if (c._isMulticast == true)
                    consumers.addElement(c);
            }
            
        }
        
        return consumers;
    }

    //----------------------------------------------------------------------
    
    private boolean _hasMulticastConsumers()
    {
        synchronized (_consumers)
        {
            for (Iterator i = _consumers.values().iterator(); i.hasNext();)
            {
                TibjmsMessageConsumer c = (TibjmsMessageConsumer)i.next();

                if (c._isMulticast == true)
                    return true;
            }
            
        }

        return false;
    }

    //----------------------------------------------------------------------
    
    private void _reinitializeMulticastConsumers()
    {
        // Drops the daemon link without closing consumers, which also resets _md_refs to 0, then
        // lets each session rebuild its multicast consumers.
        _disconnectFromMulticastDaemon(false);

        Vector sessions = _getAllSessions();

        for (int i = 0; i < sessions.size(); i++)
            ((TibjmsxSessionImp)sessions.elementAt(i))._reinitializeMulticastConsumers();
    }

    //----------------------------------------------------------------------
    //this can be called by the user through application API

    private void _closeMd(boolean from_server, boolean do_consumers)
        throws JMSException
    {
        // Closes the daemon side at most once per link: sets _md_closed under _md_lock and closes
        // multicast consumers outside it when asked. A client-side close then detaches the link,
        // sends a close notice and disconnects; a server-side close keeps _md_link and only
        // flushes its requests.
        TibjmsxLink        link_to_close = null;
        TibjmsMessage      close_msg = null;
        Vector             consumers = null;
        
        synchronized(_md_lock)
        {
            if (_md_link == null || 
                _md_closed)
                return;
            
            _md_closed = true;
            
            if (from_server == false)
            {    
                _closedReason = _CLOSED_USER;
            } else
            {
                //cleanup connection requests of all types
                _md_link.pushRequests((byte)2);
            }

            if (do_consumers == true)
                consumers = _getAllMulticastConsumers();
            
            _md_started = false;
            
        }  //end synchronized(_md_lock)

        if (consumers != null)
        {
            TibjmsMessageConsumer consumer = null;

            for (int i = 0; i < consumers.size(); i++)
            {
                consumer = (TibjmsMessageConsumer)consumers.elementAt(i);

                // For a server-side close each consumer's session first reports the daemon loss to
                // the server, then the consumer closes.
                if (from_server)
                    consumer._getSession()._sendServerMulticastStatus(consumer, 
                                                                      11,
                                                                      "Multicast Daemon disconnected.");

                consumer.close();

            }  //end for

        }  //end if (consumers != null)

        synchronized(_md_lock)
        {    
            if (from_server == false)
            {    
                link_to_close = _md_link;
                // remove the link so it doesn't look active
                _md_link = null;
            }

            _md_started = false;
            
        }  //end synchronized(_md_lock)

        // The close notice is sent without waiting for a reply; send errors are ignored and the
        // link is disconnected anyway.
        if (link_to_close != null)
        {
            //generate and send close request to the multicast daemon
            link_to_close.setClosing();

            close_msg = new TibjmsMessage(111);

            close_msg.setLongProperty("conid", _connid);
            close_msg.setLongProperty("mdconid", _md_connid);
        
            //NB :- exception is thrown if there's a net error
            
            try
            {
                //lose delivery info.  don't care
                link_to_close.send(close_msg, 2);
                
            } catch (JMSException e) {}

            //disconnect from md daemon
            link_to_close.disconnect();

            //cleanup the rest of the requests
            link_to_close.pushRequests((byte)2);

        }  //end if (link_to_close != null)

    }

    //-----------------------------------------------------------------------
    
    void _invokeMulticastExceptionListener(long consid, String text)
    {
        // Reports to the global multicast exception listener for one consumer; nothing happens
        // without a listener or when the consumer is unknown or already closed.
        TibjmsMulticastExceptionListener exception_listener = Tibjmsx.mcExListener;
        
        if (exception_listener != null)
        {
            TibjmsMessageConsumer c = null;

            JMSException err = Tibjmsx.buildException("EMS Multicast Exception: " + text, 
                                                      null, 
                                                      null);
            c = _getConsumer(consid);

            //dropped only if the consumer has officially been closed
            if (c != null && c._isClosed() == false)
            {
                exception_listener.onMulticastException(this, 
                                                        c._getSession(), 
                                                        c, 
                                                        err);

            }  //end consumer != null                

        }   //end mc exception listener != null        
    }
    
    /**
     * Same report for every multicast consumer of this connection that is still open.
     */
    void _invokeMulticastExceptionListener(String text)
    {
        TibjmsMulticastExceptionListener exception_listener = Tibjmsx.mcExListener;
        
        if (exception_listener != null)
        {
            TibjmsMessageConsumer c = null;
            Vector                consumers = null;

            JMSException err = Tibjmsx.buildException("EMS Multicast Exception: " + text, 
                                                      null, 
                                                      null);
            consumers = _getAllMulticastConsumers();
            
            if (consumers != null )
            {
                for (int i = 0; i < consumers.size(); i++)
                {
                    c = (TibjmsMessageConsumer)consumers.elementAt(i);
                    
                    if (c._isClosed() == false)
                    {
                        exception_listener.onMulticastException(this, 
                                                                c._getSession(), 
                                                                c, 
                                                                err);
                    }
                    
                }  //end for
                
            }  //end if (consumers != null)
            
        }  //end mc exception listener != null
        
    }

    //----------------------------------------------------------------------

    void _processMulticastStatus(TibjmsMessage msg)
        throws JMSException
    {
        //always trace, if tracing is enabled.  
        _traceMulticastStatus(msg);
        
        // After tracing, the status goes to the server as type 123 with body and properties
        // lifted. A "clex" property then raises the multicast exception for the named consumer.
        // Errors in either step are printed and do not stop the other.
        try
        {    
            msg._type = 123; 
            msg._liftBody();
            msg._liftProperties();
            _link.send(msg, 2);
            
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        //clex indicates a multicast exception for the consumer in consid
        try
        {
            if (msg.propertyExists("clex"))
            {
                long consid = msg.getLongProperty("consid");
                String desc = msg.getStringProperty("desc");
	
                _invokeMulticastExceptionListener(consid, desc);
            }
            
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    //----------------------------------------------------------------------

    void _traceMulticastStatus(TibjmsMessage msg)
        throws JMSException
    {
        // Writes one trace line for the consumer and one per channel, whose maps are stored as
        // bytes properties mcs1 to mcsN with N taken from "nmc". Example: "nmc" 2 reads mcs1 and
        // mcs2. Read errors become an "Invalid multicast status message" exception.
        try
        {
            if (_traceTarget == 0)
                return;
            
            long consid = msg.getLongProperty("consid");
            long sessid = msg.getLongProperty("sessid");
            int err = msg.getIntProperty("err");
            String desc = msg.getStringProperty("desc");
            
            int nmc = msg.getIntProperty("nmc");
            
            TibjmsxTrace.write(_traceTarget, 
                               "Multicast status consid={0,number,###0.##} sessid={1,number,###0.##} error={2,number,###0.##} desc={3}",
                               new Object[]{new Long(consid), 
                                            new Long(sessid),
                                            new Integer(err),
                                            desc});

            TibjmsMapMessage map;
            
            for (int i = 1; i <= nmc; i++)
            {
                map = (TibjmsMapMessage)TibjmsMessage.createFromBytes(msg._getBytesProperty("mcs" + i));
                _traceMulticastChannelStatus(map);
            }
            
        } catch (JMSException e)
        {
            throw new JMSException("Invalid multicast status message: " + e.getMessage());
        }
    }
        
    //----------------------------------------------------------------------

    void _traceMulticastChannelStatus(TibjmsMapMessage msg)
        throws JMSException
    {
        // The fields are read before the trace check, so a malformed map throws even when tracing
        // is off.
        try
        {
            String channame = msg.getString("name");
            int err = msg.getInt("err");
            String desc = msg.getString("desc");
            
            if (_traceTarget != 0)
            {
                TibjmsxTrace.write(_traceTarget, 
                                   "Multicast channel status name={0} error={1,number,###0.##} desc={2}",
                                   new Object[]{channame, 
                                                new Integer(err),
                                                desc});
            }
            
        } catch (JMSException e)
        {
            throw new JMSException("Invalid multicast channel status message: " + e.getMessage());
        }
    }
        
    //----------------------------------------------------------------------

    void _processMDaemonStats(TibjmsMessage msg)
        throws JMSException
    {
        // Daemon statistics are passed to the server with their type unchanged; send errors are
        // dropped.
        msg._liftBody();
        msg._liftProperties();
	
        try
        {
            _link.send(msg, 2);
            
        } catch (JMSException e) {}
    }

    //----------------------------------------------------------------------

    boolean _isConnectedToMulticastDaemon()
    {
        // Holding _md_lock keeps the link from being replaced between the null check and
        // isConnected.
        synchronized (_md_lock)
        {
            if (_md_link != null)
                return _md_link.isConnected();
        }

        return false;
    }

    //----------------------------------------------------------------------

    void _connectToMulticastDaemon(String daemon)
        throws JMSException
    {
        // Holds _md_lock across the check and the whole connect, so two callers cannot both create
        // a link; the check takes the same lock again, which Java allows.
        synchronized (_md_lock)
        {
            if (_isConnectedToMulticastDaemon() == false)
                _createMdLink(daemon);
        }
    }

    //----------------------------------------------------------------------

    void _disconnectFromMulticastDaemon(boolean send_rebind_cmd)
    {
        // Closes the daemon link client-side if it is connected and always clears the reference
        // count; send_rebind_cmd decides whether multicast consumers are closed as well.
        try
        {
            if (_isConnectedToMulticastDaemon())
                _closeMd(false, send_rebind_cmd);

        } catch (Exception e) {}

        synchronized(_md_lock)
        {
            _md_refs = 0;
        }
    }

    //----------------------------------------------------------------------

    void _retainMulticastDaemonConnection()
    {
        // Counts only while a daemon link exists.
        synchronized (_md_lock)
        {
            if (_md_link != null)
                _md_refs++;
        }
    }

    //----------------------------------------------------------------------

    void _releaseMulticastDaemonConnection()
    {
        // When the count reaches zero, or was already zero, the daemon link is closed together
        // with its multicast consumers.
        boolean  close = false;

        synchronized (_md_lock)
        {
            if (_md_link != null)
            {    
                if (_md_refs > 0)
                    _md_refs--;

                if (_md_refs == 0)
                    close = true;
            }

        }  //end synchronized (_md_lock)

        if (close)
            _disconnectFromMulticastDaemon(true);
    }

    //----------------------------------------------------------------------
    
    boolean _shouldReconnectMDaemon()
    {
        synchronized (_md_lock)
        {
            if (_md_urls == null)
                return false;
            
            if (_md_urls.size() <= 1)
                return false;
            
            return true;
        }
    }
    
    //----------------------------------------------------------------------
    //this method can be called directly by the reader thread of either
    //the client or the server.
    
    void _pushConnectionRequestsMd()
    {
        // Marks the daemon side closing and hands the shared request table to the daemon link;
        // unlike the server version the table is kept.
        synchronized(_connectionRequests)
        {
            _md_closing = true;
            
            _md_link.pushConnectionRequests(
                    (byte)8,
                    _connectionRequests);
        }
    }
    
    /**
     * Handles a daemon loss outside a deliberate close: flushes requests, tells the multicast
     * listeners with the terminated text, then closes consumers and state as a server-side close;
     * any exception is swallowed.
     */
    void _onDisconnectedMd(Exception e)
    {
        //just cleanup everything here, no server request!!!
        _pushConnectionRequestsMd();
        
        try
        {
            if (_traceTarget != 0)
            {
                TibjmsxTrace.write(_traceTarget, "before multicast exception callback conn={0,number,###0.##} status={1}",
                                   new Object[]{new Long(_connid), "Disconnected"});
            }
        
            _invokeMulticastExceptionListener(_getTerminatedText());

            if (_traceTarget != 0)
            {
                TibjmsxTrace.write(_traceTarget, "after multicast exception callback conn={0,number,###0.##} status={1}",
                                   new Object[]{new Long(_connid), "Reconnected"});
            }

            //just close everything, except the connection state is closed by the server
            _closeMd(true, true);
            
        } catch (Exception ee) {}
    }

    //----------------------------------------------------------------------
    
    TibjmsConnection(TibjmsxCFImpl factory, String urls, 
                     String clientID, String userName, String password, Map    props)
        throws JMSException
    {
        // Connecting happens inside the constructor, so a constructed connection has either
        // completed its handshake or the constructor threw.
        _create(factory, urls, clientID, userName, password, props);
    }

    //----------------------------------------------------------------------

    boolean _destroyTempDest(TibjmsDestination dest)
        throws JMSException
    {
        // The delete goes out with send rather than as a request, so true is returned without
        // waiting for the server. A destination that is not a TibjmsTemporaryDestination is sent
        // with session id 0.
        String             address = dest.getAddress();
        TibjmsMessage      msg = null;
        long               sessid = 0;

        // The entry leaves _tempDests only once the checks below pass. A closed connection reports
        // true without telling the server.
        synchronized(_lock)
        {
            if (_closed == true)
                return true;
            
            if (dest instanceof TibjmsTemporaryDestination)
            {
                //the following check will prevent temp dest delete if receivers
                //are still attached to it by any chance
                if (((TibjmsTemporaryDestination)dest)._getRefCount() != 0)
                    throw new javax.jms.IllegalStateException("Attempt to delete temporary destination which has receivers");
                
                if (dest instanceof TibjmsTemporaryTopic)
                {
                    sessid = ((TibjmsTemporaryTopic)dest)._sessid;
                } 
                else if (dest instanceof TibjmsTemporaryQueue)
                {
                    sessid = ((TibjmsTemporaryQueue)dest)._sessid;
                } 
                else
                {
                    throw new InvalidDestinationException("not a temporary destination");
                }
            }
            
            //remove from the list
            _removeTempDest(dest);
            
            int   dt;
            
            //determine destination type: 2 = topic, 1 = queue
            if (dest instanceof Topic)
                dt = 2;
            else
                dt = 1;
            
            // The type and destination kind come from the instanceof test above: 2 for a topic, 1
            // for anything else.
            msg = new TibjmsMessage(35,
                                    Tibjmsx.getResponseID(),
                                    9);
            
            msg.setLongProperty("sessid", sessid);
            msg.setLongProperty("conid", _connid);
            msg.setStringProperty("dest", address);
            msg.setIntProperty("dtype", dt);
            
            _link.send(msg, 2);
            
            if (_traceTarget != 0)
            {
                TibjmsxTrace.write(_traceTarget, 
                                   "Delete Temporary{0} conn={1,number,###0.##} dest={2}",
                                   new Object[]{(dt == 1 ? "Queue" : "Topic"), 
                                                new Long(_connid), 
                                                address});
            }
            
            return true;
        }  //end synchronized(_lock)        
    }
    
    //-----------------------------------------------------------------------

    String getActiveURL(){
        // Returns null when closed or when _urlIndex lies outside the list.
        String url = null;
        
        if(_urls == null || _urls.size()==0 || _closed || _urlIndex < 0 || _urlIndex >= _urls.size())
            return null;
            
        if(_urls != null && _urls.size() > 0 && _urlIndex < _urls.size()){
            url = ((TibjmsxURL)_urls.elementAt(_urlIndex)).getURL();
        }
        return url;
    }
    
    //-----------------------------------------------------------------------
    
    private String _getTypeStr()
    {
        // The XA checks come first, so an XA topic connection reports "XATopic" rather than
        // "Topic"; a plain connection gives the empty string.
        String str = "";

        if (this instanceof XATopicConnection)
            str += "XATopic";
        else
        if (this instanceof XAQueueConnection)
            str += "XAQueue";
        else
        if (this instanceof XAConnection)
            str += "XA";
        else
        if (this instanceof TopicConnection)
            str += "Topic";
        else
        if (this instanceof QueueConnection)
            str += "Queue";
        
        return str;
    }

    //------------------------------------------------------------------------
    //javax.jms.Connection methods
    //------------------------------------------------------------------------
    
    /**
     * Creates a connection consumer for this connection (optional operation).
     * This is an expert facility not used by ordinary clients.
     */
    public ConnectionConsumer createConnectionConsumer(Destination dest,
                                                       String selector,
                                                       ServerSessionPool sp,
                                                       int maxMessages)
        throws JMSException
    {
        // pass through for non-durable 
        return _createConnectionConsumer(dest, null, false, false,
                                         selector, sp, maxMessages);
    }
    
    //-----------------------------------------------------------------------

    
    /**
     * Create a durable connection consumer for this connection (optional operation). This is an
     * expert facility not used by ordinary clients.
     */
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
                                                              String subscriptionName,
                                                              String messageSelector,
                                                              ServerSessionPool sessionPool,
                                                              int maxMessages)
        throws JMSException
    {
        // pass through for durable
        return _createConnectionConsumer(topic, subscriptionName, true, false,
                                         messageSelector, sessionPool, 
                                         maxMessages);
    }
    
    //-----------------------------------------------------------------------
    
    /**
     * Gets the client identifier for this connection.
     */
    public String getClientID()
        throws JMSException
    {
        // Reads the id without _lock; a change under way in _setClientIDEx may or may not be
        // visible yet.
        if (_closed)
            throw new javax.jms.IllegalStateException("Connection closed");

        return _clientID;
    }
    
    //-----------------------------------------------------------------------
    
    /**
     * Sets the client identifier for this connection.
     */
    public void setClientID(String clientID)
        throws JMSException
    {
        // Application path: allowed only while no other connection activity has cleared _clear.
        _setClientIDEx(clientID, false, false);
    }

    //-----------------------------------------------------------------------
    
    protected void setClientIDFromContext(String clientID, boolean canChangeID)
        throws JMSException
    {
        // Context path: allowed only when the caller passes canChangeID true, whatever _clear
        // holds.
        _setClientIDEx(clientID, true, canChangeID);
    }
    
    //-----------------------------------------------------------------------
    
    private void _setClientIDEx(String clientID, boolean internal, boolean canChangeID)
        throws JMSException
    {
        // Adds a response id, then under _lock checks the rules below, sends the request and
        // waits. Example: a connection that got its id from the factory has _canChangeID false, so
        // any setClientID throws.
        TibjmsMessage    msg = null;
        TibjmsMessage    response = null;
        int              responseID = -1;

        if (clientID == null)
            throw new IllegalArgumentException("null clientID not allowed");
        
        //throw an exception if the CLOSE_CONNECTION
        //is already in the transit or if it's already processed
        //so no start could come back from server. 
        //no confirmation will ever be received
        //from the server.
        synchronized(_connectionRequests)
        {
            if (_closing)
                throw new javax.jms.IllegalStateException("Connection is being closed");

            responseID = Tibjmsx.getResponseID();
            
            //quickly add this request to the transit list
            _connectionRequests.put(new Integer(responseID), null);
        }

        synchronized(_lock)
        {
            if (_closed)
            {
                _removeConnectionRequests(responseID);
                throw new javax.jms.IllegalStateException("Connection closed");
            }
            
            // Refused when an id exists that cannot change, when the application call comes after
            // other activity, or when an internal call does not permit the change.
            if (((_canChangeID == false) && (_clientID != null)) ||
                ((internal == false) && (_clear == false)) ||
                ((internal == true)  && (canChangeID == false)))
            {
                _removeConnectionRequests(responseID);
                throw new javax.jms.IllegalStateException("Can not change client ID");
            }
            
            msg = new TibjmsMessage(37);
            msg._responseID = responseID;
            msg._JMSPriority = _requestPriority;
            
            msg.setStringProperty("clid", clientID);

            response = _link.sendRequestMsg(msg, _requestTimeout);
            
            //balance the access
            _removeConnectionRequests(responseID);

            // On success the id is fixed: _canChangeID and _clear both turn false, so any further
            // application setClientID fails.
            if (response != null && response._type == 10)
            {
                _clear = false;
                _canChangeID = false;
                _clientID = clientID;
            }
            else
            {
                throw Tibjmsx.buildException(response);   
            }
        }

        if (_traceTarget != 0)
        {
            TibjmsxTrace.write(_traceTarget, 
                               "{0}Connection Set clientID={1} conn={2,number,###0.##}",
                               new Object[]{_getTypeStr(), clientID, new Long(_connid)});
        }
    }
    
    //-----------------------------------------------------------------------
    
    /**
     * Gets the meta data for this connection.
     */
    public ConnectionMetaData getMetaData()
        throws JMSException
    {
        synchronized(_lock)
        {
            if (_closed)
                throw new javax.jms.IllegalStateException("Connection closed");
            
            return _metaData;
        }
    }
    
    //-----------------------------------------------------------------------
    
    /**
     * Gets the exception listener for this connection.
     */
    public ExceptionListener getExceptionListener()
        throws JMSException
    {
        synchronized(_lock)
        {
            if (_closed)
                throw new javax.jms.IllegalStateException("Connection closed");
            
            return _exceptionListener;
        }
    }
    
    //-----------------------------------------------------------------------
    
    /**
     * Creates a Session.
     */
    public Session createSession(boolean transacted, int acknowledgeMode)
        throws JMSException
    {
        // sessionType 0 creates the generic session class.
        TibjmsxSessionImp  sess = _createSession(0, 
                                                 transacted, 
                                                 acknowledgeMode);
        if (sess == null)
            throw new JMSException("Failed to create session");

        return sess;
    }
    //-----------------------------------------------------------------------
    
    /**
     * Creates a Session with default parameters.
     */
    public Session createSession()
        throws JMSException
    {
        // The default is a non-transacted session with AUTO_ACKNOWLEDGE.
        TibjmsxSessionImp sess = _createSession(0, 
                                                false, 
                                                Session.AUTO_ACKNOWLEDGE);
        if (sess == null)
            throw new JMSException("Failed to create session");

        return sess;
    }
    
    //-----------------------------------------------------------------------
    
    /**
     * Creates a Session with specified ack mode.
     */
    public Session createSession(int acknowledgeMode)
        throws JMSException
    {
        // SESSION_TRANSACTED means a transacted session.
        TibjmsxSessionImp sess = _createSession(0, 
                                                acknowledgeMode == Session.SESSION_TRANSACTED, 
                                                acknowledgeMode);

        if (sess == null)
            throw new JMSException("Failed to create session");
        
        return sess;
    }
    
    //-----------------------------------------------------------------------
    
    /**
     * Sets an exception listener for this connection.
     */
    public void setExceptionListener(ExceptionListener listener)
        throws JMSException
    {
        // Setting a listener, even null, counts as activity and blocks a later application
        // setClientID.
        synchronized(_lock)
        {
            if (_closed)
                throw new javax.jms.IllegalStateException("Connection closed");

            if (_traceTarget != 0)
            {
                TibjmsxTrace.write(_traceTarget, "Connection SetExceptionListener conn={0,number,###0.##} Listener={1}",
                                   new Object[]{new Long(_connid), (listener != null ? "{set}" : "{not set}")});
            }
            
            _clear = false;
            _exceptionListener = listener;
        }
    }
    
    //-----------------------------------------------------------------------
    
    public void start()
        throws JMSException
    {
        if (_traceTarget != 0)
        {
            TibjmsxTrace.write(_traceTarget, 
                               "{0}Connection Start conn={1,number,###0.##}",
                               new Object[]{_getTypeStr(), new Long(_connid)});
        }
        
        // Unlike stop and close, start makes no callback-thread check.
        _start();
    }
    
    //-----------------------------------------------------------------------
    
    /**
     * Stops delivery of messages on this connection.
     */
    public void stop()
        throws JMSException
    {
        _checkLegalAPIUse(1);
        
        if (_traceTarget != 0)
        {
            TibjmsxTrace.write(_traceTarget, 
                               "{0}Connection Stop conn={1,number,###0.##}",
                               new Object[]{_getTypeStr(), new Long(_connid)});
        }
        
        _stop();
    }
    
    //-----------------------------------------------------------------------
    
    /**
     * Closes this connection.
     */
    public void close()
        throws JMSException
    {
        _checkLegalAPIUse(0);
        
        if (_traceTarget != 0)
        {
            TibjmsxTrace.write(_traceTarget, 
                               "{0}Connection Close conn={1,number,###0.##}",
                               new Object[]{_getTypeStr(), new Long(_connid)});
        }
        
        // The daemon link is closed first, along with its multicast consumers, then the server
        // connection.
        _disconnectFromMulticastDaemon(true);
        _close(false);
    }
    
    //-----------------------------------------------------------------------

    public boolean isDisconnected()
    {
        // True once closed, once a disconnect has flushed the request table, or when the link
        // reports itself closed.
        return (_closed || _closing || _link.isClosed());
    }
    
    //-----------------------------------------------------------------------
    
    public String toString()
    {
        // Shows type, client id, the current URL or "Closed", and all URLs; any exception while
        // formatting yields an empty string.
        String str = "";
        
        try
        {
            str += _getTypeStr() + "Connection";
            str += "[ClientId=" + _clientID + ", ";
            
            if (_closed)
            {
                str += "Closed";
            }
            else if (_urlIndex < 0 || _urlIndex >= _urls.size())
            {
                str += "Closed";
            }
            else
            {
                TibjmsxURL srv = (TibjmsxURL)_urls.elementAt(_urlIndex);
                
                str += "Connected=" + srv.url; 

            }
            
            if (_urls != null && _urls.size() > 0)
            {
                str += ", URL=";

                for (int i = 0; i < _urls.size(); i++)
                {
                    if (i > 0)
                        str += ",";
                    
                    TibjmsxURL srv = (TibjmsxURL)_urls.elementAt(i);
                    str += srv.url;

                }  //end for

            }  //end if (_urls != null && _urls.size() > 0)
                    
            str += "]";
            
            return str;
            
        } catch (Exception e)
        {
            return "";
        }
    }

    //-----------------------------------------------------------------------
    
    private void _setMulticastDaemon(String daemon_url)
        throws JMSException
    {
        String tmp = daemon_url;

        // a single daemon url is duplicated (with a comma)
        // so the link can reconnect to it
        
        if (daemon_url.indexOf(',') < 0)
            tmp = daemon_url.trim() + "," + daemon_url.trim();

        synchronized(_md_lock)
        {
            _md_urls = TibjmsxURL.parseMultiple(tmp);
            
            if (_md_urls == null) 
            {
                if ((daemon_url != null) && (daemon_url.length() > 0))
                {
                    throw new JMSException("Invalid Multicast Daemon port specification: "+daemon_url);
                }
                else
                {
                    _md_urls = new Vector();
                    _md_urls.addElement(TibjmsxURL.parse("tcp://localhost:7444,tcp://localhost:7444"));
                    
                }
            }
        }
    }

    //-----------------------------------------------------------------------
    //Tables for shared durable subs rebinding status delivery after reconnect

    void _updateDurable(String durable_name, Vector mids)
    {
        // Appends message ids sent for a durable name, creating its list on first use. Later calls
        // skip ids already present by equals, so repeats can appear only within the first batch.
        // Null or empty input changes nothing.
        boolean first_time = false;

        if (mids == null)
            return;

        //shortcut
        if (mids.isEmpty())
            return;

        synchronized(_durablesLock)
        {
            List this_durables_mids;

            if(_durables.containsKey(durable_name)) {
               this_durables_mids = (List)_durables.get(durable_name);
            }
            else {
               //create a list of MIDs for this durable
               this_durables_mids = new Vector();
               _durables.put(durable_name, this_durables_mids);
               first_time = true;
            }

            TibjmsxMsgId mid;

            for(Iterator i=mids.iterator();i.hasNext();) {
                mid = (TibjmsxMsgId)i.next();
                if(first_time || !this_durables_mids.contains(mid)) {
                    this_durables_mids.add(mid);
                }
            }
        }
    }

    //-----------------------------------------------------------------------

    List _getDurableMids(String durable_name)
    {
        // Returns new TibjmsxMsgId objects built field by field, so callers can change them
        // without touching the table; null when the name is unknown.
        List durable_mids = null;

        synchronized(_durablesLock)
        {
            List this_durables_mids = (List)_durables.get(durable_name);
            if (this_durables_mids != null) {
                durable_mids = new Vector(this_durables_mids.size());

                TibjmsxMsgId mid, mid_clone;
                for(Iterator i=this_durables_mids.iterator();i.hasNext(); ) {
                    mid = (TibjmsxMsgId)i.next();
                    mid_clone = new TibjmsxMsgId(mid.consumerID,
                                                 mid.sequenceID,
                                                 mid.cmid,
                                                 mid.needAck);
                    durable_mids.add(mid_clone);
                }
            }
        }

        return durable_mids;
    }

    //-----------------------------------------------------------------------

    void _loadDurable(TibjmsMessageConsumer consumer,
                      String durable_name,
                      Vector mids)
    {
        // Adds the stored ids for a durable name to mids, each pointed at the given consumer's id,
        // skipping any equal id already there. The copies come from _getDurableMids, so the stored
        // entries keep their own consumer id.
        if (durable_name == null)
            return;

        synchronized(_durablesLock)
        {
            List durable_mids = _getDurableMids(durable_name);

            if (durable_mids == null)
                return;

            //shortcut
            if (durable_mids.isEmpty())
                return;

            TibjmsxMsgId dmid;
            for(Iterator i=durable_mids.iterator();i.hasNext();) {
                dmid = (TibjmsxMsgId)i.next();
                // The consumer id is set before the contains test, so equality is judged with the
                // new consumer id.
                dmid.consumerID = consumer._consid;
                if(!mids.contains(dmid)) {
                    mids.add(dmid);
                }
            }
        }
    }

    //-----------------------------------------------------------------------

    void _removeDurable(String durable_name)
    {
        if (durable_name == null)
            return;

        synchronized(_durablesLock)
        {
            _durables.remove(durable_name);
        }
    }

    private void _clearDurableMids(String durable_name, Iterator iter)
    {
        // Removes each given id from the durable's list by equals; an unknown name changes
        // nothing.
        synchronized(_durablesLock)
        {
            List this_durables_mids = (List)_durables.get(durable_name);
            if (this_durables_mids == null)
                return;

            TibjmsxMsgId mid;
            while (iter.hasNext()) {
                mid = (TibjmsxMsgId)iter.next();
                this_durables_mids.remove(mid);
            }
            return;
        }
    }

    /*
     * Remove all mids that match messages
     * previously sent to this durable-name
     * from the list of sent messages.
     */
    void _updateAllSentLists(String durable_name)
    {
        // Asks every session to drop each id stored for the durable name from its delivered
        // records, taking the _sessions lock once per id; the list walked is the copy from
        // _getDurableMids.
        List this_durables_mids = _getDurableMids(durable_name);

        if (this_durables_mids == null)
            return;

        TibjmsxMsgId mid;

        for(Iterator i=this_durables_mids.iterator(); i.hasNext(); ) {
            mid = (TibjmsxMsgId)i.next();

            synchronized(_sessions)
            {
                for (Iterator is = _sessions.values().iterator(); is.hasNext(); )
                {
                    ((TibjmsxSessionImp)is.next()).removeMidFromDelivered(mid);
                }
            }
        }

        this_durables_mids.clear();
    }

    //----------------------------------------------------------------------
    //empty the table corresponding to a specific durable

    void _emptyDurable(String durable_name)
    {
        // Keeps the name with an empty list, whereas _removeDurable deletes the entry.
        synchronized(_durablesLock)
        {
            List this_durables_mids = (List)_durables.get(durable_name);
            if(this_durables_mids != null)
                this_durables_mids.clear();
        }
    }

    //----------------------------------------------------------------------
    //purge an arbitrary set of mids from the table corresponding to a specific
    //durable

    void _clearDurable(String durable_name, HashMap durable_mids)
    {
        // Only the map's values are used as ids; its keys are ignored.
        if (durable_mids == null)
           return;

        _clearDurableMids(durable_name, durable_mids.values().iterator());
    }

    //----------------------------------------------------------------------
    //purge an arbitrary set of mids from the table corresponding to a specific
    //durable

    void _clearDurable(String durable_name, LinkedList durable_mids)
    {
        // A null list changes nothing; the ids are removed in list order.
        if (durable_mids == null)
            return;

        _clearDurableMids(durable_name, durable_mids.iterator());
    }
}
