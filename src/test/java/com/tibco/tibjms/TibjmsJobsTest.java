/*
 * Exercises the client beyond basic messaging, against a shared TibjmsServerStandIn started once
 * for the class. Some single tests also start their own servers, one for TLS and one for a
 * load-balanced group. Connections made through started or unstarted are recorded in open, and the
 * after-each hook closes them. Most tests send through one API, receive through another and
 * compare headers, properties and bodies. Others check what the server tracks: client IDs,
 * temporary destinations, subscriptions and queue contents.
 */
package com.tibco.tibjms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.Serializable;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionMetaData;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSConsumer;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageFormatRuntimeException;
import javax.jms.MessageNotWriteableException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import tibjmsserver.TibjmsServerStandIn;

/**
 * The client's factories, message types, browsers, temporary destinations, metadata, JMSContext,
 * connection consumers and URL lists against the server stand-in started in-process.
 */
class TibjmsJobsTest
{
    static TibjmsServerStandIn server;
    static String url;
    /**
     * Holds every connection made through the helpers, so the after-each hook can close each of
     * them whatever the test did.
     */
    final List<Connection> open = new ArrayList<>();

    @BeforeAll
    static void startServer() throws Exception
    {
        server = new TibjmsServerStandIn(0, "secret", null);
        url = "tcp://localhost:" + server.start();
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        server.stop();
    }

    @AfterEach
    void close() throws JMSException
    {
        for (Connection c : open)
            c.close();
    }

    <C extends Connection> C started(C c) throws JMSException
    {
        // The connection is added before start, so even one whose start throws is still closed
        // after the test.
        open.add(c);
        c.start();
        return c;
    }

    Connection connect(TibjmsConnectionFactory cf) throws JMSException
    {
        return started(cf.createConnection("user", "secret"));
    }

    Connection unstarted() throws JMSException
    {
        // An unstarted connection still counts on the server. setClientID works on it only because
        // nothing else has used it yet, and the metric test uses two of these as load.
        Connection c = new TibjmsConnectionFactory(url).createConnection("user", "secret");
        open.add(c);
        return c;
    }

    static String text(Message m) throws JMSException
    {
        return m == null ? null : ((TextMessage) m).getText();
    }

    @Test
    void queueAndTopicFactories() throws Exception
    {
        // The generic parameter of started keeps the typed QueueConnection, so createQueueSession
        // can be called without a cast.
        QueueConnection qc = started(new TibjmsQueueConnectionFactory(url).createQueueConnection("user", "secret"));
        QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = qs.createQueue("l2.q");
        QueueReceiver r = qs.createReceiver(q);
        qs.createSender(q).send(qs.createTextMessage("queued"));
        assertEquals("queued", text(r.receive(5000)));

        TopicConnection tc = started(new TibjmsTopicConnectionFactory(url).createTopicConnection("user", "secret"));
        // The session is transacted, so the publish is held until commit, and the subscriber's
        // receive after commit sees it.
        TopicSession ts = tc.createTopicSession(true, Session.SESSION_TRANSACTED);
        Topic t = ts.createTopic("l2.t");
        TopicSubscriber sub = ts.createSubscriber(t);
        ts.createPublisher(t).publish(ts.createTextMessage("published"));
        ts.commit();
        assertEquals("published", text(sub.receive(5000)));
    }

