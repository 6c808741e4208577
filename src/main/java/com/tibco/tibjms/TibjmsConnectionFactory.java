package com.tibco.tibjms;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.naming.Referenceable;

public class TibjmsConnectionFactory
      extends TibjmsxCFImpl 
      implements ConnectionFactory,
		 Externalizable,
		 Referenceable,
		 Cloneable 

{
    static final long serialVersionUID = -4661688544277536262L;

    //------------------------------------------------------------------------
    // Interface: ConnectionFactory
    //------------------------------------------------------------------------

    public Connection 
    createConnection() 
	 throws JMSException
    {
	// Passing null credentials and false leaves the credential choice to the factory's stored
	// properties.
	TibjmsConnection conn = _createConnection(null, null, false);

	// Trace output is built only when the connection has a non-zero trace target, so the
	// formatting cost is skipped when tracing is off.
	if (conn._traceTarget != 0)
	{
	    TibjmsxTrace.write(conn._traceTarget,
		  "{0} Create{1}Connection conn={2,number,###0.##} "+
		  "{3}{4} UTC offset={5,number,###0.##} URL={6}",
		  new Object[]{toString(), "", new Long(conn._connid),
			       "", "", new Long(conn._getUTCoffset()),
			       Tibjms.getConnectionActiveURL(conn)});
	}

	return conn;
    }
    
    public Connection 
    createConnection(String username, String password) 
	 throws JMSException
    {
	TibjmsConnection conn = _createConnection(username, password, false);

	if (conn._traceTarget != 0)
	{
	    TibjmsxTrace.write(conn._traceTarget,
		  "{0} Create{1}Connection conn={2,number,###0.##} "+
		  "{3}{4} UTC offset={5,number,###0.##} URL={6}",
		  new Object[]{toString(), "", new Long(conn._connid),
			       "user=", 
			       (username != null) ?  username : "{not set}",
			       new Long(conn._getUTCoffset()),
			       Tibjms.getConnectionActiveURL(conn)});
	}

	return conn;
    }


    //------------------------------------------------------------------------
    // Interface: JMSContext creation
    //------------------------------------------------------------------------

    public JMSContext 
    createContext() 
    {
	// Contexts created without a mode use AUTO_ACKNOWLEDGE.
	return _createJMSContext(null, null, JMSContext.AUTO_ACKNOWLEDGE);
    }

    public JMSContext 
    createContext(int sessionMode) 
    {
	return _createJMSContext(null, null, sessionMode);
    }

    public JMSContext 
    createContext(String userName, String password) 
    {
	return _createJMSContext(userName, password,JMSContext.AUTO_ACKNOWLEDGE);
    }

    public JMSContext 
    createContext(String userName, String password, int sessionMode)
    {
	return _createJMSContext(userName, password, sessionMode);
    }

    //------------------------------------------------------------------------
    // public methods
    //------------------------------------------------------------------------

    public TibjmsConnectionFactory()
    {
    }

    public 
    TibjmsConnectionFactory(String url)
    {
	super(url, null, null);
    }
	
    public 
    TibjmsConnectionFactory(String url, String clientID)
    {
	super(url, clientID, null);
    }

    public 
    TibjmsConnectionFactory(String url, String clientID, Map props)
    {
	super(url, clientID, props);
    }

    public void 
    writeExternal(ObjectOutput out) throws IOException
    {
        // Serialization is handled entirely by the superclass; this class adds no state of its own
        // to the stream.
        super.writeExternal(out);
    }

    public void 
    readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
    }

    public Object 
    clone() 
         throws CloneNotSupportedException
    {
	// Shallow copy via the superclass; the clone shares the property map and any certificate
	// Vectors with this factory, so a setter that mutates an existing Vector affects both.
	return super.clone();
    }


    /**
     * set server URL; only allowed while the URL is unset or still the default
     */
    public void
    setServerUrl(String str)
	 throws JMSException
    {
	// The URL can be replaced only while it is unset or equals the default local address; any
	// other value already set makes this throw, so a factory built with an explicit URL cannot be
	// retargeted.
	if (_url != null && !_url.equals(DEFAULT_URL))
	    throw new JMSException("Server URL already set");

	// When replacing the default, the cached parsed URL list is cleared so it does not keep
	// pointing at the default address.
	if (_url!= null && _url.equals(DEFAULT_URL))
	    _urls = null;

	_url = str;
    }

    public void
    setClientID(String clientID)
	 throws JMSException
    {
	// The client ID is write-once: once any non-null value is held, a second call throws, even
	// with the same value.
	if (_clientID != null)
	    throw new JMSException("client ID already set");
	
	_clientID = clientID;
    }

    public void 
    setMetric(int metric)
	 throws JMSException
    {
	// Only 0, 1 and 2 are accepted; any other value throws before the property map is touched.
	if (metric != 0 && metric != 1 && metric != 2)
	    throw new JMSException("invalid metric");

	// The property map is created lazily, so every setter must check for null before putting; a
	// factory built with no map has none until the first setter runs.
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.factory.metric", new Integer(metric));
    }
    
    /**
     * set connect attempt count
     * <p>
     * When creating a connection, this parameter specifies the number of connect-attempt
     * cycles to be performed.
     */
    public void 
    setConnAttemptCount(int attemptCount) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.connect.attemptcount", new Integer(attemptCount));
    }

    
    /**
     * set connect attempt delay
     * <p>
     * When creating a connection, this parameter specifies the delay
     * between successive connect-attempt cycles.
     * See {@link #setConnAttemptCount}
     */
    public void 
    setConnAttemptDelay(int attemptDelay) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.connect.attemptdelay", new Integer(attemptDelay));
    }

    
    /**
     * set reconnect attempt count
     * <p>
     * This parameter specifies the number of reconnect-attempt cycles that will be performed.
     */
    public void 
    setReconnAttemptCount(int attemptCount) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.reconnect.attemptcount", new Integer(attemptCount));
    }

    
    /**
     * set reconnect attempt delay
     * <p>
     * See {@link #setReconnAttemptCount}
     * <p>
     * This parameter specifies the delay between successive
     * reconnect-attempt cycles.
     */
    public void 
    setReconnAttemptDelay(int attemptDelay) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.reconnect.attemptdelay", new Integer(attemptDelay));
    }
    


    /**
     * set user name
     */
    public void 
    setUserName(String userName) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.factory.username", userName);
    }

    
    /**
     * set password
     */
    public void 
    setUserPassword(String userPassword) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.factory.password", userPassword);
    }

    
    //------------------------------------------------------------------------
    // public methods - ssl setters
    //------------------------------------------------------------------------

    /**
     * set SSL vendor
     * @param vendorName the name of the SSL vendor
     */
    public void 
    setSSLVendor(String vendorName) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.ssl.vendor", vendorName);
    }

    
    /**
     *  set SSL trace
     */
    public void 
    setSSLTrace(Boolean enabled) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.ssl.trace", enabled);
    }

    
    /**
     *  set SSL debug trace
     */
    public void 
    setSSLDebugTrace(Boolean enabled) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.ssl.debug_trace", enabled);
    }

    
    /**
     *  set SSL enable verify host
     */
    public void 
    setSSLEnableVerifyHost(Boolean enabled) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.ssl.enable_verify_host", enabled);
    }

    
    /**
     *  set SSL enable verify hostname
     */
    public void 
    setSSLEnableVerifyHostName(Boolean enabled) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.ssl.enable_verify_hostname", enabled);
    }
    			

    /**
     *  set SSL expected host name
     */
    public void 
    setSSLExpectedHostName(String hostName) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.ssl.expected_hostname", hostName);
    }
    
    
    /**
     *  set SSL auth only
     */
    public void 
    setSSLAuthOnly(Boolean enabled) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.ssl.auth_only", enabled);
    }
    
    
    /**
     * set SSL trusted certificate
     * @param certFileName path name of trusted certificate file
     */
    public void 
    setSSLTrustedCertificate(String certFileName)
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	// Trusted certificates accumulate rather than replace: each call appends a pair to one shared
	// Vector, so entries come in twos of alias-or-marker followed by the certificate.
	Vector val = (Vector)_properties.get("com.tibco.tibjms.ssl.trusted_certs");
	if (val == null)
	    val = new Vector();

	// An Integer 0 stands in the alias slot when no alias is given, keeping the pairs aligned; a
	// reader must step through the Vector two elements at a time.
	val.add(new Integer(0));
	val.add(certFileName);

	_properties.put("com.tibco.tibjms.ssl.trusted_certs", val);
    }
    
    
    /**
     *  set SSL trusted certificate for alias
     */
    public void 
    setSSLTrustedCertificate(String certFileName, String alias) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	Vector val = (Vector)_properties.get("com.tibco.tibjms.ssl.trusted_certs");
	if (val == null)
	    val = new Vector();

	// A null alias falls back to the same Integer 0 marker as the one-argument form, so both
	// overloads produce the same pair shape.
	if (alias != null)
	    val.add(alias);
	else
	    val.add(new Integer(0));
	val.add(certFileName);

	_properties.put("com.tibco.tibjms.ssl.trusted_certs", val);
    }


    /**
     *  set SSL trusted certificate for alias
     */
    public void 
    setSSLTrustedCertificate(byte[] certDer, String alias) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	Vector val = (Vector)_properties.get("com.tibco.tibjms.ssl.trusted_certs");
	if (val == null)
	    val = new Vector();

	if (alias != null)
	    val.add(alias);
	else
	    val.add(new Integer(0));
	// Here the second element of the pair is a byte array rather than a file name, so one Vector
	// can mix file paths and DER bytes and a reader must check the type of each.
	val.add(certDer);

	_properties.put("com.tibco.tibjms.ssl.trusted_certs", val);
    }


    /**
     * set SSL issuer certificate
     * @param certFileName path name of issuer certificate file
     */
    public void 
    setSSLIssuerCertificate(String certFileName)
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	// Issuer certificates follow the same pairing rule as trusted certificates but live under
	// their own key, so the two lists never mix.
	Vector val = (Vector)_properties.get("com.tibco.tibjms.ssl.issuer_certs");
	if (val == null)
	    val = new Vector();

	val.add(new Integer(0));
	val.add(certFileName);

	_properties.put("com.tibco.tibjms.ssl.issuer_certs", val);
    }
    
    
    /**
     *  set SSL issuer certificate for alias
     */
    public void 
    setSSLIssuerCertificate(String certFileName, String alias) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	Vector val = (Vector)_properties.get("com.tibco.tibjms.ssl.issuer_certs");
	if (val == null)
	    val = new Vector();

	if (alias != null)
	    val.add(alias);
	else
	    val.add(new Integer(0));
	val.add(certFileName);

	_properties.put("com.tibco.tibjms.ssl.issuer_certs", val);
    }

    /**
     *  set SSL issuer certificate for alias
     */
    public void 
    setSSLIssuerCertificate(byte[] certDer, String alias) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	Vector val = (Vector)_properties.get("com.tibco.tibjms.ssl.issuer_certs");
	if (val == null)
	    val = new Vector();

	if (alias != null)
	    val.add(alias);
	else
	    val.add(new Integer(0));
	val.add(certDer);

	_properties.put("com.tibco.tibjms.ssl.issuer_certs", val);
    }

    
    /**
     *  set SSL identity
     */
    public void 
    setSSLIdentity(String fileName) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.ssl.identity", fileName);
    }


    /**
     *  set SSL identity
     */
    public void 
    setSSLIdentity(byte[] identity) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.ssl.identity", identity);
    }


    /**
     *  set SSL identity encoding
     */
    public void 
    setSSLIdentityEncoding(String encoding) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.ssl.identity_encoding", encoding);
    }
    

    /**
     *  set SSL private key
     */
    public void 
    setSSLPrivateKey(String fileName) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.ssl.private_key", fileName);
    }
    

    /**
     *  set SSL private key
     */
    public void 
    setSSLPrivateKey(byte[] privateKey) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.ssl.private_key", privateKey);
    }


    /**
     *  set SSL private key encoding
     */
    public void 
    setSSLPrivateKeyEncoding(String encoding) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.ssl.private_key_encoding", encoding);
    }
    


    /**
     *  set SSL password
     */
    public void 
    setSSLPassword(String password) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.ssl.password", password);
    }

    
    /**
     *  set SSL cipher suites
     */
    public void 
    setSSLCipherSuites(String cipherSuites) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.ssl.cipher_suites", cipherSuites);
    }

    /**
     * set SSL proxy host and port
     */
    public void setSSLProxy(String host, int port) throws JMSException
    {
	// Host must be non-empty and port non-zero; negative ports are not rejected here.
	if (host == null || host.length() == 0)
	    throw new JMSException("Invalid host name for proxy");
	if (port == 0)
	    throw new JMSException("Invalid port for proxy");
	// Proxy settings are accepted only when the protocol is SSL; checking this after the
	// argument checks means a bad host is reported before a wrong protocol.
	if (_getProtocol() != TibjmsxURL.SSL)
	    throw new JMSException("Proxy connection not supported for this protocol");
	_proxyHost = host;
	_proxyPort = port;
    }
    
    /**
     * set SSL proxy auth
     */
    public void setSSLProxyAuth(String username, String password) throws JMSException
    {
	if (_getProtocol() != TibjmsxURL.SSL)
	    throw new JMSException("Proxy connection not supported for this protocol");
	_proxyUsername = username;
	_proxyPassword = password;
    }

    /**
     * getters for proxy values
     */
    public String getSSLProxyHost() throws JMSException
    {
	// Every proxy getter applies the same SSL protocol check, so reading proxy values from a factory
	// with another protocol throws rather than returning null.
	if (_getProtocol() != TibjmsxURL.SSL)
	    throw new JMSException("Proxy connection not supported for this protocol");
	return _proxyHost;
    }

    public int getSSLProxyPort() throws JMSException
    {
	if (_getProtocol() != TibjmsxURL.SSL)
	    throw new JMSException("Proxy connection not supported for this protocol");
	return _proxyPort;
    }

    public String getSSLProxyUser() throws JMSException
    {
	if (_getProtocol() != TibjmsxURL.SSL)
	    throw new JMSException("Proxy connection not supported for this protocol");
	return _proxyUsername;
    }
    
    public String getSSLProxyPassword() throws JMSException
    {
	if (_getProtocol() != TibjmsxURL.SSL)
	    throw new JMSException("Proxy connection not supported for this protocol");
	return _proxyPassword;
    }

    /**
     * set connect attempt timeout
     * <p>
     * When creating a connection, this parameter specifies the timeout
     * of a single connection attempt.
     */
    public void 
    setConnAttemptTimeout(int timeout) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.connect.attempttimeout", new Integer(timeout));
    }

    
    /**
     * set reconnect attempt timeout
     * <p>
     * This parameter specifies the timeout of a single reconnect attempt.
     */
    public void 
    setReconnAttemptTimeout(int timeout) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.reconnect.attempttimeout", new Integer(timeout));
    }

    
    /**
     * @deprecated
     * enable a connection to use multicast. See {@link #setMulticastDaemon}.
     */
    @Deprecated
    public void 
    setMulticastEnabled(boolean enabled) 
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.multicast.enabled", new Boolean(enabled));
    }

    
    /**
     * @deprecated
     * Specify the multicast daemon to be used. See {@link #setMulticastEnabled}.
     */
    @Deprecated
    public void 
    setMulticastDaemon(String daemon) 
	    throws JMSException
    {
	if (_properties == null)
	    _properties = new HashMap();
	
	_properties.put("com.tibco.tibjms.multicast.daemon", daemon);
    }
}
