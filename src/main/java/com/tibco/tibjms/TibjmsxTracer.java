package com.tibco.tibjms;

/**
 * Trace of the per-message calls, used when the session's connection traces.
 */
interface TibjmsxTracer
{
    /**
     * Each method receives the one message the acknowledge or recover call acts on.
     */
    void trace_CLI_TRC_MESSAGE_ACKNOWLEDGE(TibjmsMessage msg);

    void trace_CLI_TRC_MESSAGE_RECOVER(TibjmsMessage msg);
}
