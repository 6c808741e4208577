/*
 * Exercises TibjmsConnectionFactory's TLS options against TibjmsServerStandIn servers on free
 * ports: host-name checking, turning verification off, client certificates, authentication-only
 * TLS, a CONNECT proxy with basic authentication, and the connect attempt timeout. Each test makes
 * PKCS12 key stores in a temporary folder with keytool, starts servers whose start() returns the
 * bound port, and stops them in finally. connectRelay and pipe build a minimal HTTP proxy out of
 * daemon threads. sendsAndReceives is the shared round trip, and it closes the connection it is
 * given.
 */
package com.tibco.tibjms;

import static com.tibco.tibjms.TibjmsJobsTest.keytool;
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Base64;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tibjmsserver.TibjmsServerStandIn;

/**
 * The TLS settings and the connect timeout, through TibjmsConnectionFactory against the
 * stand-in.
 */
class TibjmsSSLTest
{
    @Test
    void tlsSettings(@TempDir Path dir) throws Exception
    {
        String server = dir + "/server.p12", client = dir + "/client.p12";
        // The server's CN=localhost matches the host in the URL, so host-name verification can
        // pass; the client store later becomes the identity for the mutual server.
        for (String[] k : new String[][] {{server, "CN=localhost"}, {client, "CN=client"}})
            keytool("-genkeypair", "-alias", "k", "-keyalg", "EC", "-dname", k[1], "-validity", "2",
                    "-keystore", k[0], "-storetype", "PKCS12", "-storepass", "keypass");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(server)) {
            ks.load(in, "keypass".toCharArray());
        }
        // keytool -genkeypair makes a self-signed certificate, so trusting these DER bytes alone
        // lets the client accept the server.
        byte[] serverCert = ks.getCertificate("k").getEncoded();
        TibjmsServerStandIn tls = new TibjmsServerStandIn(0, null, TibjmsServerStandIn.sslContext(server, "keypass"));
        TibjmsServerStandIn mutual = new TibjmsServerStandIn(0, null,
            TibjmsServerStandIn.sslContext(server, "keypass", client), true);
        String url = "ssl://localhost:" + tls.start(), mutualUrl = "ssl://localhost:" + mutual.start();
        try {
            // the expected host name is the name the server's certificate must carry
            TibjmsConnectionFactory named = new TibjmsConnectionFactory(url);
            // One attempt makes a failed handshake surface at once as a JMSException instead of
            // after retries.
            named.setConnAttemptCount(1);
            named.setSSLTrustedCertificate(serverCert, null);
            named.setSSLEnableVerifyHostName(true);
            named.setSSLExpectedHostName("someotherhost");
            // The certificate names localhost, so expecting "someotherhost" must fail even though
            // the certificate is trusted.
            assertThrows(JMSException.class, named::createConnection);
            named.setSSLExpectedHostName("localhost");
            named.createConnection().close();

            // verify-host off accepts a server no trusted certificate signed
            TibjmsConnectionFactory any = new TibjmsConnectionFactory(url);
            // No trusted certificate is set on this factory; the connection only succeeds because
            // verification is off.
            any.setSSLEnableVerifyHost(false);
            any.createConnection().close();

            // a server that requires a client certificate
            TibjmsConnectionFactory id = new TibjmsConnectionFactory(mutualUrl);
            id.setConnAttemptCount(1);
            id.setSSLTrustedCertificate(serverCert, null);
            // With no identity configured, the mutual server rejects the handshake.
            assertThrows(JMSException.class, id::createConnection);
            id.setSSLIdentity(client);
            id.setSSLIdentityEncoding("PKCS12");
            id.setSSLPassword("keypass");
            id.createConnection().close();

            // authentication only: after the login the link goes on over the plain socket
            TibjmsConnectionFactory auth = new TibjmsConnectionFactory(url);
            auth.setSSLTrustedCertificate(serverCert, null);
            auth.setSSLAuthOnly(true);
            Connection c = auth.createConnection();
            // This reads the package-private link socket, which works because the test shares the
            // com.tibco.tibjms package.
            assertFalse(((TibjmsConnection) c)._link._socket instanceof SSLSocket);
            sendsAndReceives(c, "l8.authonly");
        } finally {
            // Both servers are stopped even when an assertion above fails.
            tls.stop();
            mutual.stop();
        }
    }

    @Test
    void throughAnHttpProxyWithBasicAuth(@TempDir Path dir) throws Exception
    {
        String server = dir + "/server.p12";
        keytool("-genkeypair", "-alias", "k", "-keyalg", "EC", "-dname", "CN=localhost", "-validity", "2",
                "-keystore", server, "-storetype", "PKCS12", "-storepass", "keypass");
        TibjmsServerStandIn tls = new TibjmsServerStandIn(0, null, TibjmsServerStandIn.sslContext(server, "keypass"));
        String url = "ssl://localhost:" + tls.start();
        // The relay compares the whole Proxy-Authorization line with this value, so only the
        // matching user and password open a tunnel.
        try (ServerSocket proxy = connectRelay("Basic " + Base64.getEncoder().encodeToString("tjuser:tjproxpw".getBytes()))) {
            TibjmsConnectionFactory cf = new TibjmsConnectionFactory(url);
            cf.setConnAttemptCount(1);
            cf.setSSLEnableVerifyHost(false);
            cf.setSSLProxy("localhost", proxy.getLocalPort());
            cf.setSSLProxyAuth("tjuser", "wrong");
            // The wrong password gets a 407 reply, which createConnection reports as a
            // JMSException.
            assertThrows(JMSException.class, cf::createConnection);
            cf.setSSLProxyAuth("tjuser", "tjproxpw");
            sendsAndReceives(cf.createConnection(), "l8.proxy");
        } finally {
            tls.stop();
        }
    }

    static void sendsAndReceives(Connection c, String queue) throws JMSException
    {
        try {
            c.start();
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue q = s.createQueue(queue);
            s.createProducer(q).send(s.createTextMessage(queue));
            assertEquals(queue, ((TextMessage) s.createConsumer(q).receive(5000)).getText());
        } finally {
            // The connection is closed on every path, so callers do not close it themselves.
            c.close();
        }
    }

    /** An HTTP proxy that opens a CONNECT tunnel only for the given Proxy-Authorization. */
    static ServerSocket connectRelay(String authorization) throws IOException
    {
        // Port 0 lets the system pick a free port, which the test reads with getLocalPort.
        ServerSocket proxy = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    InputStream in = client.getInputStream();
                    // The first line is the CONNECT request line; header lines follow until an
                    // empty line.
                    String connect = TibjmsxLink._readLine(in), line;
                    boolean allowed = false;
                    while (!(line = TibjmsxLink._readLine(in)).isEmpty())
                        allowed |= line.equals("Proxy-Authorization: " + authorization);
                    if (!allowed) {
                        client.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n".getBytes());
                        client.close();
                        continue;
                    }
                    // For example, "CONNECT localhost:4321 HTTP/1.1" gives the host "localhost"
                    // and the port 4321.
                    String[] target = connect.split(" ")[1].split(":");
                    Socket server = new Socket(target[0], Integer.parseInt(target[1]));
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    // One pipe per direction; whichever side ends first closes both sockets, which
                    // ends the other pipe too.
                    pipe(client, server);
                    pipe(server, client);
                }
            } catch (IOException e) {
                // the test closed the proxy
            }
        });
        // A daemon thread does not keep the JVM alive, and closing the proxy socket ends accept()
        // with an IOException.
        t.setDaemon(true);
        t.start();
        return proxy;
    }

    static void pipe(Socket from, Socket to)
    {
        Thread t = new Thread(() -> {
            try {
                // transferTo copies until end of stream or until an error.
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
                // either side closed
            }
            try {
                from.close();
                to.close();
            } catch (IOException e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @Test
    void connectTimeoutAbortsAHangingHandshake() throws Exception
    {
        // the TCP connection is accepted (backlog) and the TLS handshake never answered
        try (ServerSocket silent = new ServerSocket(0)) {
            // The socket is never accepted, but the TCP connection still completes through the
            // backlog, so the client waits in the TLS handshake.
            TibjmsConnectionFactory cf = new TibjmsConnectionFactory("ssl://localhost:" + silent.getLocalPort());
            cf.setConnAttemptCount(1);
            cf.setConnAttemptTimeout(500);
            // The 10-second preemptive limit fails the test instead of hanging if the 500 ms
            // attempt timeout is not applied.
            JMSException e = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(JMSException.class, cf::createConnection));
            assertTrue(e.getMessage().contains("timeout"), e.getMessage());
        }
    }
}
