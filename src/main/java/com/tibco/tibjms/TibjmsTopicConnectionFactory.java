/*
 * Creates topic connections by delegating construction, cloning, serialization and connection
 * setup to the parent factory. Each create method gets a connection from the inherited
 * _createConnection, casts it to TopicConnection and, only when that connection's trace target is
 * non-zero, writes one trace record with this factory, the connection id, its UTC offset and its
 * active URL.
 */
package com.tibco.tibjms;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Referenceable;

public class TibjmsTopicConnectionFactory extends TibjmsConnectionFactory
									implements TopicConnectionFactory, Externalizable, Referenceable, Cloneable
{
	static final long serialVersionUID = -5757922748209888507L;

	public TibjmsTopicConnectionFactory()
	{
		super();
	}

	public TibjmsTopicConnectionFactory(String serverURL)
	{
		// Passing null for clientID and props leaves those settings unset in the parent
		// constructor.
		super(serverURL, null, null);
	}

	public TibjmsTopicConnectionFactory(String serverURL, String clientID)
	{
		super(serverURL, clientID, null);
	}

	public TibjmsTopicConnectionFactory(String serverURL, String clientID, Map props)
	{
		super(serverURL, clientID, props);
	}

	public Object clone() throws CloneNotSupportedException
	{
		// The cast only narrows the return type; a CloneNotSupportedException from the parent
		// propagates unchanged.
		return (TibjmsTopicConnectionFactory)super.clone();
	}

	/* (non-Javadoc)
	 * @see javax.jms.TopicConnectionFactory#createTopicConnection()
	 */
	public TopicConnection createTopicConnection() throws JMSException
	{
		// Null user name and password are passed through, so any credential default is decided by
		// the parent factory.
		TopicConnection conn = (TopicConnection)_createConnection(null, null, false);
		if (((TibjmsConnection)conn)._traceTarget != 0) {
			// Placeholders {3} and {4} are filled with empty strings here, so the shared format
			// prints no user section for this overload.
			TibjmsxTrace.write(((TibjmsConnection)conn)._traceTarget,
				"{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}",
				new Object[] {
					this.toString(),
					"Topic",
					Long.valueOf(((TibjmsConnection)conn)._connid),
					"",
					"",
					Long.valueOf(((TibjmsConnection)conn)._getUTCoffset()),
					Tibjms.getConnectionActiveURL(conn)
					});
			}

		return conn;
	}

	/* (non-Javadoc)
	 * @see javax.jms.TopicConnectionFactory#createTopicConnection(java.lang.String, java.lang.String)
	 */
	public TopicConnection createTopicConnection(String userName, String password) throws JMSException
	{
		TopicConnection conn = (TopicConnection)_createConnection(userName, password, false);
		if (((TibjmsConnection)conn)._traceTarget != 0) {
			// The user name appears in the trace, or "{not set}" when it is null; the password is
			// never passed to the trace.
			TibjmsxTrace.write(((TibjmsConnection)conn)._traceTarget,
				"{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}",
				new Object[] {
					this.toString(),
					"Topic",
					Long.valueOf(((TibjmsConnection)conn)._connid),
					"user=",
					userName != null ? userName : "{not set}",
					Long.valueOf(((TibjmsConnection)conn)._getUTCoffset()),
					Tibjms.getConnectionActiveURL(conn)
					});
			}

		return conn;
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Only parent state is written, so readExternal must also read only parent state to stay
		// in step.
		super.writeExternal(out);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
	}

}
