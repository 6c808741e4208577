/*
 * Three choices: a queue, a non-durable topic or a durable topic.
 */
package nl.ns.obis.amqp.copymsgs;

public enum ObisEnumTypeSrc {
    QUEUE, NON_DURABLE_TOPIC, DURABLE_TOPIC
}
