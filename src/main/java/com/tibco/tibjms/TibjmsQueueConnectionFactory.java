package com.tibco.tibjms;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.Referenceable;

/**
 * The TibjmsQueueConnectionFactory class implements the JMS 
 * QueueConnectionFactory interface.
 */

public class TibjmsQueueConnectionFactory extends TibjmsConnectionFactory 
        implements QueueConnectionFactory, Externalizable, Referenceable, Cloneable {
	
    /**
     * Fixed so serialized factories stay compatible across builds of this class.
     */
    static final long serialVersionUID = 7564720648769698761L;

	// Constructors
	public TibjmsQueueConnectionFactory() {
	}

	/**
	 * Client ID and property map are null; a password is only given when a connection is created.
	 */
	public TibjmsQueueConnectionFactory(String url) {
		super(url, null, null);
	}

	public TibjmsQueueConnectionFactory(String url, String clientID) {
		super(url, clientID, null);
	}

	/**
	 * The property map is passed straight to the base factory.
	 */
	public TibjmsQueueConnectionFactory(String url, String clientID, Map props) {
		super(url, clientID, props);
	}

	public Object clone() throws CloneNotSupportedException {
	    
	    return (TibjmsQueueConnectionFactory)super.clone();
	}

	// Create a connection, specifying no user or password.
	// See JMS docs for details. 
	@Override
	public javax.jms.QueueConnection createQueueConnection()
	        throws javax.jms.JMSException {
		// The false flag is the same in both create methods of this factory.
		QueueConnection conn = (QueueConnection)_createConnection(null, null, false);
		if (((TibjmsConnection)conn)._traceTarget != 0) {
			TibjmsxTrace.write(((TibjmsConnection)conn)._traceTarget,
					"{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}",
					new Object[] {
							this.toString(),
							"Queue",
							Long.valueOf(((TibjmsConnection)conn)._connid),
							"",
							"",
							Long.valueOf(((TibjmsConnection)conn)._getUTCoffset()),
							Tibjms.getConnectionActiveURL(conn) });
		}
		return conn;
	}

	// Create a connection, specifying user and password.
	// See JMS docs for details. 
	@Override
	public javax.jms.QueueConnection createQueueConnection(String user, String password)
	        throws javax.jms.JMSException {
		QueueConnection conn = (QueueConnection)_createConnection(user, password, false);
		if (((TibjmsConnection)conn)._traceTarget != 0) {
			TibjmsxTrace.write(((TibjmsConnection)conn)._traceTarget,
					"{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}",
					new Object[] {
							this.toString(),
							"Queue",
							Long.valueOf(((TibjmsConnection)conn)._connid),
							"user=",
							user != null ? user : "{not set}",
							Long.valueOf(((TibjmsConnection)conn)._getUTCoffset()),
							Tibjms.getConnectionActiveURL(conn) });
		}
		return conn;
	}

	//-------------------------------------------------
	// Implementation of Externalizable
	//-------------------------------------------------
	public void writeExternal(ObjectOutput out) throws IOException {
		// This class adds no state, so serialization is entirely the base factory's.
		super.writeExternal(out);
	}

	public void readExternal(ObjectInput in) throws IOException,
	        ClassNotFoundException {
		super.readExternal(in);
	}
}
