/*
 * Reports JMS API and provider metadata for one connection: fixed JMS 2.0 values, a provider
 * version built from the connection's server version fields with client constants as fallback, and
 * a static list of supported JMSX property names. Instances only read the connection they were
 * given and never change it.
 */
package com.tibco.tibjms;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

class TibjmsConnectionMetaData implements ConnectionMetaData
{
    private TibjmsConnection _conn = null;
    
    /**
     * Shared by every instance and filled once when the class loads; getJMSXPropertyNames
     * enumerates it directly.
     */
    private static Vector _tibjmsProps = null;

    static
    {
        _tibjmsProps = new Vector();
	_tibjmsProps.addElement("JMSXGroupID");
	_tibjmsProps.addElement("JMSXGroupSeq");
	_tibjmsProps.addElement("JMSXDeliveryCount");
    }

    //------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------

    TibjmsConnectionMetaData(TibjmsConnection conn)
    {
        _conn = conn;
    }


    //------------------------------------------------------------------------
    // interface methods - ConnectionMetaData
    //------------------------------------------------------------------------

    public String
    getJMSVersion() throws JMSException
    {
	return "2.0";
    }

    public int
    getJMSMajorVersion()
        throws JMSException
    {
	return 2;
    }
    
    public int
    getJMSMinorVersion()
	throws JMSException
    {
	return 0;
    }

    public String
    getJMSProviderName()
        throws JMSException
    {	
	return "Example Messaging Ltd.";
    }

    public String
    getProviderVersion()
        throws JMSException
    {
	String str = "Server=[" + _conn._server_version;
	
	str += "] Client=[";

	// For a server version of 8.6.1 this yields "Server=[8.6.1] Client=[8.6.0 V4]".
	if ("8.6.0".indexOf("eta") >= 0)
	    str += "8.6.0";
	else
	    str += "8.6.0" + " V4";

	str += "]";
	return str;
    }
    
    public int
    getProviderMajorVersion()
        throws JMSException
    {
	// A major of zero or less means no server version is known, so the client's own 8.6 is
	// reported.
	if (_conn._server_version_major > 0)
	   return _conn._server_version_major ;
	else
	   return 8;
    }
    
    public int
    getProviderMinorVersion()
	throws JMSException
    {
	// Keyed on the major, not the minor, so a known server with minor 0 still reports 0.
	if (_conn._server_version_major > 0)
	   return _conn._server_version_minor ;
	else
	   return 6;
    }

    public Enumeration 
    getJMSXPropertyNames() 
	 throws JMSException 
    {
	return _tibjmsProps.elements();
    }

}
