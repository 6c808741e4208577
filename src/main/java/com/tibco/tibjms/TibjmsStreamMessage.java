package com.tibco.tibjms;

import java.io.EOFException;
import java.io.Serializable;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

/**
 * 
 * TIB/Jms implementation of a StreamMessage
 * 
 */
public class TibjmsStreamMessage extends TibjmsMessage
								 implements StreamMessage, Serializable, Cloneable, TibjmsxConst
{
    private static final long serialVersionUID = 7017371183043433845L;
    Vector				_elements = null;	// this is the big chunk that may
											// get sent over network

	transient int			_position = 0;
	transient byte []		_byteValue = null;
	transient int			_bytePos = 0; 

	private boolean			_extmode = false;

	private static final String _RBP = "readBytes in progress";

	// --------------------------------------------------------------
	//
	//	body manipulation method
	//
	// --------------------------------------------------------------

	final boolean _hasBody()
                throws JMSException
    {
	if (!_bodyLifted)
		_liftBody();

	if (null == _elements) { return false; }
	return (_elements.size() > 0);
    }

    final boolean writeBody(TibjmsxStream os, boolean compress)
                throws JMSException
    {
	if (!_bodyLifted) { _liftBody(); }

	if (null == _elements) { return false; }

	if (_elements.size() == 0) { return false; }

	TibjmsxStream w;

	// When compressing, elements are encoded into a scratch stream so the whole body can be
	// compressed at once. The scratch stream shares the target's string encoding.
	if (compress)
	    w = new TibjmsxStream(128);
	else
	    w = os;

	w.encoding = os.encoding;

	for (int i=0; i<_elements.size(); i++) {
	    // Each element is written with its type tag so readBody can rebuild the same sequence of
	    // objects.
	    w.writeObject(_elements.elementAt(i), 255, true);
	}

	if (compress) {
		// True means the compressed form was written. Otherwise the uncompressed bytes are written
		// and the method returns false, which is also its result when not compressing or when the
		// body is empty.
		if (os.writeCompressed(_session,
                                w.buffer, 0, w.curpos) ) {
	            return true;
                    }
                else
                    os.write(w.buffer, 0, w.curpos);
	    }

	return false;
    }

    final void readBody(TibjmsxStream is, boolean uncompress)
                throws EOFException, JMSException
    {
	int sz = is.readInt();
	int savecurpos = is.curpos;

	if (_elements == null)
	    _elements = new Vector();
	else
	    _elements.clear();

	if (sz > 0) {
	    if (!uncompress) {
		// Elements are decoded until exactly sz bytes past the length prefix have been consumed.
		// An element that runs past that boundary is caught by the check below.
		while(is.curpos < savecurpos+sz)
		    _elements.addElement(is.readObject());

		if (is.curpos != savecurpos+sz) {
		    throw new JMSException("Corrupted StreamMessage body");
		}
	    } else {
		// In a compressed body the inflated buffer holds the elements. A null result leaves the
		// body empty.
		byte[] inflated = is.readCompressed();
		if (inflated != null) {
		    TibjmsxStream uis = new TibjmsxStream(inflated, 0, inflated.length);
		    uis.encoding = is.encoding;

		    while(uis.curpos<uis.buflen)
			_elements.addElement(uis.readObject());

		    if (uis.curpos != uis.buflen) {
			throw new JMSException("Corrupted MapMessage body");
		    }
		}
	    }
	}
	// A received body is read-only and starts at the first field, as the stream-message contract
	// requires.
	_readState = true;
	_position = 0;
    }

    void _setBodyWriteable()
	    throws JMSException
    {
	_check();
	// The cursor is placed after the last element, so later writes append to the existing fields.
	_position = _elements.size();
	_byteValue = null;
	_bytePos = 0;
	_readState = false;
    }

	// --------------------------------------------------------------
	//
	//	construction
	//
	// --------------------------------------------------------------

    TibjmsStreamMessage()
    {
	super(2);
	_position = 0;
	_readState = false;
	_byteValue = null;
	_bytePos = 0;
    }

    TibjmsStreamMessage(TibjmsSession session)
    {
	super(session, 2);
	_position = 0;
	_readState = false;
	_byteValue = null;
	_bytePos = 0;
    }

    TibjmsStreamMessage(byte[] bytemsg, int lazyLift)
	    	throws JMSException
    {
	super(2);
	_read(bytemsg, lazyLift);
	_readState = true;
	_position = 0;
    }

	// --------------------------------------------------------------
	//
	//	Property methods
	//
	// --------------------------------------------------------------

	/**
	 * Resets the message, ignoring any error.
	 */
	void resetMessageAfterOnMessageException()
	{
		try {
			reset();
		}
		catch(Exception e) {
			// do nothing
		}
	}

	/** Clones the message.
	 * @return the cloned message
	 */
	public Object clone()
	{
		// The copy gets its own elements vector. Byte arrays are given fresh copies, so changing
		// the clone's arrays leaves this message's arrays untouched. Other elements are shared
		// by reference.
		TibjmsStreamMessage ret = (TibjmsStreamMessage)super.clone();

		if (ret == null)
			return ret;

		if (this._elements != null) {
		    ret._elements = new Vector();
		    for (int i=0; i<_elements.size(); i++) {
			Object o = _elements.elementAt(i);
			Object n = o;

			if (o != null && o instanceof byte[]) {
			    byte[] b = (byte[])o;
			    n = new byte[b.length];
			    if (b.length > 0) {
				System.arraycopy(b, 0, n, 0, b.length);
				    }
			    }

			ret._elements.addElement(n);
		    }
	        }

		return ret;
	}

	private final void _check()
		throws JMSException
	{
	// The body is decoded lazily on first access. A message that has never held any field gets an
	// empty vector, so callers never see a null _elements.
	if (!_bodyLifted) { _liftBody(); }
	if (_elements==null) { _elements = new Vector(); }
	}

	/**
	 * @return number of fields
	 * @exception JMSException
	 */
	public int		getFieldCount()
	    	throws JMSException
	{
		_check();
		return _elements.size();
	}

	// --------------------------------------------------------------
	//
	//	stream methods
	//
	// --------------------------------------------------------------

	/** Reads a <CODE>boolean</CODE> value from the stream message.
	 * <P>The <CODE>readBoolean</CODE> method can read a boolean value that has
	 * been written as a String or as a boolean. */
	public boolean 		readBoolean()
	    	throws JMSException
	{
		if (_readState == false)
			throw new MessageNotReadableException("Message not readable");
		// While a readBytes field is only partly consumed, every other read is refused. This stops
		// the cursor from skipping the rest of that byte array.
		if (_byteValue != null)
			throw new MessageFormatException(_RBP);
		_check();
		if (_position >= _elements.size())
			throw new MessageEOFException("End of message stream");

		Object val = _elements.elementAt(_position);
		boolean ret = asBoolean(val, null);
		_position++;
		return ret;
	}

 	/** Reads a byte value from the stream message.*/
	public byte			readByte()
	    	throws JMSException
	{
		if (_readState == false)
			throw new MessageNotReadableException("Message not readable");
		if (_byteValue != null)
			throw new MessageFormatException(_RBP);
		_check();
		if (_position >= _elements.size())
			throw new MessageEOFException("End of message stream");

		Object val = _elements.elementAt(_position);
		byte ret = asByte(val, null);
		_position++;
		return ret;
	}

	/** Reads a 16-bit signed integer from the stream message.*/
	public short		readShort()
	    	throws JMSException
	{
		if (_readState == false)
			throw new MessageNotReadableException("Message not readable");
		if (_byteValue != null)
			throw new MessageFormatException(_RBP);
		_check();
		if (_position >= _elements.size())
			throw new MessageEOFException("End of message stream");

		Object val = _elements.elementAt(_position);
		short ret = asShort(val, null);
		_position++;
		return ret;
	}

	/** Reads a Unicode character value from the stream message.*/
	public char			readChar()
	    	throws JMSException
	{
		if (_readState == false)
			throw new MessageNotReadableException("Message not readable");
		if (_byteValue != null)
			throw new MessageFormatException(_RBP);
		_check();
		if (_position >= _elements.size())
			throw new MessageEOFException("End of message stream");

		Object val = _elements.elementAt(_position);
		char ret = asChar(val, null);
		_position++;
		return ret;
	}

	/** Reads a 32-bit integer from the stream message.*/
	public int			readInt()
	    	throws JMSException
	{
		if (_readState == false)
			throw new MessageNotReadableException("Message not readable");
		if (_byteValue != null)
			throw new MessageFormatException(_RBP);
		_check();
		if (_position >= _elements.size())
			throw new MessageEOFException("End of message stream");

		Object val = _elements.elementAt(_position);
		int ret = asInteger(val, null);
		_position++;
		return ret;
	}

	/** Reads a 64-bit integer from the stream message.*/
	public long			readLong()
	    	throws JMSException
	{
		if (_readState == false)
			throw new MessageNotReadableException("Message not readable");
		if (_byteValue != null)
			throw new MessageFormatException(_RBP);
		_check();
		if (_position >= _elements.size())
			throw new MessageEOFException("End of message stream");

		Object val = _elements.elementAt(_position);
		long ret = asLong(val, null);
		_position++;
		return ret;
	}

	/** Reads a <CODE>float</CODE> value from the stream message.*/
	public float		readFloat()
	    	throws JMSException
	{
		if (_readState == false)
			throw new MessageNotReadableException("Message not readable");
		if (_byteValue != null)
			throw new MessageFormatException(_RBP);
		_check();
		if (_position >= _elements.size())
			throw new MessageEOFException("End of message stream");

		Object val = _elements.elementAt(_position);
		float ret = asFloat(val, null);
		_position++;
		return ret;
	}

	/** Reads a <CODE>double</CODE> value from the stream message.*/
	public double		readDouble()
	    	throws JMSException
	{
		if (_readState == false)
			throw new MessageNotReadableException("Message not readable");
		if (_byteValue != null)
			throw new MessageFormatException(_RBP);
		_check();
		if (_position >= _elements.size())
			throw new MessageEOFException("End of message stream");

		Object val = _elements.elementAt(_position);
		double ret = asDouble(val, null);
		_position++;
		return ret;
	}

	/** Reads a string value from the stream message.*/
	public String		readString()
	    	throws JMSException
	{
		if (_readState == false)
			throw new MessageNotReadableException("Message not readable");
		if (_byteValue != null)
			throw new MessageFormatException(_RBP);
		_check();
		if (_position >= _elements.size())
			throw new MessageEOFException("End of message stream");

		Object val = _elements.elementAt(_position);
		String ret = asString(val, null);
		_position++;
		return ret;
	}

	/** Reads a byte array field from the stream message into the specified
	 * byte array.
	 *
	 * <P>Once the first <CODE>readBytes(byte[])</CODE> call on a <CODE>byte[]</CODE>
	 * field value has been done, the next call of <CODE>readBytes(byte[])</CODE>
	 *  returns the next field in the stream until the end of the stream is
	 *  reached when -1 is returned. This is similar to the way
	 *  a <CODE>java.io.InputStream</CODE> returns the bytes of a stream.<br>
	 * <br>
	 * @param value the buffer into which the data is read.
	 * @return the number of bytes read (filled in the buffer), or -1
	 *   if no input bytes remain
	 */
	public int		readBytes(byte[] value)
	    	throws JMSException
	{
		if (_readState == false)
			throw new MessageNotReadableException("Message not readable");

		_check();
		if (_position >= _elements.size())
			throw new MessageEOFException("End of message stream");

		// The null check comes after the EOF check, so reading past the end with a null buffer
		// raises MessageEOFException rather than NullPointerException.
		if (value == null)
			throw new NullPointerException("null parameter");

		if (_byteValue == null) {
			// The field is converted once and kept in _byteValue, which holds the array across
			// calls until it is fully consumed.
			_byteValue = asBytes(_elements.elementAt(_position), null, false);
			_bytePos = 0;
			}
		// A null field yields -1 and is consumed at once, so no partial-read state is left behind.
		if (_byteValue == null) {
			_position++;
			return -1;
			}

		// An empty array field is consumed in one call that returns 0, not -1. This keeps a
		// zero-length field apart from a null one.
		if (_byteValue.length == 0) {
			_byteValue = null;
			_position++;
			return 0;
			}

		int blen = value.length;
		int avail = _byteValue.length - _bytePos;

		// This is reached when the previous call filled the buffer exactly and so left the field
		// open. This call then closes the field and reports -1.
		if (avail <= 0) {
			_byteValue = null;
			_position++;
			return -1;
			}
		// The copy length is the smaller of the caller's buffer and the bytes left in the field,
		// so with a 10-byte field and a 4-byte buffer successive calls return 4, 4, 2 and then -1.
		int tocopy = (blen<=avail) ? blen : avail;

		System.arraycopy(_byteValue, _bytePos, value, 0, tocopy);
		_bytePos += tocopy;

		// A short copy means the field is used up, so the cursor moves on and the next call starts
		// the following field. A field whose length is an exact multiple of the buffer instead
		// ends with one more call that finds no bytes left and returns -1.
		if (tocopy < blen) {
			_byteValue = null;
			_position++;
			}
		return tocopy;	
	}

	/** Reads an object field from the stream message.
	 *
	 *	<P>The <CODE>readObject</CODE> method can be used to return a Java
	 *	primitive value or a String. */
	public Object		readObject()
	    	throws JMSException
	{
		if (_readState == false)
			throw new MessageNotReadableException("Message not readable");
		if (_byteValue != null)
			throw new MessageFormatException(_RBP);
		_check();
		if (_position >= _elements.size())
			throw new MessageEOFException("End of message stream");

		Object ret = _elements.elementAt(_position);
		_position++;
		// Byte array fields are returned through asBytes, as in readBytes, while every other value
		// is returned as stored.
		if (ret != null && ret instanceof byte[])
			return asBytes(ret, null, true);
		else
			return ret;
	}

	/** Writes a boolean value into the stream message.
	 *
	 *	<P>The <CODE>writeBoolean</CODE> method is used to write a boolean
	 *	value into the stream message. The value <CODE>true</CODE> is
	 *	written as the value <CODE>(boolean)true</CODE>; the value <CODE>false</CODE>
	 *	is written as the value <CODE>(boolean)false</CODE>.*/
	public void			writeBoolean(boolean value)
	    	throws JMSException
	{
		if (_readState == true)
			throw new MessageNotWriteableException("Message not writeable");
		_check();
		_elements.addElement(value ? Boolean.TRUE : Boolean.FALSE);
	}

	/** Writes a byte value into the stream message.*/
	public void			writeByte(byte value)
	    	throws JMSException
	{
		if (_readState == true)
			throw new MessageNotWriteableException("Message not writeable");
		_check();
		_elements.addElement(new Byte(value));
	}

	/** Writes a short value into the stream message.*/
	public void			writeShort(short value)
	    	throws JMSException
	{
		if (_readState == true)
			throw new MessageNotWriteableException("Message not writeable");
		_check();
		_elements.addElement(new Short(value));
	}

	/** Writes a char value into the stream message.*/
	public void			writeChar(char value)
	    	throws JMSException
	{
		if (_readState == true)
			throw new MessageNotWriteableException("Message not writeable");
		_check();
		_elements.addElement(new Character(value));
	}

	/** Writes an int value into the stream message.*/
	public void			writeInt(int value)
	    	throws JMSException
	{
		if (_readState == true)
			throw new MessageNotWriteableException("Message not writeable");
		_check();
		_elements.addElement(new Integer(value));
	}

	/** Writes a long value into the stream message.*/
	public void			writeLong(long value)
	    	throws JMSException
	{
		if (_readState == true)
			throw new MessageNotWriteableException("Message not writeable");
		_check();
		_elements.addElement(new Long(value));
	}

	/** Writes a float value into the stream message.*/
	public void			writeFloat(float value)
	    	throws JMSException
	{
		if (_readState == true)
			throw new MessageNotWriteableException("Message not writeable");
		_check();
		_elements.addElement(new Float(value));
	}

	/** Writes a double value into the stream message.*/
	public void			writeDouble(double value)
	    	throws JMSException
	{
		if (_readState == true)
			throw new MessageNotWriteableException("Message not writeable");
		_check();
		_elements.addElement(new Double(value));
	}

	/** Writes a string value into the stream message.*/
	public void			writeString(String value)
	    	throws JMSException
	{
		if (_readState == true)
			throw new MessageNotWriteableException("Message not writeable");
		_check();
		_elements.addElement(value);
	}

	/** Writes a byte array field into the stream message.
	 *
	 * <P>The byte array x is written by value, so the caller can modify
	 * 	   the array after 	this method returns.
	 *
	 * @param value the byte array value to be written
	 * */
	public void			writeBytes(byte[] value)
	    throws JMSException
	{
		if (_readState == true)
			throw new MessageNotWriteableException("Message not writeable");
		_check();
		_elements.addElement(_copyBytes(value));
	}

	/** Writes a portion of a byte array as a byte array field into the
	 * stream message.
	 *
	 *	<P>The portion of the byte  x variable is copied into new byte
	 * 	array instance, so the caller can modify the byte array after
	 * this call returns.
	 *
	 * @param value the byte array value to be written
	 * @param offset the initial offset within the byte array
	 * @param length the number of the bytes to use
	 * */
	public void			writeBytes(byte[] value, int offset, int length)
	    throws JMSException
	{
		if (_readState == true)
			throw new MessageNotWriteableException("Message not writeable");
		_check();

		// JDK MessageFormat not specific as to which exceptions to throw
		// in the nulls and offsets
		if (value == null)
			throw new NullPointerException();

		// The last term catches offset + length overflowing int. For example, offset 1 with length
		// Integer.MAX_VALUE wraps to a negative value and is rejected.
		if ((offset < 0) || (offset > value.length) || (length < 0) ||
			(offset + length > value.length) || (offset + length < 0))
			throw new IndexOutOfBoundsException();

		if (length == 0)
			_elements.addElement(new byte[0]); // no copy
		else {
			byte[] val = new byte[length];
			System.arraycopy(value, offset, val, 0, length);
			_elements.addElement(val);
			}
	}

	/** Writes a Java object into the stream message.
	 *
	 *	<P>Note that this method only works for the objectified primitive
	 *	object types (<CODE> Integer</CODE>, <CODE>Double</CODE>, e
	 * etc),
	 *	and <CODE>String</CODE> object. */
	public void			writeObject(Object value)
	    	throws JMSException
	{
	if (_readState) {
		throw new MessageNotWriteableException("Message not writeable");
	}
	_check();
	// Types outside the standard set are accepted only once the JMS_TIBCO_MSG_EXT property is
	// present. Once seen, the flag stays set and is not re-checked. Even then the value must map
	// to a known extended type.
	if (value!=null && getFieldType(value)== 255){
		if (!_extmode) {
			_extmode = propertyExists("JMS_TIBCO_MSG_EXT");
	    		if (!_extmode) {
				throw new MessageFormatException("Invalid value of class "+
				value.getClass().getName());
			}
		    }
	    if (getExtendedType(value) == 255)
			throw new MessageFormatException("Invalid value of class "+
				value.getClass().getName());
	    }
	// Byte arrays are stored as copies, so changes the caller makes to the array afterwards do not
	// alter the message.
	if (value instanceof byte[])
		_elements.addElement(_copyBytes((byte[])value));
	else
		_elements.addElement(value);
	}

	/** Puts the message body in read-only mode and repositions the stream to
	 * the beginning. */
	public void			reset()
	    	throws JMSException
	{
		// reset keeps every field and only rewinds to the start, and it drops any readBytes that
		// was in progress.
		_check();
		_readState = true;
		_position = 0;
		_byteValue = null;
		_bytePos = 0;
	}

	/** Clears the message body.
	 * <P>The message's header values and property entries are not cleared.*/
	public void			clearBody()
	    	throws JMSException
	{
		super.clearBody();
		// The body is emptied in place, and the stream returns to write mode at position 0.
		if (_elements == null)
			_elements = new Vector();
		_elements.removeAllElements();
		_readState = false;
		_position = 0;
		_byteValue = null;
		_bytePos = 0;
	}

	/** For debugging. */
	public String toString()
	{
		try  {
			if (_bodyLifted == false)
				_liftBody();
			}
		catch (JMSException e)  {
			return "JMSException occurred while converting message into string: " + e.getMessage();
			}

		String ret = "StreamMessage={";
		ret += super.toString();
		ret += " Fields={"+_fieldsToString()+" } }";
		return ret;
	}

	// --------------------------------------------------------------
	//
	//	local
	//
	// --------------------------------------------------------------

	String	_fieldsToString()
	{
		try  {
			if (_bodyLifted == false)
				_liftBody();
			}
		catch (JMSException e)  {
			return "JMSException occurred while converting message into string: " + e.getMessage();
			}

		String ret = "";
		if (_elements == null || _elements.size() == 0)
			return ret;

		for (int i=0; i<_elements.size(); i++)  {
			ret += " {";
			ret += _toTypedString(_elements.elementAt(i));
			ret += '}';
			}

		return ret;
	}

	/**
	 * A stream message body cannot be converted to any class. A null class is reported as
	 * IllegalArgumentException and any other class as MessageFormatException.
	 */
	public <T> T getBody(Class<T> c) throws JMSException {
		if (c == null) {
			throw new java.lang.IllegalArgumentException("null class");
			}
		else
			throw new javax.jms.MessageFormatException("StreamMessages are not supported.");
	}

	/**
	 * No class can receive this body, so the answer is always false for any non-null class.
	 */
	public boolean isBodyAssignableTo(java.lang.Class c) throws JMSException {
		if (c == null) {
			throw new java.lang.IllegalArgumentException("null class");
		}
		return false;
	}
}
