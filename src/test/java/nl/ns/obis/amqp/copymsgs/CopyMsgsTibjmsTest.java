/*
 * Runs CopyMsgs against the ActiveMQ broker and the tibjms server started by startStandIn, both
 * kept for the whole class. tibjms switches chosen connections of a settings map to the TibcoEms
 * type at tibUrl, while the others stay on ActiveMQ. One test copies queues, a durable topic and a
 * client-acknowledged pair entirely on the tibjms server, then restarts the job. The other copies
 * text, bytes, map and stream messages both ways between the two brokers and checks how refused
 * messages are logged.
 */
package nl.ns.obis.amqp.copymsgs;

import static nl.ns.obis.amqp.copymsgs.CopyMsgsHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tibco.tibjms.TibjmsConnectionFactory;

/** The jobs of CopyMsgs on TibcoEms connections to the tibjms server stand-in, and copies to and from ActiveMQ. */
class CopyMsgsTibjmsTest {
    @BeforeAll static void up() throws Exception { startBroker(); startStandIn(); }
    @AfterAll static void down() throws Exception { stopStandIn(); stopBroker(); }
    @AfterEach void stopCopyMsgs() throws Exception { stopChildren(); }

    /** Makes the given connections of the settings TibcoEms connections to the stand-in. */
    static Map<String, String> tibjms(Map<String, String> m, int... nrs) {
        // For example, tibjms(settings(2), 1) moves only connection 1, so connection 2 stays on
        // ActiveMQ.
        for (int n : nrs) m.putAll(props("conn." + n + ".type", "TibcoEms", "conn." + n + ".brokerurl", tibUrl));
        return m;
    }

    static Queue tq(String name) throws JMSException { return tibSession.createQueue(name); }

    static String body(Message m) throws JMSException { return ((TextMessage) m).getText(); }

    /** Whether a connection with this client ID is taken by the stand-in now. */
    static boolean clientIdFree(String id) {
        try {
            // The server refuses a connection whose client id is taken, which shows here as a
            // JMSException; a connection that opens proves the id free and is closed at once so it
            // holds nothing.
            new TibjmsConnectionFactory(tibUrl, id).createConnection("u", "p").close();
            return true;
        } catch (JMSException e) {
            return false;
        }
    }

    @Test void queueDurableTopicAndClientAcknowledgeOnTibcoEms() throws Exception {
        Map<String, String> m = tibjms(settings(2, "conn.1.clientid", "j12-client"), 1, 2);
        copy(m, 1, "j12.q.in.", "j12.q.out.");
        copy(m, 2, "j12.d.in.", "j12.d.out.", "src.2.type", "DURABLE-TOPIC", "src.2.destination", "j12.d.in.x", "gen.2.name", "d");
        // Copy 3 writes over connection 2, so its source and destination sessions differ, and the
        // awaited line shows client acknowledge.
        copy(m, 3, "j12.c.in.", "j12.c.out.", "dst.3.connection", "2");
        Child c = start("j12", m, env());
        c.await("starting main loop", 3);
        c.await("copy3 (info): transactional=2"); // Session.CLIENT_ACKNOWLEDGE
        send(tq("j12.q.in.x"), tibSession.createTextMessage("q"));
        send(tq("j12.c.in.x"), tibSession.createTextMessage("c"));
        send(tibSession.createTopic("j12.d.in.x"), tibSession.createTextMessage("d"));
        assertEquals("q", body(receive(tq("j12.q.out.x"))));
        assertEquals("c", body(receive(tq("j12.c.out.x"))));
        assertEquals("d", body(receive(tq("j12.d.out.x"))));
        c.stop();
        // A restart before the client id is released would fail to connect; meanwhile the durable
        // subscription d keeps "kept".
        waitUntil("client j12-client gone", () -> clientIdFree("j12-client"));
        send(tibSession.createTopic("j12.d.in.x"), tibSession.createTextMessage("kept"));
        // The c message was acknowledged after its copy, so after the stop nothing may come back
        // on its input queue within 300 ms.
        try (MessageConsumer acked = tibSession.createConsumer(tq("j12.c.in.x"))) {
            assertNull(acked.receive(300), "the client-acknowledged message came back");
        }
        start("j12", m, env());
        assertEquals("kept", body(receive(tq("j12.d.out.x"))));
    }

