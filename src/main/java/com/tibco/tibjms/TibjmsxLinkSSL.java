package com.tibco.tibjms;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * A link over TLS. The server's certificate must be signed by one of the certificates given
 * with TibjmsConnectionFactory.setSSLTrustedCertificate (files or DER bytes), or, when none is
 * given, by one the JVM trusts. With setSSLEnableVerifyHostName(true) the server's name must
 * match the expected host name, or else the host of the URL.
 */
class TibjmsxLinkSSL extends TibjmsxLink
{
    boolean _auth_only = false;
    String  _expected_hostname = null;
    boolean _request_cancel_ssl = false;
    private String _verifyHostName = null;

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
        return _properties == null ? null : _properties.get("com.tibco.tibjms.ssl." + name);
    }

    private SSLSocketFactory _socketFactory() throws IOException, GeneralSecurityException
    {
        Vector certs = (Vector) _property("trusted_certs");
        if (certs == null || certs.isEmpty())
            return (SSLSocketFactory) SSLSocketFactory.getDefault();

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // pairs of alias (or Integer 0) and certificate (file name or DER bytes)
        for (int i = 0; i + 1 < certs.size(); i += 2) {
            Object cert = certs.get(i + 1);
            InputStream in = (cert instanceof byte[])
                ? new ByteArrayInputStream((byte[]) cert) : new FileInputStream((String) cert);
            try {
                Collection all = cf.generateCertificates(in);
                int n = 0;
                for (Iterator it = all.iterator(); it.hasNext();)
                    trusted.setCertificateEntry("cert" + i + "." + n++, (Certificate) it.next());
            } finally {
                in.close();
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx.getSocketFactory();
    }

    Socket _openSocket(TibjmsxURL url) throws IOException
    {
        Socket plain = super._openSocket(url);
        try {
            Object hn = _property("expected_hostname");
            if (hn instanceof String)
                _expected_hostname = (String) hn;
            Object ao = _property("auth_only");
            _auth_only = Boolean.TRUE.equals(ao);

            SSLSocket s = (SSLSocket) _socketFactory().createSocket(plain, url.host, url.port, true);
            SSLParameters params = s.getSSLParameters();
            if (Boolean.TRUE.equals(_property("enable_verify_hostname"))) {
                String name = _verifyHostName != null ? _verifyHostName
                            : _expected_hostname != null ? _expected_hostname : url.host;
                params.setEndpointIdentificationAlgorithm("HTTPS");
                params.setServerNames(java.util.Collections.singletonList(new SNIHostName(name)));
            }
            s.setSSLParameters(params);
            s.startHandshake();
            return s;
        } catch (GeneralSecurityException e) {
            plain.close();
            throw new IOException("SSL setup failed: " + e.getMessage(), e);
        } catch (IOException e) {
            plain.close();
            throw e;
        }
    }
}
