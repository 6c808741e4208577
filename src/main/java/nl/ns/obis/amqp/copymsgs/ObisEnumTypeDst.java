/*
 * Two values, QUEUE and TOPIC, naming a kind of JMS destination.
 */
package nl.ns.obis.amqp.copymsgs;

public enum ObisEnumTypeDst {
    QUEUE, TOPIC
}
