package com.tibco.tibjms;

/**
 * What the callback running on a thread belongs to: type 1 a producer's completion listener,
 * 2 a consumer or session message listener.
 */
class TibjmsxCallbackThreadInfo
{
    /** Action names by the codes passed to the _checkLegalAPIUse methods. */
    static String[] actions = {
        "close connection",
        "stop connection",
        "close session",
        "commit session",
        "rollback session",
        "close producer"
    };

    /**
     * Fixed at creation; CallbackArgs.set makes a new object for each callback.
     */
    private final TibjmsMessageProducer _producer;
    private final TibjmsxSessionImp     _session;
    private final TibjmsConnection      _connection;
    private final int                   _callbackType;

    TibjmsxCallbackThreadInfo(TibjmsMessageProducer producer, TibjmsxSessionImp session,
                              TibjmsConnection connection, int callbackType)
    {
        _producer = producer;
        _session = session;
        _connection = connection;
        _callbackType = callbackType;
    }

    TibjmsMessageProducer getProducer()
    {
        return _producer;
    }

    TibjmsxSessionImp getSession()
    {
        return _session;
    }

    TibjmsConnection getConnection()
    {
        return _connection;
    }

    int getCallbackType()
    {
        return _callbackType;
    }
}
