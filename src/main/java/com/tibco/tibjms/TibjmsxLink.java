/*
 * Owns one socket to the server, opened directly or through an HTTP proxy tunnel. Whole frames are
 * written under a lock, and a daemon reader thread reads length-prefixed frames. A request is
 * entered in _responses under its id before it is sent. The reply, a timeout or a failure path
 * then removes that entry and completes it while the caller waits in _await. Until start() runs,
 * syncSendRequest reads replies on the calling thread instead. _state goes to 1 on connect, 2
 * while reconnecting and 3 once disconnected, and the reader and pinger loops end on 3.
 */
package com.tibco.tibjms;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;

/**
 * The socket to a server and its reader thread.
 *
 * Frames go out whole and come in whole: each starts with the 8-byte header that
 * TibjmsxStream.writeRvHeader() writes. A request carries a response id; the reply (type 10, or
 * 11 for an error) carries the same id, and TibjmsConnection hands it back through
 * processResponse(). The reader thread passes every other frame to the LinkEventHandler.
 */
class TibjmsxLink implements Runnable
{
    /**
     * The reader thread's callbacks. onEventDisconnected gets closing true when the link was being
     * closed or was already disconnected. A true result from onEventReconnect makes the reader
     * keep reading. getTerminatedText supplies the message of every exception raised on a dead
     * link.
     */
    interface LinkEventHandler
    {
        void onEventDisconnected(Exception e, boolean closing);

        void onEventProcessMessage(byte[] msg) throws EOFException, JMSException;

        boolean onEventReconnect();

        String getTerminatedText();
    }

    // _state: 0 not connected yet, 1 connected, 2 reconnecting, 3 disconnected
    int                 _state = 0;
    int                 _type = 0;
    /**
     * The frames this link speaks: bodies may be compressed; consumers get their messages
     * without asking for each (no receive requests, which need 3).
     */
    int                 _protocolVersion = 2;
    /**
     * Set at connect and after each complete frame is read; writes do not change it.
     */
    long                _lastActiveTime = 0;

    LinkEventHandler    _handler = null;
    Socket              _socket = null;
    InputStream         _in = null;
    OutputStream        _out = null;
    /**
     * Makes each frame's write and flush one unit, so frames sent from different threads never
     * interleave on the socket.
     */
    private Object      _writeLock = new Object();
    String              _linkId = "Server";
    /**
     * Once set, a read failure is reported as a normal close, with no reconnect attempt.
     */
    boolean             _closing = false;
    /**
     * When true, a read failure asks the handler to reconnect before the link is given up.
     */
    boolean             _reconnect = false;
    Map                 _properties = null;
    String              _proxyHost = null;
    int                 _proxyPort = 0;
    String              _proxyUserName = null;
    String              _proxyPassword = null;
    Thread              _reader = null;
    Thread              _pinger = null;
    /**
     * The ping period in seconds; the pinger reads it before every sleep.
     */
    int                 _pingInterval = 0;

    /**
     * Maps a TibjmsxIntKey of the response id to its TibjmsxResponse, guarded by the map itself.
     * An entry is removed by the reply, an _await timeout, a failed send, removeResponse or the
     * push methods, so it is completed at most once by these paths.
     */
    private HashMap     _responses = new HashMap();

    TibjmsxLink(LinkEventHandler handler)
    {
        _handler = handler;
    }

    static TibjmsxLink create(LinkEventHandler handler, TibjmsxURL url)
    {
        // An SSL URL gets the TibjmsxLinkSSL subclass; every other protocol uses a plain socket.
        if (url.protocol == TibjmsxURL.SSL)
            return new TibjmsxLinkSSL(handler);
        return new TibjmsxLink(handler);
    }

    //----------------------------------------------------------------------
    // settings

    void setUserNamePassword(String userName, String password)
    {
        // the init request carries the credentials; the socket itself needs none
    }

    void setProxyInfo(String host, int port, String userName, String password)
    {
        // A null host makes _openSocket connect straight to the server.
        _proxyHost = host;
        _proxyPort = port;
        _proxyUserName = userName;
        _proxyPassword = password;
    }

    void setReconnect(boolean reconnect) { _reconnect = reconnect; }

    void setProperties(Map properties) { _properties = properties; }

    void setLinkId(String linkId) { _linkId = linkId; }

    void setType(int type) { _type = type; }