    @Test
    void eachMessageTypeCrossesTheServer() throws Throwable
    {
        Session s = connect(new TibjmsConnectionFactory(url)).createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("l3.q");
        Topic reply = s.createTopic("l3.reply");
        MessageConsumer c = s.createConsumer(q);
        MessageProducer p = s.createProducer(q);
        // The body is "body " repeated 100 times, which gives 500 characters.
        String body = "body ".repeat(100);             // long enough to be sent compressed

        // each type plain, then with the property that asks to compress its body
        for (boolean compress : new boolean[] {false, true}) {
            BytesMessage b = s.createBytesMessage();
            b.writeLong(-9);
            b.writeUTF(body);
            MapMessage m = s.createMapMessage();
            m.setDouble("d", 2.5);
            m.setString("s", body);
            StreamMessage st = s.createStreamMessage();
            st.writeChar('z');
            st.writeString(body);
            Message[] sent = {s.createTextMessage(body), b, m, st,
                              s.createObjectMessage(new ArrayList<>(List.of(1, body))), s.createMessage()};
            for (Message x : sent) {
                x.setJMSCorrelationID("corr");
                x.setJMSType("type");
                x.setJMSReplyTo(reply);
                x.setShortProperty("short", (short) 4);
                // The property is false on the first pass and true on the second, and the
                // receiver's _compressed flag must follow it.
                x.setBooleanProperty("JMS_TIBCO_COMPRESS", compress);
                // Sent non-persistent, at priority 6, with a time to live of 60000 ms, so the
                // expiration is the send time plus 60 seconds and must still lie in the future on
                // receipt.
                p.send(x, DeliveryMode.NON_PERSISTENT, 6, 60000);
            }
            Message[] received = new Message[sent.length];
            for (int i = 0; i < sent.length; i++) {
                // There is one queue and one consumer, so messages return in send order and index
                // i pairs each sent message with its received one.
                Message x = sent[i], got = received[i] = c.receive(5000);
                assertEquals(x.getClass(), got.getClass());
                // Indices 0 to 4 carry a body and are compressed only on the true pass; index 5 is
                // the plain Message.
                assertEquals(compress && i < 5, ((TibjmsMessage) got)._compressed);     // [5] has no body
                assertEquals(x.getJMSMessageID(), got.getJMSMessageID());
                assertEquals(q, got.getJMSDestination());
                assertEquals(reply, got.getJMSReplyTo());
                assertEquals("corr", got.getJMSCorrelationID());
                assertEquals("type", got.getJMSType());
                assertEquals(6, got.getJMSPriority());
                assertEquals(DeliveryMode.NON_PERSISTENT, got.getJMSDeliveryMode());
                assertEquals(x.getJMSExpiration(), got.getJMSExpiration());
                assertTrue(got.getJMSExpiration() > System.currentTimeMillis());
                assertEquals(x.getJMSTimestamp(), got.getJMSTimestamp());
                // Comparing with (short) 4 boxes the expected value as a Short, so the property
                // must come back as a Short, not widened to an Integer.
                assertEquals((short) 4, got.getObjectProperty("short"));
            }
            assertEquals(body, text(received[0]));
            BytesMessage rb = (BytesMessage) received[1];
            assertEquals(-9, rb.readLong());
            assertEquals(body, rb.readUTF());
            MapMessage rm = (MapMessage) received[2];
            assertEquals(2.5, rm.getDouble("d"));
            assertEquals(body, rm.getString("s"));
            StreamMessage rs = (StreamMessage) received[3];
            assertEquals('z', rs.readChar());
            assertEquals(body, rs.readString());
            assertEquals(List.of(1, body), ((ObjectMessage) received[4]).getObject());
            // A plain Message has no body, so getBody returns null.
            assertNull(received[5].getBody(Object.class));

            // a received body is read-only until clearBody
            Executable[] writes = {() -> ((TextMessage) received[0]).setText("x"), () -> rb.writeInt(1),
                                   () -> rm.setInt("i", 1), () -> rs.writeInt(1),
                                   () -> ((ObjectMessage) received[4]).setObject("x")};
            // writes[i] targets received[i] for the five body types. Each write first fails,
            // clearBody then makes that body writable, and the same write succeeds.
            for (int i = 0; i < writes.length; i++) {
                assertThrows(MessageNotWriteableException.class, writes[i]);
                received[i].clearBody();
                writes[i].execute();
            }
        }

        // a clone has its own body: what is written to it stays out of the original
        MapMessage m = s.createMapMessage();
        m.setInt("a", 1);
        ((MapMessage) ((TibjmsMapMessage) m).clone()).setInt("b", 2);
        assertFalse(m.itemExists("b"));
        StreamMessage st = s.createStreamMessage();
        st.writeInt(1);
        ((StreamMessage) ((TibjmsStreamMessage) st).clone()).writeInt(2);
        // _elements holds one item, because only the clone received the second writeInt.
        assertEquals(1, ((TibjmsStreamMessage) st)._elements.size());
    }

