package com.tibco.tibjms;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.JMSException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A link over TLS, set up from TibjmsConnectionFactory's SSL settings each time it connects.
 * The server's certificate must be signed by one of the certificates given with
 * setSSLTrustedCertificate (files or DER bytes), or, when none is given, by one the JVM trusts;
 * setSSLEnableVerifyHost(false) accepts any. With setSSLEnableVerifyHostName(true) the server's
 * name must match the expected host name, or else the host of the URL. setSSLIdentity gives the
 * client's own certificate and key: a PKCS12 (the default) or JKS key store, or, with
 * setSSLPrivateKey, a certificate and a PKCS8 key apart; setSSLIssuerCertificate adds to its
 * chain. setSSLCipherSuites names the suites enabled, as the JVM names them. setSSLTrace prints
 * a line per handshake on stderr, setSSLDebugTrace also the server's chain. The JVM's TLS is the
 * one implementation, whatever setSSLVendor names. With setSSLAuthOnly(true) and a server that
 * agrees, only the login goes under TLS: after the reply to request 58 the link goes on over the
 * plain socket beneath.
 */
class TibjmsxLinkSSL extends TibjmsxLink
{
    boolean _auth_only = false;
    String  _expected_hostname = null;
    boolean _request_cancel_ssl = false;
    private String _verifyHostName = null;
    private SSLSocketFactory _factory = null;
    private Socket _plain = null;

    TibjmsxLinkSSL(LinkEventHandler handler)
    {
        super(handler);
    }

    void setHostNameVerifier(String hostName)
    {
        _verifyHostName = hostName;
    }

    private Object _property(String name)
    {
        // With no properties at all, every setting reads as absent.
        return _properties == null ? null : _properties.get("com.tibco.tibjms.ssl." + name);
    }

    private static InputStream _open(Object fileOrBytes) throws IOException
    {
        if (fileOrBytes instanceof byte[])
            return new ByteArrayInputStream((byte[]) fileOrBytes);
        // Anything that is not a byte array must be a String file name.
        return new FileInputStream((String) fileOrBytes);
    }

    /** The certificates in a file or DER bytes. */
    private static Collection _certificates(Object fileOrBytes) throws IOException, GeneralSecurityException
    {
        InputStream in = _open(fileOrBytes);
        try {
            // A file may hold several certificates, and all are returned. The stream is closed
            // even when parsing fails.
            return CertificateFactory.getInstance("X.509").generateCertificates(in);
        } finally {
            in.close();
        }
    }

    private TrustManager[] _trustManagers() throws IOException, GeneralSecurityException
    {
        // Only an explicit false turns checking off; an absent setting keeps it. This manager
        // accepts every server chain.
        if (Boolean.FALSE.equals(_property("enable_verify_host"))) {
            X509TrustManager all = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            };
            return new TrustManager[] { all };
        }
        Vector certs = (Vector) _property("trusted_certs");
        // Null trust managers make SSLContext.init fall back to the JVM's default trust.
        if (certs == null || certs.isEmpty())
            return null;

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // A key store must be loaded, here empty, before entries can be set.
        trusted.load(null, null);
        // pairs of alias (or Integer 0) and certificate (file name or DER bytes)
        for (int i = 0; i + 1 < certs.size(); i += 2) {
            int n = 0;
            for (Iterator it = _certificates(certs.get(i + 1)).iterator(); it.hasNext();)
                trusted.setCertificateEntry("cert" + i + "." + n++, (Certificate) it.next());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        return tmf.getTrustManagers();
    }

    /** The client's certificate chain and key, or null when no identity is set. */
    private KeyManager[] _keyManagers() throws JMSException, IOException, GeneralSecurityException
    {
        Object identity = _property("identity");
        if (identity == null)
            return null;
        Object password = _property("password");
        // With no password, an empty one is used for both the store and the key.
        char[] pass = password == null ? new char[0] : ((String) password).toCharArray();
        Vector chain = new Vector();
        PrivateKey key = null;
        Object keyFile = _property("private_key");
        if (keyFile == null) {
            String encoding = (String) _property("identity_encoding");
            if (encoding == null)
                encoding = "PKCS12";
            if (!encoding.equalsIgnoreCase("PKCS12") && !encoding.equalsIgnoreCase("JKS"))
                throw new JMSException("SSL identity encoding " + encoding
                                       + " is not supported: use PKCS12 or JKS");
            KeyStore ks = KeyStore.getInstance(encoding.toUpperCase());
            InputStream in = _open(identity);
            try {
                ks.load(in, pass);
            } finally {
                in.close();
            }
            // Only the first key entry, in the store's alias order, is taken.
            for (Enumeration e = ks.aliases(); key == null && e.hasMoreElements();) {
                String alias = (String) e.nextElement();
                if (ks.isKeyEntry(alias)) {
                    key = (PrivateKey) ks.getKey(alias, pass);
                    chain.addAll(Arrays.asList(ks.getCertificateChain(alias)));
                }
            }
            if (key == null)
                throw new JMSException("SSL identity holds no private key");
        } else {
            String encoding = (String) _property("private_key_encoding");
            if (encoding != null && !encoding.equalsIgnoreCase("PKCS8"))
                throw new JMSException("SSL private key encoding " + encoding
                                       + " is not supported: use PKCS8");
            // the identity is then the certificate of that key
            chain.addAll(_certificates(identity));
            byte[] der = (keyFile instanceof byte[]) ? (byte[]) keyFile
                       : Files.readAllBytes(new File((String) keyFile).toPath());
            // The first certificate must carry this key's public key: an RSA certificate selects
            // the RSA KeyFactory.
            String algorithm = ((Certificate) chain.get(0)).getPublicKey().getAlgorithm();
            key = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
        }
        // the issuers complete the chain: those it already holds are left out
        Vector issuers = (Vector) _property("issuer_certs");
        // Issuers are alias/certificate pairs too, so the loop reads the odd elements.
        for (int i = 1; issuers != null && i < issuers.size(); i += 2) {
            for (Iterator it = _certificates(issuers.get(i)).iterator(); it.hasNext();) {
                Object c = it.next();
                // Certificate.equals compares encodings, so a certificate already in the chain is
                // not added twice.
                if (!chain.contains(c))
                    chain.add(c);
            }
        }

        // The key and chain are rebuilt as a single in-memory entry under the same password, which
        // the KeyManagerFactory then opens.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("identity", key, pass, (Certificate[]) chain.toArray(new Certificate[chain.size()]));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        return kmf.getKeyManagers();
    }

