/*
 * Holds a factory's URL, client id, properties and proxy settings, and turns them into
 * connections. _createConnection splits the URL into load-balanced members, and for each member
 * the factory's own subclass decides which connection class to build. A JMSContext is built the
 * same way with XA off. The serialization and JNDI methods carry only part of this state: the URL,
 * client id and properties are written, and the reference holds the URL and client id.
 */
package com.tibco.tibjms;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * State and connection building shared by the connection factories.
 */
abstract class TibjmsxCFImpl
{
    static final String DEFAULT_URL = "tcp://localhost:7222";

    String  _url = null;            // null: DEFAULT_URL
    Vector  _urls = null;           // TibjmsxURL list parsed from a set _url
    String  _clientID = null;
    Map     _properties = null;

    String  _proxyHost = null;
    int     _proxyPort = 0;
    String  _proxyUsername = null;
    String  _proxyPassword = null;

    boolean _isAdmin = false;
    boolean _wasCreatedByUfo = false;

    TibjmsxCFImpl()
    {
    }

    TibjmsxCFImpl(String url, String clientID, Map properties)
    {
        _url = url;
        _clientID = clientID;
        _properties = properties;
    }

    // A URL of members separated by | is a load-balanced group: metric 1 keeps the member with the
    // fewest connections, 2 the lowest byte rate, 0 or none the first that answers.
    TibjmsConnection _createConnection(String userName, String password, boolean xa)
        throws JMSException
    {
        String[] members = ((_url != null) ? _url : DEFAULT_URL).split("\\|");
        // The metric property must hold an Integer, or the cast throws; absent properties or an
        // absent entry give metric 0.
        Integer metric = (_properties != null) ? (Integer)_properties.get("com.tibco.tibjms.factory.metric") : null;
        int m = (metric != null) ? metric.intValue() : 0;
        TibjmsConnection best = null;
        JMSException last = null;

        // Metric 0 stops at the first member that connects. Any other metric connects to every
        // member so that each one can be measured.
        for (int i = 0; i < members.length && (best == null || m != 0); i++) {
            TibjmsConnection c;
            try {
                c = _createConnection(members[i], userName, password, xa);
            }
            catch (JMSException e) {
                last = e;
                continue;
            }
            // Ties keep the earlier member, and any metric other than 1 compares byte rate.
            // Example with metric 1: member a has 5 connections and b has 3; a becomes best, then
            // 5 <= 3 is false, so a is closed and b is kept. Each losing connection is closed, so
            // only the returned one stays open.
            if (best != null && (m == 1 ? best._metric_connections <= c._metric_connections
                                        : best._metric_byte_rate <= c._metric_byte_rate))
                c.close();
            else {
                if (best != null)
                    best.close();
                best = c;
            }
        }
        // When every member failed, the exception from the last member attempted is rethrown.
        if (best == null)
            throw last;
        return best;
    }

    TibjmsConnection _createConnection(String url, String userName, String password, boolean xa)
        throws JMSException
    {
        // The factory's own type picks the connection class, and xa picks its XA subclass.
        if (this instanceof TibjmsQueueConnectionFactory)
            return xa ? new TibjmsXAQueueConnection(this, url, _clientID, userName, password, _properties)
                      : new TibjmsQueueConnection(this, url, _clientID, userName, password, _properties);
        if (this instanceof TibjmsTopicConnectionFactory)
            return xa ? new TibjmsXATopicConnection(this, url, _clientID, userName, password, _properties)
                      : new TibjmsTopicConnection(this, url, _clientID, userName, password, _properties);
        // A factory of neither type yields a plain TibjmsConnection and cannot build an XA one.
        if (xa)
            throw new JMSException("XA connections are not available from this factory");
        return new TibjmsConnection(this, url, _clientID, userName, password, _properties);
    }

    JMSContext _createJMSContext(String userName, String password, int sessionMode)
    {
        try {
            // JMSContext creation has to report failure unchecked, so the JMSException is
            // converted. The context is always built on a non-XA connection.
            return new TibjmsJMSContext(_createConnection(userName, password, false), sessionMode);
        }
        catch (JMSException e) {
            throw TibjmsJMSContext._buildJMSRuntimeException(e);
        }
    }

    /**
     * Returns the protocol code of the first URL in the parsed list, parsing the URL on first use.
     */
    int _getProtocol()
    {
        Vector urls = _urls;

        if (urls == null)
        {
            urls = TibjmsxURL.parseMultiple((_url != null) ? _url : DEFAULT_URL);
            // only a set URL is kept: setServerUrl drops the list when it replaces the
            // default URL, but not when it replaces null
            if (_url != null)
                _urls = urls;
        }

        // 0 when the URL does not parse
        return (urls != null) ? ((TibjmsxURL)urls.firstElement()).protocol : 0;
    }

    void _addProperty(String name, Object value)
    {
        // The map is created on the first property; a name already present is overwritten.
        if (_properties == null)
            _properties = new HashMap();

        _properties.put(name, value);
    }

    /**
     * Only the URL, client id and properties are written, in the order readExternal reads them
     * back. The proxy settings and the two flags are not carried.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeObject(_url);
        out.writeObject(_clientID);
        out.writeObject(_properties);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        _url = (String)in.readObject();
        // Drops any parsed list so that _getProtocol parses the restored URL afresh.
        _urls = null;
        _clientID = (String)in.readObject();
        _properties = (Map)in.readObject();
    }

    public Reference getReference() throws NamingException
    {
        // The reference carries the concrete factory class name, the URL and the client id, but
        // not the properties.
        Reference ref = new Reference(getClass().getName());

        ref.add(new StringRefAddr("URL", _url));
        ref.add(new StringRefAddr("clientID", _clientID));
        return ref;
    }
}