    void setClosing() { _closing = true; }

    int getProtocolVersion() { return _protocolVersion; }

    /**
     * Sends a ping (type 30) every interval seconds while connected; 0 sends none.
     */
    void setPing(int interval)
    {
        // The interval is stored even when a pinger already runs, so a running pinger uses the new
        // period after its current sleep, and 0 ends its loop.
        _pingInterval = interval;
        // At most one pinger exists per link.
        if (interval <= 0 || _pinger != null)
            return;
        _pinger = new Thread("Ping " + _linkId) {
            public void run()
            {
                // Checked after each sleep, so the thread ends within one interval of disconnect.
                while (_state != 3 && _pingInterval > 0) {
                    try {
                        Thread.sleep(_pingInterval * 1000L);
                        // Pings only while connected; sleeps during a reconnect send nothing.
                        if (_state == 1)
                            send(new TibjmsMessage(30), 1);
                    } catch (InterruptedException e) {
                        return;
                    } catch (JMSException e) {
                        // the reader sees the broken socket
                    }
                }
            }
        };
        // A daemon thread, so it never keeps the JVM alive on its own.
        _pinger.setDaemon(true);
        _pinger.start();
    }

    //----------------------------------------------------------------------
    // socket

    Socket _openSocket(TibjmsxURL url) throws IOException
    {
        Socket s = new Socket();
        _socket = s;    // where closeSocket() finds it, should the connect or handshake hang
        if (_proxyHost == null) {
            s.connect(new InetSocketAddress(url.host, url.port));
            return s;
        }
        // through an HTTP proxy: CONNECT opens a tunnel to the server
        s.connect(new InetSocketAddress(_proxyHost, _proxyPort));
        String target = url.host + ":" + url.port;
        // The request line and Host header name the server; the extra CRLF written below ends the
        // header block.
        String request = "CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n";
        if (_proxyUserName != null) {
            // A missing password becomes empty, so user u with no password sends the Base64 of
            // "u:".
            String auth = _proxyUserName + ":" + (_proxyPassword != null ? _proxyPassword : "");
            request += "Proxy-Authorization: Basic "
                     + Base64.getEncoder().encodeToString(auth.getBytes("UTF-8")) + "\r\n";
        }
        // Header bytes go out as ISO-8859-1, one byte per character.
        s.getOutputStream().write((request + "\r\n").getBytes("ISO-8859-1"));
        s.getOutputStream().flush();
        InputStream in = s.getInputStream();
        // The status line is kept and the header lines after it are skipped up to the empty line.
        // This leaves the stream positioned at the server's first byte.
        String status = _readLine(in);
        String line = status;
        while (line.length() > 0)
            line = _readLine(in);
        String[] parts = status.split(" ");
        // The second word of the status line must be 200. For example, "HTTP/1.1 200 Connection
        // established" passes, while a 407 reply throws.
        if (parts.length < 2 || !parts[1].equals("200"))
            throw new IOException("Proxy " + _proxyHost + ":" + _proxyPort + " refused the tunnel: " + status);
        return s;
    }

    /** One header line of the proxy's reply, read byte by byte so that nothing after it is taken. */
    static String _readLine(InputStream in) throws IOException
    {
        StringBuffer b = new StringBuffer();
        int c;
        // LF ends a line and CR is dropped, so both CRLF and bare LF endings work; each byte
        // becomes one char.
        while ((c = in.read()) != '\n') {
            if (c < 0)
                throw new EOFException("Connection closed by the proxy");
            if (c != '\r')
                b.append((char) c);
        }
        return b.toString();
    }

    void connect(TibjmsxURL url) throws JMSException
    {
        try {
            Socket s = _openSocket(url);
            // Turns off Nagle's algorithm so that small request frames are not held back by the
            // socket.
            s.setTcpNoDelay(true);
            _socket = s;
            _in = s.getInputStream();
            _out = s.getOutputStream();
        } catch (IOException e) {
            // A failed connect leaves the link disconnected.
            _state = 3;
            JMSException je = new JMSException("Failed to connect to the server at " + url.getURL());
            je.setLinkedException(e);
            je.initCause(e);
            throw je;
        }
        _lastActiveTime = System.currentTimeMillis();
        // The link counts as connected only once both streams are in place.
        _state = 1;
    }

