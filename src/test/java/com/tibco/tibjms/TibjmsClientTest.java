/*
 * Runs end-to-end checks of the JMS client against a TibjmsServerStandIn listening on a free local
 * port. One server serves the whole class: it is started before all tests and stopped after them.
 * Each test opens its connection through connect, which stores it in conn so the after-each hook
 * can close it. The tests cover delivery in each acknowledge mode, transactions, stop and start,
 * redelivery, durable subscriptions, selectors and refused connections.
 */
package com.tibco.tibjms;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tibjmsserver.TibjmsServerStandIn;

/**
 * Sending and receiving in each session mode and the rules it rests on, through
 * TibjmsConnectionFactory against the server stand-in started in-process.
 */
class TibjmsClientTest
{
    static TibjmsServerStandIn server;
    static String url;
    Connection conn;

    @BeforeAll
    static void startServer() throws Exception
    {
        // Port 0 lets the server take any free port, and start returns the port it bound, which
        // builds the URL that every test uses. The password given here must match what
        // createConnection passes, as the wrong-password check shows.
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
        if (conn != null)
            conn.close();
    }

    Connection connect(String clientId) throws JMSException
    {
        // A null client ID leaves the connection without one. The connection is started at once,
        // because a stopped connection delivers nothing to consumers, as the stop check below
        // shows.
        conn = new TibjmsConnectionFactory(url, clientId).createConnection("user", "secret");
        conn.start();
        return conn;
    }

    static String text(Message m) throws JMSException
    {
        return m == null ? null : ((TextMessage) m).getText();
    }

    @Test
    void sendsAndReceivesInEachSessionMode() throws Exception
    {
        connect(null);
        Session auto = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = auto.createQueue("l1.q");
        MessageConsumer c = auto.createConsumer(q);
        TextMessage sent = auto.createTextMessage("one");
        sent.setIntProperty("n", 1);
        auto.createProducer(q).send(sent);
        // receive waits up to 5000 ms. The receiveNoWait that follows returns null because the
        // only message has already been taken and auto-acknowledged.
        Message got = c.receive(5000);
        assertEquals("one", text(got));
        assertEquals(1, got.getIntProperty("n"));
        assertEquals(sent.getJMSMessageID(), got.getJMSMessageID());
        assertNull(c.receiveNoWait());

        // a topic message reaches every subscriber, and a listener
        Session dups = conn.createSession(false, Session.DUPS_OK_ACKNOWLEDGE);
        Topic t = dups.createTopic("l1.t");
        MessageConsumer s1 = dups.createConsumer(t);
        BlockingQueue<Message> heard = new ArrayBlockingQueue<>(5);
        Session lsess = conn.createSession(false, Session.CLIENT_ACKNOWLEDGE);
        // The listener is called asynchronously, so the test collects its messages in a queue and
        // later polls it with a timeout instead of reading at once.
        lsess.createConsumer(t).setMessageListener(heard::add);
        dups.createProducer(t).send(dups.createTextMessage("all"));
        assertEquals("all", text(s1.receive(5000)));
        Message m = heard.poll(5, TimeUnit.SECONDS);
        assertEquals("all", text(m));
        // In CLIENT_ACKNOWLEDGE the listener's message stays unacknowledged until this call.
        m.acknowledge();

        // a transacted send is seen only after commit
        Session tx = conn.createSession(true, Session.SESSION_TRANSACTED);
        MessageProducer p = tx.createProducer(q);
        p.send(tx.createTextMessage("two"));
        // This short 300 ms wait returns null, which shows the uncommitted send is not yet
        // delivered.
        assertNull(c.receive(300));
        tx.commit();
        assertEquals("two", text(c.receive(5000)));

        // no delivery while stopped
        conn.stop();
        // The send itself still goes through while the connection is stopped; only delivery
        // pauses, so the message waits until start.
        auto.createProducer(q).send(auto.createTextMessage("three"));
        assertNull(c.receive(300));
        conn.start();
        assertEquals("three", text(c.receive(5000)));
        c.close();
        auto.close();
    }

