package com.tibco.tibjms;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

// Every message type through TibjmsMessage.write and _createFromBytes, plain and compressed.
class TibjmsMessageWireTest
{
    // write() compresses only for a session that allows it
    static final TibjmsSession COMPRESSING = (TibjmsSession) Proxy.newProxyInstance(
        TibjmsSession.class.getClassLoader(), new Class<?>[] {TibjmsSession.class},
        (proxy, m, args) -> m.getName().equals("_getSessid") ? (Object) 7L : Boolean.TRUE);

    // one property of each property type, named by its class
    static final Object[] PROPS = {true, (byte) -3, (short) 300, -70000, 1L << 40, 1.5f, -2.25, "w\u00e4rde"};
    static final String LONG_TEXT = "h\u00e9llo w\u00f6rld \u20ac ".repeat(40);

    static TibjmsMessage roundTrip(TibjmsMessage m, boolean compress) throws JMSException
    {
        m.setJMSDestination(new TibjmsQueue("q.in"));
        m.setJMSReplyTo(new TibjmsTopic("t.reply"));
        m.setJMSMessageID("ID:42");
        m.setJMSCorrelationID("corr-1");
        m.setJMSType("kind");
        m.setJMSTimestamp(1_700_000_000_000L);
        m.setJMSExpiration(1_700_000_060_000L);
        m.setJMSPriority(7);
        m.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
        for (Object v : PROPS)
            m.setObjectProperty(v.getClass().getSimpleName(), v);
        if (compress)
            m._session = COMPRESSING;

        TibjmsxStream xs = new TibjmsxStream();
        m.write(xs, compress);
        TibjmsMessage r = TibjmsMessage._createFromBytes(Arrays.copyOf(xs.buffer, xs.curpos), 1);

        assertEquals(m.getClass(), r.getClass());
        assertEquals(compress && m._hasBody(), r._compressed);
        assertEquals(new TibjmsQueue("q.in"), r.getJMSDestination());
        assertEquals("Queue[q.in]", r.getJMSDestination().toString());
        assertEquals("Topic[t.reply]", r.getJMSReplyTo().toString());
        assertEquals("ID:42", r.getJMSMessageID());
        assertEquals("corr-1", r.getJMSCorrelationID());
        assertEquals("kind", r.getJMSType());
        assertEquals(1_700_000_000_000L, r.getJMSTimestamp());
        assertEquals(1_700_000_060_000L, r.getJMSExpiration());
        assertEquals(7, r.getJMSPriority());
        assertEquals(DeliveryMode.NON_PERSISTENT, r.getJMSDeliveryMode());
        for (Object v : PROPS)
            assertEquals(v, r.getObjectProperty(v.getClass().getSimpleName()));
        assertEquals(1, r.getIntProperty("JMSXDeliveryCount"));
        return r;
    }

    static void readOnlyUntilClearBody(TibjmsMessage r, Executable write) throws Throwable
    {
        assertThrows(MessageNotWriteableException.class, write);
        r.clearBody();
        write.execute();
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void text(boolean compress) throws Throwable
    {
        TibjmsTextMessage m = new TibjmsTextMessage(null, LONG_TEXT);
        m._encoding = "UTF-16";
        TibjmsTextMessage r = (TibjmsTextMessage) roundTrip(m, compress);
        assertEquals(LONG_TEXT, r.getText());
        assertEquals(LONG_TEXT, r.getBody(String.class));
        readOnlyUntilClearBody(r, () -> r.setText("new"));
        assertEquals("new", r.getText());
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void bytes(boolean compress) throws Throwable
    {
        byte[] b = LONG_TEXT.getBytes("UTF-8");
        TibjmsBytesMessage m = new TibjmsBytesMessage();
        m.writeBytes(b);
        m.writeInt(-5);
        m.writeUTF("end");
        TibjmsBytesMessage r = (TibjmsBytesMessage) roundTrip(m, compress);
        assertEquals(b.length, r.readBytes(b = new byte[b.length]));
        assertEquals(LONG_TEXT, new String(b, "UTF-8"));
        assertEquals(-5, r.readInt());
        assertEquals("end", r.readUTF());
        readOnlyUntilClearBody(r, () -> r.writeInt(1));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void map(boolean compress) throws Throwable
    {
        TibjmsMapMessage m = new TibjmsMapMessage();
        m.setString("text", LONG_TEXT);
        m.setLong("long", -1L);
        m.setChar("char", 'x');
        m.setBytes("bytes", new byte[] {1, 2, 3});
        TibjmsMapMessage r = (TibjmsMapMessage) roundTrip(m, compress);
        assertEquals(LONG_TEXT, r.getString("text"));
        assertEquals(-1L, r.getLong("long"));
        assertEquals('x', r.getChar("char"));
        assertArrayEquals(new byte[] {1, 2, 3}, r.getBytes("bytes"));
        readOnlyUntilClearBody(r, () -> r.setInt("i", 1));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void stream(boolean compress) throws Throwable
    {
        TibjmsStreamMessage m = new TibjmsStreamMessage();
        m.writeString(LONG_TEXT);
        m.writeDouble(0.5);
        m.writeBoolean(true);
        TibjmsStreamMessage r = (TibjmsStreamMessage) roundTrip(m, compress);
        assertEquals(LONG_TEXT, r.readString());
        assertEquals(0.5, r.readDouble());
        assertTrue(r.readBoolean());
        readOnlyUntilClearBody(r, () -> r.writeInt(1));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void object(boolean compress) throws Throwable
    {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < 50; i++)
            list.add("item " + i);
        TibjmsObjectMessage r = (TibjmsObjectMessage) roundTrip(new TibjmsObjectMessage(null, list), compress);
        assertEquals(list, r.getObject());
        assertNotSame(r.getObject(), r.getObject());
        assertEquals(list, r.getBody(java.util.List.class));
        readOnlyUntilClearBody(r, () -> r.setObject("new"));
        assertEquals("new", r.getObject());
    }

    @Test
    void plain() throws Throwable
    {
        TibjmsMessage r = roundTrip(new TibjmsMessage(), false);
        assertNull(r.getBody(Object.class));
    }
}