    boolean reconnect(TibjmsxURL url)
    {
        // Closing the old socket first ends any read still blocked on it.
        _state = 2;
        closeSocket();
        try {
            connect(url);
            return true;
        } catch (JMSException e) {
            // connect set state 3 on failure; putting 2 back keeps isClosed false, so the link
            // still counts as reconnecting.
            _state = 2;
            return false;
        }
    }

    /** Starts the reader thread. */
    void start()
    {
        _reader = new Thread(this, "Reader " + _linkId);
        // A daemon thread, so an open link never keeps the JVM alive by itself.
        _reader.setDaemon(true);
        _reader.start();
    }

    boolean isConnected() { return _state == 1; }

    boolean isClosed() { return _state == 3; }

    void closeSocket()
    {
        // Close errors are ignored, and _state and _socket stay as they were. Closing makes a read
        // blocked on the socket fail with an exception.
        Socket s = _socket;
        if (s != null) {
            try { s.close(); } catch (IOException e) {}
        }
    }

    void disconnect()
    {
        // The state is set before the close, so the reader's failing read takes the closing path
        // rather than reconnecting.
        _state = 3;
        closeSocket();
    }

    //----------------------------------------------------------------------
    // frames

    byte[] _readFrame() throws IOException
    {
        byte[] head = new byte[TibjmsxStream.RV_HEADER_SIZE];
        _readFully(head, 0, head.length);
        // The first four header bytes are the big-endian length of the whole frame, header
        // included. For example, 00 00 00 20 means 32 bytes: the 8-byte header and a 24-byte body.
        int len = ((head[0] & 0xff) << 24) | ((head[1] & 0xff) << 16)
                | ((head[2] & 0xff) << 8) | (head[3] & 0xff);
        // A length shorter than the header is rejected; this also covers any length whose top bit
        // is set, which reads as negative.
        if (len < head.length)
            throw new IOException("Invalid frame length " + len);
        byte[] frame = new byte[len];
        // The header is copied in so that the returned array holds the whole frame.
        System.arraycopy(head, 0, frame, 0, head.length);
        _readFully(frame, head.length, len - head.length);
        _lastActiveTime = System.currentTimeMillis();
        return frame;
    }

    private void _readFully(byte[] b, int off, int len) throws IOException
    {
        // A single read may return fewer bytes than asked for, so reading repeats until the count
        // is met; end of stream throws EOFException.
        while (len > 0) {
            int n = _in.read(b, off, len);
            if (n < 0)
                throw new EOFException("Connection closed by the server");
            off += n;
            len -= n;
        }
    }

    private void _write(byte[] b, int len) throws JMSException
    {
        OutputStream out = _out;
        // Writing on a link that never connected or is disconnected fails at once with the
        // handler's text.
        if (out == null || _state == 3)
            throw new JMSException(_handler.getTerminatedText());
        try {
            synchronized (_writeLock) {
                out.write(b, 0, len);
                out.flush();
            }
        } catch (IOException e) {
            JMSException je = new JMSException(_handler.getTerminatedText());
            je.setLinkedException(e);
            throw je;
        }
    }

    /** Sends a whole frame that is already built. */
    void send(byte[] frame, int priority) throws JMSException
    {
        _write(frame, frame.length);
    }

    void send(TibjmsxStream stream, int priority) throws JMSException
    {
        // Writes only the first curpos bytes, the part of the buffer that holds the frame.
        _write(stream.buffer, stream.curpos);
    }

    void send(TibjmsMessage msg, int priority) throws JMSException
    {
        // Serializes the message into a fresh stream and sends it as one frame.
        TibjmsxStream s = new TibjmsxStream(256);
        msg.write(s, false);
        send(s, priority);
    }

    //----------------------------------------------------------------------
    // requests

