/*
 * Runs CopyMsgs end to end against one ActiveMQ broker that all tests share. Each test builds a
 * settings map with the harness helpers settings and copy, then starts CopyMsgs under a config
 * name with start. It sends to input destinations through the shared session and checks both what
 * arrives on the outputs and which lines the Child logs. Each test uses destination names of its
 * own, so one test's messages never reach another's queues. Children are stopped after every test,
 * but the broker lives until the class ends, so broker state such as durable subscriptions
 * outlives a single child.
 */
package nl.ns.obis.amqp.copymsgs;

import static nl.ns.obis.amqp.copymsgs.CopyMsgsHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.TextMessage;

import org.apache.activemq.broker.region.Topic;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of CopyMsgs on ActiveMQ, each run as it starts itself, and the error paths they rest on. */
class CopyMsgsTest {
    @BeforeAll static void up() throws Exception { startBroker(); }
    @AfterAll static void down() throws Exception { stopBroker(); }
    /**
     * Stopping every child after each test frees its broker connections and client ids such as
     * j3-client; ActiveMQ would refuse a second connection with an id still held.
     */
    @AfterEach void stopCopyMsgs() throws Exception { stopChildren(); }

    static Queue q(String name) throws JMSException { return session.createQueue(name); }

    /**
     * Properties come as name, value pairs: text("1", "kind", "red") sets kind=red, and an odd
     * count of props throws ArrayIndexOutOfBoundsException on the last name.
     */
    static TextMessage text(String body, String... props) throws JMSException {
        TextMessage m = session.createTextMessage(body);
        for (int i = 0; i < props.length; i += 2) m.setStringProperty(props[i], props[i + 1]);
        return m;
    }

    /**
     * Casts without checking, so a copy that arrives as another message type fails the test with
     * ClassCastException.
     */
    static String body(Message m) throws JMSException { return ((TextMessage) m).getText(); }

    /**
     * Parses everything before the first ": " of a log line as an ISO date-time; a line without ":
     * " makes indexOf return -1 and substring throw.
     */
    static LocalDateTime time(String line) { return LocalDateTime.parse(line.substring(0, line.indexOf(": "))); }

    @Test void opensAllConnectionsAndStartsEveryWorkerApart() throws Exception {
        // Three workers start: copy 1 runs two threads and copy 2 runs one, with copy 2 reading
        // and writing over connection 2; the count 3 given to await matches them.
        Map<String, String> m = settings(2, "threadStartDelayMs", "300");
        copy(m, 1, "j1.a.in.", "j1.a.out.", "gen.1.threadCount", "2");
        copy(m, 2, "j1.b.in.", "j1.b.out.", "src.2.connection", "2", "dst.2.connection", "2");
        Child c = start("j1", m, env());
        c.await("starting main loop", 3);
        // Measured from the log line of the last connection start to the line after all workers
        // started; with threadStartDelayMs 300 and three workers the test expects at least 3 × 300
        // = 900 ms.
        long ms = Duration.between(time(c.await("conn-2: started connection")), time(c.await("all threads are started"))).toMillis();
        assertTrue(ms >= 900, "3 workers 300 ms apart took " + ms + " ms");
        // One message per copy shows that both workers run, including the one on the second
        // connection.
        send(q("j1.a.in.x"), text("a"));
        send(q("j1.b.in.x"), text("b"));
        assertEquals("a", body(receive(q("j1.a.out.x"))));
        assertEquals("b", body(receive(q("j1.b.out.x"))));
    }

    @Test void exampleSettingsCopyQueueToQueue() throws Exception {
        // No settings map is passed, so the job runs on the copymsgs-example properties, with only
        // connection 1's broker URL given through conn_1_brokerurl; property k shows headers
        // travel with the body.
        start("copymsgs-example", null, env("conn_1_brokerurl", url));
        send(q("example.in.j2"), text("hello", "k", "v"));
        Message m = receive(q("example.out.j2"));
        assertEquals("hello", body(m));
        assertEquals("v", m.getStringProperty("k"));
    }

