/*
 * STAND-IN for the tibjms server, which cannot be had here. It is not that server: it is a small
 * in-memory server that speaks the frames of this project's com.tibco.tibjms client (TibjmsxLink,
 * TibjmsxStream, TibjmsMessage) and does the server's work for the requests that
 * TibjmsConnection and TibjmsxSessionImp send: connections and client ids, sessions, consumers,
 * producers, queue and topic delivery, durable subscriptions, acknowledge, transactions,
 * recover, delivery delay, queue browsing and temporary destinations. Selectors are evaluated by ActiveMQ's
 * selector parser. Nothing is persisted; there is no multicast, XA, admin or fault tolerance.
 *
 * Start: java -cp "target/classes:target/test-classes:target/lib/*" tibjmsserver.TibjmsServerStandIn
 *            [port (7222)] [-password P] [-keystore FILE -keypass P [-truststore FILE]]
 * With -password, a connection whose password differs is refused; with -keystore it listens
 * with TLS (ssl://); with -truststore (same password) it asks each TLS client for a certificate
 * and refuses the connection unless a certificate in that file signed it. A TLS client asking for
 * authentication only (cau) is told yes (sau), and after the reply to its request 58 the
 * connection goes on over the plain socket under the TLS one.
 */
package tibjmsserver;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.filter.BooleanExpression;
import org.apache.activemq.filter.MessageEvaluationContext;
import org.apache.activemq.selector.SelectorParser;

import com.tibco.tibjms.TibjmsMessage;
import com.tibco.tibjms.TibjmsxStream;

public class TibjmsServerStandIn
{
    // error codes of the client's Tibjmsx.buildException
    static final int ERR_SECURITY = 20, ERR_CLIENTID = 21, ERR_DESTINATION = 22,
                     ERR_SELECTOR = 23, ERR_STATE = 24;

    private final int port;
    private final String password;
    private final SSLContext ssl;
    private final boolean clientAuth;
    private ServerSocket serverSocket;
    private volatile boolean stopped;

    private long nextId = 0;
    private long nextSeq = 0;
    private long received = 0;                                        // frame bytes since created
    private final long startedAt = System.currentTimeMillis();
    private final Map<Long, Conn> conns = new HashMap<>();
    private final Map<String, Dest> queues = new LinkedHashMap<>();
    private final List<Dest> subs = new ArrayList<>();               // topic subscriptions
    private final Map<String, Dest> durables = new HashMap<>();      // by client id + name
    private final Map<String, Conn> temps = new HashMap<>();         // temporary destinations
    private final List<Consumer> consumers = new ArrayList<>();
    private final Timer timer = new Timer("stand-in delivery delay", true);

    public TibjmsServerStandIn(int port, String password, SSLContext ssl)
    {
        this(port, password, ssl, false);
    }

    /** With clientAuth, a TLS client must present a certificate that ssl's trust store trusts. */
    public TibjmsServerStandIn(int port, String password, SSLContext ssl, boolean clientAuth)
    {
        this.port = port;
        this.password = password == null ? "" : password;
        this.ssl = ssl;
        this.clientAuth = clientAuth;
    }

