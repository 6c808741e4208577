package com.tibco.tibjms;

import java.io.EOFException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

/**
 * Class TibjmsMapMessage is a EMS implementation
 * 
 * An EMS map message contains a set of name-value pairs as its body. Names are strings and values
 * are primitive types such as int, boolean etc.
 */
public class TibjmsMapMessage extends TibjmsMessage
	implements MapMessage, Serializable, Cloneable, TibjmsxConst
{
	private static final long serialVersionUID = 5718548447690166261L;
	// body
	HashMap	_fields = null;

	// whether extended value types are enabled for this message
	private boolean _extmode = false;
	
	// returns false if body is empty
	final boolean 
	_hasBody()
		throws JMSException
	{
		if (_bodyLifted == false) _liftBody();
		if (_fields == null) return false;
		else return _fields.size() > 0; 
	}
	
	// write the body of a message to the stream, returns true if it was written compressed
	final boolean
	writeBody(TibjmsxStream strm, boolean compress)
		throws JMSException
	{	
		// make sure body is lifted
		if (_bodyLifted == false) _liftBody();

		if (_fields == null) return false;
		else if (_fields.size() == 0) return false;
		
		// Without compress, entries are written straight into the caller's stream. With compress,
		// they go to a temporary stream so the whole body can first be tried through
		// writeCompressed.
		Iterator it = _fields.entrySet().iterator();
		TibjmsxStream _strm = strm;
		
	 	// create temp stream if compress is true
	  if (compress == true)
		{
			_strm = new TibjmsxStream(256);
		  // The temporary stream must use the caller's string encoding, or keys and string values
		  // would be encoded differently from the rest of the message.
		  _strm.encoding = strm.encoding;
		}
		
	  while (it.hasNext()) 
	  {
	  	Map.Entry entry = (Map.Entry) it.next();
	  	
	  	String key = (String) entry.getKey();
	    _strm.writeString(key,false);
	    
	    _strm.writeObject(entry.getValue(), 255, true);
	  }

		if (compress == true) 
		{
			// The true return tells the caller the body went out compressed. When compression
			// declines, the plain bytes from the temporary stream are copied over instead.
			if (strm.writeCompressed(_session, _strm.buffer, 0, _strm.curpos) == true)
    	{
      	//if compressed success, don't write the streambuffer into strm
      	return true;
    	}
    	else //write out streambuffer
			{
			  strm.write(_strm.buffer, 0, _strm.curpos);
			}
		}

		// Also reached when compress is false, so an uncompressed direct write reports false.
		return false;
	}
	
	// read the body of the message from the stream
	final void 
	readBody(TibjmsxStream strm, boolean compress)
		throws EOFException, JMSException
	{
		int len = strm.readInt();
		// The length counts bytes from the position just after the length field. The read loop
		// stops when the stream reaches that end, not after a fixed number of entries.
		int curpos = strm.curpos;

		// The map is reused and emptied rather than replaced, so a body read twice never keeps
		// stale entries.
		if (_fields == null) _fields = new HashMap();
		else _fields.clear();
		
		// A zero or negative length means an empty body. The message still becomes read-only.
		if (len <= 0)
		{
			_readState = true;
			return;
		}
		
		if (compress == false)
		{			  
	  	while (strm.curpos < curpos + len) //read until end of the buffer
	  	{
	    	String key = strm.readString(false);

	    	Object obj = strm.readObject();
	    	
	    	_fields.put(key, obj);
	  	}
		
			// The last entry has to end exactly at the declared length. If it runs past, the
			// encoded body is inconsistent with its length field.
			if (strm.curpos != curpos + len) 
		    throw new JMSException("Corrupted MapMessage body");
		}
  	else  //getcompressed data
  	{
    	byte[] b = strm.readCompressed();

	    TibjmsxStream inflated;
	    
    	// A null result from readCompressed leaves the body empty but still read-only.
    	if (b != null)
      {
        inflated = new TibjmsxStream(b, 0, b.length);
        inflated.encoding = strm.encoding;

	      // Compressed data is a complete buffer of its own, so its end is the buffer length
	      // rather than the outer length field.
	      while (inflated.curpos < inflated.buflen) //read until end of the buffer
	      {
		    	String key = inflated.readString(false);
		    	Object obj = inflated.readObject();
		    	
		    	_fields.put(key, obj);
	      }

				if (inflated.curpos != inflated.buflen) 
			    throw new JMSException("Corrupted MapMessage body");				
      }
    }
		_readState = true;
  }	
	
	public TibjmsMapMessage() 
	{
		// Type code 5 is passed to the base class. clone sets the same code again on the copy.
		super(5);
		_readState = false; // initial state is writable
	}

	// this is ctor called by Session
	TibjmsMapMessage(TibjmsSession sess)
	{
		super(sess, 5);
		_readState = false; // initial state is writable
	}

	TibjmsMapMessage(byte[] msgbuf, int lazyLift)
		throws JMSException
	{
		super(5);
		// A message built from a received buffer is decoded at once. Its _readState is not set
		// here, unlike the other constructors.
		_read(msgbuf, lazyLift);
	}
	
	public Object
	clone()
	{
		Object v;
		TibjmsMapMessage msg = (TibjmsMapMessage) super.clone();

		if (msg == null) return msg;

		msg._type = 5;
    
		if (_fields != null)
		{    
			// The copy gets its own map, filled below.
			msg._fields = new HashMap();

			for (Object k : _fields.keySet())
		  {
			 	// Byte arrays are copied so the clone and the original never share a mutable
			 	// array. Other values are immutable boxes or strings and are shared.
			 	if ((v= _fields.get(k)) != null && v instanceof byte[]) 
			 	{
				  byte[] bb = (byte[]) v;
				  
					v = new byte[bb.length];
				  if (bb.length > 0) System.arraycopy(bb, 0, v, 0, bb.length);
		  	}
			 	msg._fields.put(k, v);	
		  }
		}
		return msg;
	}
	
	/**
	   Ensure that a body is lifted and maps are initialized
	*/
	private final void 
	_check()
		throws JMSException
	{
		// The body may still be in encoded form. Every accessor lifts it first so that _fields
		// reflects the real contents.
		if (_bodyLifted == false) _liftBody();

		if (_fields == null) _fields = new HashMap();
	}
	
	public boolean 
	getBoolean(String name)   
		throws JMSException
	{
		_check();
		return asBoolean(_fields.get(name), name);
	}
	
	public byte 
	getByte(String name)
		throws JMSException
	{
		_check();
		return asByte(_fields.get(name), name);
	}
	
	public short 
	getShort(String name)
		throws JMSException
	{
		_check();
		return asShort(_fields.get(name), name);
	}

	public char 
	getChar(String name)
		throws JMSException
	{
		_check();
		return asChar(_fields.get(name), name);
	}

	public int 
	getInt(String name)     
		throws JMSException
	{
		_check();
		return asInteger(_fields.get(name), name);
	}
	
	public long 
	getLong(String name)
		throws JMSException
	{
		_check();
		return asLong(_fields.get(name), name);		
	}
	
	public float 
	getFloat(String name)   
		throws JMSException
	{
		_check();
		return asFloat(_fields.get(name), name);
	}
	
	public double
	getDouble(String name)
		throws JMSException
	{
		_check();
		return asDouble(_fields.get(name), name);
	}

	public String 
	getString(String name)
		throws JMSException
	{
		_check();
		return asString(_fields.get(name), name);
	}

	public byte[] 
	getBytes(String name)   
		throws JMSException
	{
		_check();
		// The caller gets its own copy, so changing the returned array cannot alter the stored
		// field.
		return asBytes(_fields.get(name), name, true /*makeClone*/);
	}

	public Object 
	getObject(String name)  
		throws JMSException
	{
		_check();
		
		if (_fields == null) return null;

		Object v = _fields.get(name);
		// clone byte arrays
		if (v != null && v instanceof byte[]) return asBytes(v, null,true /*makeClone*/);
		else return v;
	}

	public int 
	getFieldCount()
		throws JMSException
	{
		_check();
		return _fields.size();
	}
	
	public java.util.Enumeration 
	getMapNames()           
		throws JMSException
	{
		_check();
		// for API compatibility Enumeration is returned
		return Collections.enumeration(_fields.keySet());
	}

	public void 
	setBoolean(String name, boolean value)
		throws JMSException
	{
		// Setters check order as read-only state first, then the name, then lifting. A received
		// message rejects writes before its body is decoded.
		if (_readState) 
			throw new MessageNotWriteableException("Message body not writeable");
		
		if (name == null || name.length() == 0) 
			throw new IllegalArgumentException("null or empty name");
		
		_check();
		_fields.put(name, ((value==true)?Boolean.TRUE:Boolean.FALSE));
	}

	public void 
	setByte(String name, byte value)
		throws JMSException
	{
		if (_readState) 
			throw new MessageNotWriteableException("Message body not writeable");

    if (name == null || name.length() == 0) 
    	throw new IllegalArgumentException("null or empty name");
		
		_check();
		_fields.put(name, new Byte(value));		
	}

	public void 
	setShort(String name, short value)
		throws JMSException
	{
		if (_readState) 
			throw new MessageNotWriteableException("Message body not writeable");

    if (name == null || name.length() == 0) 
    	throw new IllegalArgumentException("null or empty name");
		
		_check();
		_fields.put(name, new Short(value));			
	}

	public void 
	setChar(String name, char value)
		throws JMSException
	{
		if (_readState) 
			throw new MessageNotWriteableException("Message body not writeable");

    if (name == null || name.length() == 0) 
    	throw new IllegalArgumentException("null or empty name");
		
		_check();
		_fields.put(name, new Character(value));
	}

	public void 
	setInt(String name, int value)
		throws JMSException
	{
		if (_readState) 
			throw new MessageNotWriteableException("Message body not writeable");

    if (name == null || name.length() == 0) 
    	throw new IllegalArgumentException("null or empty name");

		_check();
		_fields.put(name, new Integer(value));				
	}

	public void 
	setLong(String name, long value)
		throws JMSException
	{
		if (_readState) 
			throw new MessageNotWriteableException("Message body not writeable");

    if (name == null || name.length() == 0) 
    	throw new IllegalArgumentException("null or empty name");
		
		_check();
		_fields.put(name, new Long(value));					
	}

	public void 
	setFloat(String name, float value)
		throws JMSException
	{
		if (_readState) 
			throw new MessageNotWriteableException("Message body not writeable");

    if (name == null || name.length() == 0) 
    	throw new IllegalArgumentException("null or empty name");
		
		_check();
		_fields.put(name, new Float(value));							
	}

	public void 
	setDouble(String name, double value)
		throws JMSException
	{
		if (_readState) 
			throw new MessageNotWriteableException("Message body not writeable");

    if (name == null || name.length() == 0) 
    	throw new IllegalArgumentException("null or empty name");
		
		_check();
		_fields.put(name, new Double(value));										
	}

	public void 
	setString(String name, String value)
		throws JMSException
	{
		if (_readState) 
			throw new MessageNotWriteableException("Message body not writeable");

    if (name == null || name.length() == 0) 
    	throw new IllegalArgumentException("null or empty name");
		
		_check();
		// A null string is stored as a real entry, so itemExists returns true for it.
		_fields.put(name, value);												
	}

	public void 
	setBytes(String name, byte[] value)
		throws JMSException
	{
		if (_readState) 
			throw new MessageNotWriteableException("Message body not writeable");

    if (name == null || name.length() == 0) 
    	throw new IllegalArgumentException("null or empty name");
		
		_check();
		// The caller's array is copied, so later changes to it do not reach the message.
		_fields.put(name, _copyBytes(value));													
	}

	public void 
	setBytes(String name, byte[] value, int offset,
			 int length)
		throws JMSException
	{
		if (_readState) 
			throw new MessageNotWriteableException("Message body not writeable");

    if (name == null || name.length() == 0) 
    	throw new IllegalArgumentException("null or empty name");
		
		_check();
		if (value == null) throw new NullPointerException();		

		// The final check catches int overflow. For example, offset 1 and length Integer.MAX_VALUE
		// wrap to a negative sum.
		if (offset < 0 || offset > value.length || length < 0 || (offset + length) > value.length 
			  || (offset + length) < 0) throw new IndexOutOfBoundsException();

		if (length == 0) _fields.put(name, new byte[0]);
		else 
		{
		  byte[] bb = new byte[length];
		  System.arraycopy(value, offset, bb, 0, length);
		  _fields.put(name, bb);		
		}
	}

	public void 
	setObject(String name, Object value)
		throws JMSException
	{
		if (_readState) 
			throw new MessageNotWriteableException("Message body not writeable");
		
    if (name == null || name.length() == 0) 
    	throw new IllegalArgumentException("null or empty name");
		
		_check();
		
		// values of non-standard types are accepted only as extended types
		if (value != null && getFieldType(value) == 0xFF) 
		{
		  // check that support for new types is turned on
		  if (_extmode != true)
		  {
		  	// Extended types stay off until the JMS_TIBCO_MSG_EXT property is found. The result is
		  	// cached only once it is true, so a property added later is still seen.
		  	_extmode = propertyExists("JMS_TIBCO_MSG_EXT");
		  	if (_extmode != true) 
		  		throw new MessageFormatException("Invalid value of class " + value.getClass().getName());
		  }
		  
		  // Even in extended mode, a class that getExtendedType cannot map to a code (255) is
		  // rejected.
		  if (getExtendedType(value) == 255) 
		  	throw new MessageFormatException("Invalid value of class " + value.getClass().getName());
		}  
		
		if (value instanceof byte[]) _fields.put(name, _copyBytes((byte[]) value));
		else _fields.put(name, value);
	}
	
	public boolean 
	itemExists(String name)  
		throws JMSException
	{
		_check();
		return _fields.containsKey(name);
	}
	
	/**
	 * Clear the message body.
	 * <p>
	 * Clears out the message body. However, it does not clear the message headers or properties. 
	 * The headers and properties are left in their original values.
	 * <p>
	 * This resets the message to the writable state.
	 * 
	 * @throws JMSException
	 */
	public void
	clearBody()
		throws JMSException
	{
		super.clearBody();
		_check();
		// Entries are dropped after the base class clears its state, and the body becomes writable
		// again.
		_fields.clear();
		_readState = false; //reset _readState
	}
	
	String
	_fieldsToString()
	{
		// The map is tested before getMapNames runs, so printing never creates an empty map for a
		// message that has none.
		if (_fields == null) return "";
		String s = "";
	
		try
		{
			Enumeration en = getMapNames();
  
			while (en.hasMoreElements())
			{
				String k = (String) en.nextElement();
				s += " " + k + "={" + _toTypedString(_fields.get(k)) + "}"; 
		  }
		}
		catch(JMSException j)
		{	
		}
		return s;
	}
	
	public String 
	toString()
	{
		try
		{
			// make sure body is lifted
			if (_bodyLifted == false) _liftBody();			
		}
		catch(JMSException e)
		{
			e.printStackTrace();
			return "JMSException occurred while converting message into string: " + e.getMessage();
		}
		
		String s = "MapMessage={"+ super.toString();
		return s + " Fields={" + _fieldsToString() + " } }";
	}

	public <T> T 
	getBody(Class<T> c)
		throws JMSException
	{
		if (c == null) throw new IllegalArgumentException("null class");

		if (isBodyAssignableTo(c) == false) 
			throw new MessageFormatException("Cannot convert body into " + c.getSimpleName() + ".");
			
		// An empty body gives null rather than an empty map. What a non-empty body returns is a
		// shallow copy, so byte arrays inside it are shared with the message.
		if (_hasBody() == false) return null;
		else return (T) _fields.clone();
	}

	public boolean
	isBodyAssignableTo(Class c)
		throws JMSException
	{
		if (c == null) throw new IllegalArgumentException("null class");
		
		// An empty body can be assigned to any class, following the getBody rule that it comes
		// back as null.
		if (_hasBody() == false) return true;
		
		// a map body can only be assigned to Map or Object
		return c == Map.class 
		    || c == Object.class 
		    ;
	}
}