    @Test void topicSourcesAndDurableSubscriptionWhileDown() throws Exception {
        // Copy 1 subscribes non-durably, while copy 2 uses a durable subscription, which needs the
        // client id set on connection 1; the test expects it on the broker as copymsgs-j3-d, from
        // the job name and gen.2.name.
        Map<String, String> m = settings(1, "conn.1.clientid", "j3-client");
        copy(m, 1, "j3.nd.in.", "j3.nd.out.", "src.1.type", "NON-DURABLE-TOPIC");
        copy(m, 2, "j3.d.in.", "j3.d.out.", "src.2.type", "DURABLE-TOPIC", "src.2.destination", "j3.d.in.x",
                "dst.2.type", "TOPIC", "gen.2.name", "d");
        Child c = start("j3", m, env());
        c.await("starting main loop", 2);
        send(session.createTopic("j3.nd.in.x"), text("nd"));
        assertEquals("nd", body(receive(q("j3.nd.out.x"))));
        // The consumer on the output topic opens before the stop because copy 2 publishes to a
        // topic, and a topic message published while nobody subscribes would be lost.
        try (MessageConsumer out = session.createConsumer(session.createTopic("j3.d.out.x"))) {
            c.stop();
            Topic topic = (Topic) broker.getDestination(new ActiveMQTopic("j3.d.in.x"));
            // Both conditions are needed: an inactive durable subscription keeps the message sent
            // while CopyMsgs is down, and the client id must be released before the restart can
            // connect as j3-client again.
            waitUntil("inactive subscription copymsgs-j3-d, client gone", () -> topic.getDurableTopicSubs().values().stream()
                    .anyMatch(s -> s.getSubscriptionKey().getSubscriptionName().equals("copymsgs-j3-d") && !s.isActive())
                    && clientIds().noneMatch("j3-client"::equals));
            send(session.createTopic("j3.d.in.x"), text("kept"));
            start("j3", m, env());
            // Receiving "kept" after the restart shows that the subscription stored the message
            // and that the new run resumed it.
            assertEquals("kept", body(receive(out)));
        }
    }

    @Test void renamesWithWildcardPrefixAndHeader() throws Exception {
        // The * in the source prefix matches one name element of any length (a, bbb), and [[kind]]
        // becomes the message's kind property, so j4.a.in.x with kind=red goes to j4.out.red.x.
        start("j4", copy(settings(1), 1, "j4.*.in.", "j4.out.[[kind]]."), env());
        send(q("j4.a.in.x"), text("1", "kind", "red"));
        send(q("j4.bbb.in.y"), text("2", "kind", "blue"));
        assertEquals("1", body(receive(q("j4.out.red.x"))));
        assertEquals("2", body(receive(q("j4.out.blue.y"))));
    }

    @Test void deliveryModePriorityAndTimeToLive() throws Exception {
        Map<String, String> m = copy(settings(1), 1, "j5.set.in.", "j5.set.out.", "dst.1.deliverymode", "NON-PERSISTENT",
                "dst.1.priority", "7", "dst.1.timetolive", "60000");
        copy(m, 2, "j5.orig.in.", "j5.orig.out.", "dst.2.deliverymode", "ORIGINAL", "dst.2.priority", "ORIGINAL",
                "dst.2.timetolive", "ORIGINAL");
        start("j5", m, env());
        // A producer without a destination lets each send set its own delivery mode, priority and
        // time to live; copy 1 must override them and copy 2 must keep them.
        MessageProducer p = session.createProducer(null);
        p.send(q("j5.set.in.x"), text("set"), DeliveryMode.PERSISTENT, 4, 0);
        Message sent = text("orig");
        p.send(q("j5.orig.in.x"), sent, DeliveryMode.NON_PERSISTENT, 2, 60_000);

        Message set = receive(q("j5.set.out.x"));
        // now is read after the receive, so an expiry set at copy time plus 60000 ms lies in (now,
        // now + 60000]. For example, a message copied at t and received at t + 50 expires at t +
        // 60000, which is above t + 50 and at most t + 60050.
        long now = System.currentTimeMillis();
        assertEquals(DeliveryMode.NON_PERSISTENT, set.getJMSDeliveryMode());
        assertEquals(7, set.getJMSPriority());
        assertTrue(set.getJMSExpiration() > now && set.getJMSExpiration() <= now + 60_000, "expiration " + set.getJMSExpiration());

        Message orig = receive(q("j5.orig.out.x"));
        assertEquals(DeliveryMode.NON_PERSISTENT, orig.getJMSDeliveryMode());
        assertEquals(2, orig.getJMSPriority());
        // send stamps JMSExpiration on the sent object itself, so the ORIGINAL copy must carry the
        // same expiry, within 1000 ms.
        assertEquals(sent.getJMSExpiration(), orig.getJMSExpiration(), 1000);
    }

