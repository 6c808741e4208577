/*
 * Writes go through ensure, which grows the array as needed, and reads go through need, which
 * throws EOFException rather than passing the end of the data, so a short or corrupt frame shows
 * up as that exception. To build a frame, leave the first eight bytes free, write the body, then
 * call writeRvHeader, which overwrites bytes 0 to 7. Nested map and stream messages are written
 * and read by their own writeBody and readBody on this same stream, and the stream's encoding is
 * put back afterwards. Compression uses java.util.zip's Deflater and Inflater.
 */
package com.tibco.tibjms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;

/**
 * A growable byte buffer that the client and the server write their frames into and read them
 * back from.
 *
 * In write mode curpos is the write position and buflen the capacity; in read mode curpos is the
 * read position and buflen the end of the data. Numbers are big-endian. A frame starts with an
 * 8-byte header: the total frame length as an int, then the int 1 (see writeRvHeader).
 *
 * Typed values (writeObject/readObject) start with a type byte, the codes of
 * TibjmsMessage.getFieldType() and getExtendedType(): 0 null, 1 boolean, 2 byte, 3 char,
 * 4 short, 5 int, 6 long, 7 float, 8 double, 9 string, 10 bytes, 11 map message, 12 short[],
 * 13 int[], 14 long[], 15 float[], 16 double[], 18 stream message. Bytes carry a 1, 2 or 4
 * byte length whose top bits say its width (0x, 10, 11), as the acknowledge wires write it.
 */
public class TibjmsxStream implements Cloneable
{
    /**
     * ensure swaps in a larger copy when a write runs past the end, so an array taken earlier
     * through getBuffer may no longer be the one being written.
     */
    public byte[] buffer;
    public int    curpos = 0;
    public int    buflen = 0;
    /**
     * Character set of strings; null means UTF-8.
     */
    public String encoding = null;

    /**
     * readRvHeader rejects a frame length below this, because the length counts the header itself.
     */
    static final int RV_HEADER_SIZE = 8;

    public TibjmsxStream()
    {
        // The first write past 64 bytes makes ensure grow the array.
        this(64);
    }

    public TibjmsxStream(int size)
    {
        buffer = new byte[size];
        // A new stream is in write mode, with the whole array as room.
        buflen = size;
    }

    public TibjmsxStream(byte[] buf)
    {
        this(buf, 0, buf.length);
    }

    public TibjmsxStream(byte[] buf, int off, int len)
    {
        // The caller's array is used as is, not copied; with off 8 and len 20, reads run from 8 up
        // to 28.
        buffer = buf;
        curpos = off;
        buflen = off + len;
    }

    public Object clone()
    {
        // The array is copied so the clone and this stream never share bytes; the position, end
        // and encoding carry over.
        TibjmsxStream s = new TibjmsxStream(buffer.clone());
        s.curpos = curpos;
        s.buflen = buflen;
        s.encoding = encoding;
        return s;
    }

    //----------------------------------------------------------------------
    // positions

    public byte[] getBuffer()    { return buffer; }
    public int    getPosition()  { return curpos; }
    public int    available()    { return buflen - curpos; }

    /** Starts writing from the beginning, with the whole buffer as room. */
    public void startWriting()
    {
        // Only the positions move: old bytes stay in the array and are overwritten as writing goes
        // on.
        curpos = 0;
        buflen = buffer.length;
    }

    public void reset()
    {
        startWriting();
    }

    private void ensure(int n)
    {
        if (curpos + n <= buffer.length)
            return;
        // The array at least doubles; for example, length 64, curpos 60 and n 10 give max(128,
        // 134) = 134.
        int size = Math.max(buffer.length * 2, curpos + n + 64);
        byte[] b = new byte[size];
        System.arraycopy(buffer, 0, b, 0, buffer.length);
        // buflen follows the new size only if it equalled the old capacity, so an end of data set
        // below the capacity is kept.
        if (buflen == buffer.length)
            buflen = size;
        buffer = b;
    }

