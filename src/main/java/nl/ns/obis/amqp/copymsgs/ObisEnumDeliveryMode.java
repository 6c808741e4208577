/*
 * Lists three delivery mode choices: original, persistent or non-persistent.
 */
package nl.ns.obis.amqp.copymsgs;

public enum ObisEnumDeliveryMode {
    ORIGINAL, PERSISTENT, NON_PERSISTENT
}