    @Test void convertersInOrderAndUnknownConverter() throws Exception {
        // Started first, but its failure on the unknown converter Nope is checked only at the end,
        // after the other copies have run.
        Child bad = start("j6bad", copy(settings(1), 1, "j6.bad.", "j6.bad2.", "dst.1.converters", "Nope"), env());
        List<String> chains = List.of("Map2TextJson", "TextJson2Map,Map2Map", "TextJson2MapPayloadOnly",
                "Text2Text,AddHdrMaterieelNummer", "Bytes2Bytes");
        Map<String, String> m = settings(1);
        // Copy i applies chains.get(i - 1) between j6.i.in. and j6.i.out.; for example, copy 2
        // runs TextJson2Map and then Map2Map on j6.2.
        for (int i = 1; i <= chains.size(); i++) copy(m, i, "j6." + i + ".in.", "j6." + i + ".out.", "dst." + i + ".converters", chains.get(i - 1));
        // RSNR 4711 is the value AddHdrMaterieelNummer puts into the MaterieelNummer property, as
        // checked for copy 4.
        start("j6", m, env("RSNR", "4711"));
        MapMessage map = session.createMapMessage();
        map.setString("a", "x");
        send(q("j6.1.in.x"), map);
        send(q("j6.2.in.x"), text("{\"b\":\"y\",\"n\":2}"));
        send(q("j6.3.in.x"), text("hello"));
        send(q("j6.4.in.x"), text("t"));
        BytesMessage bytes = session.createBytesMessage();
        bytes.writeBytes(new byte[] {1, 2, 3});
        send(q("j6.5.in.x"), bytes);

        // Expected per chain: a map becomes JSON text; JSON text becomes a map whose number 2
        // reads back as a long; plain text lands under the map key payload; bytes pass unchanged.
        assertEquals("{\"a\":\"x\"}", body(receive(q("j6.1.out.x"))));
        MapMessage two = (MapMessage) receive(q("j6.2.out.x"));
        assertEquals("y", two.getString("b"));
        assertEquals(2L, two.getLong("n"));
        assertEquals("hello", ((MapMessage) receive(q("j6.3.out.x"))).getString("payload"));
        Message four = receive(q("j6.4.out.x"));
        assertEquals("t", body(four));
        assertEquals("4711", four.getStringProperty("MaterieelNummer"));
        BytesMessage five = (BytesMessage) receive(q("j6.5.out.x"));
        // A received BytesMessage is read-only, so getBodyLength gives the 3 bytes written and the
        // array fits them exactly.
        byte[] b = new byte[(int) five.getBodyLength()];
        five.readBytes(b);
        assertArrayEquals(new byte[] {1, 2, 3}, b);

        // The unknown converter ends that run at startup with exit code 1.
        bad.await("Exception in initDstConverters for Nope");
        assertEquals(1, bad.exitCode());
    }

    @Test void addHdrMaterieelNummerAlone() throws Exception {
        start("j6hdr", copy(settings(1), 1, "j6.h.in.", "j6.h.out.", "dst.1.converters", "AddHdrMaterieelNummer"), env("RSNR", "4711"));
        send(q("j6.h.in.x"), text("t"));
        assertEquals("4711", receive(q("j6.h.out.x")).getStringProperty("MaterieelNummer"));
    }