    @Test
    void browserSeesWithoutTaking() throws Exception
    {
        Session s = connect(new TibjmsConnectionFactory(url)).createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("l4.browse");
        MessageProducer p = s.createProducer(q);
        int count = TibjmsQueueBrowser.BATCH + 5;       // more than one query
        for (int i = 0; i < count; i++) {
            Message m = s.createMessage();
            m.setIntProperty("n", i);
            p.send(m);
        }
        QueueBrowser b = s.createBrowser(q);
        int n = 0;
        // The enumeration must cross the batch boundary and still yield every n in send order.
        for (Enumeration<?> e = b.getEnumeration(); e.hasMoreElements(); n++)
            assertEquals(n, ((Message) e.nextElement()).getIntProperty("n"));
        assertEquals(count, n);
        b.close();
        // The selector n < 2 matches only messages 0 and 1.
        assertEquals(2, Collections.list(s.createBrowser(q, "n < 2").getEnumeration()).size());

        MessageConsumer c = s.createConsumer(q);
        for (int i = 0; i < count; i++)
            assertEquals(i, c.receive(5000).getIntProperty("n"));
        // Browsing did not consume anything: the consumer still got all count messages, and once
        // it took them a new browser finds the queue empty.
        assertFalse(s.createBrowser(q).getEnumeration().hasMoreElements());
    }

    @Test
    void temporaryDestinationsCarryRepliesWhileTheirConnectionLives() throws Exception
    {
        Connection requester = connect(new TibjmsConnectionFactory(url));
        Session rs = requester.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Session ss = connect(new TibjmsConnectionFactory(url)).createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue requests = ss.createQueue("l4.requests");
        MessageConsumer serve = ss.createConsumer(requests);
        // This producer has no destination, so each send names its target, here the reply-to of
        // the request.
        MessageProducer answer = ss.createProducer(null);
        List<Destination> replyTos = new ArrayList<>();

        for (Destination tmp : new Destination[] {rs.createTemporaryQueue(), rs.createTemporaryTopic()}) {
            MessageConsumer replies = rs.createConsumer(tmp);
            Message req = rs.createTextMessage("ping");
            req.setJMSReplyTo(tmp);
            rs.createProducer(requests).send(req);
            Message got = serve.receive(5000);
            // The reply-to is read from the message as received, so it must survive the trip to
            // the other connection and still address the temporary destination.
            replyTos.add(got.getJMSReplyTo());
            answer.send(got.getJMSReplyTo(), ss.createTextMessage("pong"));
            assertEquals("pong", text(replies.receive(5000)));
        }
        // Closing the connection that created them deletes its temporary queue and topic, so sends
        // to them from the other connection fail.
        requester.close();
        for (Destination gone : replyTos)
            assertThrows(JMSException.class, () -> answer.send(gone, ss.createTextMessage("late")));
    }

    @Test
    void metaDataAndClientID() throws Exception
    {
        Connection c = connect(new TibjmsConnectionFactory(url, "l5.id"));
        assertEquals("l5.id", c.getClientID());
        ConnectionMetaData md = c.getMetaData();
        assertEquals(2, md.getJMSMajorVersion());
        assertTrue(md.getProviderVersion().startsWith("Server=[stand-in]"));
        assertTrue(Collections.list(md.getJMSXPropertyNames()).contains("JMSXDeliveryCount"));
        // A second connection that asks for a client ID already in use is refused.
        assertThrows(InvalidClientIDException.class, () -> connect(new TibjmsConnectionFactory(url, "l5.id")));

        Connection set = unstarted(), other = unstarted();
        set.setClientID("l5.set");
        assertEquals("l5.set", set.getClientID());
        // An ID set by setClientID and an ID given to a factory both block a later claim of the
        // same ID.
        assertThrows(InvalidClientIDException.class, () -> other.setClientID("l5.set"));
        assertThrows(InvalidClientIDException.class, () -> other.setClientID("l5.id"));
    }