    /**
     * Sends a request and, when wait is true, waits for its reply: timeout ms when above 0,
     * -timeout when below, without limit at 0. Returns null when no reply came in time. The
     * callback gets the reply first, on the reader thread. With a send callback the request is
     * registered with it before it goes out, and a failed send asks it whether to throw.
     */
    TibjmsMessage sendRequest(TibjmsxStream stream, int responseID, long timeout,
                              TibjmsxResponseCallback cb, boolean resend, boolean wait,
                              TibjmsxLinkSendCallback sendCallback)
        throws JMSException
    {
        // The entry is registered before the frame goes out, so that a reply the reader gets at
        // once still finds its request.
        TibjmsxResponse response = new TibjmsxResponse(responseID, cb);
        TibjmsxIntKey key = new TibjmsxIntKey(responseID);

        synchronized (_responses) {
            _responses.put(key, response);
        }
        if (sendCallback != null)
            sendCallback.linkPreSend(response);

        try {
            // On a failed send the entry is removed at once so that no reply can complete it
            // later.
            send(stream, 2);
        } catch (JMSException e) {
            synchronized (_responses) {
                _responses.remove(key);
            }
            // Throws when there is no send callback or the callback asks for it. Otherwise the
            // response is completed with error code 2 and null is returned.
            if (sendCallback == null || sendCallback.linkSendError(response))
                throw e;
            response._complete(_errorResponse(responseID, 2, e.getMessage()));
            return null;
        }

        // Without wait, null is returned right after the send; the reply completes the entry later
        // through processResponse.
        if (!wait)
            return null;
        return _await(key, response, timeout);
    }

    TibjmsMessage sendRequest(TibjmsxStream stream, int responseID, long timeout,
                              TibjmsxResponseCallback cb, boolean resend)
        throws JMSException
    {
        return sendRequest(stream, responseID, timeout, cb, resend, true, null);
    }

    TibjmsMessage sendRequest(TibjmsMessage msg, int responseID, long timeout,
                              TibjmsxResponseCallback cb, boolean resend, boolean wait,
                              TibjmsxLinkSendCallback sendCallback)
        throws JMSException
    {
        TibjmsxStream s = new TibjmsxStream(256);
        // The id is stored before writing so that the frame carries the id the reply will echo.
        msg._responseID = responseID;
        msg.write(s, false);
        return sendRequest(s, responseID, timeout, cb, resend, wait, sendCallback);
    }

    TibjmsMessage sendRequestMsg(TibjmsMessage msg, long timeout, TibjmsxResponseCallback cb)
        throws JMSException
    {
        // Uses the id already set on the message.
        return sendRequest(msg, msg._responseID, timeout, cb, true, true, null);
    }

    TibjmsMessage sendRequestMsg(TibjmsMessage msg, long timeout) throws JMSException
    {
        return sendRequestMsg(msg, timeout, null);
    }