    void connect(TibjmsxURL url) throws JMSException
    {
        try {
            TrustManager[] trust = _trustManagers();
            KeyManager[] keys = _keyManagers();
            // With neither setting, the JVM's default factory is used and no context is built.
            if (trust == null && keys == null) {
                _factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            } else {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(keys, trust, null);
                _factory = ctx.getSocketFactory();
            }
        } catch (IOException e) {
            // Setup failures set _state to 3 and carry the cause as the linked exception.
            _state = 3;
            JMSException je = new JMSException("SSL setup failed: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        } catch (GeneralSecurityException e) {
            _state = 3;
            JMSException je = new JMSException("SSL setup failed: " + e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
        // The factory must exist before this call, because _openSocket reads _factory.
        super.connect(url);
    }

    Socket _openSocket(TibjmsxURL url) throws IOException
    {
        Socket plain = super._openSocket(url);
        // The plain socket is kept so that an authentication-only link can switch back to it.
        _plain = plain;
        try {
            Object hn = _property("expected_hostname");
            if (hn instanceof String)
                _expected_hostname = (String) hn;
            _auth_only = Boolean.TRUE.equals(_property("auth_only"));
            // This starts false on every socket opened, so a reconnect never inherits an earlier
            // switch.
            _request_cancel_ssl = false;

            // the host given here is the name the server's certificate is checked against
            boolean verifyName = Boolean.TRUE.equals(_property("enable_verify_hostname"));
            // Without name checking, the URL host is used. With it, the order is the verifier's
            // name, then the expected host name, then the URL host.
            String name = !verifyName ? url.host : _verifyHostName != null ? _verifyHostName
                        : _expected_hostname != null ? _expected_hostname : url.host;
            // With autoClose true, closing the TLS socket also closes the plain one.
            SSLSocket s = (SSLSocket) _factory.createSocket(plain, name, url.port, true);
            SSLParameters params = s.getSSLParameters();
            if (verifyName)
                params.setEndpointIdentificationAlgorithm("HTTPS");
            String suites = (String) _property("cipher_suites");
            if (suites != null)
                params.setCipherSuites(suites.trim().split("[\\s,:]+"));
            s.setSSLParameters(params);
            // The handshake runs here, so TLS failures surface during connect and the trace can
            // read the session.
            s.startHandshake();
            _trace(s, url);
            return s;
        } catch (IllegalArgumentException e) {
            // The plain socket is closed on any failure so that it does not stay open.
            plain.close();
            throw new IOException("SSL setup failed: " + e.getMessage(), e);
        } catch (IOException e) {
            plain.close();
            throw e;
        }
    }

    private void _trace(SSLSocket s, TibjmsxURL url) throws IOException
    {
        boolean debug = Boolean.TRUE.equals(_property("debug_trace"));
        // debug_trace alone also prints the summary line.
        if (!debug && !Boolean.TRUE.equals(_property("trace")))
            return;
        SSLSession session = s.getSession();
        Certificate[] chain = session.getPeerCertificates();
        TibjmsxTrace.write((short) 2, "SSL handshake with {0}: {1}, {2}, server {3}",
                           new Object[]{url.getURL(), session.getProtocol(), session.getCipherSuite(),
                               ((X509Certificate) chain[0]).getSubjectX500Principal().getName()});
        for (int i = 0; debug && i < chain.length; i++) {
            X509Certificate c = (X509Certificate) chain[i];
            TibjmsxTrace.write((short) 2, "SSL server certificate {0}: {1}, issuer {2}, valid until {3}",
                               new Object[]{Integer.valueOf(i), c.getSubjectX500Principal().getName(),
                                   c.getIssuerX500Principal().getName(), c.getNotAfter()});
        }
    }

    /**
     * Once the server has replied to request 58 on an authentication-only link, the link goes on
     * over the plain socket under the TLS one.
     */
    TibjmsMessage syncSendRequest(TibjmsMessage msg, long timeout) throws JMSException
    {
        TibjmsMessage reply = super.syncSendRequest(msg, timeout);
        // The switch happens only after a reply of type 10 to request 58, and only when the server
        // agreed to cancel TLS.
        if (_request_cancel_ssl && msg._type == 58 && reply != null && reply._type == 10) {
            try {
                // The TLS socket is left open: it was created with autoClose, so closing it would
                // also close the plain socket.
                _in = _plain.getInputStream();
                _out = _plain.getOutputStream();
                _socket = _plain;
            } catch (IOException e) {
                JMSException je = new JMSException("Connection to the server lost: " + e.getMessage());
                je.setLinkedException(e);
                throw je;
            }
        }
        return reply;
    }
}