    private void need(int n) throws EOFException
    {
        // A negative n is rejected too, so a negative length read from the wire cannot move the
        // position backwards.
        if (n < 0 || curpos + n > buflen)
            throw new EOFException();
    }

    public void skipWrite(int n)
    {
        // Reserves room without writing into it; writeObject fills such a slot later with
        // writeIntAt.
        ensure(n);
        curpos += n;
    }

    public void skip(int n) throws EOFException
    {
        need(n);
        curpos += n;
    }

    /** Reads a length of n bytes (2 or 4), skips that many bytes and returns the length. */
    public int skipLength(int n) throws EOFException
    {
        // Only n == 2 reads an unsigned short; any other n reads a 4-byte int. For example, n 2
        // and bytes 00 05 skip five more bytes and return 5.
        int len = (n == 2) ? readUnsignedShort() : readInt();
        skip(len);
        return len;
    }

    public void writeIntAt(int pos, int v)
    {
        // The position is saved and restored, so this can patch bytes behind the write position;
        // if pos + 4 runs past the end, writeInt grows the array.
        int p = curpos;
        curpos = pos;
        writeInt(v);
        curpos = p;
    }

    //----------------------------------------------------------------------
    // frame header

    /** Fills the 8-byte header at the start of the buffer; returns the frame length. */
    public int writeRvHeader()
    {
        // The length includes the header, because curpos counts from position 0; a 20-byte body
        // after the header gives 28.
        int len = curpos;
        writeIntAt(0, len);
        writeIntAt(4, 1);
        return len;
    }

    /** Reads the header at the current position; returns the end position of the frame. */
    public int readRvHeader() throws EOFException
    {
        int start = curpos;
        int len = readInt();
        // The second int is skipped and not checked.
        readInt();
        // For example, start 0, length 28 and buflen 30 pass and return 28; a length of 40 would
        // throw.
        if (len < RV_HEADER_SIZE || start + len > buflen)
            throw new EOFException();
        return start + len;
    }

    public void skipRvHeader() throws EOFException
    {
        // Leaves the position just after the eight header bytes, not at the end of the frame.
        readRvHeader();
    }

    //----------------------------------------------------------------------
    // raw values

    public void write(byte[] b)
    {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len)
    {
        ensure(len);
        System.arraycopy(b, off, buffer, curpos, len);
        curpos += len;
    }

    /** Writes a var-long length, then the bytes. */
    public void writeBytes(byte[] b, int off, int len)
    {
        // The length uses the var-long form, so 200 bytes are preceded by 0x82 0x00 0xC8.
        writeVarLong(len);
        write(b, off, len);
    }

    public void readFully(byte[] b, int off, int len) throws EOFException
    {
        // need is checked before copying, so the position is unchanged on EOFException.
        need(len);
        System.arraycopy(buffer, curpos, b, off, len);
        curpos += len;
    }

    public void writeBoolean(boolean v) { writeByte(v ? 1 : 0); }

    public void writeByte(byte v) { writeByte((int) v); }

    public void writeByte(int v)
    {
        ensure(1);
        buffer[curpos++] = (byte) v;
    }

    public void writeShort(short v) { writeShort((int) v); }

    public void writeShort(int v)
    {
        ensure(2);
        // The high byte goes first; bits above the low 16 are dropped.
        buffer[curpos++] = (byte) (v >> 8);
        buffer[curpos++] = (byte) v;
    }

    public void writeChar(char v) { writeShort((int) v); }

    public void writeInt(int v)
    {
        ensure(4);
        buffer[curpos++] = (byte) (v >> 24);
        buffer[curpos++] = (byte) (v >> 16);
        buffer[curpos++] = (byte) (v >> 8);
        buffer[curpos++] = (byte) v;
    }

    public void writeLong(long v)
    {
        // High int then low int gives big-endian order for all eight bytes.
        writeInt((int) (v >> 32));
        writeInt((int) v);
    }