    public static void main(String[] args) throws Exception
    {
        int port = 7222;
        String password = null, keystore = null, keypass = "", truststore = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-password": password = args[++i]; break;
                case "-keystore": keystore = args[++i]; break;
                case "-keypass":  keypass = args[++i]; break;
                case "-truststore": truststore = args[++i]; break;
                default:          port = Integer.parseInt(args[i]);
            }
        }
        TibjmsServerStandIn server = new TibjmsServerStandIn(port, password,
            keystore == null ? null : sslContext(keystore, keypass, truststore), truststore != null);
        System.out.println("tibjms server stand-in listening on port " + server.start()
            + (keystore == null ? "" : " (TLS)"));
        Thread.currentThread().join();      // its threads are daemons: serve until the process is stopped
    }

    /** A TLS context with the key in the keystore file. */
    public static SSLContext sslContext(String keystore, String keypass) throws Exception
    {
        return sslContext(keystore, keypass, null);
    }

    /** A TLS context with the key in the keystore file, trusting the certificates in truststore. */
    public static SSLContext sslContext(String keystore, String keypass, String truststore) throws Exception
    {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keystore, keypass), keypass.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore == null ? null : load(truststore, keypass));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    private static KeyStore load(String file, String pass) throws Exception
    {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, pass.toCharArray());
        }
        return ks;
    }

    /** Starts listening; returns the port. */
    public int start() throws IOException
    {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        Thread t = new Thread(() -> {
            while (!stopped) {
                try {
                    Socket s = serverSocket.accept();
                    s.setTcpNoDelay(true);
                    SSLSocket tls = null;
                    if (ssl != null) {      // over the plain socket, kept for an authentication-only login
                        tls = (SSLSocket) ssl.getSocketFactory().createSocket(s, null, true);
                        tls.setNeedClientAuth(clientAuth);
                    }
                    new Conn(s, tls).start();
                } catch (IOException e) {
                    if (!stopped)
                        System.err.println("stand-in: accept failed: " + e);
                }
            }
        }, "stand-in accept");
        t.setDaemon(true);
        t.start();
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException
    {
        stopped = true;
        serverSocket.close();
        List<Conn> all;
        synchronized (this) {
            all = new ArrayList<>(conns.values());
        }
        for (Conn c : all)
            c.socket.close();
    }

    //------------------------------------------------------------------------------------------
    // state

    /** A message as the server keeps it: its frame and what routing needs from it. */
    static class Msg
    {
        long seq;
        byte[] frame;          // as sent, with the response id cleared
        int countPos;          // the delivery-count byte of the headers
        long sessid;
        String dest;
        boolean queue;
        int priority;
        long expiration;
        long deliveryTime;     // held from every consumer and browser until then
        Conn from;
        TibjmsMessage parsed;
        ActiveMQMessage forSelector;
    }

    /** A message waiting in a queue or subscription, with its own delivery count. */
    static class Entry
    {
        final Msg msg;
        int count;
        Dest source;

        Entry(Msg msg, Dest source) { this.msg = msg; this.source = source; }
    }

    /** A queue, or a topic subscription, durable or not. */
    static class Dest
    {
        String name;                  // queue name, or the topic (pattern) subscribed
        boolean queue;
        List<Entry> pending = new ArrayList<>();
        List<Consumer> attached = new ArrayList<>();   // a subscription's consumers
        String durableKey;
        BooleanExpression selector;
        boolean noLocal;
        Conn owner;                   // of a non-durable subscription
        int next;                     // round robin
    }

    static class Consumer
    {
        long id;
        Session session;
        String dest;
        boolean queue;
        BooleanExpression selector;
        Dest sub;                     // topic consumers
        boolean browser;
    }

    static class Delivery
    {
        Entry entry;
        Consumer consumer;

        Delivery(Entry entry, Consumer consumer) { this.entry = entry; this.consumer = consumer; }
    }

    static class Session
    {
        long id;
        Conn conn;
        boolean transacted;
        int ackMode;
        List<Delivery> unacked = new ArrayList<>();
        List<Msg> held = new ArrayList<>();
    }

    //------------------------------------------------------------------------------------------
    // a client connection

    /** Tells a connection's writer to go on over the plain socket. */
    static final byte[] PLAIN = new byte[1];

    class Conn extends Thread
    {
        final Socket socket;
        final Socket tls;             // over socket, or null
        InputStream in;
        final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
        long id;
        String clientId;
        boolean started;
        boolean closed;
        final Map<Long, Session> sessions = new HashMap<>();

        Conn(Socket socket, Socket tls)
        {
            super("stand-in connection");
            setDaemon(true);
            this.socket = socket;
            this.tls = tls;
        }

        void send(byte[] frame)
        {
            out.add(frame);
        }

        public void run()
        {
            Thread writer = new Thread(() -> {
                try (Socket closing = socket) {
                    OutputStream os = (tls != null ? tls : socket).getOutputStream();
                    while (true) {
                        byte[] f = out.take();
                        if (f.length == 0)
                            break;
                        if (f == PLAIN) {
                            os = socket.getOutputStream();
                            continue;
                        }
                        os.write(f);
                        os.flush();
                    }
                } catch (Exception e) {
                    // the reader sees the closed socket
                }
            }, "stand-in writer");
            writer.setDaemon(true);
            writer.start();
            try {
                in = (tls != null ? tls : socket).getInputStream();
                while (true) {
                    byte[] frame = readFrame(in);
                    synchronized (TibjmsServerStandIn.this) {
                        received += frame.length;
                        handle(this, frame);
                        dispatch();
                    }
                    if (closed)
                        break;
                }
            } catch (IOException e) {
                // disconnected
            } catch (Exception e) {
                System.err.println("stand-in: " + e);
                e.printStackTrace();
            } finally {
                synchronized (TibjmsServerStandIn.this) {
                    dropConnection(this);
                    try {
                        dispatch();
                    } catch (JMSException e) {
                        System.err.println("stand-in: " + e);
                    }
                }
                out.add(new byte[0]);
            }
        }
    }

    static byte[] readFrame(InputStream in) throws IOException
    {
        byte[] head = in.readNBytes(8);
        if (head.length < 8)
            throw new EOFException();
        int len = ((head[0] & 0xff) << 24) | ((head[1] & 0xff) << 16) | ((head[2] & 0xff) << 8) | (head[3] & 0xff);
        if (len < 9)
            throw new IOException("bad frame length " + len);
        byte[] frame = Arrays.copyOf(head, len);
        if (in.readNBytes(frame, 8, len - 8) != len - 8)
            throw new EOFException();
        return frame;
    }

    /** A reply frame: type, response id and properties as name, value pairs. */
    static byte[] reply(int type, int rid, Object... props)
    {
        TibjmsxStream s = new TibjmsxStream(128);
        s.skipWrite(8);
        s.writeByte(type);
        s.writeInt(rid);
        if (props.length > 0) {
            s.writeByte(23);
            int lenpos = s.curpos;
            s.skipWrite(4);
            try {
                for (int i = 0; i < props.length; i += 2) {
                    s.writeString((String) props[i], false);
                    s.writeObject(props[i + 1], 255, true);
                }
            } catch (JMSException e) {
                throw new IllegalArgumentException(e);
            }
            s.writeIntAt(lenpos, s.curpos - lenpos - 4);
        }
        s.writeRvHeader();
        return Arrays.copyOf(s.buffer, s.curpos);
    }

    static byte[] error(int rid, int code, String text)
    {
        return reply(11, rid, "err", code, "errstr", text);
    }

    //------------------------------------------------------------------------------------------
    // requests

    private void handle(Conn c, byte[] frame) throws Exception
    {
        int type = frame[8] & 0xff;
        if (type >= 1 && type <= 6) {
            dataMessage(c, frame);
            return;
        }
        TibjmsMessage req = (TibjmsMessage) TibjmsMessage.createFromBytes(frame);
        TibjmsxStream s = new TibjmsxStream(frame);
        s.curpos = 9;
        int rid = s.readInt();
        Session sess = req.propertyExists("sessid") ? c.sessions.get(req.getLongProperty("sessid")) : null;
        if (sess == null && Arrays.asList(9, 18, 19, 20, 21, 105).contains(type)) {
            if (rid != 0)
                c.send(error(rid, ERR_STATE, "Session is closed"));
            return;
        }

        switch (type) {
            case 12: connect(c, req, rid); break;
            case 13: dropConnection(c); c.send(reply(10, rid)); break;   // client id free once confirmed
            case 14: c.started = true; c.send(reply(10, rid)); break;
            case 58:           // authentication only: on over the plain socket after this reply
                c.send(reply(10, rid));
                c.send(PLAIN);
                c.in = c.socket.getInputStream();
                break;
            case 15: c.started = false; c.send(reply(10, rid)); break;
            case 37: setClientId(c, req, rid); break;
            case 16: {
                Session n = new Session();
                n.id = ++nextId;
                n.conn = c;
                n.transacted = req.getBooleanProperty("tx");
                n.ackMode = req.getIntProperty("ac");
                c.sessions.put(n.id, n);
                c.send(reply(10, rid, "sessid", n.id, "msgid", "STANDIN." + c.id + "." + n.id));
                break;
            }
            case 17: closeSession(sess, longs(req, "ds", false)); c.send(reply(10, rid)); break;
            case 21: createConsumer(c, sess, req, rid); break;
            case 22: closeConsumer(sess, req.getLongProperty("consid"), longs(req, "dlist", false)); c.send(reply(10, rid)); break;
            case 23: {
                String dest = req.getStringProperty("dest");
                if (dest != null && isDeletedTemp(dest))
                    c.send(error(rid, ERR_DESTINATION, "Temporary destination " + dest + " does not exist"));
                else
                    c.send(reply(10, rid, "prodid", ++nextId));
                break;
            }
            case 24: break;    // close producer
            case 25: unsubscribe(c, req, rid); break;
            case 9:            // acknowledge
                acknowledge(sess, req);
                if (rid != 0)
                    c.send(reply(10, rid));
                break;
            case 19:           // commit
                acknowledge(sess, req);
                for (Msg m : sess.held)
                    route(m);
                sess.held.clear();
                c.send(reply(10, rid));
                break;
            case 20:           // rollback
                sess.held.clear();
                requeue(sess, null, longs(req, "ds", false), true);
                c.send(reply(10, rid));
                break;
            case 18:           // recover
                requeue(sess, null, longs(req, "ds", false), true);
                c.send(reply(10, rid));
                break;
            case 105: recoverOne(sess, req, rid); break;
            case 32: browser(c, sess, req, rid); break;
            case 34: browse(c, req, rid); break;
            case 45: temps.put(req.getStringProperty("dest"), c); break;
            case 35: deleteTemp(req.getStringProperty("dest")); break;
            case 10:           // flow control credit: this server asks for none
            case 30:           // ping
                break;
            // Any other request type gets an error here, or is silently dropped when no reply is
            // asked for; the tibjms server carries such requests out.
            default:
                if (rid != 0)
                    c.send(error(rid, 0, "Request type " + type + " is not handled by the stand-in"));
        }
    }

    private void connect(Conn c, TibjmsMessage req, int rid) throws JMSException
    {
        byte[] mangled = (byte[]) req.getObjectProperty("pass");
        String pass = "";
        if (mangled != null) {
            byte[] b = mangled.clone();
            for (int i = 0; i < b.length; i++)
                b[i] = (byte) (b[i] ^ 0x5a ^ i);
            pass = new String(b, StandardCharsets.UTF_8);
        }
        if (!password.equals(pass)) {
            c.send(error(rid, ERR_SECURITY, "authentication failed for user " + req.getStringProperty("user")));
            c.closed = true;
            return;
        }
        String clid = req.getStringProperty("clid");
        if (clid != null && clientIdInUse(clid)) {
            c.send(error(rid, ERR_CLIENTID, "Client ID " + clid + " is in use"));
            c.closed = true;
            return;
        }
        c.id = ++nextId;
        c.clientId = clid;
        conns.put(c.id, c);
        c.send(reply(10, rid, "conid", c.id, "version", "stand-in", "major", (short) 8, "minor", (short) 6,
                     "update", (short) 0, "svrutc", System.currentTimeMillis(), "compc", true, "newtmp", true,
                     "sau", c.tls != null && req.propertyExists("cau") && req.getBooleanProperty("cau"),
                     "conns", (long) conns.size(),
                     "bytes", received * 1000 / Math.max(1, System.currentTimeMillis() - startedAt)));
    }

    private boolean clientIdInUse(String clid)
    {
        for (Conn o : conns.values())
            if (clid.equals(o.clientId))
                return true;
        return false;
    }

    private void setClientId(Conn c, TibjmsMessage req, int rid) throws JMSException
    {
        String clid = req.getStringProperty("clid");
        if (clientIdInUse(clid)) {
            c.send(error(rid, ERR_CLIENTID, "Client ID " + clid + " is in use"));
            return;
        }
        c.clientId = clid;
        c.send(reply(10, rid));
    }

    /** A bytes property of 8-byte longs, or of var-long pairs. */
    static List<Long> longs(TibjmsMessage req, String name, boolean varPairs) throws JMSException, EOFException
    {
        List<Long> l = new ArrayList<>();
        byte[] b = (byte[]) req.getObjectProperty(name);
        if (b == null)
            return l;
        TibjmsxStream s = new TibjmsxStream(b);
        while (s.available() > 0)
            l.add(varPairs ? s.readVarLong() : s.readLong());
        return l;
    }

    private void createConsumer(Conn c, Session sess, TibjmsMessage req, int rid) throws JMSException
    {
        String dest = req.getStringProperty("dest");
        boolean queue = req.getByteProperty("dtype") == 1;
        BooleanExpression selector;
        try {
            String sel = req.getStringProperty("selector");
            selector = sel == null ? null : SelectorParser.parse(sel);
        } catch (JMSException e) {
            c.send(error(rid, ERR_SELECTOR, e.getMessage()));
            return;
        }
        if (dest == null || dest.isEmpty()) {
            c.send(error(rid, ERR_DESTINATION, "Invalid destination"));
            return;
        }
        if (temps.containsKey(dest) ? temps.get(dest) != c : isDeletedTemp(dest)) {
            c.send(error(rid, ERR_DESTINATION, "Temporary destination " + dest + " is not of this connection"));
            return;
        }
        Consumer cons = new Consumer();
        cons.id = ++nextId;
        cons.session = sess;
        cons.dest = dest;
        cons.queue = queue;
        cons.selector = selector;

        if (!queue) {
            String dname = req.getStringProperty("dname");
            String shared = req.getStringProperty("shsubname");
            boolean noLocal = req.getBooleanProperty("nolocal");
            Dest sub = null;
            if (dname != null || shared != null) {
                String key = (dname != null ? "D:" + c.clientId + ":" + dname : "S:" + c.clientId + ":" + shared);
                sub = durables.get(key);
                if (sub != null && (!sub.name.equals(dest) || !String.valueOf(sub.selector).equals(String.valueOf(selector))
                                    || sub.noLocal != noLocal)) {
                    if (!sub.attached.isEmpty()) {
                        c.send(error(rid, ERR_STATE, "Subscription " + key.substring(2) + " is in use"));
                        return;
                    }
                    subs.remove(sub);       // changed subscription: a new one replaces it
                    durables.remove(key);
                    sub = null;
                }
                if (sub != null && dname != null && !sub.attached.isEmpty() && !req.getBooleanProperty("shsubisdur")) {
                    c.send(error(rid, ERR_STATE, "Durable subscription " + dname + " is in use"));
                    return;
                }
                if (sub == null) {
                    sub = newSub(dest, selector, noLocal, c);
                    sub.durableKey = key;
                    durables.put(key, sub);
                }
            } else {
                sub = newSub(dest, selector, noLocal, c);
            }
            sub.attached.add(cons);
            cons.sub = sub;
        }
        consumers.add(cons);
        c.send(reply(10, rid, "consid", cons.id, "nopre", false));
    }

    private Dest newSub(String topic, BooleanExpression selector, boolean noLocal, Conn owner)
    {
        Dest sub = new Dest();
        sub.name = topic;
        sub.selector = selector;
        sub.noLocal = noLocal;
        sub.owner = owner;
        subs.add(sub);
        return sub;
    }

    private void closeConsumer(Session sess, long consid, List<Long> kept)
    {
        Consumer cons = null;
        for (Consumer k : consumers)
            if (k.id == consid)
                cons = k;
        if (cons == null)
            return;
        consumers.remove(cons);
        if (sess != null) {
            // what the client still holds as delivered stays unacknowledged; the rest goes back
            for (Iterator<Delivery> it = sess.unacked.iterator(); it.hasNext();) {
                Delivery d = it.next();
                if (d.consumer == cons && !kept.contains(d.entry.msg.seq)) {
                    it.remove();
                    putBack(d.entry);
                }
            }
        }
        if (cons.sub != null) {
            cons.sub.attached.remove(cons);
            // a non-durable subscription, shared or not, ends with its last consumer
            if (cons.sub.attached.isEmpty() && (cons.sub.durableKey == null || cons.sub.durableKey.startsWith("S:"))) {
                subs.remove(cons.sub);
                durables.remove(cons.sub.durableKey);
            }
        }
    }

    private void closeSession(Session sess, List<Long> delivered)
    {
        if (sess == null)
            return;
        requeue(sess, null, delivered, true);
        for (Consumer k : new ArrayList<>(consumers))
            if (k.session == sess)
                closeConsumer(sess, k.id, new ArrayList<>());
        sess.conn.sessions.remove(sess.id);
    }

    private void dropConnection(Conn c)
    {
        for (Session s : new ArrayList<>(c.sessions.values())) {
            s.held.clear();
            for (Delivery d : s.unacked)
                d.entry.count++;
            closeSession(s, new ArrayList<>());
        }
        for (Map.Entry<String, Conn> t : new ArrayList<>(temps.entrySet()))
            if (t.getValue() == c)
                deleteTemp(t.getKey());
        // Durable subscriptions and queues live only in this object's maps, so a restart of this
        // process loses them, unlike the tibjms server with its stores.
        conns.remove(c.id);
        c.closed = true;
    }

    private void unsubscribe(Conn c, TibjmsMessage req, int rid) throws JMSException
    {
        String key = "D:" + c.clientId + ":" + req.getStringProperty("dname");
        Dest sub = durables.get(key);
        if (sub == null)
            c.send(error(rid, ERR_DESTINATION, "Durable subscription " + req.getStringProperty("dname") + " does not exist"));
        else if (!sub.attached.isEmpty())
            c.send(error(rid, ERR_STATE, "Durable subscription " + req.getStringProperty("dname") + " is in use"));
        else {
            durables.remove(key);
            subs.remove(sub);
            c.send(reply(10, rid));
        }
    }

    /** Removes the acknowledged (consumer id, sequence) pairs from the deliveries. */
    private void acknowledge(Session sess, TibjmsMessage req) throws JMSException, EOFException
    {
        List<Long> pairs = longs(req, "seqs", true);
        Set<String> acked = new HashSet<>();
        for (int i = 0; i + 1 < pairs.size(); i += 2)
            acked.add(pairs.get(i) + ":" + pairs.get(i + 1));
        // a connection consumer's messages are acknowledged by the connection's server sessions
        for (Session s : sess.conn.sessions.values())
            s.unacked.removeIf(d -> acked.contains(d.consumer.id + ":" + d.entry.msg.seq));
    }

    /**
     * Gives the session's unacknowledged deliveries (of one consumer, when given) back to their
     * queue or subscription; those the client had delivered count as delivered once more.
     */
    private void requeue(Session sess, Consumer only, List<Long> delivered, boolean count)
    {
        if (sess == null)
            return;
        for (Iterator<Delivery> it = sess.unacked.iterator(); it.hasNext();) {
            Delivery d = it.next();
            if (only != null && d.consumer != only)
                continue;
            it.remove();
            if (count && delivered.contains(d.entry.msg.seq))
                d.entry.count++;
            putBack(d.entry);
        }
    }

    private void recoverOne(Session sess, TibjmsMessage req, int rid) throws JMSException
    {
        long consid = req.getLongProperty("consid");
        long seq = req.getLongProperty("seqno");
        for (Iterator<Delivery> it = sess.unacked.iterator(); it.hasNext();) {
            Delivery d = it.next();
            if (d.consumer.id == consid && d.entry.msg.seq == seq) {
                it.remove();
                d.entry.count++;
                putBack(d.entry);
                break;
            }
        }
        sess.conn.send(reply(10, rid, "seqno", seq, "consid", consid));
    }

    private void putBack(Entry e)
    {
        Dest d = e.source;
        if (d.queue ? queues.get(d.name) == d : subs.contains(d))
            insert(d, e);
    }

    private boolean isDeletedTemp(String dest)
    {
        return dest.startsWith("$TMP$.") && !temps.containsKey(dest);
    }

    private void deleteTemp(String dest)
    {
        temps.remove(dest);
        queues.remove(dest);
    }

    //------------------------------------------------------------------------------------------
    // browsing

    private void browser(Conn c, Session sess, TibjmsMessage req, int rid) throws JMSException
    {
        if (req.getBooleanProperty("close")) {
            consumers.removeIf(k -> {
                try {
                    return k.browser && k.id == req.getLongProperty("consid");
                } catch (JMSException e) {
                    return false;
                }
            });
            c.send(reply(10, rid));
            return;
        }
        Consumer b = new Consumer();
        b.browser = true;
        b.id = ++nextId;
        b.session = sess;
        b.dest = req.getStringProperty("dest");
        b.queue = true;
        try {
            String sel = req.getStringProperty("selector");
            b.selector = sel == null ? null : SelectorParser.parse(sel);
        } catch (JMSException e) {
            c.send(error(rid, ERR_SELECTOR, e.getMessage()));
            return;
        }
        consumers.add(b);
        c.send(reply(10, rid, "consid", b.id));
    }

    /**
     * Replies with the queue's waiting messages after sequence "last" that the browser's
     * selector takes, at most "msgseq" of them: "msgs" holds each frame after its int length.
     */
    private void browse(Conn c, TibjmsMessage req, int rid) throws JMSException
    {
        long consid = req.propertyExists("consid") ? req.getLongProperty("consid") : 0;
        long last = req.propertyExists("last") ? req.getLongProperty("last") : 0;
        long max = req.propertyExists("msgseq") ? req.getLongProperty("msgseq") : Long.MAX_VALUE;
        BooleanExpression selector = null;
        for (Consumer k : consumers)
            if (k.browser && k.id == consid)
                selector = k.selector;
        Dest q = queues.get(req.getStringProperty("dest"));
        TibjmsxStream out = new TibjmsxStream(256);
        int n = 0;
        if (q != null) {
            for (Entry e : q.pending) {
                if (e.msg.seq <= last || expired(e.msg) || e.msg.deliveryTime > System.currentTimeMillis()
                    || !matches(selector, e.msg))
                    continue;
                if (n++ >= max)
                    break;
                byte[] f = frameFor(e, 0, false);
                out.writeInt(f.length);
                out.write(f);
            }
        }
        c.send(reply(10, rid, "msgs", Arrays.copyOf(out.buffer, out.curpos)));
    }

    //------------------------------------------------------------------------------------------
    // messages

    private void dataMessage(Conn c, byte[] frame) throws Exception
    {
        Msg m = new Msg();
        m.frame = frame;
        TibjmsxStream s = new TibjmsxStream(frame);
        int end = s.readRvHeader();
        s.readUnsignedByte();
        int rid = s.readInt();
        s.writeIntAt(9, 0);
        while (s.curpos < end) {
            int tag = s.readUnsignedByte();
            if (tag == 22) {
                int len = s.readUnsignedShort();
                int start = s.curpos;
                s.skip(2);
                m.countPos = s.curpos;
                s.skip(1);
                m.sessid = s.readVarLong();
                s.curpos = start + len;
            } else if (tag == 23 || tag == 24) {
                s.skipLength(4);
            } else {
                long size = s.readVarLong();
                if (size != -1)
                    s.skip((int) size);
            }
        }
        m.parsed = (TibjmsMessage) TibjmsMessage.createFromBytes(frame);
        Destination d = m.parsed.getJMSDestination();
        m.queue = d instanceof Queue;
        m.dest = m.queue ? ((Queue) d).getQueueName() : ((Topic) d).getTopicName();
        m.priority = m.parsed.getJMSPriority();
        m.expiration = m.parsed.getJMSExpiration();
        m.deliveryTime = m.parsed.getJMSDeliveryTime();
        m.from = c;
        m.seq = ++nextSeq;

        if (isDeletedTemp(m.dest)) {
            if (rid != 0)
                c.send(error(rid, ERR_DESTINATION, "Temporary destination " + m.dest + " does not exist"));
            return;
        }
        Session sess = c.sessions.get(m.sessid);
        if (sess != null && sess.transacted)
            sess.held.add(m);
        else
            route(m);
        if (rid != 0)
            c.send(reply(10, rid));
    }

    private void route(Msg m) throws JMSException
    {
        if (m.deliveryTime > System.currentTimeMillis())
            dispatchAt(m.deliveryTime);
        if (m.queue) {
            Dest q = queues.get(m.dest);
            if (q == null) {
                q = new Dest();
                q.name = m.dest;
                q.queue = true;
                queues.put(m.dest, q);
            }
            insert(q, new Entry(m, q));
            return;
        }
        for (Dest sub : subs) {
            if (!nameMatches(sub.name, m.dest) || !matches(sub.selector, m))
                continue;
            Conn subscriber = sub.attached.isEmpty() ? sub.owner : sub.attached.get(0).session.conn;
            if (sub.noLocal && subscriber == m.from)
                continue;
            insert(sub, new Entry(m, sub));
        }
    }

    /** Runs dispatch at a delayed message's delivery time. */
    private void dispatchAt(long time)
    {
        timer.schedule(new TimerTask() {
            public void run()
            {
                synchronized (TibjmsServerStandIn.this) {
                    try {
                        dispatch();
                    } catch (JMSException e) {
                        System.err.println("stand-in: " + e);
                    }
                }
            }
        }, new Date(time));
    }

    /** Keeps waiting messages by priority, then in the order they came. */
    private static void insert(Dest d, Entry e)
    {
        int i = d.pending.size();
        while (i > 0) {
            Msg o = d.pending.get(i - 1).msg;
            if (o.priority > e.msg.priority || (o.priority == e.msg.priority && o.seq < e.msg.seq))
                break;
            i--;
        }
        d.pending.add(i, e);
    }

    /** Topic and queue names with "*" for one element and ">" for the rest. */
    static boolean nameMatches(String pattern, String name)
    {
        String[] p = pattern.split("\\.", -1), n = name.split("\\.", -1);
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals(">"))
                return i < n.length;
            if (i >= n.length || !(p[i].equals("*") || p[i].equals(n[i])))
                return false;
        }
        return p.length == n.length;
    }

    static boolean expired(Msg m)
    {
        return m.expiration != 0 && m.expiration <= System.currentTimeMillis();
    }

    private static boolean matches(BooleanExpression selector, Msg m) throws JMSException
    {
        if (selector == null)
            return true;
        try {
            if (m.forSelector == null) {
                TibjmsMessage t = m.parsed;
                ActiveMQMessage a = new ActiveMQMessage();
                for (Enumeration<?> e = t.getPropertyNames(); e.hasMoreElements();) {
                    String name = (String) e.nextElement();
                    a.setProperty(name, t.getObjectProperty(name));
                }
                a.setPriority((byte) t.getJMSPriority());
                a.setType(t.getJMSType());
                a.setCorrelationId(t.getJMSCorrelationID());
                a.setJMSMessageID(t.getJMSMessageID());
                a.setTimestamp(t.getJMSTimestamp());
                a.setPersistent(t.getJMSDeliveryMode() == 2);
                a.setExpiration(t.getJMSExpiration());
                m.forSelector = a;
            }
            MessageEvaluationContext ctx = new MessageEvaluationContext();
            ctx.setMessageReference(m.forSelector);
            return selector.matches(ctx);
        } catch (IOException e) {
            throw new JMSException(e.getMessage());
        }
    }

    /** The frame a consumer gets: the delivery count set, its id (tag 25) and the sequence (26). */
    private static byte[] frameFor(Entry e, long consid, boolean toConsumer)
    {
        Msg m = e.msg;
        TibjmsxStream s = new TibjmsxStream(m.frame.length + 32);
        s.write(m.frame, 0, m.frame.length);
        s.buffer[m.countPos] = (byte) Math.min(e.count, 255);
        if (toConsumer) {
            s.writeByte(25);
            int lenpos = s.curpos;
            s.skipWrite(2);
            s.writeVarLong(1);
            s.writeVarLong(consid);
            int endpos = s.curpos;
            s.curpos = lenpos;
            s.writeShort(endpos - lenpos - 2);
            s.curpos = endpos;
        }
        s.writeByte(26);
        s.writeVarLong(m.seq);
        s.writeRvHeader();
        return Arrays.copyOf(s.buffer, s.curpos);
    }

    /** Hands due messages to consumers of started connections, dropping expired ones. */
    private void dispatch() throws JMSException
    {
        for (Dest q : queues.values()) {
            List<Consumer> ready = new ArrayList<>();
            for (Consumer k : consumers)
                if (k.queue && !k.browser && k.session.conn.started && nameMatches(k.dest, q.name))
                    ready.add(k);
            deliver(q, ready);
        }
        for (Dest sub : subs) {
            List<Consumer> ready = new ArrayList<>();
            for (Consumer k : sub.attached)
                if (k.session.conn.started)
                    ready.add(k);
            deliver(sub, ready);
        }
    }

    private void deliver(Dest d, List<Consumer> ready) throws JMSException
    {
        if (ready.isEmpty())
            return;
        for (Iterator<Entry> it = d.pending.iterator(); it.hasNext();) {
            Entry e = it.next();
            if (expired(e.msg)) {
                it.remove();
                continue;
            }
            if (e.msg.deliveryTime > System.currentTimeMillis())
                continue;
            Consumer to = null;
            for (int i = 0; i < ready.size() && to == null; i++) {
                Consumer k = ready.get((d.next + i) % ready.size());
                if (d.queue ? matches(k.selector, e.msg) : true)
                    to = k;
            }
            if (to == null)
                continue;
            d.next = (ready.indexOf(to) + 1) % ready.size();
            it.remove();
            Session sess = to.session;
            if (sess.transacted || sess.ackMode != 22)
                sess.unacked.add(new Delivery(e, to));
            sess.conn.send(frameFor(e, to.id, true));
        }
    }
}
