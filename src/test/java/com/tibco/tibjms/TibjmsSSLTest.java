package com.tibco.tibjms;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.time.Duration;

import javax.jms.JMSException;

import org.junit.jupiter.api.Test;

/**
 * L8's TLS settings and the connect timeout, through TibjmsConnectionFactory against the
 * stand-in.
 */
class TibjmsSSLTest
{
    @Test
    void connectTimeoutAbortsAHangingHandshake() throws Exception
    {
        // the TCP connection is accepted (backlog) and the TLS handshake never answered
        try (ServerSocket silent = new ServerSocket(0)) {
            TibjmsConnectionFactory cf = new TibjmsConnectionFactory("ssl://localhost:" + silent.getLocalPort());
            cf.setConnAttemptCount(1);
            cf.setConnAttemptTimeout(500);
            JMSException e = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(JMSException.class, cf::createConnection));
            assertTrue(e.getMessage().contains("timeout"), e.getMessage());
        }
    }
}
