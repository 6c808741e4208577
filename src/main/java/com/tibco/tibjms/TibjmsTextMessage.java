/*
 * Holds a TextMessage body as a String and moves it to and from a TibjmsxStream in the stream's
 * string encoding. For compression, writeBody first encodes the string into a scratch stream, then
 * hands those bytes to writeCompressed. Otherwise it writes the string straight into the target
 * stream. readBody does the reverse and checks the length prefix. Body accessors lift a lazily
 * held body first, and readBody leaves the message read-only so setText throws.
 */
package com.tibco.tibjms;

import java.io.EOFException;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.TextMessage;

public class TibjmsTextMessage extends TibjmsMessage implements TextMessage
{
    private static final long serialVersionUID = 1L;

    // body; null means no body, "" is a body
    String _text = null;

    final boolean _hasBody() throws JMSException
    {
        if (!_bodyLifted)
            _liftBody();
        return _text != null;
    }

    // The body is the string in the stream's encoding; returns true if it was written compressed.
    final boolean writeBody(TibjmsxStream strm, boolean compress) throws JMSException
    {
        if (!_bodyLifted)
            _liftBody();
        if (_text == null)
            return false;

        TibjmsxStream w = strm;
        if (compress)
        {
            // The scratch stream's size comes from the character count plus 16. Its encoding is
            // copied so compressed and plain bodies use the same encoding.
            w = new TibjmsxStream(_text.length() + 16);
            w.encoding = strm.encoding;
        }
        w.writeString(_text, false);

        if (compress)
        {
            if (strm.writeCompressed(_session, w.buffer, 0, w.curpos))
                return true;
            // When compression is declined, the bytes already encoded are written plainly, so the
            // string isn't encoded twice.
            strm.write(w.buffer, 0, w.curpos);
        }
        // Without compression, the string was already written directly into strm above.
        return false;
    }

    final void readBody(TibjmsxStream strm, boolean compressed) throws EOFException, JMSException
    {
        int len = strm.readInt();
        // start is taken after the length prefix, so the check below compares bytes consumed
        // against len for both plain and compressed bodies.
        int start = strm.curpos;

        _text = null;
        if (len > 0)
        {
            if (!compressed)
                _text = strm.readString(false);
            else
            {
                byte[] b = strm.readCompressed();
                // A null from readCompressed leaves _text null, while the consumed length is still
                // checked.
                if (b != null)
                {
                    TibjmsxStream s = new TibjmsxStream(b);
                    s.encoding = strm.encoding;
                    _text = s.readString(false);
                }
            }
            if (strm.curpos != start + len)
                throw new JMSException("Corrupted TextMessage body");
        }
        _readState = true;
    }

    public TibjmsTextMessage()
    {
        super(3);
    }

    TibjmsTextMessage(TibjmsSession sess)
    {
        super(sess, 3);
    }

    TibjmsTextMessage(TibjmsSession sess, String text)
    {
        super(sess, 3);
        _text = text;
    }

    TibjmsTextMessage(byte[] buf, int lazyLift) throws JMSException
    {
        super(3);
        _read(buf, lazyLift);
    }

    public void setText(String text) throws JMSException
    {
        if (_readState)
            throw new MessageNotWriteableException(_NB);
        _text = text;
    }

    public String getText() throws JMSException
    {
        if (!_bodyLifted)
            _liftBody();
        return _text;
    }

    public void clearBody() throws JMSException
    {
        super.clearBody();
        _text = null;
    }

    public String toString()
    {
        try
        {
            if (!_bodyLifted)
                _liftBody();
        }
        catch (JMSException e)
        {
            return "JMSException occurred while converting message into string: " + e.getMessage();
        }
        return "TextMessage={" + super.toString() + " Text={" + _text + "} }";
    }

    public <T> T getBody(Class<T> c) throws JMSException
    {
        if (!isBodyAssignableTo(c))
            throw new MessageFormatException("Cannot convert body into " + c.getSimpleName() + ".");
        // With no body this casts null; otherwise isBodyAssignableTo has ensured c accepts a
        // String. A null c throws IllegalArgumentException from that check.
        return c.cast(_text);
    }

    // no body: any class; otherwise String or a type a String is assignable to
    public boolean isBodyAssignableTo(Class c) throws JMSException
    {
        if (c == null)
            throw new IllegalArgumentException("null class");
        // For example, Object.class and CharSequence.class pass for a text body, while
        // Integer.class fails.
        return !_hasBody() || c.isAssignableFrom(String.class);
    }
}