    @Test
    void jmsContext() throws Exception
    {
        TibjmsConnectionFactory cf = new TibjmsConnectionFactory(url, "l6.id");
        // a context that fails to build closes its connection, which frees the client ID
        assertThrows(RuntimeException.class, () -> cf.createContext("user", "secret", 99));
        JMSContext ctx = cf.createContext("user", "secret");
        Queue q = ctx.createQueue("l6.q");
        JMSConsumer c = ctx.createConsumer(q);       // starts the connection
        ctx.createProducer().setProperty("p", 5).setJMSCorrelationID("corr").send(q, "hello");
        Message m = c.receive(5000);
        assertEquals("hello", m.getBody(String.class));
        assertEquals(5, m.getIntProperty("p"));
        assertEquals("corr", m.getJMSCorrelationID());
        // JMSProducer.send returns the producer, so the sends chain. A Map, a byte array and a
        // Serializable are read back by receiveBody in that same order.
        ctx.createProducer().send(q, Map.of("k", 1)).send(q, new byte[] {7}).send(q, (Serializable) Set.of("o"));
        assertEquals(Map.of("k", 1), c.receiveBody(Map.class, 5000));
        assertArrayEquals(new byte[] {7}, c.receiveBody(byte[].class, 5000));
        assertEquals(Set.of("o"), c.receiveBody(Set.class, 5000));
        // in auto acknowledge a body of the wrong type leaves the message to be received
        ctx.createProducer().send(q, "text");
        assertThrows(MessageFormatRuntimeException.class, () -> c.receiveBody(Map.class, 5000));
        assertEquals("text", c.receiveBodyNoWait(String.class));

        // contexts made from it share the connection
        JMSContext tx = ctx.createContext(JMSContext.SESSION_TRANSACTED);
        tx.createProducer().send(q, "tx");
        // The transacted context's send stays invisible until its commit.
        assertNull(c.receive(300));
        tx.commit();
        assertEquals("tx", c.receiveBody(String.class, 5000));
        JMSContext client = ctx.createContext(JMSContext.CLIENT_ACKNOWLEDGE);
        // Closing tx leaves the connection open, since ctx and client still use it.
        tx.close();
        JMSConsumer cc = client.createConsumer(q);
        // With c closed, cc is the only consumer on q and must get the next message.
        c.close();
        ctx.createProducer().send(q, "ack me");
        assertEquals("ack me", cc.receiveBody(String.class, 5000));
        // recover before acknowledge redelivers "ack me"; after acknowledge, the second recover
        // has nothing to redeliver.
        client.recover();
        assertEquals("ack me", cc.receiveBody(String.class, 5000));
        client.acknowledge();
        client.recover();
        assertNull(cc.receive(300));

        // the connection closes with the last of its contexts
        ctx.close();
        // client still holds the shared connection, so its client ID is still taken; only after
        // client closes does connect(cf) succeed.
        assertThrows(InvalidClientIDException.class, () -> connect(cf));
        client.close();
        connect(cf);
    }

    @Test
    void deliveryDelayHoldsTheMessageUntilItsTime() throws Exception
    {
        Session s = connect(new TibjmsConnectionFactory(url)).createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("delay.q");
        MessageConsumer c = s.createConsumer(q);
        MessageProducer p = s.createProducer(q);
        // With a 1500 ms delay the message is neither browsable nor received during the first 1000
        // ms wait, then arrives within the next 5000 ms.
        p.setDeliveryDelay(1500);
        p.send(s.createTextMessage("later"));
        assertFalse(s.createBrowser(q).getEnumeration().hasMoreElements());
        assertNull(c.receive(1000));
        assertEquals("later", text(c.receive(5000)));
    }

    @Test
    void sharedSubscriptionEndsWithItsLastConsumer() throws Exception
    {
        Session s = connect(new TibjmsConnectionFactory(url)).createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic t = s.createTopic("shared.t");
        MessageConsumer a = s.createSharedConsumer(t, "shared"), b = s.createSharedConsumer(t, "shared");
        MessageProducer p = s.createProducer(t);
        p.send(s.createTextMessage("1"));
        p.send(s.createTextMessage("2"));
        // Each message of the shared subscription goes to one of the two consumers, so comparing
        // sets ignores which consumer got which.
        assertEquals(Set.of("1", "2"), Set.of(text(a.receive(5000)), text(b.receive(5000))));
        a.close();
        b.close();
        p.send(s.createTextMessage("while none"));
        // Closing both consumers ends the subscription, so the message sent while none existed is
        // dropped and a new shared consumer starts empty.
        assertNull(s.createSharedConsumer(t, "shared").receive(500));
    }