    @Test void textBytesAndMapBetweenTibjmsAndActiveMq() throws Exception {
        Map<String, String> m = tibjms(settings(2), 1);
        // Copy 1 goes from the tibjms server to ActiveMQ and copy 2 comes back. Copy 3 goes to
        // ActiveMQ through TextJson2Map, and copy 4 stays on the tibjms server with the same
        // converter.
        copy(m, 1, "j13.t.in.", "j13.t.out.", "dst.1.connection", "2");
        copy(m, 2, "j13.a.in.", "j13.a.out.", "src.2.connection", "2");
        copy(m, 3, "j13.j.in.", "j13.j.out.", "dst.3.connection", "2", "dst.3.converters", "TextJson2Map");
        copy(m, 4, "j13.n.in.", "j13.n.out.", "dst.4.converters", "TextJson2Map");
        Child c = start("j13", m, env());
        c.await("starting main loop", 4);
        // a rebuilt message that a converter rejects has no destination yet: warned about and consumed
        send(tq("j13.j.in.x"), tibSession.createTextMessage("not json"));
        send(tq("j13.j.in.x"), tibSession.createTextMessage("{\"speed\":\"90\"}"));
        assertEquals("90", assertInstanceOf(MapMessage.class, receive(session.createQueue("j13.j.out.x"))).getString("speed"));
        c.await("(warning for msg to unknown): ConvertMsgTextJson2Map: json object is not a map: not json");
        // a tibjms map message takes no nested object: that message is refused, the next one goes on
        send(tq("j13.n.in.x"), tibSession.createTextMessage("{\"nested\":{\"a\":1}}"));
        send(tq("j13.n.in.x"), tibSession.createTextMessage("{\"speed\":\"80\"}"));
        assertEquals("80", assertInstanceOf(MapMessage.class, receive(tq("j13.n.out.x"))).getString("speed"));
        c.await("json value of 'nested' is not accepted");
        for (String k : List.of("t", "a")) {
            // Messages are sent on in and their copies arrive on out: tibjms to ActiveMQ for t,
            // ActiveMQ to tibjms for a.
            Session in = k.equals("t") ? tibSession : session, out = k.equals("t") ? session : tibSession;
            Queue src = in.createQueue("j13." + k + ".in.x");
            StreamMessage stream = in.createStreamMessage();
            stream.writeString("s");
            // The stream message is sent first and not forwarded, so the three received messages
            // are the text, bytes and map ones, in the order sent.
            send(src, stream);
            TextMessage text = in.createTextMessage("text");
            BytesMessage bytes = in.createBytesMessage();
            bytes.writeBytes(new byte[] {1, 2, 3});
            MapMessage map = in.createMapMessage();
            map.setString("s", "v");
            map.setInt("i", 7);
            for (Message msg : List.of(text, bytes, map)) {
                msg.setStringProperty("sp", k);
                msg.setIntProperty("ip", 42);
                send(src, msg);
            }
            try (MessageConsumer dst = out.createConsumer(out.createQueue("j13." + k + ".out.x"))) {
                List<Message> got = List.of(receive(dst), receive(dst), receive(dst)); // the stream message is not among them
                for (Message g : got) {
                    assertEquals(k, g.getStringProperty("sp"));
                    // getObjectProperty must return Integer 42, which shows the property's int
                    // type survives the change of broker.
                    assertEquals(42, g.getObjectProperty("ip"));
                }
                assertEquals("text", body(got.get(0)));
                BytesMessage b = assertInstanceOf(BytesMessage.class, got.get(1));
                // A 4-byte buffer that takes only 3 shows the body holds exactly the 3 bytes sent.
                byte[] data = new byte[4];
                assertEquals(3, b.readBytes(data));
                assertArrayEquals(new byte[] {1, 2, 3, 0}, data);
                MapMessage mm = assertInstanceOf(MapMessage.class, got.get(2));
                assertEquals("v", mm.getString("s"));
                assertEquals(7, mm.getObject("i"));
            }
        }
        c.await("inMessage is of type TibjmsStreamMessage, not forwarding");
        c.await("inMessage is of type ActiveMQStreamMessage, not forwarding");
        // The refused stream message on ActiveMQ must be consumed, not left on its input queue.
        waitUntil("stream message consumed", () -> queueSize("j13.a.in.x") == 0);
    }
}
