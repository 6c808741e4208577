/*
 * Holds an ObjectMessage body as the Java-serialized bytes of an object. setObject serializes the
 * object straight away, and getObject rebuilds a fresh object from those bytes on each call. On
 * the wire, writeBody sends the bytes either plain or through the stream's compression. readBody
 * reads a length prefix, then plain or compressed bytes, and marks the message read-only. Each
 * body accessor first calls _liftBody while _bodyLifted is false, so a message built from a buffer
 * with lazy lifting decodes its body only on first use. getBody and isBodyAssignableTo build on
 * getObject, and the serialization failures caught here are wrapped by one helper.
 */
package com.tibco.tibjms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;

public class TibjmsObjectMessage extends TibjmsMessage implements ObjectMessage
{
    private static final long serialVersionUID = 1L;

    // body: the object serialized at set time, null for none; never changed in place
    byte[] _bytes = null;

    /**
     * Lifts a lazily held body first, so the null test reflects the real body and not an unread
     * buffer.
     */
    final boolean _hasBody() throws JMSException
    {
        if (!_bodyLifted)
            _liftBody();
        return _bytes != null;
    }

    // The body is the serialized bytes; returns true if it was written compressed.
    final boolean writeBody(TibjmsxStream strm, boolean compress) throws JMSException
    {
        if (!_bodyLifted)
            _liftBody();
        if (_bytes == null)
            return false;
        // If compression is asked for but writeCompressed returns false, the code falls through to
        // the plain write, so the return value tells the caller how the body went out.
        if (compress && strm.writeCompressed(_session, _bytes, 0, _bytes.length))
            return true;
        strm.write(_bytes);
        return false;
    }

    final void readBody(TibjmsxStream strm, boolean compressed) throws EOFException, JMSException
    {
        // The length is the body's size in the stream; zero or less leaves the body null.
        int len = strm.readInt();

        _bytes = null;
        if (len > 0)
        {
            if (!compressed)
            {
                _bytes = new byte[len];
                strm.readFully(_bytes, 0, len);
            }
            else
            {
                int start = strm.curpos;
                _bytes = strm.readCompressed();
                // The length prefix is checked against how far readCompressed advanced. For
                // example, start 100 with len 40 must leave curpos at 140, or the body is treated
                // as corrupt.
                if (strm.curpos != start + len)
                    throw new JMSException("Corrupted ObjectMessage body");
            }
        }
        // From here on, setObject throws MessageNotWriteableException.
        _readState = true;
    }

    public TibjmsObjectMessage()
    {
        super(4);
    }

    TibjmsObjectMessage(TibjmsSession sess)
    {
        super(sess, 4);
    }

    TibjmsObjectMessage(TibjmsSession sess, Serializable object) throws JMSException
    {
        super(sess, 4);
        setObject(object);
    }

    TibjmsObjectMessage(byte[] buf, int lazyLift) throws JMSException
    {
        super(4);
        _read(buf, lazyLift);
    }

    public void setObject(Serializable object) throws JMSException
    {
        if (_readState)
            throw new MessageNotWriteableException(_NB);
        // A null object clears the body instead of serializing a null reference, so getObject
        // later returns null.
        if (object == null)
        {
            _bytes = null;
            return;
        }
        try
        {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bo);
            out.writeObject(object);
            // Closing flushes the ObjectOutputStream's buffered data into bo before the bytes are
            // taken.
            out.close();
            _bytes = bo.toByteArray();
        }
        catch (IOException e)
        {
            throw _formatException("Failed to serialize object", e);
        }
    }

    // a new copy each call; classes come from the thread's context class loader, else from ours
    public Serializable getObject() throws JMSException
    {
        if (!_bodyLifted)
            _liftBody();
        if (_bytes == null)
            return null;
        try
        {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(_bytes))
            {
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    // The context loader is tried first, then this class's loader, and a null
                    // loader is skipped. A loader that can't find the class falls through to the
                    // next one. If neither finds it, the default ObjectInputStream lookup decides.
                    // Classes are loaded without being initialized.
                    ClassLoader[] loaders = {Thread.currentThread().getContextClassLoader(),
                                             TibjmsObjectMessage.class.getClassLoader()};
                    for (ClassLoader cl : loaders)
                    {
                        if (cl == null)
                            continue;
                        try
                        {
                            return Class.forName(desc.getName(), false, cl);
                        }
                        catch (ClassNotFoundException e)
                        {
                        }
                    }
                    return super.resolveClass(desc);
                }
            };
            // If the top object is not Serializable the cast throws ClassCastException, which the
            // catch below turns into a MessageFormatException.
            return (Serializable) in.readObject();
        }
        catch (IOException e)
        {
            throw _formatException("Failed to deserialize object", e);
        }
        catch (ClassNotFoundException e)
        {
            throw _formatException("Failed to deserialize object", e);
        }
        catch (ClassCastException e)
        {
            throw _formatException("Failed to deserialize object", e);
        }
    }

    private static MessageFormatException _formatException(String what, Exception e)
    {
        // The message text includes the cause's toString. The cause is attached both as the JMS
        // linked exception and as the Java cause.
        MessageFormatException mfe = new MessageFormatException(what + ": " + e);
        mfe.setLinkedException(e);
        mfe.initCause(e);
        return mfe;
    }

    public void clearBody() throws JMSException
    {
        super.clearBody();
        _bytes = null;
    }

    public String toString()
    {
        try
        {
            // Lifting can fail. toString reports that failure in its result instead of throwing,
            // and it shows only the body size rather than deserializing the object.
            if (!_bodyLifted)
                _liftBody();
        }
        catch (JMSException e)
        {
            return "JMSException occurred while converting message into string: " + e.getMessage();
        }
        return "ObjectMessage={" + super.toString() + " Object={"
            + (_bytes == null ? "null" : _bytes.length + " bytes") + "} }";
    }

    public <T> T getBody(Class<T> c) throws JMSException
    {
        if (c == null)
            throw new IllegalArgumentException("null class");
        Serializable o = getObject();
        // No body gives a null object, which passes any class, and c.cast(null) returns null. A
        // non-null object of another type is refused before the cast could throw
        // ClassCastException.
        if (o != null && !c.isInstance(o))
            throw new MessageFormatException("Cannot convert body into " + c.getSimpleName() + ".");
        return c.cast(o);
    }

    // no body: any class; otherwise a class the object is an instance of (false if it can't be read)
    public boolean isBodyAssignableTo(Class c) throws JMSException
    {
        if (c == null)
            throw new IllegalArgumentException("null class");
        if (!_hasBody())
            return true;
        try
        {
            // Deserializes the body just to test its type. A body that cannot be read yields false
            // instead of an exception.
            return c.isInstance(getObject());
        }
        catch (MessageFormatException e)
        {
            return false;
        }
    }
}