    @Test
    void connectionConsumerUsesTheCallersPool() throws Exception
    {
        Connection conn = connect(new TibjmsConnectionFactory(url));
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        BlockingQueue<ServerSession> free = new LinkedBlockingQueue<>();
        for (int i = 0; i < 2; i++) {
            Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // The session's listener receives the messages that run() delivers after the
            // connection consumer loads them into the session.
            s.setMessageListener(m -> {
                try {
                    heard.add(text(m));
                } catch (JMSException e) {
                    throw new RuntimeException(e);
                }
            });
            free.add(new ServerSession() {
                public Session getSession() { return s; }
                // start runs the session on a new thread and returns this server session to free
                // once run finishes, so the same two sessions are reused.
                public void start() { new Thread(() -> { s.run(); free.add(this); }).start(); }
            });
        }
        // take blocks until a server session is free. An interrupt is rethrown as JMSException,
        // the only checked exception getServerSession may throw.
        ServerSessionPool pool = () -> {
            try {
                return free.take();
            } catch (InterruptedException e) {
                throw new JMSException("interrupted");
            }
        };
        Session ps = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = ps.createQueue("l7.q");
        // maxMessages is 1, so each start hands one message to a server session, and the six
        // messages need at least three starts of the two sessions.
        javax.jms.ConnectionConsumer cc = conn.createConnectionConsumer(q, null, pool, 1);
        Set<String> sent = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            sent.add("m" + i);
            ps.createProducer(q).send(ps.createTextMessage("m" + i));
        }
        Set<String> got = new HashSet<>();
        for (int i = 0; i < 6; i++)
            got.add(heard.poll(5, TimeUnit.SECONDS));
        assertEquals(sent, got);
        // once both server sessions are back, they have acknowledged all: nothing comes back
        for (int i = 0; i < 2; i++)
            assertNotNull(free.poll(5, TimeUnit.SECONDS));
        cc.close();
        // After the connection consumer closes, a plain consumer finds nothing, which shows no
        // message was left unacknowledged.
        assertNull(ps.createConsumer(q).receive(300));
    }

    @Test
    void urlListAndTls(@TempDir Path dir) throws Exception
    {
        int dead;
        // The closed socket's port has no listener, so the first entry of the list fails and the
        // client goes on to url.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        String list = "tcp://localhost:" + dead + "," + url;
        Connection c = connect(new TibjmsConnectionFactory(list));
        assertEquals(url, Tibjms.getConnectionActiveURL(c));

        File ks = dir.resolve("server.p12").toFile(), cert = dir.resolve("server.pem").toFile();
        // Generates an EC key pair for CN=localhost in a PKCS12 keystore; the next call exports
        // its certificate as PEM for the client to trust.
        keytool("-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=localhost",
                "-validity", "2", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "keypass");
        keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", ks.getPath(),
                "-storepass", "keypass", "-file", cert.getPath());
        TibjmsServerStandIn tls = new TibjmsServerStandIn(0, "secret",
            TibjmsServerStandIn.sslContext(ks.getPath(), "keypass"));
        String sslUrl = "ssl://localhost:" + tls.start();
        try {
            TibjmsConnectionFactory cf = new TibjmsConnectionFactory(sslUrl);
            // Only one connect attempt is made, so the untrusted case fails on its first try.
            cf.setConnAttemptCount(1);
            assertThrows(JMSException.class, () -> connect(cf));      // not trusted yet
            cf.setSSLTrustedCertificate(cert.getPath());
            Session s = connect(cf).createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue q = s.createQueue("l8.q");
            s.createProducer(q).send(s.createTextMessage("over tls"));
            assertEquals("over tls", text(s.createConsumer(q).receive(5000)));
        } finally {
            // The TLS connections are closed before the server stops, and open is then cleared so
            // the after-each hook does not close them again.
            close();
            open.clear();
            tls.stop();
        }
    }

    @Test
    void metricPicksTheLeastLoadedMember() throws Exception
    {
        TibjmsServerStandIn idle = new TibjmsServerStandIn(0, "secret", null);
        String idleUrl = "tcp://localhost:" + idle.start();
        try {
            unstarted();
            // These two connections load the shared server, so under the metric chosen by
            // setMetric(1) the factory picks the idle server, which has none.
            unstarted();        // the shared server holds two connections
            // The | joins the two addresses as members of one load-balanced group, as
            // TibjmsxURL.parseMultiple reads it.
            TibjmsConnectionFactory cf = new TibjmsConnectionFactory(url + "|" + idleUrl);
            cf.setMetric(1);
            Connection c = connect(cf);
            assertEquals(idleUrl, Tibjms.getConnectionActiveURL(c));
            c.close();
            // With idle stopped, the shared server is the only live member, so the next connect
            // goes there.
            idle.stop();
            assertEquals(url, Tibjms.getConnectionActiveURL(connect(cf)));
        } finally {
            idle.stop();
        }
    }

    static void keytool(String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool",
                                                   "-J-XX:TieredStopAtLevel=1"));
        cmd.addAll(List.of(args));
        // Error output is merged into stdout and read in full before waitFor, so the child cannot
        // block on a full pipe, and the text becomes the assertion message on a non-zero exit.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
    }
}
