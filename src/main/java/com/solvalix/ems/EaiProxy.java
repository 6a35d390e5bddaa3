package com.solvalix.ems;

public interface EaiProxy {
    /**
     * Send a byte-type message
     * @param replyId
     * @param eaiMessage
     * @throws EaiException
     */
    void send(String replyId, EaiMessage eaiMessage) throws EaiException;

    /**
     * Send a Serializable object-type message
     * @param replyId
     * @param eaiMessage
     * @throws EaiException
     */
    void sendObj(String replyId, EaiMessage eaiMessage) throws EaiException;

    /**
     * Send a Map type message
     * @param replyId
     * @param eaiMessage
     * @throws EaiException
     */
    void sendMap(String replyId, EaiMessage eaiMessage) throws EaiException;

    /**
     * Send a byte-type message and receive a response message synchronously
     * @param replyId
     * @param eaiMessage
     * @return
     * @throws EaiException
     */
    EaiMessage requestReply(String replyId, EaiMessage eaiMessage) throws EaiException;

    /**
     * Send a Serialize object message and receive a response message synchronously
     * @param replyId
     * @param eaiMessage
     * @return
     * @throws EaiException
     */
    EaiMessage requestReplyObj(String replyId, EaiMessage eaiMessage) throws EaiException;

    /**
     * Send a byte-type message and receive a response message asynchronously
     * @param replyId
     * @param eaiMessage
     * @return
     * @throws EaiException
     */
    EaiMessage requestReplyByAsync(String replyId, EaiMessage eaiMessage) throws EaiException;

    /**
     * Send a Serializable object message and receive a response message asynchronously
     * @param replyId
     * @param eaiMessage
     * @return
     * @throws EaiException
     */
    EaiMessage requestReplyByAsyncObj(String replyId, EaiMessage eaiMessage) throws EaiException;


    /**
     * Wait for a message from a specific queue
     * @param replyId
     * @return
     * @throws EaiException
     */
    EaiMessage recv(String replyId) throws EaiException;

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
