package nl.ns.obis.amqp.copymsgs;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.command.ActiveMQQueue;

import com.tibco.tibjms.TibjmsConnectionFactory;
import com.tibco.tibjms.TibjmsDestination;

import tibjmsserver.TibjmsServerStandIn;

/**
 * Shared plumbing for tests that run CopyMsgs as it starts itself: in a child JVM, configured by a
 * .properties file and environment variables, against an embedded ActiveMQ broker.
 */
final class CopyMsgsHarness {
    /**
     * This bounds every wait, receive and process end in the harness.
     */
    static final long TIMEOUT_MS = 10_000;
    static BrokerService broker;
    static String url;
    static Connection client;
    static Session session;
    static TibjmsServerStandIn standIn;
    static String tibUrl;
    static Connection tibClient;
    static Session tibSession;
    private static final List<Child> children = new ArrayList<>();

    /** Starts a non-persistent broker without JMX on a free port, and a client session on it. */
    static void startBroker() throws Exception {
        broker = new BrokerService();
        // Each start gets a fresh broker name, so brokers in the same JVM do not share it.
        broker.setBrokerName("test" + System.nanoTime());
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // stopBroker stops the broker itself.
        broker.setUseShutdownHook(false);
        TransportConnector connector = broker.addConnector("tcp://127.0.0.1:0");
        // Port 0 is bound only at start, so the URL can be read only after this.
        broker.start();
        broker.waitUntilStarted();
        url = connector.getConnectUri().toString(); // with the bound port
        client = new ActiveMQConnectionFactory(url).createConnection();
        client.start();
        session = client.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    static void stopBroker() throws Exception {
        // Children connected to the broker are stopped before it goes away.
        stopChildren();
        if (client != null) client.close();
        if (broker != null) broker.stop();
    }

    /** Starts the tibjms server stand-in (password p) on a free port, and a client session on it. */
    static void startStandIn() throws Exception {
        // Port 0. The client below logs in as u with the password given here.
        standIn = new TibjmsServerStandIn(0, "p", null);
        tibUrl = "tcp://localhost:" + standIn.start();
        tibClient = new TibjmsConnectionFactory(tibUrl).createConnection("u", "p");
        tibClient.start();
        tibSession = tibClient.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    static void stopStandIn() throws Exception {
        stopChildren();
        if (tibClient != null) tibClient.close();
        if (standIn != null) standIn.stop();
    }

    /** The test's session on the destination's server. */
    static Session sessionFor(Destination dest) { return dest instanceof TibjmsDestination ? tibSession : session; }

    /** Key/value pairs in order; a later pair overrides an earlier one. */
    static Map<String, String> props(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        // An odd number of arguments throws on the last key. A repeated key takes the later value
        // but keeps its first position.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** Settings with n ActiveMqOpenWire connections to the test broker, then the extra key/value pairs. */
    static Map<String, String> settings(int n, String... kv) {
        Map<String, String> m = props("connectionCount", String.valueOf(n), "threadStartDelayMs", "0");
        for (int i = 1; i <= n; i++)
            m.putAll(props("conn." + i + ".type", "ActiveMqOpenWire", "conn." + i + ".brokerurl", url,
                    "conn." + i + ".username", "u", "conn." + i + ".password", "p",
                    "conn." + i + ".clientid", "c" + i + "-CONFIGNAME-RANDOMID"));
        // The extra pairs come last, so they override the generated ones.
        m.putAll(props(kv));
        return m;
    }

    /** Adds copy nr, QUEUE to QUEUE on connection 1, from srcPrefix+">" with srcPrefix replaced by dstPrefix. */
    static Map<String, String> copy(Map<String, String> m, int nr, String srcPrefix, String dstPrefix, String... kv) {
        String g = "gen." + nr, s = "src." + nr, d = "dst." + nr;
        // copyCount only grows: adding copy 2 and then copy 1 leaves copyCount at 2. The source
        // destination srcPrefix + ">" is the ActiveMQ wildcard for everything below srcPrefix.
        m.putAll(props("copyCount", String.valueOf(Math.max(nr, Integer.parseInt(m.getOrDefault("copyCount", "0")))),
                g + ".name", "copy" + nr, s + ".connection", "1", s + ".destination", srcPrefix + ">",
                s + ".type", "QUEUE", s + ".prefix", srcPrefix, d + ".connection", "1", d + ".type", "QUEUE",
                d + ".prefix", dstPrefix));
        m.putAll(props(kv));
        return m;
    }

    /**
     * Starts CopyMsgs with CONFIG=config. A non-null props is written as config.properties into a
     * fresh folder put first on the classpath. env is added to this JVM's environment, less CONFIG,
     * LOGLEVEL and RSNR; a null value unsets; LOGLEVEL is INFO unless env names it.
     */
    static Child start(String config, Map<String, String> props, Map<String, String> env) throws Exception {
        Path dir = Files.createTempDirectory("copymsgs");
        dir.toFile().deleteOnExit();
        if (props != null) {
            // deleteOnExit deletes in reverse order of registration, so this file goes before its
            // folder, which is then empty enough to delete.
            dir.resolve(config + ".properties").toFile().deleteOnExit();
            StringBuilder sb = new StringBuilder();
            // Properties loading treats a backslash as an escape, so each one is doubled: C:\x is
            // written as C:\\x.
            props.forEach((k, v) -> sb.append(k).append('=').append(v.replace("\\", "\\\\")).append('\n'));
            Files.writeString(dir.resolve(config + ".properties"), sb);
        }
        // Uses this JVM's own java. TieredStopAtLevel=1 limits the JIT to C1, which shortens
        // startup. The temp folder goes first so its config.properties is found before any other
        // of that name.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-XX:TieredStopAtLevel=1", "-cp", dir + java.io.File.pathSeparator + System.getProperty("java.class.path"),
                CopyMsgs.class.getName()).redirectErrorStream(true);
        Map<String, String> e = pb.environment();
        // Values inherited from this JVM must not reach the child. env is applied last, so it can
        // also override LOGLEVEL and CONFIG; env itself must not be null.
        e.keySet().removeAll(List.of("CONFIG", "LOGLEVEL", "RSNR"));
        e.put("LOGLEVEL", "INFO");
        if (config != null) e.put("CONFIG", config);
        env.forEach((k, v) -> { if (v == null) e.remove(k); else e.put(k, v); });
        Child c = new Child(pb.start());
        // Guarded because stopChildren iterates and clears the same list under this lock.
        synchronized (children) { children.add(c); }
        return c;
    }

    static Map<String, String> env(String... kv) { return props(kv); }

    static void stopChildren() throws InterruptedException {
        synchronized (children) {
            for (Child c : children) c.stop();
            children.clear();
        }
    }

    /** Waits up to TIMEOUT_MS for the condition. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // A condition that already holds returns at once. Otherwise it is polled every 20 ms until
        // the deadline.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static long queueSize(String queue) {
        try {
            // The checked exception is wrapped so this can be used inside a BooleanSupplier passed
            // to waitUntil.
            return broker.getDestination(new ActiveMQQueue(queue)).getDestinationStatistics().getMessages().getCount();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The client IDs (or connection IDs) of the broker's connections. */
    static Stream<String> clientIds() {
        try {
            // Wrapped for the same reason as queueSize.
            return Arrays.stream(broker.getBroker().getClients()).map(org.apache.activemq.broker.Connection::getConnectionId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns msg so the caller can read what sending set on it, such as JMSMessageID.
     */
    static <M extends Message> M send(Destination dest, M msg) throws JMSException {
        try (MessageProducer producer = sessionFor(dest).createProducer(dest)) {
            producer.send(msg);
        }
        return msg;
    }

    static Message receive(Destination dest) throws JMSException {
        // The consumer exists only for this one receive and is closed afterwards.
        try (MessageConsumer consumer = sessionFor(dest).createConsumer(dest)) {
            return receive(consumer);
        }
    }

    static Message receive(MessageConsumer consumer) throws JMSException {
        Message m = consumer.receive(TIMEOUT_MS);
        assertTrue(m != null, "no message within " + TIMEOUT_MS + " ms");
        return m;
    }

    /** A running CopyMsgs with its output (stdout and stderr) collected line by line. */
    static final class Child {
        final Process process;
        final List<String> lines = new ArrayList<>();
        private final Thread reader;

        Child(Process p) {
            process = p;
            // Every added line wakes waiters in await.
            reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    for (String l; (l = r.readLine()) != null; ) {
                        synchronized (lines) { lines.add(l); lines.notifyAll(); }
                    }
                } catch (Exception ignored) {
                    // the process ended
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        List<String> matching(String part) {
            synchronized (lines) { return lines.stream().filter(l -> l.contains(part)).toList(); }
        }

        /** Waits for the count-th output line that contains part, and returns it. */
        String await(String part, int count) throws InterruptedException {
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            synchronized (lines) {
                // wait releases the lock so the reader can add lines. The 50 ms limit also lets
                // the loop check the deadline.
                while (matching(part).size() < count) {
                    if (System.currentTimeMillis() > end)
                        fail("no " + count + " line(s) with '" + part + "' in output:\n" + String.join("\n", lines));
                    lines.wait(50);
                }
                // count is 1-based: a count of 2 returns the second matching line.
                return matching(part).get(count - 1);
            }
        }

        String await(String part) throws InterruptedException { return await(part, 1); }

        /** Waits for the worker's consumer to be in place. */
        Child ready() throws InterruptedException { await("starting main loop"); return this; }

        /** Waits for the process to end and for all of its output. */
        int exitCode() throws InterruptedException {
            if (!process.waitFor(TIMEOUT_MS, TimeUnit.MILLISECONDS)) fail("process did not end: " + output());
            // Joining the reader ensures the last output lines are in lines before returning.
            reader.join(TIMEOUT_MS);
            return process.exitValue();
        }

        String output() {
            synchronized (lines) { return String.join("\n", lines); }
        }

        void stop() throws InterruptedException {
            process.destroy();
            // destroy asks the process to end. Only if it is still running after 5 s is it killed
            // forcibly.
            if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
        }
    }
}
