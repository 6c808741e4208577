package com.tibco.tibjms;

import java.io.EOFException;
import java.io.Serializable;
import java.io.UTFDataFormatException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * An internal implementation of BytesMessage that
 * transfers a simple byte array.
 * 
 * @see     javax.jms.BytesMessage
 */
public class TibjmsBytesMessage extends TibjmsMessage
                                implements BytesMessage, Serializable, Cloneable, TibjmsxConst
{
   private static final long serialVersionUID = -8522940922962349119L;

   //internal reference to the common TibjmsxStream
   TibjmsxStream           _stream = null;

   /**
    * Reports whether the message carries any bytes. It is used by isBodyAssignableTo and getBody,
    * where an empty or absent body counts as assignable to any type.
    */
   final boolean _hasBody() throws JMSException
   {
       int len;

       if (!_bodyLifted)
           _liftBody();
       if (_stream == null)
           return false;
       // The write and read modes keep the body length in different fields. While writing, curpos
       // counts the bytes written. After reset or readBody, buflen holds the body size and curpos
       // is only the read cursor.
       if (!_readState)
           len = _stream.curpos;
       else
           len = _stream.buflen;

       return (len > 0);
   }
	
	final boolean writeBody(TibjmsxStream stm, boolean compress) throws JMSException
	{
		int		len;

		if (!_bodyLifted)
			_liftBody();

		// A null stream is written as the varlong -1, which readBody maps back to a null stream.
		if (_stream == null) {
			stm.writeVarLong(-1L);
			return false;
		}

		if (!_readState)
			len = _stream.curpos;
		else
			len = _stream.buflen;

		// A compressed write returns true so the caller knows the body went out compressed. If
		// compression is not taken, or the body is empty, the method falls through to the plain
		// write and returns false.
		if (compress) {
			// if stream data can be compressed,
			// we don't write body
			if (len > 0 && stm.writeCompressed(_session, _stream.buffer, 0, len))
				return true;
		}
		// This uses the same mode-dependent length, so a message still in write mode sends only
		// the bytes written so far.
		stm.writeBytes(_stream.buffer,0,len);
		return false;
	}
	
	/**
	 * Decodes a body written by writeBody. Whether the body is compressed is passed in by the
	 * caller and is not read from the data. The message is always left in read mode with the
	 * cursor at 0.
	 */
	final void readBody(TibjmsxStream stm, boolean compressed) throws EOFException, JMSException
	{
		byte[] arr;
		long			len;
		int				arrlen, lpos;

		// The size prefix is read first, so the framing check at the end can measure from the
		// position after it.
		arrlen = stm.readInt();
		lpos = stm.curpos;

		if (!compressed) {
			len = stm.readVarLong();
			// A length of -1 is the marker for "no body" that writeBody emits when _stream is
			// null, so the two must stay in step. The value 0 gives an empty but present stream.
			if (len == -1L)
				_stream = null;
			else
				_stream = new TibjmsxStream((int)len);
			
			// A zero-length body skips the copy. The cast to int assumes the varlong fits in an
			// int.
			if (len > 0L) {
				stm.readFully(_stream.buffer,0,(int)len);
			}
		}
		else {
			arr = stm.readCompressed();
			if (arr == null)
				_stream = null;
			else
				_stream = new TibjmsxStream(arr, 0, arr.length);
		}

		// Received messages are read-only until clearBody or _setBodyWriteable is called.
		_readState = true;
		if (_stream != null)
			_stream.curpos = 0;
		// The body is framed by a leading int holding its size in bytes, and lpos marks where that
		// framed region starts. After decoding, the cursor must sit exactly arrlen bytes past
		// lpos. Any mismatch, from a short or overlong varlong length or from compressed data, is
		// reported as corruption rather than left to leave the outer stream misaligned.
		if (stm.curpos != lpos+arrlen) {
			throw new JMSException("Corrupted BytesMessage body");
		}
	}
	
    @Override
    void _setBodyWriteable() throws JMSException
    {
        // A message without a body gets a fresh 128-byte buffer in write mode.
        if (_stream == null) {
            _stream = new TibjmsxStream(128);
            _stream.startWriting();
        }
        else if (_readState) {
            // Turn a read-mode stream back into write mode by appending after the existing body.
            // Before this line buflen marks the end of the data, so it becomes the write cursor.
            // For example, a 40-byte body read back gets curpos 40, and buflen is widened to the
            // full buffer capacity.
            _stream.curpos = _stream.buflen;
            _stream.buflen = _stream.buffer.length;
        }
        // This is cleared last, so every branch ends in write mode.
        _readState	= false;
    }


    /**
     * Constructs internal bytes message.
     */
    TibjmsBytesMessage() {
    	super(1);
        _stream = new TibjmsxStream(128);
        _readState = false;
    }

    /**
     * Constructs internal bytes message on the provided Tibjms session
     */
    TibjmsBytesMessage(TibjmsSession s) {
    	super(s, 1);
        _stream = new TibjmsxStream(128);
        _readState = false;
    }
    
    /**
     * Constructs internal bytes message from the serialized bytes.
     */
    TibjmsBytesMessage(byte []arr, int lazyLift) throws JMSException
    {
    	super(1);
        // The body state is set by _read from the serialized bytes, not by the constructor.
        _read(arr, lazyLift);
    }

    /**
     * Resets message state bit if body exception occurred in onMessage
     */
    void resetMessageAfterOnMessageException()
    {
    	// Any failure while rewinding is swallowed, because this runs after an onMessage exception
    	// has already been raised.
    	try
    	{
            reset();
    	}
    	catch (Exception e) {}
    }

    /**
     * Gets the number of bytes of the message body.
     * 
     * Warning: in case of having a large message body,
     * calculating the body length can have adverse performance
     * implications, because the body will be lifted to determine
     * the length.
     *
     * @return the number of bytes in the message
     * 
     * @exception     JMSException
     * @exception     MessageNotReadableException
     */
    public long getBodyLength() throws JMSException
    {
        // The body length is only defined in read mode. A missing body reports 0.
        if (_readState) 
        {
        	if (!_bodyLifted)
        		_liftBody();
            return (_stream == null ? 0 : _stream.buflen);
        }
        else
        {
            throw new MessageNotReadableException("Message not readable");
        }
    }

    /**
     * Returns a copy of the message.
     * 
     * @return a copy of the message
     */
    public Object clone()
    {
        TibjmsBytesMessage msg = (TibjmsBytesMessage)super.clone();
        if (msg == null)
            return msg;
        // The stream is cloned separately, so the copy's cursor and buffer are independent of the
        // original's at the level of this stream clone.
        if (_stream != null)
            msg._stream = (TibjmsxStream)_stream.clone();
        return msg;
    }

    /**
     * Reads a <code>boolean</code> from the bytes message stream.
     *
     * @return      the <code>boolean</code> value read
     *
     * @exception   JMSException
     * @exception   MessageNotReadableException
     * @exception   MessageEOFException
     */
    public boolean readBoolean() throws JMSException
    {
        boolean     res = false;


        if (_readState)
        {
        	if (!_bodyLifted)
        		_liftBody();
            try
            {
                // A null stream means the message has no body, so any read is treated as end of
                // data.
                if (_stream != null)
                   res = _stream.readBoolean();
                else
                    throw new MessageEOFException("End of message stream");
            }
            catch (EOFException end)
            {
                throw new MessageEOFException("End of message stream");
            }
        }
        else
        {
            throw new MessageNotReadableException("Message not readable");
        }
        
        return res;
    }

    /**
     * Reads a signed 8-bit value from the bytes message stream.
     *
     * @return      the next byte from the bytes message stream as a
     *              signed 8-bit <code>byte</code>
     *
     * @exception   JMSException
     * @exception   MessageNotReadableException
     * @exception   MessageEOFException
     */
    public byte readByte() throws JMSException
    {
        byte            res = 0;


        if (_readState)
        {
        	if (!_bodyLifted)
        		_liftBody();
            try
            {
                if (_stream != null)
                   res = _stream.readByte();
                else
                    throw new MessageEOFException("End of message stream");
            }
            catch (EOFException end)
            {
                throw new MessageEOFException("End of message stream");
            }
        }
        else
        {
            throw new MessageNotReadableException("Message not readable");
        }
        
        return res;
    }

    /**
     * Reads an unsigned 8-bit number from the bytes message stream.
     *
     * @return      the next byte from the bytes message stream, 
     *              interpreted as an unsigned 8-bit number
     *
     * @exception   JMSException
     * @exception   MessageNotReadableException
     * @exception   MessageEOFException
     */
    public int readUnsignedByte() throws JMSException
    {
        int             res = 0;


        if (_readState)
        {
        	if (!_bodyLifted)
        		_liftBody();
            try
            {
                if (_stream != null)
                {
                    res = _stream.readUnsignedByte();
                }
                else
                    throw new MessageEOFException("End of message stream");
            }
            catch (EOFException end)
            {
                throw new MessageEOFException("End of message stream");
            }
        }
        else
        {
            throw new MessageNotReadableException("Message not readable");
        }
        
        return res;
    }

    /**
     * Reads a signed 16-bit number from the bytes message stream.
     *
     * @return      the next two bytes from the bytes message stream, 
     *              interpreted as a signed 16-bit number
     *
     * @exception   JMSException
     * @exception   MessageNotReadableException
     * @exception   MessageEOFException
     */
    public short readShort() throws JMSException
    {
        short           res = 0;


        if (_readState)
        {
        	if (!_bodyLifted)
        		_liftBody();
            try
            {
                if (_stream != null)
                {
                    res = _stream.readShort();
                }
                else
                    throw new MessageEOFException("End of message stream");
            }
            catch (EOFException end)
            {
                throw new MessageEOFException("End of message stream");
            }
        }
        else
        {
            throw new MessageNotReadableException("Message not readable");
        }
        
        return res;
    }

    /**
     * Reads an unsigned 16-bit number from the bytes message stream.
     *
     * @return      the next two bytes from the bytes message stream, 
     *              interpreted as an unsigned 16-bit integer
     *
     * @exception   JMSException
     * @exception   MessageNotReadableException
     * @exception   MessageEOFException
     */
    public int readUnsignedShort() throws JMSException
    {
        int             res = 0;


        if (_readState)
        {
        	if (!_bodyLifted)
        		_liftBody();
            try
            {
                if (_stream != null)
                {
                    // This masks the signed short back to 0..65535. For example, bytes FF FE give
                    // -2 from readShort, which becomes 65534 here.
                    res = _stream.readShort()&0xFFFF;
                }
                else
                    throw new MessageEOFException("End of message stream");
            }
            catch (EOFException end)
            {
                throw new MessageEOFException("End of message stream");
            }
        }
        else
        {
            throw new MessageNotReadableException("Message not readable");
        }
        
        return res;
    }

    /**
     * Reads a Unicode character value from the bytes the stream.
     *
     * @return      a Unicode character from the bytes message stream
     *
     * @exception   JMSException
     * @exception   MessageNotReadableException
     * @exception   MessageEOFException
     */
    public char readChar() throws JMSException
    {
        char            res = 0;

        if (_readState)
        {
        	if (!_bodyLifted)
        		_liftBody();
            try
            {
                if (_stream != null)
                {
                    res = _stream.readChar();
                }
                else
                    throw new MessageEOFException("End of message stream");
            }
            catch (EOFException end)
            {
                throw new MessageEOFException("End of message stream");
            }
        }
        else
        {
            throw new MessageNotReadableException("Message not readable");
        }
        
        return res;
    }

    /**
     * Reads a signed 32-bit integer from the bytes message stream.
     *
     * @return      the next four bytes from the bytes message stream, 
     *              interpreted as an <code>int</code>
     *
     * @exception   JMSException
     * @exception   MessageNotReadableException
     * @exception   MessageEOFException
     */
    public int readInt() throws JMSException
    {
        int             res = 0;


        if (_readState)
        {
        	if (!_bodyLifted)
        		_liftBody();
            try
            {
                if (_stream != null)
                {
                    res = _stream.readInt();
                }
                else
                    throw new MessageEOFException("End of message stream");
            }
            catch (EOFException end)
            {
                throw new MessageEOFException("End of message stream");
            }
        }
        else
        {
            throw new MessageNotReadableException("Message not readable");
        }
        
        return res;
    }

    /**
     * Reads a signed 64-bit integer from the bytes message stream.
     *
     * @return      the next eight bytes from the bytes message stream, 
     *              interpreted as a <code>long</code>
     *
     * @exception   JMSException
     * @exception   MessageNotReadableException
     * @exception   MessageEOFException
     */
    public long readLong() throws JMSException
    {
        long            res = 0;


        if (_readState)
        {
        	if (!_bodyLifted)
        		_liftBody();
            try
            {
                if (_stream != null)
                {
                    res = _stream.readLong();
                }
                else
                    throw new MessageEOFException("End of message stream");
            }
            catch (EOFException end)
            {
                throw new MessageEOFException("End of message stream");
            }
        }
        else
        {
            throw new MessageNotReadableException("Message not readable");
        }
        
        return res;
    }

    /**
     * Reads a <code>float</code> from the bytes message stream.
     *
     * @return      a <code>float</code> value from the bytes message stream
     *
     * @exception   JMSException
     * @exception   MessageNotReadableException
     * @exception   MessageEOFException
     */
    public float readFloat() throws JMSException
    {
        float           res = 0.0f;


        if (_readState)
        {
        	if (!_bodyLifted)
        		_liftBody();
            try
            {
                if (_stream != null)
                {
                    res = _stream.readFloat();
                }
                else
                    throw new MessageEOFException("End of message stream");
            }
            catch (EOFException end)
            {
                throw new MessageEOFException("End of message stream");
            }
        }
        else
        {
            throw new MessageNotReadableException("Message not readable");
        }
        
        return res;
    }

    /**
     * Reads a <code>double</code> from the bytes message stream.
     *
     * @return      a <code>double</code> value from the bytes message stream
     *
     * @exception   JMSException
     * @exception   MessageNotReadableException
     * @exception   MessageEOFException
     */
    public double readDouble() throws JMSException
    {
        double          res = 0.0;


        if (_readState)
        {
        	if (!_bodyLifted)
        		_liftBody();
            try
            {
                if (_stream != null)
                {
                    res = _stream.readDouble();
                }
                else
                    throw new MessageEOFException("End of message stream");
            }
            catch (EOFException end)
            {
                throw new MessageEOFException("End of message stream");
            }
        }
        else
        {
            throw new MessageNotReadableException("Message not readable");
        }
        
        return res;
    }

    /**
     * Reads a string that has been encoded using UTF-8 stream format.
     *
     * @return      a Unicode string from the bytes message stream
     *
     * @exception   JMSException
     * @exception   MessageNotReadableException
     * @exception   MessageEOFException
     */
    public String readUTF() throws JMSException
    {
        String          res;


        if (_readState)
        {
        	if (!_bodyLifted)
        		_liftBody();
            if (_stream != null)
            {
                try
                {
                    // A malformed UTF encoding maps to MessageFormatException, while running out
                    // of data maps to MessageEOFException.
                    res = _stream.readUTF();
                }
                catch (EOFException ee)
                {
                    throw new MessageEOFException("End of message stream");
                }
                catch (UTFDataFormatException ee)
                {
                    throw new MessageFormatException("Invalid UTF data");
                }
            }
            else
            {
                throw new MessageEOFException("End of message stream");
            }
        }
        else
        {
            throw new MessageNotReadableException("Message not readable");
        }
        
        return res;
    }

    /**
     * Reads a byte array from the bytes message stream. 
     *
     * @param		value - the buffer into which the data is read.
     *
     * @return		the total number of bytes read into the buffer, or
     * 		        -1 if there is no more data because the end of the
     *	 	        stream has been reached
     *
     * @exception   JMSException
     * @exception   MessageNotReadableException
     */
    public int readBytes(byte []value) throws JMSException
    {
        // The null check runs before the mode check, so a null buffer fails even on a write-mode
        // message.
        if (value == null)
            throw new NullPointerException();

        if (_readState)
        {
        	if (!_bodyLifted)
        		_liftBody();
            return _readBytes(value, value.length);
        }
        else
        {
            throw new MessageNotReadableException("Message not readable");
        }
    }

    /**
     * Reads a portion of the bytes message stream.
     *
     * @param		value - the buffer into which the data is read.
     * @param		len - the number of bytes to read.
     *
     * @return		the total number of bytes read into the buffer, or
     * 		        -1 if there is no more data because the end of the
     *	 	        stream has been reached
     *
     * @exception   JMSException
     * @exception   MessageNotReadableException
     */
    public int readBytes(byte []value, int len) throws JMSException
    {
        if (value == null)
            throw new NullPointerException();

        // len may equal value.length. Anything outside 0..value.length fails before the mode is
        // checked.
        if ((len < 0) || (len > value.length))
            throw new IndexOutOfBoundsException();

        if (_readState)
        {
        	if (!_bodyLifted)
        		_liftBody();
            return _readBytes(value, len);
        }
        else
        {
            throw new MessageNotReadableException("Message not readable");
        }
    }

    /**
     * Copies up to len bytes from the read cursor into value starting at index 0, and advances the
     * cursor. It returns the count copied, or -1 at end or when there is no body. A zero len
     * returns 0 even at end of data.
     */
    private int _readBytes(byte []value, int len) throws JMSException
    {
        int             count, left;

        if (!_bodyLifted)
            _liftBody();

        if (len == 0)
            return 0;

        if (_stream == null)
            return -1;

        // In read mode buflen is the body length, so left is the number of unread bytes.
        left = _stream.buflen-_stream.curpos;
        if (left <= 0)
            return -1;

        // Short reads are allowed. For example, 5 bytes left and len 8 copies 5 and returns 5,
        // then the next call returns -1.
        count = (left >= len) ? len : left;
        System.arraycopy(_stream.buffer, _stream.curpos, value, 0, count);
        _stream.curpos += count;

        return count;
    }

    /**
     * Writes a <code>boolean</code> to the bytes message stream as a 
     * 1-byte value.  The value <code>true</code> is written as the
     * value <code>(byte)1</code>; the value <code>false</code> is 
     * written as the value <code>(byte)0</code>.
     *
     * @param		value - the <code>boolean</code> value to be written
     *
     * @exception   JMSException
     * @exception   MessageNotWriteableException
     */
    public void writeBoolean(boolean value) throws JMSException
    {
        if (!_readState)
        {
            // In write mode _stream is set by the constructors, _setBodyWriteable and clearBody. A
            // message built from serialized bytes with no body could still hold null here.
            _stream.writeBoolean(value);
        }
        else
        {
            throw new MessageNotWriteableException("Message not writeable");
        }
    }

    /**
     * Writes a <code>byte</code> to the bytes message stream as a
     * 1-byte value.
     *
     * @param		value - the <code>byte</code> value to be written
     *
     * @exception   JMSException
     * @exception   MessageNotWriteableException
     */
    public void writeByte(byte value) throws JMSException
    {
        if (!_readState)
        {
            _stream.writeByte(value);
        }
        else
        {
            throw new MessageNotWriteableException("Message not writeable");
        }
    }

    /**
     * Writes a <code>short</code> to the bytes message stream as two
     * bytes, high byte first.
     *
     * @param		value - the <code>short</code> to be written
     *
     * @exception   JMSException
     * @exception   MessageNotWriteableException
     */
    public void writeShort(short value) throws JMSException
    {
        if (!_readState)
        {
            _stream.writeShort(value);
        }
        else
        {
            throw new MessageNotWriteableException("Message not writeable");
        }
    }

    /**
     * Writes a <code>char</code> to the bytes message stream as a 
     * 2-byte value, high byte first.
     *
     * @param		value - the <code>char</code> value to be written
     *
     * @exception   JMSException
     * @exception   MessageNotWriteableException
     */
    public void writeChar(char value) throws JMSException
    {
        if (!_readState)
        {
            _stream.writeChar(value);
        }
        else
        {
            throw new MessageNotWriteableException("Message not writeable");
        }
    }

    /**
     * Write a <code>int</code> to the bytes message stream as 
     * four bytes, high byte first.
     *
     * @param		value - the <code>int</code> to be written
     *
     * @exception   JMSException
     * @exception   MessageNotWriteableException
     */
    public void writeInt(int value) throws JMSException
    {
        if (!_readState)
        {
            _stream.writeInt(value);
        }
        else
        {
            throw new MessageNotWriteableException("Message not writeable");
        }
    }

    /**
     * Writes a <code>long</code> to the bytes message stream as eight 
     * bytes, high byte first.
     *
     * @param		value - the <code>long</code> to be written
     *
     * @exception   JMSException
     * @exception   MessageNotWriteableException
     */
    public void writeLong(long value) throws JMSException
    {
        if (!_readState)
        {
            _stream.writeLong(value);
        }
        else
        {
            throw new MessageNotWriteableException("Message not writeable");
        }
    }

    /**
     * Writes a <code>float</code> to the bytes message stream as four
     * bytes.
     *
     * @param		value - the <code>float</code> value to be written
     *
     * @exception   JMSException
     * @exception   MessageNotWriteableException
     */
    public void writeFloat(float value) throws JMSException
    {
        if (!_readState)
        {
            _stream.writeFloat(value);
        }
        else
        {
            throw new MessageNotWriteableException("Message not writeable");
        }
    }

    /**
     * Writes a <code>double</code> to the bytes message stream as eight
     * bytes.
     *
     * @param		value - the <code>double</code> value to be written
     *
     * @exception   JMSException
     * @exception   MessageNotWriteableException
     */
    public void writeDouble(double value) throws JMSException
    {
        if (!_readState)
        {
            _stream.writeDouble(value);
        }
        else
        {
            throw new MessageNotWriteableException("Message not writeable");
        }
    }

    /**
     * Writes a string to the bytes message stream using UTF-8 encoding.
     *
     * @param		value - the <code>String</code> value to be written
     *
     * @exception   JMSException
     * @exception   MessageNotWriteableException
     */
    public void writeUTF(String value) throws JMSException
    {
        if (value == null)
            throw new NullPointerException();

        if (!_readState)
        {
            try
            {
                _stream.writeUTF(value);
            }
            catch (UTFDataFormatException uee)
            {
                // The stream rejects strings whose encoded form is too long, which surfaces as a
                // format error.
                throw new MessageFormatException("String is too long");
            }
        }
        else
        {
            throw new MessageNotWriteableException("Message not writeable");
        }
    }

    /**
     * Writes a byte array field to the stream.
     *
     * @param		value - the byte array to be written
     *
     * @exception   JMSException
     * @exception   MessageNotWriteableException
     */
    public void writeBytes(byte []value) throws JMSException
    {
        if (value == null)
            throw new NullPointerException();

        if (!_readState)
        {
            _stream.write(value);
        }
        else
        {
            throw new MessageNotWriteableException("Message not writeable");
        }
    }

    /**
     * Writes a portion of a byte array to the bytes message stream.
     *
     * @param		value - the byte array value to be written
     * @param		off - the initial offset within the byte array
     * @param		len - the number of bytes to use
     *
     * @exception   JMSException
     * @exception   MessageNotWriteableException
     */
    public void writeBytes(byte []value, int off, int len) throws JMSException
    {
        if (value == null)
            throw new NullPointerException();

        if (!_readState)
        {
            // The sum off+len < 0 catches int overflow. For example, off 10 and len
            // Integer.MAX_VALUE wrap negative and would otherwise pass the upper bound test.
            if (off < 0 || off > value.length ||
                len < 0 || off+len > value.length || off+len < 0)
                throw new IndexOutOfBoundsException();

            if (len > 0)
                _stream.write(value, off, len);
        }
        else
        {
            throw new MessageNotWriteableException("Message not writeable");
        }
    }

    /**
     * Writes a Java object to the bytes message stream.
     * 
     * Note, this method works only for the values that match primitive
     * objects (String, Long, ...) and byte arrays.
     *
     * @param		value - the Java object to be written
     *
     * @exception   JMSException
     * @exception   MessageNotWriteableException
     * @exception   MessageFormatException
     */
    public void writeObject(Object value) throws JMSException
    {
        int             type;

        if (value == null)
            throw new NullPointerException();

        if (!_readState)
        {
            // Types are chosen by getFieldType codes 1 to 10. Code 255 and any other code are
            // rejected. Only the raw value is written, with no type tag, so readers must know the
            // order of the values.
            type = getFieldType(value);
            switch (type)
            {
                case 255:
                    throw new MessageFormatException("Invalid value of class "+value.getClass().getName());
                case 1:
                    _stream.writeBoolean(((Boolean)value).booleanValue());
                    break;
                case 2:
                    _stream.writeByte(((Byte)value).byteValue());
                    break;
                case 3:
                    _stream.writeChar(((Character)value).charValue());
                    break;
                case 4:
                    _stream.writeShort(((Short)value).shortValue());
                    break;
                case 5:
                    _stream.writeInt(((Integer)value).intValue());
                    break;
                case 6:
                    _stream.writeLong(((Long)value).longValue());
                    break;
                case 7:
                    _stream.writeFloat(((Float)value).floatValue());
                    break;
                case 8:
                    _stream.writeDouble(((Double)value).doubleValue());
                    break;
                case 9:
                    try
                    {
                        _stream.writeUTF((String)value);
                    }
                    catch (UTFDataFormatException uee)
                    {
                        throw new MessageFormatException("String is too long");
                    }
                    break;
                case 10:
                    // The whole array is written with no length prefix, as in writeBytes.
                    _stream.write((byte[])value);
                    break;
                default:
                    throw new MessageFormatException("Invalid value of class "+value.getClass().getName());
            }
        }
        else
        {
            throw new MessageNotWriteableException("Message not writeable");
        }
    }

    /**
     * Puts the message body in read-only mode and sets the state bit.
     *
     * If the message body was in write-only mode, the buffer is reset
     * and the state bit is set. The message body can now be read.
     *
     * If the message body was in read-only mode, the buffer is reset
     * but the state bit is *not* set. The message will remain in read-only
     * mode but the buffer cursor will be reset.
     *
     * @exception   JMSException
     */
    public void reset() throws JMSException
    {
    	// The body is lifted first so that lazily held data is materialised before the length and
    	// cursor are adjusted.
    	if (!_bodyLifted)
    		_liftBody();

    	// In write mode curpos marks how many bytes were written, so it becomes the readable
    	// length. For example, after writing 12 bytes, buflen becomes 12 and reads stop there. In
    	// read mode buflen already holds the length and is left alone, so calling reset twice only
    	// rewinds.
    	if (!_readState && _stream != null)
	        _stream.buflen = _stream.curpos;
    	
        _readState = true;
        
        if (_stream != null)
        	_stream.curpos = 0;
    }

    @Override
    public void clearBody() throws JMSException
    { 
        // The stream is reused rather than replaced. Old bytes stay in the buffer, but curpos 0
        // makes them unreachable, and buflen is widened to capacity for writing.
        super.clearBody();
        if (_stream == null) {
            _stream = new TibjmsxStream(128);
        }
        _readState = false;
        _stream.curpos = 0;
        _stream.buflen = _stream.buffer.length;
    }
    
    /**
     * Returns a string view of the message.
     *  
     * The bytes message headers, properties, and the number of bytes
     * in the internal buffer are printed.
     *
     * @return a string representation of the message
     */
    public String toString() 
    {
        // Lifting the body here can fail, and toString must not throw, so the error becomes the
        // returned text.
        if (!_bodyLifted) {
            try {
                _liftBody();
            }
            catch (JMSException e) {
                return "JMSException occurred while converting message into string: "+e.getMessage();
            }
        }
       
        String str = "BytesMessage={"+super.toString();
        int len = 0;
        
        if (_stream != null) {
            if (_readState)
                len = _stream.buflen;
            else
                len = _stream.curpos;
        }

        return str+" Bytes={"+len+" bytes} }";
    }
    @Override
    public boolean isBodyAssignableTo(Class type) throws JMSException
	{
		if (type == null) {
			throw new IllegalArgumentException("null class");
		}
		
		// An empty or absent body may be assigned to any class.
		if (!_hasBody()) {
			return true;
		}
		
		return ((type == byte[].class) || (type == Object.class));
	}
	@SuppressWarnings("unchecked")
	public <T> T getBody(Class<T> c) throws JMSException
	{
		if (c == null) {
			throw new IllegalArgumentException("null class");
		}

		if (!isBodyAssignableTo(c)) {
			throw new MessageFormatException("Cannot convert body into "+c.getSimpleName()+".");
		}

		if (!_hasBody()) {
			return null;
		}
		
		// The first reset rewinds, or switches a write-mode message to read mode, so getBodyLength
		// is legal and the copy starts at 0. The second reset puts the cursor back at 0, so
		// getBody does not consume the stream. A message in write mode is left in read mode
		// afterward.
		reset();
		byte[] jval = new byte[(int) getBodyLength()];
		readBytes(jval);
		reset();

		return (T)jval;
	}
}