    @Test void selectorCopiesOnlyMatchingMessages() throws Exception {
        // Only the red message may be copied; the final receive from j7.in.x proves the blue one
        // stayed on the input queue.
        start("j7", copy(settings(1), 1, "j7.in.", "j7.out.", "src.1.selector", "color = 'red'"), env());
        send(q("j7.in.x"), text("blue", "color", "blue"));
        send(q("j7.in.x"), text("red", "color", "red"));
        assertEquals("red", body(receive(q("j7.out.x"))));
        assertEquals("blue", body(receive(q("j7.in.x"))));
    }

    @Test void transactionalTrueFalseDefault() throws Exception {
        // Copy 1 is forced transactional across two connections and copy 2 is forced off. Copy 3
        // keeps the default with source and destination on different connections. The awaited
        // lines show the session mode each copy chose.
        Map<String, String> m = settings(2);
        copy(m, 1, "j8.t.in.", "j8.t.out.", "gen.1.transactional", "TRUE", "dst.1.connection", "2");
        copy(m, 2, "j8.f.in.", "j8.f.out.", "gen.2.transactional", "FALSE");
        copy(m, 3, "j8.d.in.", "j8.d.out.", "dst.3.connection", "2");
        Child c = start("j8", m, env());
        for (String k : List.of("t", "f", "d")) send(q("j8." + k + ".in.x"), text(k));
        for (String k : List.of("t", "f", "d")) assertEquals(k, body(receive(q("j8." + k + ".out.x"))));
        c.await("copy1 (info): transactional=0"); // Session.SESSION_TRANSACTED
        c.await("copy2 (info): transactional=2"); // Session.CLIENT_ACKNOWLEDGE
        // The default across two connections ends up like FALSE, in client acknowledge mode.
        c.await("copy3 (info): transactional=2");
    }

    @Test void settingsFromTheEnvironment() throws Exception {
        // {{RSNR}} in the client id and the destination prefix is filled from the environment.
        // CONFIGNAME becomes the config name j9 and RANDOMID becomes eight upper-case hex digits,
        // as the last check's pattern requires.
        Map<String, String> m = copy(settings(1, "conn.1.clientid", "id{{RSNR}}-CONFIGNAME-RANDOMID"), 1, "j9.in.", "j9.{{RSNR}}.",
                "src.1.destination", "j9.wrong");
        // The environment variable src_1_destination overrides src.1.destination from the
        // settings, so the job reads j9.in.> instead of j9.wrong.
        start("j9", m, env("RSNR", "77", "src_1_destination", "j9.in.>")).ready();
        send(q("j9.in.x"), text("r"));
        assertEquals("r", body(receive(q("j9.77.x"))));
        assertTrue(clientIds().anyMatch(id -> id.matches("id77-j9-[0-9A-F]{8}")));
    }

    @Test void heartbeatDestinationGetsOnlyText() throws Exception {
        Child c = start("j10", copy(settings(1), 1, "j10.in.", "j10.out."), env());
        // The bytes message goes first: had it been forwarded, receive would return it before the
        // text and body would fail on the cast.
        send(q("j10.in.vt.raw.heartbeat.01"), session.createBytesMessage());
        send(q("j10.in.vt.raw.heartbeat.01"), text("beat"));
        assertEquals("beat", body(receive(q("j10.out.vt.raw.heartbeat.01"))));
        c.await("Ignored heartbeat message");
    }

