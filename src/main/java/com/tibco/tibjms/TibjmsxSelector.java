package com.tibco.tibjms;

import javax.jms.JMSException;

import org.apache.activemq.filter.BooleanExpression;
import org.apache.activemq.selector.SelectorParser;

/**
 * A message selector, parsed with ActiveMQ's selector parser. Its wire form is the parsed
 * expression as a string; the server evaluates the "selector" property itself.
 */
class TibjmsxSelector
{
    private final String _selector;
    private BooleanExpression _tree = null;

    TibjmsxSelector(String selector)
    {
        _selector = selector;
    }

    /** Throws InvalidSelectorException when the selector does not parse. */
    void buildTree() throws JMSException
    {
        // A failed parse leaves the previous tree in place.
        _tree = SelectorParser.parse(_selector);
    }

    /** The parsed expression, or null before buildTree. */
    TibjmsxStream getWire()
    {
        if (_tree == null)
            return null;
        TibjmsxStream wire = new TibjmsxStream();
        // The server receives the parser's rendering of the expression, not the text as given.
        wire.writeString(_tree.toString());
        return wire;
    }
}