    private TibjmsMessage _await(TibjmsxIntKey key, TibjmsxResponse response, long timeout)
        throws JMSException
    {
        // A negative timeout waits as long as its positive value, so -5000 waits 5000 ms; 0 waits
        // without limit.
        long wait = Math.abs(timeout);
        long end = System.currentTimeMillis() + wait;
        synchronized (response) {
            // The loop repeats after wakeups that come before the response is done or before the
            // deadline.
            while (!response.done) {
                long left = end - System.currentTimeMillis();
                if (wait != 0 && left <= 0)
                    break;
                try {
                    response.wait(wait == 0 ? 0 : left);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting, so the call returns null.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Checked again after the loop, because the reply may have come just as the time ran
            // out.
            if (response.done)
                return response.msg;
        }
        // With the entry gone, a reply that comes late finds nothing and is dropped.
        synchronized (_responses) {
            _responses.remove(key);
        }
        // A response with a completionEvent is told of the timeout through an error reply with
        // code 0.
        if (response.completionEvent != null)
            response.completionEvent.onResponse(_errorResponse(response.id, 0, "No reply from the server"));
        return null;
    }

    /**
     * Sends a request and reads its reply on the calling thread. Used while the reader thread
     * is not running: at connect, and on reconnect, from the reader thread itself.
     */
    TibjmsMessage syncSendRequest(TibjmsMessage msg, long timeout) throws JMSException
    {
        // The request is written before the timeout is set. Replies come back on this thread
        // because no reader thread is taking them.
        send(msg, 1);
        try {
            // The absolute timeout is capped to fit an int; 0 means the read blocks until a frame
            // comes.
            _socket.setSoTimeout((int) Math.min(Math.abs(timeout), Integer.MAX_VALUE));
            while (true) {
                byte[] frame = _readFrame();
                // The byte just after the header is taken as the frame type.
                int type = frame[TibjmsxStream.RV_HEADER_SIZE] & 0xff;
                if (type != 10 && type != 11) {
                    // Non-reply frames are handled in place. If the handler throws EOFException,
                    // that counts as a lost connection; a JMSException from it propagates.
                    _handler.onEventProcessMessage(frame);
                    continue;
                }
                TibjmsMessage reply = new TibjmsMessage(frame, 1);
                // A reply to some other request is dropped.
                if (reply._responseID == msg._responseID)
                    return reply;
            }
        } catch (SocketTimeoutException e) {
            // Running out of time returns null rather than throwing.
            return null;
        } catch (IOException e) {
            JMSException je = new JMSException("Connection to the server lost: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        } finally {
            // Restores blocking reads with no timeout so that the socket behaves normally for
            // later readers.
            try { _socket.setSoTimeout(0); } catch (IOException e) {}
        }
    }

    /** Hands a reply to the request waiting for it. */
    void processResponse(TibjmsMessage msg, long responseID)
    {
        TibjmsxResponse response;
        synchronized (_responses) {
            // The long id is narrowed to int to match the key. The entry is removed, so a second
            // reply with the same id, or one for an unknown id, is ignored.
            response = (TibjmsxResponse) _responses.remove(new TibjmsxIntKey((int) responseID));
        }
        if (response != null)
            response._complete(msg);
    }

    /**
     * Drops the entry without completing it, so any waiter runs until its timeout.
     */
    void removeResponse(TibjmsxIntKey key)
    {
        synchronized (_responses) {
            _responses.remove(key);
        }
    }

    static TibjmsMessage _errorResponse(int responseID, int code, String text)
    {
        // Builds a type 11 reply with the "err" and "errstr" properties that
        // Tibjmsx.buildException reads. Code 2 is not one of that method's special codes, so it
        // becomes a plain JMSException with error code "2".
        TibjmsMessage m = new TibjmsMessage(11);
        m._responseID = responseID;
        try {
            m.setIntProperty("err", code);
            if (text != null)
                m.setStringProperty("errstr", text);
        } catch (JMSException e) {}
        return m;
    }

    /**
     * Fails the waiting requests whose ids are keys of requests (Integer), with the error code.
     */
    void pushConnectionRequests(byte code, HashMap requests)
    {
        // Entries are taken out under the lock and completed outside it, so callbacks never run
        // while _responses is held.
        ArrayList failed = new ArrayList();
        synchronized (_responses) {
            for (Iterator i = requests.keySet().iterator(); i.hasNext();) {
                // Ids with no waiting request are skipped.
                Object r = _responses.remove(new TibjmsxIntKey(((Integer) i.next()).intValue()));
                if (r != null)
                    failed.add(r);
            }
        }
        _fail(failed, code);
    }

    /** Fails every waiting request with the error code. */
    void pushRequests(byte code)
    {
        ArrayList failed;
        synchronized (_responses) {
            // The entries are copied and the map is cleared in one step, so a reply that comes
            // afterwards cannot complete a request a second time.
            failed = new ArrayList(_responses.values());
            _responses.clear();
        }
        _fail(failed, code);
    }

    private void _fail(ArrayList failed, int code)
    {
        for (int i = 0; i < failed.size(); i++) {
            TibjmsxResponse r = (TibjmsxResponse) failed.get(i);
            // Each request gets its own id and the handler's terminated text.
            r._complete(_errorResponse(r.id, code, _handler.getTerminatedText()));
        }
    }

    //----------------------------------------------------------------------
    // reader thread

    public void run()
    {
        while (true) {
            byte[] frame;
            try {
                frame = _readFrame();
            } catch (IOException e) {
                // A failure after setClosing or disconnect is an expected close, reported with
                // closing true.
                if (_closing || _state == 3) {
                    _state = 3;
                    _handler.onEventDisconnected(e, true);
                    return;
                }
                // If the handler reconnects, reading goes on from the new socket's streams; if it
                // fails, the link is given up below.
                if (_reconnect) {
                    _state = 2;
                    if (_handler.onEventReconnect())
                        continue;
                }
                _state = 3;
                closeSocket();
                // Waiting requests are failed with code 2 before the handler hears of the
                // disconnect.
                pushRequests((byte) 2);
                _handler.onEventDisconnected(e, false);
                return;
            }
            try {
                _handler.onEventProcessMessage(frame);
            } catch (Exception e) {
                if (Tibjmsx._debug)
                    Tibjmsx.print("[" + _linkId + "] failed to process a frame: " + e);
            }
        }
    }
}