    public void writeFloat(float v)   { writeInt(Float.floatToIntBits(v)); }
    public void writeDouble(double v) { writeLong(Double.doubleToLongBits(v)); }

    public boolean readBoolean() throws EOFException { return readByte() != 0; }

    public byte readByte() throws EOFException
    {
        need(1);
        return buffer[curpos++];
    }

    public int readUnsignedByte() throws EOFException { return readByte() & 0xff; }

    public short readShort() throws EOFException
    {
        need(2);
        int v = ((buffer[curpos] & 0xff) << 8) | (buffer[curpos + 1] & 0xff);
        curpos += 2;
        return (short) v;
    }

    public int readUnsignedShort() throws EOFException { return readShort() & 0xffff; }

    public char readChar() throws EOFException { return (char) readShort(); }

    public int readInt() throws EOFException
    {
        need(4);
        int v = ((buffer[curpos] & 0xff) << 24) | ((buffer[curpos + 1] & 0xff) << 16)
              | ((buffer[curpos + 2] & 0xff) << 8) | (buffer[curpos + 3] & 0xff);
        curpos += 4;
        return v;
    }

    public long readLong() throws EOFException
    {
        long hi = readInt();
        // The low int is masked so that its sign bits do not spread over the high half.
        return (hi << 32) | (readInt() & 0xffffffffL);
    }

    public float readFloat() throws EOFException   { return Float.intBitsToFloat(readInt()); }
    public double readDouble() throws EOFException { return Double.longBitsToDouble(readLong()); }