    @Test void logLevels() throws Exception {
        Map<String, Child> runs = new LinkedHashMap<>();
        // Each level's job reads its own queue j11.in.LEVEL, where a text message already waits.
        // Bytes2Bytes makes it log a (warning), which every run waits for before the test checks
        // which lower levels appear.
        for (String level : List.of("DEBUG", "INFO", "WARN")) {
            send(q("j11.in." + level), text("not bytes"));
            runs.put(level, start("j11" + level, copy(settings(1), 1, "j11.in.", "j11.out.", "dst.1.converters", "Bytes2Bytes"),
                    env("LOGLEVEL", level, "src_1_destination", "j11.in." + level)));
        }
        // Config nosuch cannot start, and with LOGLEVEL given as null its output may hold (error)
        // lines but no info, debug or warning ones.
        Child none = start("nosuch", null, env("LOGLEVEL", null));
        for (Child c : runs.values()) c.await("(warning)");
        assertTrue(runs.get("DEBUG").output().contains("(debug)"));
        assertTrue(runs.get("INFO").output().contains("(info)"));
        assertFalse(runs.get("INFO").output().contains("(debug)"));
        // (?s) lets . match line breaks, so the pattern finds an (info) or (debug) tag anywhere in
        // the output.
        assertFalse(runs.get("WARN").output().matches("(?s).*\\((info|debug)\\).*"));
        none.exitCode();
        assertTrue(none.output().contains("(error)"));
        assertFalse(none.output().matches("(?s).*\\((info|debug|warning)\\).*"));
    }

    @Test void startErrorsEndWithTheirErrorLine() throws Exception {
        Map<String, String> noPassword = settings(1);
        noPassword.remove("conn.1.password");
        Map<Child, String> cases = new LinkedHashMap<>();
        // Each case fails while starting, and its last output line must be the "(error):
        // Exception: " line naming the cause; for example, conn.1.type Foo must mention
        // ObisConnectionFoo.
        cases.put(start(null, null, env()), "Variable 'CONFIG' is not set");
        cases.put(start("nosuch", null, env()), "Property file 'nosuch.properties' not found in the classpath");
        cases.put(start("badtype", settings(1, "conn.1.type", "Foo"), env()), "ObisConnectionFoo");
        cases.put(start("nopassword", noPassword, env()), "Key 'conn.1.password' not found");
        // copyCount 1 with no copy settings fails in the worker rather than at startup, so only
        // its exit code and the missing gen.1.name, anywhere in the output, are checked.
        Child worker = start("noname", settings(1, "copyCount", "1"), env());
        for (Map.Entry<Child, String> e : cases.entrySet()) {
            e.getKey().exitCode();
            List<String> lines = e.getKey().lines;
            assertTrue(lines.get(lines.size() - 1).contains("(error): Exception: "), e.getKey().output());
            assertTrue(lines.get(lines.size() - 1).contains(e.getValue()), e.getKey().output());
        }
        assertEquals(1, worker.exitCode());
        assertTrue(worker.output().contains("Key 'gen.1.name' not found"), worker.output());
    }

    @Test void converterRejectConsumesWithoutForwarding() throws Exception {
        // TextJson2Map cannot turn "not json" into a map, so that message is rejected.
        Child c = start("reject", copy(settings(1), 1, "rej.in.", "rej.out.", "dst.1.converters", "TextJson2Map"), env());
        send(q("rej.in.x"), text("not json"));
        c.await("did not survive converter ConvertMsgTextJson2Map");
        // The emptied queue shows the rejected message was consumed rather than rolled back; the
        // JSON message after it shows the copy still runs.
        waitUntil("rejected message consumed", () -> queueSize("rej.in.x") == 0);
        send(q("rej.in.x"), text("{\"ok\":1}"));
        assertEquals(1L, assertInstanceOf(MapMessage.class, receive(q("rej.out.x"))).getLong("ok"));
    }

    @Test void unchangedNameOnSameSessionIsRefusedAndRolledBack() throws Exception {
        // The prefix nomatch. never matches loop.in.x, so the destination name equals the source
        // on the same session and the copy refuses to publish.
        Child c = start("loop", copy(settings(1), 1, "loop.in.", "loop.out.", "src.1.prefix", "nomatch."), env());
        send(q("loop.in.x"), text("x"));
        // a rolled-back message comes back, so it is refused a second time
        c.await("address [loop.in.x] was not translated, refusing to publish, rollback", 2);
    }
}
