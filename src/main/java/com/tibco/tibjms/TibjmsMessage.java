/*
 * Represents a JMS message that can be built in memory and written to a TibjmsxStream, or parsed
 * back from a received byte buffer. Parsing is lazy. _read decodes the header section at once but
 * only records where the properties and body sections start, and _liftProperties and _liftBody
 * decode those on first use. _checkCache then drops the buffer once both are decoded. write lays
 * out an RV header, a type byte and a response id, then tagged header, properties and body
 * sections, filling in each length field after its content is known. Static helpers convert
 * property values between types, describe values for toString, pick the subclass for a buffer and
 * copy foreign javax.jms messages into this implementation.
 */
package com.tibco.tibjms;

import java.io.EOFException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * <p>This class implements javax.jms.Message.
 */

public class TibjmsMessage 
    implements javax.jms.Message,
        Serializable, 
        Cloneable,
        TibjmsxConst
{
    private static final long serialVersionUID = -1496498797568484644L;
    
    // static 
    //
    static final String _NR  = "Message not readable";
    /**
     * Package-visible exception texts. In this class _NP is thrown by property setters when
     * properties are read-only, and _NN is thrown for a null or empty property name.
     */
    static final String _NW  = "Message not writeable";    
    static final String _NB  = "Message body not writeable";
    static final String _NP  = "Message properties not writeable";
    static final String _NN  = "null or empty name";
    static final String _EOM = "End of message stream";

    // data members
    //
    int				_type = 	6;
    /**
     * Written right after the type byte by write and read back by _read. Being transient, it, like
     * the other transient fields, comes back as 0, false or null after Java deserialization.
     */
    transient int		_responseID = 	0;
    /**
     * Filled from tag 26 when a buffer is parsed; acknowledge and recover treat 0 as a message
     * that was not delivered through a session.
     */
    long			_sequenceID = 	0;
    /**
     * Process-wide counter behind _cmid; it is only read or changed inside _getCMID while holding
     * _cmidLock.
     */
    private static int _cmid_ = 0;
    private static Object _cmidLock = new Object();

    /**
     * Increments and reads under one lock, so messages constructed concurrently get distinct
     * values; the first message gets 1, and the int wraps to negative after Integer.MAX_VALUE
     * increments.
     */
    private static int _getCMID() {
        synchronized( _cmidLock ) {
           _cmid_++;
           return _cmid_;
        }
    }
    
    /**
     * Assigned once per constructed message; clone keeps the same value because Object.clone
     * copies fields without running initializers.
     */
    final int                   _cmid               = _getCMID();
    transient MessageConsumer           _consumer = 	    null;
    /**
     * When true, writeHeaders sets bit 0x10 in the flags header.
     */
    transient boolean                   _inXA 	    =	    false;
    transient TibjmsSession     	    _session = 	    null;
    /**
     * Holds the session id decoded by readHeaders; on write, the id comes from _session instead of
     * this field.
     */
    transient long              	    _sessid =       0;
    /**
     * Sent as header tag 62 only when nonzero.
     */
    transient long              	    _prodid =       0;
    int           		    	_linkType = 	-1;
    /**
     * The received buffer, kept only while the properties or the body are still undecoded;
     * _checkCache sets it to null once both are lifted.
     */
    byte[]              		_wire = 	null;
    /**
     * True when _props already reflects the message; _read sets it false until _liftProperties
     * runs.
     */
    boolean             		_propsLifted = 	true;
    /**
     * Position in _wire just after tag 23, where the 4-byte section length starts; 0 means the
     * buffer had no properties section.
     */
    int                 		_propsOffset = 	0;
    boolean             		_bodyLifted = 	true;
    /**
     * Position in _wire just after tag 24, where the body's 4-byte length starts; 0 means the
     * buffer had no body section.
     */
    int                 		_bodyOffset = 	0;
    /**
     * Section sizes recorded by write and _read; in write, the properties and body sizes exclude
     * their tag byte and 4-byte length field.
     */
    int                 		_totalSize = 	0;
    int                 		_headersSize = 	0;
    int                 		_propsSize = 	0;
    int                 		_bodySize = 	0;

    // JMS defined fields
    //
    String 				_JMSMessageID = 	    null;
    long   				_JMSTimestamp = 	    0;
    String 				_JMSCorrelationID = 	    null;
    Destination                         _JMSDestination = 	    null;
    Destination 			_JMSReplyTo = 	    	    null;
    int    				_JMSDeliveryMode = 	    DeliveryMode.PERSISTENT;
    boolean 				_JMSRedelivered = 	    false;
    String 				_JMSType = 	    	    null;
    long 				_JMSExpiration = 	    0;
    int 				_JMSPriority = 	    	    Message.DEFAULT_PRIORITY;
    long 				_JMSDeliveryTime = 	    0;

    // Tibco ext
    //
    boolean 				_compressed = 	    false;
    /**
     * When true, writeHeaders adds flag bit 0x20.
     */
    boolean                             _userSetdeliveryTime = false;
    
    /**
     * Derived from the header's delivery byte (plus 1) and possibly raised by tag 64; _read
     * exposes it as the JMSXDeliveryCount property.
     */
    int 				_deliveryCount = 	    0;
    /**
     * Per-message string encoding read from tag 65; when null, writeHeaders falls back to
     * Tibjmsx.encoding.
     */
    String 				_encoding = 	    	    null;
    /**
     * Adds flag bit 0x100 in writeHeaders when true.
     */
    boolean				_nbAsyncSendRequest =   false;

    /**
     * Created on the first property set or read; null means no property has been stored or decoded
     * yet.
     */
    HashMap 				_props = 	    null;
    /**
     * Set after a buffer is parsed so received properties reject changes until clearProperties or
     * _setWriteable.
     */
    transient boolean                   _propsReadOnly =        false;
    /**
     * True after parsing from a buffer; clearBody and _setBodyWriteable reset it.
     */
    transient boolean                   _readState =            false;

    /**
     * Enumeration with no elements, returned by getPropertyNames when no property map exists.
     */
    static class EmptyEnum implements Enumeration {
        public boolean hasMoreElements() { return false; }
        public Object nextElement() { throw new NoSuchElementException(); }
    }
    /**
     * Holds no state, so one instance serves every caller.
     */
    static EmptyEnum emptyEnum = new EmptyEnum();

 //----------------------------------------------------------------------
 // PUBLIC CALLS
 //----------------------------------------------------------------------
 /* inherit javadoc */
 public Object clone() { 
    TibjmsMessage msg = null;
    try {
        // Object.clone already copies every field shallowly, and this class is Cloneable, so the
        // null return is not reached in practice.
        msg = ( TibjmsMessage ) super.clone();
    } catch( CloneNotSupportedException e ) {
        return null;
    }
    
    msg._wire 	= _wire;
    msg._compressed = _compressed;
    msg._propsLifted 	= _propsLifted;
    msg._propsOffset 	= _propsOffset;
    msg._bodyLifted 	= _bodyLifted;
    msg._bodyOffset 	= _bodyOffset;
    msg._encoding 	= _encoding;
    msg._type 		= _type;
    msg._sequenceID 	= _sequenceID;
    msg._JMSMessageID 	= _JMSMessageID;
    msg._JMSTimestamp 	= _JMSTimestamp;
    msg._JMSCorrelationID = _JMSCorrelationID;
    msg._JMSDestination = _JMSDestination;
    msg._JMSReplyTo 	= _JMSReplyTo;
    msg._JMSDeliveryMode = _JMSDeliveryMode;
    msg._JMSRedelivered = _JMSRedelivered;
    msg._JMSType 	= _JMSType;
    msg._JMSExpiration 	= _JMSExpiration;
    msg._JMSPriority 	= _JMSPriority;
    msg._propsReadOnly 	= _propsReadOnly;
    
    // Gives the copy its own map, so putting or removing properties on one message does not affect
    // the other; the values themselves, including any byte[], stay shared.
    if( _props != null ) msg._props 	= ( HashMap ) _props.clone();
    msg._readState 	= _readState;

    return msg;
 }

 /**
  * Maps a property value to its numeric type code, for example 9 for String and 5 for Integer,
  * with 0 for null and 255 for any class not allowed as a property; setObjectProperty rejects 255.
  */
 static int getPropType( Object obj ) {
    if( obj == null )               return 0;
    if( obj instanceof String )     return 9;
    if( obj instanceof Integer )    return 5;
    if( obj instanceof Long )       return 6;
    if( obj instanceof Boolean )    return 1;
    if( obj instanceof Short )      return 4;
    if( obj instanceof Byte )       return 2;
    if( obj instanceof Double )     return 8;
    if( obj instanceof Float )      return 7;
    return 255;
 }

 /**
  * Like getPropType, but also accepts byte[] (code 10) and Character (code 3); _toString and
  * _toTypedString use it.
  */
 static int getFieldType( Object obj ) {
    if( obj == null )               return 0;
    if( obj instanceof String )     return 9;
    if( obj instanceof Integer )    return 5;
    if( obj instanceof Long )       return 6;
    if( obj instanceof Boolean )    return 1;
    if( obj instanceof Short )      return 4;
    if( obj instanceof Double )     return 8;
    if( obj instanceof byte[] )     return 10;
    if( obj instanceof Byte )       return 2;
    if( obj instanceof Float )      return 7;
    if( obj instanceof Character )  return 3;
    return 255;
 }	    

 /**
  * Codes for nested map and stream messages and primitive arrays, checked by _toTypedString only
  * after getFieldType returned 255; null and other classes give 255.
  */
 static int getExtendedType( Object obj ) {
    if( obj == null )		return 255;
    if( obj instanceof TibjmsMapMessage )    return 11;
    if( obj instanceof TibjmsStreamMessage ) return 18;
    if( obj instanceof short[] )   return 12;
    if( obj instanceof int[] )     return 13;
    if( obj instanceof long[] )    return 14;
    if( obj instanceof float[] )   return 15;
    if( obj instanceof double[] )  return 16;
    return 255;
 }
	    
 /**
  * Returns the class name without its package, for example "Integer" for java.lang.Integer; byte[]
  * is special-cased because its class name has no dot to split on.
  */
 static String getTypeName( Object obj ) { 
    if( obj == null ) return "null";
    
    if( obj instanceof byte[] ) return "byte[]";
    
    String name = obj.getClass().getName();
    int len = name.length();

    if( len < 1 ) return name;
    int index = name.lastIndexOf( '.', name.length()-1 );
    // Only strips when a dot exists and is not the last character, so substring never gets an
    // index past the end.
    if (index >= 0 && index < name.length()-1) 
        name = name.substring( index+1, name.length() );

    return name;
 }

 /**
  * Returns an independent copy: null stays null, an empty array gives a new empty array, and any
  * other array is copied element by element.
  */
 byte[] _copyBytes( byte[] in ) {
    byte[] out;
    if( in == null ) return null;
    if( in.length == 0 ) return new byte[0];
    out = new byte[ in.length ]; 
    System.arraycopy( in, 0, out, 0, in.length );
    return out;
 }

 //----------------------------------------------------------------------
 // ctors
 //----------------------------------------------------------------------
 TibjmsMessage() { 
    _propsReadOnly = false;
 }

 TibjmsMessage( int type ) { 
    _type = type; 
    _propsReadOnly = false;
 }

 /**
  * Priority is taken as given here, without the 0 to 9 check that setJMSPriority applies.
  */
 TibjmsMessage( int type, int responseID, int priority ) { 
    _type = type; 
    _propsReadOnly = false;
    _responseID = responseID;
    _JMSPriority = priority;
 }

 /**
  * The session is later used by setJMSDeliveryMode's check, acknowledge, recover, the compression
  * decision in write and the session id written in headers.
  */
 TibjmsMessage( TibjmsSession sess ) {
    _session = sess;
    _propsReadOnly = false;
 }

 TibjmsMessage( TibjmsSession sess, int type ) {
    _type = type;
    _session = sess;
    _propsReadOnly = false;
 }

 /**
  * Builds the message from a wire buffer.
  */
 TibjmsMessage( byte[] buf, int lazyLift ) throws JMSException {
    // Delegates to _read, which keeps the buffer for lazy decoding and leaves the properties
    // read-only.
    _read( buf, lazyLift );
 }
	

 void _read( byte [] wire, int lazyLift ) throws JMSException {
     // Stores the caller's array itself, not a copy, so it must not be changed while properties or
     // body remain unlifted.
     _wire = wire;
     _read( lazyLift );
     _propsReadOnly = true;
 }


 // 
 // Methods specific to TibjmsMessage
 //
 public static TibjmsMessage createFromBytes( byte[] bytes ) 
    throws JMSException {
    // Uses lazyLift 1 and lets _createFromBytes choose the subclass from the buffer's type byte.
    return _createFromBytes( bytes, 1 );
 }

 static TibjmsMessage createFromBytes( byte[] bytes, int lazyLift ) 
 throws JMSException {
    return _createFromBytes( bytes, lazyLift );
 }		

 //----------------------------------------------------------------------
 // 
 // JMS Message interface implementation
 //
 public String getJMSMessageID() throws JMSException { 
    return _JMSMessageID;
 }
 public void setJMSMessageID( String id ) throws JMSException { 
    _JMSMessageID = id;
 }
 public long getJMSTimestamp() throws JMSException {
    return _JMSTimestamp;
 }
 public void setJMSTimestamp( long ts ) throws JMSException {
    _JMSTimestamp = ts;
 }
 public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
    // Both byte-array correlation ID accessors throw an unchecked exception instead of a
    // JMSException; only the String form is stored.
    throw new UnsupportedOperationException(
                    "CorrelationID as byte array is not supported");
 }
 public void setJMSCorrelationIDAsBytes(byte[] cid) throws JMSException {
    throw new UnsupportedOperationException(
                    "CorrelationID as byte array is not supported");
 }
 public void setJMSCorrelationID( String id ) throws JMSException {
    _JMSCorrelationID = id;
 }
 public String getJMSCorrelationID() throws JMSException {
    return _JMSCorrelationID;
 }
 public Destination getJMSReplyTo() throws JMSException { 
    return _JMSReplyTo;
 }
 public void setJMSReplyTo( Destination replyTo ) throws JMSException {
    _JMSReplyTo = replyTo;
 }
 public Destination getJMSDestination() throws JMSException { 
    return _JMSDestination;
 }
 public void setJMSDestination( Destination d ) throws JMSException {
    _JMSDestination = d;
 }
 public int getJMSDeliveryMode() throws JMSException {
    return _JMSDeliveryMode;
 }
 public void setJMSDeliveryMode( int dm ) throws JMSException {
    // Rejected whenever Tibjmsx.checkDeliveryMode returns false for this mode and the message's
    // session.
    if( ! Tibjmsx.checkDeliveryMode( dm, _session ))
        throw new JMSException( "Invalid delivery mode" );
    _JMSDeliveryMode = dm;
 }
 public boolean getJMSRedelivered() throws JMSException {
    return _JMSRedelivered;
 }
 public void setJMSRedelivered( boolean r ) throws JMSException {
    _JMSRedelivered = r;
 }
 public String getJMSType() throws JMSException {
    return _JMSType;
 }
 public void setJMSType( String type ) throws JMSException {
    _JMSType = type;
 }
 public long	getJMSExpiration() throws JMSException {
    return _JMSExpiration;
 }
 public void setJMSExpiration( long expir ) throws JMSException {
    _JMSExpiration = expir;
 }
 public int getJMSPriority() throws JMSException {
    return _JMSPriority;
 }
 public void setJMSPriority( int prio ) throws JMSException {
    // Only priorities 0 through 9 are accepted. The field's default is Message.DEFAULT_PRIORITY.
    if( (prio < 0) || (prio > 9 )) {
        throw new JMSException("Priority out of range");
    }
    _JMSPriority = prio;
 }
 public long getJMSDeliveryTime() throws JMSException {
    return _JMSDeliveryTime;
 }
 public void setJMSDeliveryTime( long dt ) throws JMSException {
    _JMSDeliveryTime = dt;
 }

 //----------------------------------------------------------------------
 // properties access - JMS 1.1 compliant interface
 //----------------------------------------------------------------------
 public void clearProperties() throws JMSException { 
    // Also marks properties as lifted, so properties still undecoded in _wire are never read after
    // the clear; _checkCache may then release the buffer if the body is lifted too.
    if( _props != null ) _props.clear();
    _propsReadOnly 	= false;
    _propsLifted 	= true;
    _checkCache();
 }
 public boolean propertyExists( String name ) throws JMSException { 
    // Every property reader first decodes any properties still held in _wire, so results reflect
    // the received message.
    if( ! _propsLifted ) _liftProperties();
    return _props != null ? _props.containsKey( name ) : false;
 }
 public boolean getBooleanProperty( String name ) throws JMSException {
    if( ! _propsLifted ) _liftProperties();
    // A missing property arrives at the converter as null; for booleans that yields false, as
    // Boolean.valueOf does for a null string.
    Object obj = _props == null ?  null : _props.get( name );
    return asBoolean( obj, name );
 }
 /**
  * The numeric getters pass null for a missing name to a parse method, which throws an unchecked
  * exception instead of returning 0.
  */
 public byte getByteProperty( String name ) throws JMSException { 
    if( ! _propsLifted ) _liftProperties();
    Object obj = _props == null ?  null : _props.get( name );
    return asByte( obj, name );
}

 public short getShortProperty( String name ) throws JMSException {
    if( ! _propsLifted ) _liftProperties();
    Object obj = _props == null ?  null : _props.get( name );
    return asShort( obj, name );
}
 public int getIntProperty( String name ) throws JMSException {
    if( ! _propsLifted ) _liftProperties();
    Object obj = _props == null ?  null : _props.get( name );
    return asInteger( obj, name );
}
 public long getLongProperty( String name ) throws JMSException {
    if( ! _propsLifted ) _liftProperties();
    Object obj = _props == null ?  null : _props.get( name );
    return asLong( obj, name );
}
 public float getFloatProperty( String name ) throws JMSException {
    if( ! _propsLifted ) _liftProperties();
    Object obj = _props == null ?  null : _props.get( name );
    return asFloat( obj, name );
}
 public double getDoubleProperty( String name ) throws JMSException {
    if( ! _propsLifted ) _liftProperties();
    Object obj = _props == null ?  null : _props.get( name );
    return asDouble( obj, name );
}
 public String getStringProperty( String name ) throws JMSException { 
    if( ! _propsLifted ) _liftProperties();
    Object obj = _props == null ?  null : _props.get( name );
    return asString( obj, name );
}

 /**
  * Returns the stored object itself, so for a byte[] value the caller holds the array kept in the
  * map.
  */
 public Object getObjectProperty( String name ) throws JMSException { 
    if( ! _propsLifted ) _liftProperties();
    return _props != null ? _props.get( name ) : null;
}	

 byte[] _getBytesProperty( String name ) throws JMSException { 
    if( ! _propsLifted ) _liftProperties();
    Object obj = _props == null ?  null : _props.get( name );
    // A missing property returns null; any stored value that is not a byte[] raises
    // MessageFormatException.
    if( (obj != null) && ( ! (obj instanceof byte[]) ))
        throw new MessageFormatException( "Invalid object type" );
    return (byte[]) obj;
}

 public Enumeration getPropertyNames() throws JMSException { 
    if( ! _propsLifted ) _liftProperties();
    // Enumerates the live key set, so storing a new property while the enumeration is in use makes
    // HashMap's iterator fail.
    return _props != null ? Collections.enumeration( _props.keySet() ) : emptyEnum;
}
   
 //----------------------------------------------------------------------
 // JMS 1.1
 //

 public void setBooleanProperty( String name, boolean value ) 
 throws JMSException {
    // The read-only check runs before the name check, so a read-only message with an empty name
    // reports MessageNotWriteableException.
    if( _propsReadOnly ) throw new MessageNotWriteableException( _NP ); 
    if( (name == null) || (name.length()==0) ) 
        throw new IllegalArgumentException( _NN );
    if( _props == null ) _props = new HashMap();
    // Booleans are stored as the shared Boolean constants; the other setters box their value into
    // the wrapper type that getPropType recognises.
    _props.put( name, value ? Boolean.TRUE : Boolean.FALSE );
}

 public void setByteProperty( String name, byte value ) throws JMSException { 
    if( _propsReadOnly ) throw new MessageNotWriteableException( _NP ); 
    if( (name == null)|| (name.length()==0) ) 
        throw new IllegalArgumentException( _NN );
    if( _props == null ) _props = new HashMap();
    _props.put( name, new Byte( value ));
}

 public void setShortProperty( String name, short value ) throws JMSException { 
    if( _propsReadOnly ) throw new MessageNotWriteableException( _NP ); 
    if( (name == null)||(name.length()==0) ) 
        throw new IllegalArgumentException( _NN );
    if( _props == null ) _props = new HashMap();
    _props.put( name, new Short( value ));
}

 public void setIntProperty( String name, int value ) throws JMSException { 
    if( _propsReadOnly ) throw new MessageNotWriteableException( _NP ); 
    if( (name == null)||(name.length()==0) ) 
        throw new IllegalArgumentException( _NN );
    if( _props == null ) _props = new HashMap();
    _props.put( name, new Integer( value ));
}

 public void setLongProperty( String name, long value ) throws JMSException { 
    if( _propsReadOnly ) throw new MessageNotWriteableException( _NP ); 
    if( (name == null)||(name.length()==0) ) 
        throw new IllegalArgumentException( _NN );
    if( _props == null ) _props = new HashMap();
    _props.put( name, new Long( value ));
}

 public void setFloatProperty( String name, float value ) throws JMSException { 
    if( _propsReadOnly ) throw new MessageNotWriteableException( _NP ); 
    if( (name == null)||(name.length()==0) ) 
        throw new IllegalArgumentException( _NN );
    if( _props == null ) _props = new HashMap();
    _props.put( name, new Float( value ));
}

 public void setDoubleProperty( String name, double value ) 
 throws JMSException { 
    if( _propsReadOnly ) throw new MessageNotWriteableException( _NP ); 
    if( (name == null)||(name.length()==0) ) 
        throw new IllegalArgumentException( _NN );
    if( _props == null ) _props = new HashMap();
    _props.put( name, new Double( value ));
}

 public void setStringProperty( String name, String value ) 
 throws JMSException {
    if( _propsReadOnly ) throw new MessageNotWriteableException( _NP ); 
    if( (name == null)||(name.length()==0) ) 
        throw new IllegalArgumentException( _NN );
    if( _props == null ) _props = new HashMap();
    // A null value is stored as a mapping to null, so propertyExists reports true for it while
    // getStringProperty returns null.
    _props.put( name, value );
}

 public void setObjectProperty( String name, Object value ) 
 throws JMSException {
    if( _propsReadOnly ) throw new MessageNotWriteableException( _NP ); 
    if( (name == null)||(name.length()==0) ) 
        throw new IllegalArgumentException( _NN );
    // Null values pass; any other value must be a type getPropType knows, so byte[] and Character
    // are refused here even though setBytesProperty stores byte[].
    if( value != null ) {
        if( getPropType( value ) == 255 )
            throw new MessageFormatException( "Invalid property value of class "+
            		 value.getClass().getName() );
    }
    if( _props == null ) _props = new HashMap();
    _props.put( name, value );
}

 void _setBytesProperty( String name, byte[] value, int off, int len ) 
 throws JMSException  {
    // Copies len bytes starting at off into a new array before storing; out-of-range off or len
    // makes System.arraycopy throw.
    byte[] toset = new byte[len];
    System.arraycopy( value, off, toset, 0, len );
    setBytesProperty( name, toset );
}

 public void setBytesProperty( String name, byte[] value ) 
 throws JMSException  {
    if( _propsReadOnly ) throw new MessageNotWriteableException( _NP ); 
    if( _props == null )
        _props = new HashMap();
    // Stores the caller's array by reference, so later changes to that array show in the property.
    _props.put( name, value );
}

 public void acknowledge()
 throws JMSException, javax.jms.IllegalStateException { 

    // The session is read once into a local, so the trace, the checks and the confirm all use the
    // same object.
    TibjmsSession sess = _session;
    if( sess != null && sess.shouldTrace() ) {
        sess.getTracer().trace_CLI_TRC_MESSAGE_ACKNOWLEDGE( this );
    }
    
    // A message without a session or with sequence id 0 is acknowledged as a no-op after tracing.
    if( sess == null || _sequenceID == 0 ) return;

    sess._confirmNonAuto( this );
}	

 void recover()
 throws JMSException, javax.jms.IllegalStateException { 

    TibjmsSession sess = _session;
    if( sess != null && sess.shouldTrace() ) {
        sess.getTracer().trace_CLI_TRC_MESSAGE_RECOVER( this );
    }

    // Unlike acknowledge, recovering a message without a session or sequence id throws.
    if( sess == null || _sequenceID == 0 )
        throw new IllegalArgumentException( "null or invalid message" );

    sess._recoverOneMsg( this );
}	

 public void clearBody() throws JMSException { 
    // Marking the body lifted stops a received body in _wire from being decoded later, and
    // _readState false returns the body to write mode.
    _bodyLifted = true;
    _checkCache();
    _readState = false;
}

 // variuos conversions
 //
 static MessageFormatException _makeEx( Object obj, String key, 
						  String what ) {
    // Builds the conversion error text; for key "count" and a Boolean asked as int it reads
    // "Name='count'. Can not convert java.lang.Boolean to int value".
    String type = obj == null ? "null" : obj.getClass().getName();
    return key == null ?
        new MessageFormatException("Invalid conversion",
            "Can not convert "+type+" to "+what+" value")
        :
        new MessageFormatException("Invalid conversion",
                "Name='"+key+"'. Can not convert "+type+" to "+what+" value" );
 }
	
 final char asChar( Object obj, String key ) throws JMSException {
    // A missing value throws NullPointerException, and only Character converts; every other type
    // throws MessageFormatException.
    if( obj == null ) throw new NullPointerException( "Not found" );
    if( obj instanceof Character ) return ( ( Character ) obj ).charValue();
    throw _makeEx( obj, key, "char" );
 }

 static final boolean asBoolean( Object obj, String key )
 throws JMSException {
    // Accepts Boolean or a String parsed by Boolean.valueOf, so "TRUE" gives true and "yes" gives
    // false.
    if( obj == null ) return Boolean.valueOf( ( String ) null  ).booleanValue();
    if( obj instanceof Boolean ) return ( ( Boolean ) obj ).booleanValue();
    if( obj instanceof String ) return Boolean.valueOf( ( String ) obj ).booleanValue();

    throw _makeEx( obj, key, "boolean" );
 }

 static final byte asByte( Object obj, String key )
 throws JMSException {
    // Only Byte and numeric strings convert; a string out of byte range, such as "300", makes
    // parseByte throw NumberFormatException.
    if( obj == null ) return Byte.parseByte( ( String ) null  );
    if( obj instanceof Byte ) return ( ( Byte ) obj ).byteValue();
    if( obj instanceof String ) return Byte.parseByte( ( String ) obj );

    throw _makeEx( obj, key, "byte" );
 }

 static final short asShort( Object obj, String key )
 throws JMSException {
    // Widens Byte to short but refuses wider types such as Integer, even when the value would fit.
    if( obj == null ) return Short.parseShort( ( String ) null  );
    if( obj instanceof Short ) return ( ( Short ) obj ).shortValue();
    if( obj instanceof String ) return Short.parseShort( ( String ) obj );
    if( obj instanceof Byte ) return ( ( Byte ) obj ).shortValue();

    throw _makeEx( obj, key, "short" );
 }

 static final int asInteger( Object obj, String key )
 throws JMSException {
    // Accepts Integer, Short, Byte or a numeric string; Long is refused even for small values.
    if( obj == null ) return Integer.parseInt( ( String ) null );
    if( obj instanceof Integer ) return ( ( Integer ) obj ).intValue();
    if( obj instanceof Short ) return ( ( Short ) obj ).intValue();
    if( obj instanceof String ) return Integer.parseInt( ( String ) obj );
    if( obj instanceof Byte ) return ( ( Byte ) obj ).intValue();

    throw _makeEx( obj, key, "int" );
 }

 static final long asLong( Object obj, String key )
 throws JMSException {
    // Accepts every integral wrapper from Byte to Long plus numeric strings; floating types are
    // refused.
    if( obj == null ) return Long.parseLong( ( String ) null );
    if( obj instanceof Long ) return ( ( Long ) obj ).longValue();
    if( obj instanceof Integer ) return ( ( Integer ) obj ).longValue();
    if( obj instanceof Short ) return ( ( Short ) obj ).longValue();
    if( obj instanceof String ) return Long.parseLong( ( String ) obj );
    if( obj instanceof Byte ) return ( ( Byte ) obj ).longValue();

    throw _makeEx( obj, key, "long" );
 }

 static final float asFloat( Object obj, String key ) throws JMSException {
    // Accepts only Float or a string; Double is refused because it cannot narrow without loss.
    if( obj == null ) return Float.parseFloat( ( String ) null );
    if( obj instanceof Float ) return ( ( Float ) obj ).floatValue();
    if( obj instanceof String ) return Float.parseFloat( ( String ) obj );

    throw _makeEx( obj, key, "float" );
 }

 static final double asDouble( Object obj, String key )
 throws JMSException {
    // Widens Float to double, so a Float property of 1.5 reads back as 1.5.
    if( obj == null ) return Double.parseDouble( ( String ) null );
    if( obj instanceof Double ) return ( ( Double ) obj ).doubleValue();
    if( obj instanceof Float ) return ( ( Float ) obj ).doubleValue();
    if( obj instanceof String ) return Double.parseDouble( ( String ) obj );

    throw _makeEx( obj, key, "double" );
 }

 static final String asString( Object obj, String key ) throws JMSException {
    // Any non-null value except byte[] converts through toString, so an Integer 7 reads as "7".
    if( obj == null ) return null;
    if( obj instanceof String ) return ( String ) obj;
    if( obj instanceof byte[] ) {
        throw _makeEx( obj, key, "String" );
    }
    return obj.toString();
 }

 final byte[] asBytes( Object obj, String key, boolean dup )
 throws JMSException {
    // When dup is true the caller gets a fresh copy; otherwise the stored array itself is
    // returned.
    if( obj == null ) return null;
    if( obj instanceof byte[] ) {
        if( ! dup ) return ( byte [] ) obj;
        byte[] tmp = ( byte[] ) obj;
        byte[] out = new byte[ tmp.length ];
        System.arraycopy( tmp, 0, out, 0, tmp.length );
        return out;
    }
    throw _makeEx( obj, key, "byte[]" );
 }
    

 //----------------------------------------------------------------------
 // 
 //
 static String getDeliveryModeName( int dm ) {
    if( dm == DeliveryMode.PERSISTENT )  return "PERSISTENT";
    if( dm == DeliveryMode.NON_PERSISTENT )  return "NON_PERSISTENT";
    // Any other value prints as its number, for example 22 gives "22".
    return String.valueOf( dm );
 }

 static String getTimeName( long time ) { 
    // A time of 0 prints as "0" instead of the epoch date.
    if( time == 0 ) return "0";
    return new Date( time ).toString();
 }

 String _getMsgTypeName( int type ) {
    // Prefixes the numeric code in brackets, so type 5 gives "[5]_MAP_MSG_" and an unlisted code
    // such as 99 gives "[99]???".
    String meta = "["+type+"]";

    switch( type ) {
    	case 6:		return meta+"_DATA_MSG_";
    	case 1:  	return meta+"_BYTES_MSG_";
    	case 2: 	return meta+"_STREAM_MSG_";
    	case 4: 	return meta+"_OBJECT_MSG_";
    	case 5:    	return meta+"_MAP_MSG_";
    	case 3:   	return meta+"_TEXT_MSG_";
    	case 9:        	return meta+"_CONFIRM_";
    	case 105:       return meta+"_RECOVER_MSG_";
    	case 10:    	return meta+"_RESPONSE_OK_";
    	case 11:   	return meta+"_RESPONSE_ERR_";
    	case 12:  	return meta+"_INIT_CONNECTION_";
    	case 13: 	return meta+"_DESTROY_CONNECTION_";
    	case 14:  	return meta+"_START_CONNECTION_";
    	case 15:       	return meta+"_STOP_CONNECTION_";
    	case 16:  	return meta+"_INIT_SESSION_";
    	case 17:       	return meta+"_DESTROY_SESSION_";
    	case 18:       	return meta+"_RECOVER_SESSION_";
    	case 19:        return meta+"_COMMIT_SESSION_";
    	case 20:      	return meta+"_ROLLBACK_SESSION_";
    	case 21:        return meta+"_INIT_CONSUMER_";
    	case 22: 	return meta+"_DESTROY_CONSUMER_";
    	case 23:        return meta+"_INIT_PRODUCER_";
    	case 24:      	return meta+"_DESTROY_PRODUCER_";
    	case 25:  	return meta+"_UNSUBSCRIBE_CONSUMER_";
    	case 32:        return meta+"_INIT_BROWSER_";
    	case 33:       	return meta+"_DESTROY_BROWSER_";
    	case 34:      	return meta+"_BROWSER_RETRIEVE_";
    	case 30:        return meta+"_FLOW_REQUEST_";
    	case 31:        return meta+"_FLOW_RESPONSE_";
    	case 35:      	return meta+"_TMP_DEST_DESTROY_";
    	case 36:        return meta+"_PURGE_RECORD_";
    	case 37:        return meta+"_SET_CLIENTID_";
    	default: 	return meta+"???";
    	}
 }	

 public String toString() { return toString( false ); }
 /**
  * Debug output shows type, response id and sequence id but no JMS headers; both forms end with
  * the properties.
  */
 public String toString( boolean dbg) { 
    String att;
    String out = "";

    if( dbg ) {
    	att = "Type="+_getMsgTypeName( _type );
    	att += " rID="+_responseID;
    	att += " seqID="+_sequenceID;
    	out += att;
    }

    // headers are shown only for JMS message types
    if( ! dbg && _type <= 6 ) {
        out += " Header={";
        att = out;

        // headers 
        att += " JMSMessageID={"+_JMSMessageID+"}";
        att += " JMSDestination={"+_JMSDestination+"}";
        att += " JMSReplyTo={"+_JMSReplyTo+"}";
        att += " JMSDeliveryMode={"+getDeliveryModeName( _JMSDeliveryMode )+"}";
        att += " JMSRedelivered={"+_JMSRedelivered+"}";
        att += " JMSCorrelationID={"+_JMSCorrelationID+"}";
        att += " JMSType={"+_JMSType+"}";
        att += " JMSTimestamp={"+getTimeName( _JMSTimestamp )+"}";
        att += " JMSDeliveryTime={"+getTimeName( _JMSDeliveryTime )+"}";
        att += " JMSExpiration={"+getTimeName( _JMSExpiration )+"}";
        att += " JMSPriority={"+_JMSPriority+"}";
        att += " }";

        out = att;
    }

    // properties
    //
    try {
    	// Listing the names decodes any properties still in _wire, which may in turn let
    	// _checkCache release the buffer.
    	Enumeration list = getPropertyNames();
    	att = " Properties={";
    	// When there is no map, the empty enumeration gives " Properties={ }".
    	while( _props != null && list.hasMoreElements() ) {
    	    String name = ( String ) list.nextElement();
    	    att += " "+name+"={"+_toTypedString( _props.get( name ) )+"}";
    	}
    	att += " }";
    	out += att;
    } catch( javax.jms.JMSException e ) { }

    return out;
 }

 String _toString( Object obj ) {
    // Null becomes "null"; a byte[] is shown by its length only, and any other value by toString.
    if( obj == null ) return obj+"";
    if( getFieldType( obj ) == 10 ) {
    	byte[] tmp = ( byte[] ) obj;
    	return "byte[] length="+tmp.length;
    }
    return obj+"";
 }

 /**
  * Produces "type:value" text, for example "Integer:7" for an Integer 7, "byte[]:3 bytes" for a
  * three-byte array and "int-array:[4 elements]" for an int[4].
  */
 String _toTypedString( Object obj ) {
    if( obj == null ) return null;
    String type = "";
    int num = getFieldType( obj );
	
    // The type prefix comes from getTypeName only for basic field types; extended types supply
    // their own labels in the switch.
    if( num != 255 ) {
    	type = getTypeName( obj );
    } else num = getExtendedType( obj );

    switch( num ) {
    	case 255 : return "<unknown type>";
    	
    	case 10 :
    	    byte[] bytes = ( byte [] ) obj;
    	    String len = String.valueOf( bytes.length ) + " bytes";
    	    return type+":"+len;
    	
    	case 11 :
    	    return "MapMsg:{"+( ( TibjmsMapMessage ) obj )._fieldsToString()+" }";
    	
    	case 12 :
    	    return "short-array:["+( ( short[] ) obj ).length+" elements]";
    	case 13 :
    	    return "int-array:["+( ( int[] ) obj ).length+" elements]";
    	case 14 :
    	    return "long-array:["+( ( long[] ) obj ).length+" elements]";
    	case 15 :
    	    return "float-array:["+( ( float[] ) obj ).length+" elements]";
    	case 16 :
    	    return "double-array:["+( ( double[] ) obj ).length+" elements]";
    	case 18 :
    	    return "StreamMsg:{"+( ( TibjmsStreamMessage ) obj )._fieldsToString()+" }";
    	default :
    	    return type+":"+obj.toString();
    }
 }

 
 //----------------------------------------------------------------------
 //  serialization
 //----------------------------------------------------------------------
 int writeHeaders( TibjmsxStream xs, boolean willCompress ) 
 throws JMSException {
    // Writes tag 22, a 2-byte length, a fixed run of fields and then optional tagged fields; it
    // returns the position of the compression-flag byte, or 0 when none was written.
    int outLen, outOff = 0, outPtr;
    int _start = xs.curpos;
    boolean inXA = _inXA;
    Object obj = null;
    int flags = 0;
 
    // Both destinations must be this library's own type because writeDestination takes a
    // TibjmsDestination; others raise InvalidDestinationException.
    if( _JMSDestination != null && 
            ( ! (_JMSDestination instanceof TibjmsDestination )))
        throw new InvalidDestinationException( "Foreign Destinations not supported" );

    if( _JMSReplyTo != null && 
            ( ! (_JMSReplyTo instanceof TibjmsDestination )))
        throw new InvalidDestinationException( "Foreign Destinations not supported in JMSReplyTo" );

    xs.writeByte( 22 ); // headers tag
    xs.skipWrite( 2 ); // for length

    // Moves _start past the tag byte and the two reserved length bytes, so the measured length
    // covers only the header content.
    _start += 3;
    
    // Reading through getObjectProperty decodes any pending properties, so the direct _props
    // lookup for the trace key below sees them; only a Boolean true sets a bit.
    if( (obj=getObjectProperty("JMS_TIBCO_PRESERVE_UNDELIVERED")) != null ) {
        if( obj instanceof Boolean && ((Boolean) obj).booleanValue() ) 
            flags |= 0x01;
    }

    if( (obj=getObjectProperty("JMS_TIBCO_DISABLE_SENDER")) != null ) {
        if( obj instanceof Boolean && ((Boolean) obj).booleanValue() ) 
            flags |= 0x02;
    }

    // Bit 0x04 is set whenever the key exists, even with a null value; 0x08 is added only for a
    // String equal to "body" ignoring case, so PRESERVE_UNDELIVERED true plus trace "Body" without
    // a session gives 0x01|0x04|0x08|0x40 = 77.
    if( _props != null && _props.containsKey("JMS_TIBCO_MSG_TRACE") ) {
        flags |= 0x04;
        if( (obj=getObjectProperty("JMS_TIBCO_MSG_TRACE")) != null ) {
            if( obj instanceof String ) {
                String dir = (String) obj;
                if( dir.equalsIgnoreCase("body"))
                    flags |= 0x08;
            }
        }
    }
    
    if( inXA ) flags |= 0x10;

    if( _userSetdeliveryTime ) {
        flags |= 0x20;
    }

    // Without a session the JMS 2.0 behaviour is assumed, which adds bit 0x40 and the
    // delivery-count field below.
    boolean jms20 = _session != null ? _session._useJMS20CompliantDeliveryCount() : true;

    if( jms20 ) flags |= 0x40;

    if( _nbAsyncSendRequest ) flags |= 0x100;

    // These fixed fields are untagged, so their order must match the order readHeaders reads them
    // in.
    xs.writeByte( ( byte ) _JMSPriority );
    xs.writeByte( ( byte ) _JMSDeliveryMode );
    xs.writeByte( _JMSRedelivered ? (byte) 1 : (byte) 0 );
    xs.writeVarLong( _session != null ? _session._getSessid() : 0 );
    xs.writeDestination( (TibjmsDestination) _JMSDestination );
    xs.writeVarLong( _JMSExpiration );

    // Optional fields carry a one-byte tag and are skipped when unset, so the reader's tag switch
    // may see them in any order.
    if( _prodid != 0 ) {
        xs.writeByte( 62 ); // producer id
        xs.writeTypedLong( _prodid );
    }

    if( _JMSTimestamp != 0 ) {
        xs.writeByte( 50 ); // timestamp
        xs.writeLong( _JMSTimestamp );
    }

    if( _JMSReplyTo != null ) {
        xs.writeByte( 52 ); // reply-to
        xs.writeDestination( (TibjmsDestination) _JMSReplyTo );
    }

    if( _JMSType != null ) {
        xs.writeByte( 53 ); // type
        xs.writeString( _JMSType, false );
    }

    if( _JMSMessageID != null ) {
        xs.writeByte( 54 ); // message id
        xs.writeString( _JMSMessageID, false );
    }

    if( _JMSCorrelationID != null ) {
        xs.writeByte( 55 ); // correlation id
        xs.writeString( _JMSCorrelationID, false );
    }

    // note position after flag.- to write 1 or 0 later
    // when the body is written
    if( willCompress ) {
        xs.writeByte( 61 ); // compressed
        // Records where the placeholder value 1 sits; write overwrites it with 0 when writeBody
        // reports the body was not compressed, and a returned 0 means nothing to fix.
        outOff = xs.curpos;
        xs.writeByte( 1 );
    }
    
    xs.writeByte( 63 ); // flags
    xs.writeTypedLong( flags );

    // The chosen encoding is sent in the header so the reader can decode strings that follow with
    // the same encoding.
    String encoding = _encoding != null ? _encoding : Tibjmsx.encoding;
    if( encoding != null ) {
        xs.writeByte( 65 ); // encoding
        xs.writeString( encoding );
    }

    // Delivery time is always sent, as tag 73 with a type byte and an 8-byte value, which
    // readHeaders decodes with readTypedLong.
    xs.writeByte( 73 ); // delivery time
    xs.writeByte( 6 );  // int64
    xs.writeLong( _JMSDeliveryTime );

    if( jms20 ) {
        xs.writeByte( 64 ); // delivery count
        xs.writeByte( 5 );  // int32
        // The sender's count is 0; readHeaders adds 1 on receipt.
        xs.writeInt( 0 );
    }

    outPtr = xs.curpos;

    // Example: if the content begins at position 103 and ends at 403, outLen is 300 and it is
    // written into the two bytes at 101.
    outLen = xs.curpos - _start;

    // The length field holds an unsigned short, so header content over 65535 bytes cannot be
    // described.
    if( outLen > 65535 )
        throw new JMSException( "Insufficient buffer for message header");
    // Seeks back to the reserved length bytes, fills them, then restores the write position to the
    // end of the headers.
    xs.curpos = _start-2;
    xs.writeShort( outLen );
    xs.curpos = outPtr;

    _headersSize = xs.curpos - _start;

    // Sets the stream encoding after the headers so that properties and body strings use it.
    if( encoding != null )
        xs.encoding = encoding;
    return outOff;
 }

 // Read all or some of the headers 
 // 
 void readHeaders( TibjmsxStream xs ) throws EOFException, JMSException {
    int len, start, tmp;
    
    // The 2-byte length bounds the loop below, so unknown tags inside it are consumed without
    // changing the overall position.
    len = xs.readUnsignedShort();
    _headersSize = len;
    start = xs.curpos;
    
    _JMSPriority  = xs.readByte();
    _JMSDeliveryMode = xs.readByte();
    // The raw byte counts earlier deliveries: 0 gives count 1 and not redelivered, while 3 gives
    // count 4 and redelivered.
    _deliveryCount = xs.readUnsignedByte()+1;
    _JMSRedelivered = _deliveryCount != 1;
    _sessid = xs.readVarLong();
    _JMSDestination = xs.readDestination();
    _JMSExpiration = xs.readVarLong();

    // The fixed fields alone must not run past the declared length.
    if( xs.curpos > start+len )
        throw new JMSException( "Corrupted message headers");

    while( xs.curpos < start+len ) {
        switch( xs.readUnsignedByte() ) {
            case 62 : // producer id
                // The producer id is skipped on read; _prodid is only sent.
                xs.skipObject();
                break;

	    case 61 : // compression flag
	        _compressed =  xs.readByte() == 1 ? true : false;
	        break;

	    case 50 : // timestamp
	        _JMSTimestamp = xs.readLong();
	        break;
                    
	    case 52 : // reply-to
	        _JMSReplyTo = xs.readDestination();
	        break;
                    
	    case 55 : // correlation id
	        _JMSCorrelationID = xs.readString(false);
	        break;
                    
	    case 54 : // message id
	        _JMSMessageID = xs.readString(false);
	        break;
                    
	    case 53 : // type
	        _JMSType = xs.readString(false);
	        break;

	    case 73 : // delivery time
	        _JMSDeliveryTime = xs.readTypedLong();
	        break;
                    
	    case 65 : // encoding
	        _encoding  = xs.readString(false);
	        break;
                    
            case 64 : // delivery count
                // Uses the larger of the two counts; a tag value of 5 gives 6, replacing a count
                // of 4 from the fixed byte.
                tmp = (int) xs.readTypedLong()+1;
                if( tmp > _deliveryCount ) {
                    _deliveryCount = tmp;
                }
                break;
         
            default :
	        // Unknown tags are read as a generic object and discarded, which keeps parsing in step
	        // with later fields.
	        xs.readObject();
	        break;
            }	
        }	
     
        if( _encoding != null ) xs.encoding = _encoding;
        // The tagged fields must end exactly at the declared length, otherwise the header is
        // treated as corrupted.
        if( xs.curpos !=  start+len )
            throw new JMSException( "Corrupted message headers");
     }
     
    //---------------------------------------------------------------------------
    
    void writeProperties( TibjmsxStream xs ) throws JMSException {

        // No section is written for a null or empty map, so the reader finds no tag 23 and leaves
        // _propsOffset at 0.
        if( _props == null ) 
            return;

        if( _props.size() == 0 )
            return;

        xs.writeByte( 23 ); // properties tag
        // Reserves 4 bytes for the section length, filled in after the entries are written.
        int lenpos = xs.curpos;
        xs.skipWrite( 4 );
        int prevpos = xs.curpos;

        Iterator iter = _props.entrySet().iterator();
        while( iter.hasNext() ) {
            Map.Entry entry = (Map.Entry) iter.next();
            // Each entry is a name string followed by its typed value; readProperties reads pairs
            // in the same order.
            xs.writeString( (String) entry.getKey(), false );
            xs.writeObject( entry.getValue(), 255, true );
        }

        int nowpos = xs.curpos;
        xs.curpos = lenpos;
        // The length excludes the 4-byte field itself; 30 bytes of entries write 30 at lenpos and
        // set _propsSize to 30.
        xs.writeInt( nowpos - prevpos );
        xs.curpos = nowpos;
        _propsSize = nowpos - prevpos;
    }

    private final void readProperties( TibjmsxStream xs ) 
    throws JMSException {
    
        try {
            // The stream is expected to sit on the section's length field, where _propsOffset
            // points.
            int len = xs.readInt();
            int start = xs.curpos;

            // A zero-length section leaves _props untouched, so the map may stay null.
            if( xs.curpos == start+len )
                return;
            if( _props == null ) _props = new HashMap();

            while( xs.curpos < start+len ) {
                String name = xs.readString(false);
                Object value = xs.readObject();
                if( name != null ) {
                    // A JMSXDeliveryCount read from the wire is dropped so the header-derived
                    // value that _read stored is kept.
                    if( ! name.equals("JMSXDeliveryCount")) {
                        _props.put( name, value );
                    }
                }
            }

            if( xs.curpos != start+len )
                throw new JMSException( "Corrupted message properties");

        } catch( java.io.EOFException e ) {
            // Running off the buffer end is reported as a JMSException, like the length mismatch
            // above.
            throw new JMSException( "Corrupted message" );
        }
    }

    public void write( TibjmsxStream xs, boolean compress )
    throws JMSException {
        int compressFlagPos = 0;
        boolean hasBody = _hasBody();
        // Clears any encoding left on the stream by an earlier message, so this message's header
        // strings are not written with it.
        xs.encoding = null;

        // For JMS message types with a body, a Boolean JMS_TIBCO_COMPRESS property can turn
        // compression on when the caller did not.
        if( ! compress && hasBody ) {
            if( _type <= 6 ) {
                Object tmp = getObjectProperty( "JMS_TIBCO_COMPRESS" );
                if( tmp != null && tmp instanceof Boolean )
                    compress = ((Boolean) tmp).booleanValue();
            }
        }

        if( compress && ! hasBody )
            compress = false;

        // Compression also needs a session that allows it; a message without a session is never
        // compressed.
        if( compress && 
            ( _session == null || ! _session._allowsCompression()))
            compress = false;

        // Leaves room for the RV header, which writeRvHeader fills in at the end; _createFromBytes
        // reads the type byte at this same offset.
        xs.skipWrite( TibjmsxStream.RV_HEADER_SIZE );
        xs.writeByte( _type );
        xs.writeInt( _responseID );
    
        // write message headers 
        if( _type <= 6 ) 
            compressFlagPos = writeHeaders( xs, compress );

        // Properties are written after the headers, so they use the encoding the headers just set
        // on the stream.
        writeProperties( xs );

        _bodySize = 0;

        if( hasBody ) {
            int bodyStart = xs.curpos;
            xs.writeByte( 24 ); // body tag
            int lenPos = xs.curpos;
            xs.skipWrite(4);
            // The body length counts bytes after the 4-byte length field, matching how properties
            // are measured.
            int bodyDataStart = xs.curpos;
       
            // writeBody returns whether it compressed; a false result with a written flag means
            // the 1 recorded in the headers must become 0.
            if( ! writeBody( xs, compress ) ) {
                if( compressFlagPos > 0 ) {
                    // body was not compressed: clear the compression flag
                    int endPos = xs.curpos;
                    xs.curpos = compressFlagPos;
                    xs.writeByte( 0 );
                    xs.curpos = endPos;
                }
            } 

            // When nothing follows the length field, the position is rewound to bodyStart, so the
            // tag and length are dropped and no empty body section is sent.
            if( xs.curpos > bodyDataStart ) {
                xs.writeIntAt( lenPos, xs.curpos-bodyDataStart );
                _bodySize = xs.curpos-bodyDataStart;
            } else {
                xs.curpos = bodyStart;
            }
        }
        
        // writeRvHeader completes the frame header and its result becomes the total size.
        _totalSize = xs.writeRvHeader();
    }
    
    /**
     * Opens a control frame: RV header space, type byte, target id, then a properties tag with a
     * 4-byte length placeholder whose position is returned for endControlWire.
     */
    static int startControlWire( TibjmsxStream ts, int type, int toWho ) { 
    	ts.skipWrite( TibjmsxStream.RV_HEADER_SIZE );
    	ts.writeByte( (byte) type );
    	ts.writeInt( toWho );
    	ts.writeByte( 23 ); // properties tag
    	int lenpos = ts.curpos;
 	ts.skipWrite( 4 );
    	return lenpos;
     }

     /**
      * Must receive the position returned by startControlWire; the length excludes the 4-byte
      * field, so 40 bytes after the field store 40.
      */
     static void endControlWire( TibjmsxStream ts, int lenpos ) {
 	int endpos = ts.curpos;
 	ts.curpos  = lenpos;
 	ts.writeInt( endpos - lenpos - 4 );
 	ts.curpos  = endpos;
 	ts.writeRvHeader();
     }

    /**
     * Without a body, write emits no body section; body-carrying types return true.
     */
    boolean _hasBody() throws JMSException {
        return false;
    }

    /**
     * Consumes only the 4-byte length of the body section.
     */
    void readBody( TibjmsxStream xs, boolean compressed ) throws EOFException, JMSException {
        xs.readInt();
    }

    // This is a base-level method
    //
    boolean writeBody( TibjmsxStream xs, boolean compress )
    throws JMSException {
        // Writes a zero int and reports no compression; write only calls it when _hasBody is true.
        xs.writeInt( 0 );
        return false; 
    }


    //---------------------------------------------------------------------------
    /**
     * Restore properties from bytes
     */
    void _liftProperties() throws JMSException {

        // Marks the properties lifted before decoding, so even a failed or empty lift is not
        // retried.
        if( _propsLifted ) return;
        _propsLifted = true;

        // No buffer or no recorded section means there is nothing to decode.
        if( _wire == null || _propsOffset == 0 ) { 
            return;
        }

        // A fresh stream over the saved buffer is set to the message's encoding before seeking to
        // the properties section.
        TibjmsxStream xs = new TibjmsxStream( _wire );
        xs.encoding = this._encoding;
        xs.curpos = _propsOffset;

        readProperties( xs );
        // After decoding, the buffer can be released if the body is already lifted too.
        _checkCache();
    }

    //---------------------------------------------------------------------------
    void _checkCache() {
        // An offset of 0 means that section was absent, so it counts as lifted; when both sections
        // are lifted the buffer is no longer needed.
        if( _propsOffset == 0 ) _propsLifted = true;
        if( _bodyOffset == 0 ) _bodyLifted = true;

        if( _propsLifted && _bodyLifted )
            _wire = null;
    }

    //---------------------------------------------------------------------------
    void _liftBody() throws JMSException {

        if( _bodyLifted ) return;
        // Properties are lifted first, so after the body is read _checkCache finds both lifted and
        // can release the buffer.
        _liftProperties(); 
        _bodyLifted = true;

        // With no buffer or no body section there is nothing to read, but the cache is still
        // checked so a leftover buffer is released.
        if( _wire == null || _bodyOffset == 0 ) {
            _checkCache();
            return; 
        }

        TibjmsxStream xs = new TibjmsxStream( _wire );
        xs.curpos = _bodyOffset;
        xs.encoding = this._encoding;

        try {
            // The compression flag from the headers tells readBody how to interpret the body
            // bytes.
            readBody( xs, _compressed );
        } catch( java.io.EOFException e ) {
            throw new JMSException( "Corrupted message" );
        }
        _checkCache();
        return;
    }

    //---------------------------------------------------------------------------
    private void _read( int lazy ) throws JMSException {

        int rvlen;
        
        // Both sections start out as not lifted; _checkCache at the end marks whichever was absent
        // as lifted.
        _propsLifted = false;
        _bodyLifted = false;
        _bodySize = 0;
        _propsSize = 0;
        _headersSize = 0;

        TibjmsxStream xs = new TibjmsxStream( _wire );
       
        try {
            // The RV header gives the total frame length, which bounds the tag loop.
            rvlen = xs.readRvHeader();
            _totalSize = rvlen;
            _type = xs.readUnsignedByte();
            _responseID = xs.readInt();

            // Each section starts with a one-byte tag; headers are decoded immediately, while
            // properties and body only have their positions and sizes recorded.
            while( xs.curpos < rvlen ) {
                switch( xs.readUnsignedByte() ) {

                    case 22 : readHeaders( xs ); break; // headers

                    case 23: // properties
                        // The offset points at the 4-byte length, which skipLength consumes along
                        // with the section content.
                        _propsOffset = xs.curpos;
                        _propsSize = xs.skipLength( 4 );
                        break;
                         
                    case 24: // body
                        _bodyOffset = xs.curpos;
                        _bodySize = xs.skipLength( 4 );
                        break;

                    case 26: // confirmation number
                        _sequenceID = xs.readVarLong();
                        break;

                    case 25:
                        // Tag 25 carries a 2-byte length and its content is skipped.
                        xs.skip( xs.readUnsignedShort() );
                        break;

                    default :
                        // Other tags carry a var-long size; -1 means no content to skip.
                        long tsize = xs.readVarLong();
                        if( tsize != -1 )
                            xs.skip( (int) tsize ); // skip unknown field
                }
            }
        } catch( java.io.EOFException e ) {
            throw new JMSException( "Corrupted message" );
        }

        // Marks the body as read mode for subclasses.
        _readState = true;

        if( _props == null ) _props = new HashMap();
        // Exposes the decoded delivery count as a property; readProperties later refuses to
        // overwrite it.
        _props.put( "JMSXDeliveryCount", new Integer( _deliveryCount ));

        // If the buffer had neither properties nor body, both now count as lifted and the buffer
        // is released.
        _checkCache();
    }
    
    /**
     * Decodes everything still held in _wire, then makes both properties and body writeable; the
     * flags are forced to lifted so nothing is read from the buffer later.
     */
    void _setWriteable() throws JMSException { 
        _liftProperties();
        _propsReadOnly = false;
        _propsLifted = true;
        _checkCache();

        _liftBody();
        _bodyLifted = true;
        _checkCache();
        _setBodyWriteable();
    }

    // just clear the flag
    void _setBodyWriteable() throws JMSException {
        // Subclasses that keep more body state can override this.
        _readState = false;
    }
    
    //---------------------------------------------------------------------------
    /**
     *	static method to construct different types of messages from
     *  a buffer(byte[]). The message type is taken from the buffer.
     */
    static TibjmsMessage _createFromBytes( byte[] buf, int lazyLift )
    throws JMSException {

        // Buffers shorter than 9 bytes are rejected before the type byte is read; a null buffer
        // fails here with NullPointerException.
        if( buf.length < 9 ) throw new JMSException( "Corrupted message buffer" );

        int type = buf[ TibjmsxStream.RV_HEADER_SIZE ];
        
	// Java bytes are signed, so the mask turns a byte of -1 into 255 before the switch.
	type &= 0xff;

        switch( type ) {
            case 1:    	return new TibjmsBytesMessage( buf, lazyLift );
            case 2: 	return new TibjmsStreamMessage( buf, lazyLift );
            case 3:    	return new TibjmsTextMessage( buf, lazyLift );
            case 4:	return new TibjmsObjectMessage( buf, lazyLift );
            case 5:    	return new TibjmsMapMessage( buf, lazyLift );
            case 6:    	return new TibjmsMessage( buf, lazyLift );
            // Unlisted types, such as control messages, are still parsed as a base message.
            default:  	return new TibjmsMessage( buf, lazyLift );
        }
    }


 //----------------------------------------------------------------------
 // static methods for message type conversions 
 // -- not to be called from the outside 
 //----------------------------------------------------------------------

    // copy content
    //
    static void _copyBytesMsg( BytesMessage in, TibjmsBytesMessage out ) 
    throws JMSException {
        // reset puts the source body into read mode from its start, so the copy begins at the
        // first byte.
        in.reset();
        out.clearBody();
        byte[] buf = new byte[1024];
        int cnt;
        for( ; ; ) {
           cnt = in.readBytes( buf );
           if( cnt > 0 ) out.writeBytes( buf, 0, cnt );
           // readBytes returns fewer than the buffer size, or -1, at the end: 2500 bytes are
           // copied as 1024, 1024 and 452 bytes, and exactly 2048 bytes end on the -1 that follows
           // the second chunk.
           if( cnt < buf.length ) break;
        }
    }

    static void _copyStreamMsg( StreamMessage in, TibjmsStreamMessage out ) 
    throws JMSException {
        in.reset();
        out.clearBody();
        try {
        for( ; ; ) {
            // Reads values until the source signals end of stream with MessageEOFException, which
            // ends the copy normally.
            out.writeObject( in.readObject() );
        }
        } catch( MessageEOFException e ) {
            return;
        }
    }

    static void _copyTextMsg( TextMessage in, TibjmsTextMessage out ) 
    throws JMSException {
        // Clears the target body first so it is in write mode before setText.
        out.clearBody();
        out.setText( in.getText() );
    }

    static void _copyObjectMsg( ObjectMessage in, TibjmsObjectMessage out ) 
    throws JMSException {
        out.clearBody();
        out.setObject( in.getObject() );
    }

    static void _copyMapMsg( MapMessage in, TibjmsMapMessage out ) 
    throws JMSException {
        out.clearBody();
        // Copies each map entry through setObject, keeping its stored type.
        for( Enumeration csr = in.getMapNames(); csr.hasMoreElements(); ) { 
           String name = ( String ) csr.nextElement();
           out.setObject( name, in.getObject( name ) );
        }
    }


    //---------------------------------------------------------------------------
    /**
     *	static method: convert/copy foreign message to an EMS TibjmsMessage
     *
     * 	@param msg the foreign message
     */
    static TibjmsMessage _convertForeign( javax.jms.Message msg )
    throws JMSException { 
        // A null message gives null; otherwise the subclass matching the source's interface is
        // created, checked in the order bytes, object, map, stream, text, plain.
        TibjmsMessage nwMsg = null;

        if( msg == null ) return null;

        if( msg instanceof BytesMessage )	 	nwMsg = new TibjmsBytesMessage();
        else if( msg instanceof ObjectMessage )	 	nwMsg = new TibjmsObjectMessage();
        else if( msg instanceof MapMessage )	 	nwMsg = new TibjmsMapMessage();
        else if( msg instanceof StreamMessage )	 	nwMsg = new TibjmsStreamMessage();
        else if( msg instanceof TextMessage )	 	nwMsg = new TibjmsTextMessage();
        else if( msg instanceof Message )	 	nwMsg = new TibjmsMessage();
        else throw new JMSException( "Invalid message object" );

        nwMsg._JMSMessageID 		= msg.getJMSMessageID(); 
        nwMsg._JMSTimestamp 		= msg.getJMSTimestamp();
        nwMsg._JMSRedelivered 		= msg.getJMSRedelivered();
        nwMsg._JMSType 			= msg.getJMSType();
        nwMsg._JMSExpiration 		= msg.getJMSExpiration();
        nwMsg._JMSPriority 		= msg.getJMSPriority();

        nwMsg._JMSCorrelationID = msg.getJMSCorrelationID();

        nwMsg._JMSDeliveryMode 		= msg.getJMSDeliveryMode();
        // If the delivery mode check rejects the foreign value, PERSISTENT is used instead of
        // failing.
        if( ! Tibjmsx.checkDeliveryMode( nwMsg._JMSDeliveryMode, msg ))
            nwMsg._JMSDeliveryMode = DeliveryMode.PERSISTENT;

        // Destinations are copied as is; writeHeaders later rejects them if they are not
        // TibjmsDestination instances.
        nwMsg._JMSDestination 		= msg.getJMSDestination();
        nwMsg._JMSReplyTo 		= msg.getJMSReplyTo();

        // replicate the properties
        //
        Enumeration csr = msg.getPropertyNames();
        while( csr.hasMoreElements() ) { 
          String name = ( String ) csr.nextElement();
          // The new message is writeable, but setObjectProperty still throws for a null or empty
          // name or a value of an unsupported type.
          nwMsg.setObjectProperty( name, msg.getObjectProperty( name ) );
        }
        
	// The body copy is chosen by the new object's _type; a base message keeps its default 6 and
	// copies no body.
	switch( nwMsg._type ) {
    	    case 6:	    		break;
    	    case 1:   	_copyBytesMsg(  ( BytesMessage ) msg, 
    	    				( TibjmsBytesMessage ) nwMsg );
    	    	    	    break;
    	    case 2:  	_copyStreamMsg( ( StreamMessage ) msg, 
    	    				( TibjmsStreamMessage ) nwMsg );
    	    	    	    break;
	    case 4: 	_copyObjectMsg( ( ObjectMessage ) msg, 
    	    				( TibjmsObjectMessage ) nwMsg );
    	    	    	    break;
	    case 5:    	_copyMapMsg(    ( MapMessage ) msg, 
    	    				( TibjmsMapMessage ) nwMsg );
    	    	    	    break;
	    case 3:   	_copyTextMsg(   ( TextMessage ) msg, 
    	    				( TibjmsTextMessage ) nwMsg );
    	    	    	    break;
    	    default : throw new JMSException( "Failed to convert foreign message" );
    	}

    	return nwMsg;
    }
    
    /**
     * This base type does not read a body: a null class is rejected, and any other class yields
     * null.
     */
    public <T> T getBody(Class<T> c) throws JMSException {
        if(null == c) {
            throw new IllegalArgumentException("null class");
        }
        return null;
    }

    /**
     * Returns true for any non-null class.
     */
    public boolean isBodyAssignableTo(Class c) throws JMSException {
        if(null == c) {
            throw new IllegalArgumentException("null class");
        }
        return true;
    }
}