    /** Writes a string as DataOutput.writeUTF does. */
    public void writeUTF(String s) throws UTFDataFormatException
    {
        // Encodes into a separate array first, so nothing reaches buffer if the string is too long
        // for the 2-byte length.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bo).writeUTF(s);
        } catch (UTFDataFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new UTFDataFormatException(e.getMessage());
        }
        write(bo.toByteArray());
    }

    public String readUTF() throws EOFException, UTFDataFormatException
    {
        int len = readUnsignedShort();
        // The data must all be present before decoding starts.
        need(len);
        // Steps back over the length so that DataInputStream.readUTF reads the prefix and data
        // together.
        curpos -= 2;
        try {
            String s = new DataInputStream(new ByteArrayInputStream(buffer, curpos, len + 2)).readUTF();
            // Moves past the 2-byte prefix and the len data bytes.
            curpos += len + 2;
            return s;
        } catch (UTFDataFormatException e) {
            // On bad data the position ends just after the length prefix, not after the data.
            curpos += 2;
            throw e;
        } catch (IOException e) {
            // Any other IOException becomes EOFException, with the position left at the start of
            // the prefix.
            throw new EOFException();
        }
    }

    /**
     * A value from 0 to 127 is one byte. Any other value is a byte 0x80|n, then its n lowest
     * bytes (1 to 8), big-endian, sign-extended on read; so -1 is 0x81 0xff.
     */
    public void writeVarLong(long v)
    {
        if (v >= 0 && v < 0x80) {
            writeByte((int) v);
            return;
        }
        // Picks the fewest bytes that hold v as a signed value, by checking that the bits from
        // n*8-1 upward are all the sign. For 200, n 1 fails (200>>7 is 1) and n 2 passes, giving
        // 0x82 0x00 0xC8.
        int n = 1;
        while (n < 8 && (v >> (n * 8 - 1)) != 0 && (v >> (n * 8 - 1)) != -1)
            n++;
        writeByte(0x80 | n);
        for (int i = n - 1; i >= 0; i--)
            writeByte((int) (v >> (i * 8)));
    }

    public long readVarLong() throws EOFException
    {
        // The low seven bits of the first byte give n; 0x80 (n 0) and n above 8 are rejected.
        int b = readUnsignedByte();
        if (b < 0x80)
            return b;
        int n = b & 0x7f;
        if (n < 1 || n > 8)
            throw new EOFException();
        // The first data byte is read signed, so its top bit sets the sign. For 0x82 0x00 0xC8
        // this gives 0, then (0<<8)|0xC8 = 200.
        long v = readByte();  // sign
        for (int i = 1; i < n; i++)
            v = (v << 8) | readUnsignedByte();
        return v;
    }

    /** The 1, 2 or 4 byte length of a bytes value. */
    void writeLength(int len)
    {
        // For example, 200 is written as the short 0x80C8 and 20000 as the int 0xC0004E20.
        if (len < 0x80)
            writeByte(len);
        else if (len < 0x4000)
            writeShort(len | 0x8000);
        else
            writeInt(len | 0xC0000000);
    }

    int readLength() throws EOFException
    {
        int b = readUnsignedByte();
        if ((b & 0x80) == 0)
            return b;
        // Top bits 10: the low six bits and the next byte give 14 bits, so 0x80 0xC8 gives 200.
        if ((b & 0xC0) == 0x80)
            return ((b & 0x3f) << 8) | readUnsignedByte();
        // Top bits 11: steps back and rereads the first byte as part of a 4-byte int, then clears
        // the two flag bits.
        curpos--;
        return readInt() & 0x3fffffff;
    }

    //----------------------------------------------------------------------
    // strings, typed values and destinations

    private String charset()
    {
        return encoding != null ? encoding : "UTF-8";
    }

    public void writeString(String s)
    {
        writeString(s, false);
    }

    /**
     * A string is its var-long byte length, -1 for null, then its bytes in the stream's
     * encoding; with typed, the type byte 9 comes first.
     */
    public void writeString(String s, boolean typed)
    {
        if (typed)
            writeByte(9);
        if (s == null) {
            // A null string is the var-long -1, the two bytes 0x81 0xFF.
            writeVarLong(-1);
            return;
        }
        byte[] b;
        try {
            // A charset name the JVM does not know falls back to UTF-8 rather than failing the
            // write.
            b = s.getBytes(charset());
        } catch (UnsupportedEncodingException e) {
            b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
        writeBytes(b, 0, b.length);
    }

    public String readString(boolean typed) throws EOFException
    {
        // The type byte is consumed even when it is not 9 and the read throws.
        if (typed && readUnsignedByte() != 9)
            throw new EOFException("not a string");
        long len = readVarLong();
        // Negative lengths other than -1 are stopped by need below.
        if (len == -1)
            return null;
        need((int) len);
        String s;
        try {
            s = new String(buffer, curpos, (int) len, charset());
        } catch (UnsupportedEncodingException e) {
            s = new String(buffer, curpos, (int) len, java.nio.charset.StandardCharsets.UTF_8);
        }
        curpos += (int) len;
        return s;
    }

    /** Writes 5 (int) and the value. */
    public void writeTypedLong(int v)
    {
        // The int overload writes type 5 and four bytes; the long overload writes type 6 and
        // eight.
        writeByte(5);
        writeInt(v);
    }

    /** Writes 6 (long) and the value. */
    public void writeTypedLong(long v)
    {
        writeByte(6);
        writeLong(v);
    }

    public long readTypedLong() throws EOFException
    {
        // Any numeric typed value is accepted, so a byte, short, int, float or double also passes,
        // the floating types cut down by longValue; a char or string throws after being consumed.
        Object o = readObject();
        if (o instanceof Number)
            return ((Number) o).longValue();
        throw new EOFException("not a number");
    }

    /** A destination is 0 for none, or 1 (queue) or 2 (topic) and its name. */
    public void writeDestination(TibjmsDestination d)
    {
        if (d == null) {
            writeByte(0);
            return;
        }
        // Anything that is not a TibjmsTopic is written as 1, so it is read back as a TibjmsQueue.
        writeByte(d instanceof TibjmsTopic ? 2 : 1);
        writeString(d._address, false);
    }

    public TibjmsDestination readDestination() throws EOFException
    {
        switch (readUnsignedByte()) {
            case 0:
                return null;
            case 1:
                // Only the name is read back; the destination is rebuilt from it alone.
                return new TibjmsQueue(readString(false));
            case 2:
                return new TibjmsTopic(readString(false));
            default:
                throw new EOFException("bad destination");
        }
    }

    /**
     * Writes a typed value. type 255 takes the type from the object; typed false leaves out the
     * type byte.
     */
    public void writeObject(Object o, int type, boolean typed) throws JMSException
    {
        if (type == 255) {
            // getFieldType is tried first, then getExtendedType; 255 from both means neither knows
            // the class.
            type = TibjmsMessage.getFieldType(o);
            if (type == 255)
                type = TibjmsMessage.getExtendedType(o);
            if (type == 255)
                throw new MessageFormatException("Invalid value of class " + o.getClass().getName());
        }
        // Without the type byte the value must be read with the matching readX, since readObject
        // always starts by reading one.
        if (typed)
            writeByte(type);
        switch (type) {
            case 0:  break;
            case 1:  writeBoolean(((Boolean) o).booleanValue()); break;
            case 2:  writeByte(((Number) o).byteValue()); break;
            case 3:  writeChar(((Character) o).charValue()); break;
            case 4:  writeShort(((Number) o).shortValue()); break;
            case 5:  writeInt(((Number) o).intValue()); break;
            case 6:  writeLong(((Number) o).longValue()); break;
            case 7:  writeFloat(((Number) o).floatValue()); break;
            case 8:  writeDouble(((Number) o).doubleValue()); break;
            case 9:  writeString((String) o, false); break;
            case 10: {
                byte[] b = (byte[]) o;
                // Bytes take the 1, 2 or 4 byte length from writeLength, not the var-long that
                // strings use.
                writeLength(b.length);
                write(b);
                break;
            }
            case 11:
            case 18: {
                // A 4-byte slot is reserved, the body is written, then the slot gets the body
                // length without the slot; with lenpos 100 and curpos 134 afterwards, it holds 30.
                int lenpos = curpos;
                skipWrite(4);
                String enc = encoding;
                if (type == 11)
                    ((TibjmsMapMessage) o).writeBody(this, false);
                else
                    ((TibjmsStreamMessage) o).writeBody(this, false);
                // The body writer may change the encoding, so the outer value is put back.
                encoding = enc;
                writeIntAt(lenpos, curpos - lenpos - 4);
                break;
            }
            // Each array is an int count, then its elements at a fixed width.
            case 12: { short[] a = (short[]) o;  writeInt(a.length); for (short v : a)  writeShort(v);  break; }
            case 13: { int[] a = (int[]) o;      writeInt(a.length); for (int v : a)    writeInt(v);    break; }
            case 14: { long[] a = (long[]) o;    writeInt(a.length); for (long v : a)   writeLong(v);   break; }
            case 15: { float[] a = (float[]) o;  writeInt(a.length); for (float v : a)  writeFloat(v);  break; }
            case 16: { double[] a = (double[]) o; writeInt(a.length); for (double v : a) writeDouble(v); break; }
            default:
                throw new MessageFormatException("Invalid type " + type);
        }
    }

    public Object readObject() throws EOFException
    {
        int type = readUnsignedByte();
        switch (type) {
            case 0:  return null;
            case 1:  return Boolean.valueOf(readBoolean());
            case 2:  return Byte.valueOf(readByte());
            case 3:  return Character.valueOf(readChar());
            case 4:  return Short.valueOf(readShort());
            case 5:  return Integer.valueOf(readInt());
            case 6:  return Long.valueOf(readLong());
            case 7:  return Float.valueOf(readFloat());
            case 8:  return Double.valueOf(readDouble());
            case 9:  return readString(false);
            case 10: {
                // readLength gives the size and readFully checks it against the remaining data.
                byte[] b = new byte[readLength()];
                readFully(b, 0, b.length);
                return b;
            }
            case 11:
            case 18: {
                String enc = encoding;
                try {
                    TibjmsMessage m;
                    if (type == 11) {
                        TibjmsMapMessage mm = new TibjmsMapMessage();
                        mm.readBody(this, false);
                        m = mm;
                    } else {
                        TibjmsStreamMessage sm = new TibjmsStreamMessage();
                        sm.readBody(this, false);
                        m = sm;
                    }
                    return m;
                } catch (JMSException e) {
                    throw new EOFException(e.getMessage());
                } finally {
                    encoding = enc;
                }
            }
            // readCount checks the count against the remaining data before the array is allocated.
            case 12: { short[] a = new short[readCount(2)];   for (int i = 0; i < a.length; i++) a[i] = readShort();  return a; }
            case 13: { int[] a = new int[readCount(4)];       for (int i = 0; i < a.length; i++) a[i] = readInt();    return a; }
            case 14: { long[] a = new long[readCount(8)];     for (int i = 0; i < a.length; i++) a[i] = readLong();   return a; }
            case 15: { float[] a = new float[readCount(4)];   for (int i = 0; i < a.length; i++) a[i] = readFloat();  return a; }
            case 16: { double[] a = new double[readCount(8)]; for (int i = 0; i < a.length; i++) a[i] = readDouble(); return a; }
            default:
                throw new EOFException("unknown value type " + type);
        }
    }

    private int readCount(int width) throws EOFException
    {
        int n = readInt();
        // Multiplying in long keeps a large count from overflowing; for example, 1000 longs need
        // 8000 bytes left.
        if (n < 0 || (long) n * width > available())
            throw new EOFException();
        return n;
    }

    public void skipObject() throws EOFException
    {
        // The value is fully built and then discarded.
        readObject();
    }

    //----------------------------------------------------------------------
    // compression

    /**
     * Writes the data deflated, as its length, the deflated length and the deflated bytes.
     * Returns false, writing nothing, when deflating does not make it smaller.
     */
    public boolean writeCompressed(TibjmsSession session, byte[] b, int off, int len)
    {
        // A TibjmsxSessionImp lends its own Deflater; any other session gets a new one on each
        // call.
        Deflater deflater = (session instanceof TibjmsxSessionImp)
            ? ((TibjmsxSessionImp) session)._getDeflater() : new Deflater();
        // reset clears the state a reused deflater keeps from the previous call.
        deflater.reset();
        deflater.setInput(b, off, len);
        deflater.finish();
        // Output is capped at len bytes; if len is 100 and the deflated form needs 120, the loop
        // stops at 100 unfinished and false is returned.
        byte[] out = new byte[len];
        int n = 0;
        while (!deflater.finished() && n < out.length)
            n += deflater.deflate(out, n, out.length - n);
        if (!deflater.finished())
            return false;
        writeInt(len);
        writeInt(n);
        write(out, 0, n);
        return true;
    }

    public byte[] readCompressed() throws EOFException
    {
        int len = readInt();
        int clen = readInt();
        // clen is checked before len, so a negative len returns null only when the clen bytes
        // exist, and the position is left just after the two ints.
        need(clen);
        if (len < 0)
            return null;
        Inflater inflater = new Inflater();
        inflater.setInput(buffer, curpos, clen);
        byte[] out = new byte[len];
        try {
            int n = 0;
            while (n < len && !inflater.finished()) {
                int k = inflater.inflate(out, n, len - n);
                // A call that makes no progress and needs more input or a dictionary ends the
                // loop, so truncated data cannot loop forever.
                if (k == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    break;
                n += k;
            }
            // The inflated size must equal the written length exactly.
            if (n != len)
                throw new EOFException("bad compressed data");
        } catch (DataFormatException e) {
            throw new EOFException("bad compressed data");
        } finally {
            // end frees the inflater's native memory on every path.
            inflater.end();
        }
        // The position moves past the compressed bytes only after inflating succeeds.
        curpos += clen;
        return out;
    }
}