    @Test
    void redeliversAfterRollbackAndRecover() throws Exception
    {
        connect(null);
        Session tx = conn.createSession(true, Session.SESSION_TRANSACTED);
        Queue q = tx.createQueue("l1.redelivery");
        tx.createProducer(q).send(tx.createTextMessage("r"));
        tx.commit();
        MessageConsumer c = tx.createConsumer(q);
        // The message is received inside the transaction, so rollback puts it back and marks it
        // redelivered.
        Message first = c.receive(5000);
        assertFalse(first.getJMSRedelivered());
        tx.rollback();
        Message again = c.receive(5000);
        assertEquals("r", text(again));
        assertTrue(again.getJMSRedelivered());
        // JMSXDeliveryCount is 1 on the first receive and 2 after one rollback.
        assertEquals(2, again.getIntProperty("JMSXDeliveryCount"));
        tx.commit();
        // Committing consumes the redelivered message, so nothing is left on the queue.
        assertNull(c.receive(300));
        c.close();

        Session client = conn.createSession(false, Session.CLIENT_ACKNOWLEDGE);
        MessageConsumer cc = client.createConsumer(q);
        client.createProducer(q).send(client.createTextMessage("c"));
        assertFalse(cc.receive(5000).getJMSRedelivered());
        // recover redelivers every unacknowledged message of the session, which here is only the
        // single "c" message.
        client.recover();
        Message back = cc.receive(5000);
        assertTrue(back.getJMSRedelivered());
        // In CLIENT_ACKNOWLEDGE, acknowledge consumes the message for good, so the next receive
        // times out.
        back.acknowledge();
        assertNull(cc.receive(300));
    }

    @Test
    void durableSubscriptionKeepsMessagesWhileClosed() throws Exception
    {
        // A durable subscription needs a client ID, so this test connects with one.
        connect("durable-client");
        Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic t = s.createTopic("l1.durable");
        // Creating and then closing the subscriber registers the subscription, so the message sent
        // next is stored for it even though no consumer is open.
        s.createDurableSubscriber(t, "sub").close();
        s.createProducer(t).send(s.createTextMessage("kept"));
        MessageConsumer again = s.createDurableSubscriber(t, "sub");
        assertEquals("kept", text(again.receive(5000)));
        again.close();
        s.unsubscribe("sub");
        s.createProducer(t).send(s.createTextMessage("lost"));
        // After unsubscribe, a subscriber with the same name starts a fresh subscription, so
        // "lost", sent while no subscription existed, is not delivered.
        assertNull(s.createDurableSubscriber(t, "sub").receive(300));
    }

    @Test
    void selectorChoosesMessages() throws Exception
    {
        connect(null);
        Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = s.createQueue("l1.selector");
        // Both terms of the selector must hold. Messages sent with the default JMS priority of 4
        // satisfy JMSPriority > 3, so only the color decides.
        MessageConsumer red = s.createConsumer(q, "color = 'red' AND JMSPriority > 3");
        MessageProducer p = s.createProducer(q);
        for (String color : new String[] {"blue", "red"}) {
            TextMessage m = s.createTextMessage(color);
            m.setStringProperty("color", color);
            p.send(m);
        }
        assertEquals("red", text(red.receive(5000)));
        assertNull(red.receive(300));
        // The blue message stays on the queue because no consumer matched it until this unfiltered
        // one.
        assertEquals("blue", text(s.createConsumer(q).receive(5000)));
    }

    @Test
    void refusesWrongPasswordAndMissingServer() throws Exception
    {
        assertThrows(JMSSecurityException.class,
            () -> new TibjmsConnectionFactory(url).createConnection("user", "wrong"));
        // Binding a ServerSocket to port 0 and closing it leaves a port with no listener, so
        // connecting there finds no server and throws.
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        assertThrows(JMSException.class,
            () -> new TibjmsConnectionFactory("tcp://localhost:" + port).createConnection("user", "secret"));
    }
}
