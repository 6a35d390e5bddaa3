package com.solvalix.ems;

/**
 * Every operation names its target by queue id or reply id and reports failure as EaiException.
 * Its reason code separates cases such as TIMEOUT, EMS_RECV_TIMEOUT, NO_POOLED_OBJECT or
 * UN_REGISTED_QUEUE_ID. The send, request and reply variants differ in which EaiMessage payload
 * they carry: bytes from `getData()` or a Serializable from `getDataObj()`. `sendMap` carries
 * `getDataMap()`. The request-reply calls return the response as a new EaiMessage.
 */
public interface EaiProxy {
    /**
     * Send a byte-type message
     * @param queueId
     * @param eaiMessage
     * @throws EaiException
     */
    void send(String queueId, EaiMessage eaiMessage) throws EaiException;

    /**
     * Send a Serializable object-type message
     * @param queueId
     * @param eaiMessage
     * @throws EaiException
     */
    void sendObj(String queueId, EaiMessage eaiMessage) throws EaiException;

    /**
     * Send a Map type message
     * @param queueId
     * @param eaiMessage
     * @throws EaiException
     */
    void sendMap(String queueId, EaiMessage eaiMessage) throws EaiException;

    /**
     * Send a byte-type message and receive a response message synchronously
     * @param queueId
     * @param eaiMessage
     * @return
     * @throws EaiException
     */
    EaiMessage requestReply(String queueId, EaiMessage eaiMessage) throws EaiException;

    /**
     * Send a Serialize object message and receive a response message synchronously
     * @param queueId
     * @param eaiMessage
     * @return
     * @throws EaiException
     */
    EaiMessage requestReplyObj(String queueId, EaiMessage eaiMessage) throws EaiException;

    /**
     * Send a byte-type message and receive a response message asynchronously
     * @param queueId
     * @param eaiMessage
     * @return
     * @throws EaiException
     */
    EaiMessage requestReplyByAsync(String queueId, EaiMessage eaiMessage) throws EaiException;

    /**
     * Send a Serializable object message and receive a response message asynchronously
     * @param queueId
     * @param eaiMessage
     * @return
     * @throws EaiException
     */
    EaiMessage requestReplyByAsyncObj(String queueId, EaiMessage eaiMessage) throws EaiException;


    /**
     * Wait for a message from a specific queue
     * @param queueId
     * @return
     * @throws EaiException
     */
    EaiMessage recv(String queueId) throws EaiException;

    /**
     * Send a response to the synchronous / asynchronous request
     * @param replyId
     * @param eaiMessage
     * @throws EaiException
     */
    void sendReply(String replyId, EaiMessage eaiMessage) throws EaiException;

    /**
     * Send a response as a Serializable object message
     * @param replyId
     * @param eaiMessage
     * @throws EaiException
     */
    void sendReplyObj(String replyId, EaiMessage eaiMessage) throws EaiException;
 
    /**
     * EAI Proxy를 소멸시킨다. 
     * @throws EaiException
     */

    
    void finish() throws EaiException; 
}
