/*
 * Routes each send, request-reply and receive call to one of four JMS agents and runs it on a
 * sender or receiver borrowed from that agent's pool. Each public method follows the same steps:
 * it resolves the queue ID to a URL number through QueueConfig (for replies, it reads the first
 * character of the reply ID) and maps 1, 2 and 3 to agents 1 to 3 and anything else to agent 4. It
 * then rejects the call if that agent is disconnected (recv waits instead), borrows a
 * MessagePitcher or MessageCatcher, does the work, and hands the pooled object back in a finally
 * block. Log may copy a message to the API.LOG queue on a new thread when the queue's send-log
 * flag is "Y". The class keeps no per-instance state; pools and connection state live in JmsAgent
 * and JmsAgentMgr.
 */
package com.solvalix.ems.impl;

import com.solvalix.ems.EaiException;
import com.solvalix.ems.EaiMessage;
import com.solvalix.ems.EaiProxy;

import org.apache.log4j.Logger;

public class EaiProxyImpl implements EaiProxy {
    private static Logger logger = Logger.getLogger(EaiProxyImpl.class.getName());

    /**
     * Nothing is set up here; the four agents are built when JmsAgentMgr is first used, which
     * happens on the first routed call.
     */
    public EaiProxyImpl() {
    }

    /**
    * 한 concrete client는 여러개의 destination(publisher)에게 message를 전송할 수 있다.
    * 동시에 다른 클라이언트가 특정 destination에게 메시지를 전송하는 중일 수 있다. (동시 전송 중)
    *
    * 클라이언트는 이 메소드 호출시 전송하고자 하는 메시지 객체에 대한 reference를 EaiMessage 타입의 파라미터로
    * 넘겨야 한다.
    *
    * 클라이언트가 blocking 될 수 있다.
    **/
    public void send(String queueId, EaiMessage sendMsg) throws EaiException {
        // urlid keeps 0 only when the lookup throws, and then the method leaves through the catch,
        // so the agent choice below always works on a value returned by QueueConfig.
        int urlid = 0;

        try {
            urlid = QueueConfig.getInstance().getSendUrl(queueId);
        } catch(Exception e) {
            // Unlike the other public methods, send prints the stack trace before turning the
            // lookup failure into UN_REGISTED_QUEUE_ID.
            e.printStackTrace();
            throw new EaiException(EaiException.UN_REGISTED_QUEUE_ID,
                "송신 큐ID 미등록(" + queueId + ")");
        }

        MessagePitcher pitcher = null;

        //----------------------
        // get JmsAgent
        //----------------------
        JmsAgent jmsagent ;
        // Any URL number other than 1, 2 or 3 falls through to agent 4; for example, getSendUrl
        // returning 4, 0 or 7 all select agent 4.
        if(urlid == 1) {
            jmsagent = JmsAgentMgr.getAgent1();
        } else if(urlid == 2) {
            jmsagent = JmsAgentMgr.getAgent2();
        } else if(urlid == 3) {
            jmsagent = JmsAgentMgr.getAgent3();
        } else {
            jmsagent = JmsAgentMgr.getAgent4();
        }

        //------------------------
        //if not connected, throw exception
        //------------------------
        if(!jmsagent.isConnected())
            throw new EaiException(EaiException.EMS_CONNECTION_FAIL, "Ems not connected");

        //------------------------
        //borrow pitcher
        //------------------------
        try {
            // The connection is checked before borrowing. An agent without a configured url starts
            // disconnected, so calls routed to it stop at EMS_CONNECTION_FAIL before they reach a
            // pool. Any failure to borrow, including a pool that was never created, becomes
            // NO_POOLED_OBJECT.
            pitcher = jmsagent.borrowPitcher();
        } catch(Exception e) {
            throw new EaiException(EaiException.NO_POOLED_OBJECT, "No Message Sender");
        }

        //------------------------
        //send message
        //------------------------
        try {
            // The log copy is started before the send, so a message can be copied to API.LOG even
            // when the send below then fails.
            Log(sendMsg, queueId);
            pitcher.sendMessage(sendMsg, queueId);
        }finally {
            // The pitcher goes back to the agent whether or not sendMessage throws; returnPitcher
            // itself keeps it out of the pool if the agent disconnected in the meantime.
            jmsagent.returnPitcher(pitcher);
        }
    }

    /**
     * Takes the same route as send, but first marks the message as an object message and then
     * hands it to the pitcher's sendObj.
     */
    public void sendObj(String queueId, EaiMessage sendMsg) throws EaiException {
        int urlid = 0;

        // The type is set before the queue lookup, so the caller's message is already marked even
        // when the queue ID turns out to be unregistered and the method throws.
        sendMsg.setMsgType(EaiMessage.MSG_TYPE_OBJECT);
        try {
            urlid = QueueConfig.getInstance().getSendUrl(queueId);
        } catch(Exception e) {
            throw new EaiException(EaiException.UN_REGISTED_QUEUE_ID,
                "송신 큐ID 미등록(" + queueId + ")");
        }

        MessagePitcher pitcher = null;

        //----------------------
        // get JmsAgent
        //----------------------
        JmsAgent jmsagent ;
        if(urlid == 1) {
            jmsagent = JmsAgentMgr.getAgent1();
        } else if(urlid == 2) {
            jmsagent = JmsAgentMgr.getAgent2();
        } else if(urlid == 3) {
            jmsagent = JmsAgentMgr.getAgent3();
        } else {
            jmsagent = JmsAgentMgr.getAgent4();
        }

        //------------------------
        //if not connected, throw exception
        //------------------------
        if(!jmsagent.isConnected())
            throw new EaiException(EaiException.EMS_CONNECTION_FAIL, "Ems not connected");

        //------------------------
        //borrow pitcher
        //------------------------
        try {
            pitcher = jmsagent.borrowPitcher();
        } catch(Exception e) {
            throw new EaiException(EaiException.NO_POOLED_OBJECT, "No Message Sender");
        }

        //------------------------
        //send object
        //------------------------
        try {
            Log(sendMsg, queueId);
            pitcher.sendObj(sendMsg, queueId);
        }finally {
            jmsagent.returnPitcher(pitcher);
        }
    }

    /**
     * Takes the same route as sendObj, but with the map message type and the pitcher's sendMap.
     */
    public void sendMap(String queueId, EaiMessage sendMsg) throws EaiException {
        int urlid = 0;

        sendMsg.setMsgType(EaiMessage.MSG_TYPE_MAP);
        try {
            urlid = QueueConfig.getInstance().getSendUrl(queueId);
        } catch(Exception e) {
            throw new EaiException(EaiException.UN_REGISTED_QUEUE_ID,
                "송신 큐ID 미등록(" + queueId + ")");
        }

        MessagePitcher pitcher = null;

        //----------------------
        // get JmsAgent
        //----------------------
        JmsAgent jmsagent ;
        if(urlid == 1) {
            jmsagent = JmsAgentMgr.getAgent1();
        } else if(urlid == 2) {
            jmsagent = JmsAgentMgr.getAgent2();
        } else if(urlid == 3) {
            jmsagent = JmsAgentMgr.getAgent3();
        } else {
            jmsagent = JmsAgentMgr.getAgent4();
        }

        //------------------------
        //if not connected, throw exception
        //------------------------
        if(!jmsagent.isConnected())
            throw new EaiException(EaiException.EMS_CONNECTION_FAIL, "Ems not connected");

        //------------------------
        //borrow pitcher
        //------------------------
        try {
            pitcher = jmsagent.borrowPitcher();
        } catch(Exception e) {
            throw new EaiException(EaiException.NO_POOLED_OBJECT, "No Message Sender");
        }

        //------------------------
        //send map
        //------------------------
        try {
            Log(sendMsg, queueId);
            pitcher.sendMap(sendMsg, queueId);
        }finally {
            jmsagent.returnPitcher(pitcher);
        }
    }

    /**
     * Sends a request and returns whatever the pitcher's requestReply yields; the message type is
     * left as the caller set it.
     */
    public EaiMessage requestReply(String queueId, EaiMessage sendMsg) throws EaiException {
        int urlid = 0;

        try {
            urlid = QueueConfig.getInstance().getSendUrl(queueId);
        } catch(Exception e) {
            throw new EaiException(EaiException.UN_REGISTED_QUEUE_ID,
                "송신 큐ID 미등록(" + queueId + ")");
        }

        MessagePitcher pitcher = null;
        //----------------------
        // get JmsAgent
        //----------------------
        JmsAgent jmsagent ;
        if(urlid == 1) {
            jmsagent = JmsAgentMgr.getAgent1();
        } else if(urlid == 2) {
            jmsagent = JmsAgentMgr.getAgent2();
        } else if(urlid == 3) {
            jmsagent = JmsAgentMgr.getAgent3();
        } else {
            jmsagent = JmsAgentMgr.getAgent4();
        }

        //------------------------
        //if not connected, throw exception
        //------------------------
        if(!jmsagent.isConnected())
            throw new EaiException(EaiException.EMS_CONNECTION_FAIL, "Ems not connected");

        //------------------------
        //borrow pitcher
        //------------------------
        try {
            pitcher = jmsagent.borrowPitcher();
        } catch(Exception e) {
            throw new EaiException(EaiException.NO_POOLED_OBJECT, "No Message Sender");
        }

        //------------------------
        //send message
        //------------------------
        EaiMessage result = null;
        try {
            Log(sendMsg, queueId);
            result = pitcher.requestReply(sendMsg, queueId);

        }finally {
            // result is still null here either when requestReply threw or when it returned null.
            // In both cases the request gets the property LOG=ERR and goes to Log a second time,
            // so API.LOG can receive an error-marked copy next to the first one. Both Log calls
            // are given this same message object.
            if (result == null) {
                sendMsg.setProperty("LOG", "ERR");
                Log(sendMsg, queueId);
            }
            jmsagent.returnPitcher(pitcher);
        }
        // null reaches the caller only when requestReply returned null; an exception thrown by it
        // propagates once the finally block has run.
        return result;
    }
    
    /**
     * Object-typed form of requestReply; unlike requestReply, it does not log a null or failed
     * reply a second time.
     */
    public EaiMessage requestReplyObj(String queueId, EaiMessage sendMsg) throws EaiException {
        int urlid = 0;

        sendMsg.setMsgType(EaiMessage.MSG_TYPE_OBJECT);
        try {
            urlid = QueueConfig.getInstance().getSendUrl(queueId);
        } catch(Exception e) {
            throw new EaiException(EaiException.UN_REGISTED_QUEUE_ID,
                "송신 큐ID 미등록(" + queueId + ")");
        }

        MessagePitcher pitcher = null;
        //----------------------
        // get JmsAgent
        //----------------------
        JmsAgent jmsagent ;
        if(urlid == 1) {
            jmsagent = JmsAgentMgr.getAgent1();
        } else if(urlid == 2) {
            jmsagent = JmsAgentMgr.getAgent2();
        } else if(urlid == 3) {
            jmsagent = JmsAgentMgr.getAgent3();
        } else {
            jmsagent = JmsAgentMgr.getAgent4();
        }

        //------------------------
        //if not connected, throw exception
        //------------------------
        if(!jmsagent.isConnected())
            throw new EaiException(EaiException.EMS_CONNECTION_FAIL, "Ems not connected");

        //------------------------
        //borrow pitcher
        //------------------------
        try {
            pitcher = jmsagent.borrowPitcher();
        } catch(Exception e) {
            throw new EaiException(EaiException.NO_POOLED_OBJECT, "No Message Sender");
        }

        //------------------------
        //send object
        //------------------------
        EaiMessage result = null;
        try {
            Log(sendMsg, queueId);
            result = pitcher.requestReplyObj(sendMsg, queueId);
        }finally {
            jmsagent.returnPitcher(pitcher);
        }
        return result;
    }

    /**
     * Goes through the same steps as requestReply but delegates to the pitcher's
     * requestReplyByAsync and does no error logging; the caller still waits until that call
     * returns its result.
     */
    public EaiMessage requestReplyByAsync(String queueId, EaiMessage sendMsg) throws EaiException {
        int urlid = 0;

        try {
            urlid = QueueConfig.getInstance().getSendUrl(queueId);
        } catch(Exception e) {
            throw new EaiException(EaiException.UN_REGISTED_QUEUE_ID,
                "송신 큐ID 미등록(" + queueId + ")");
        }

        MessagePitcher pitcher = null;
        //----------------------
        // get JmsAgent
        //----------------------
        JmsAgent jmsagent;
        if(urlid == 1) {
            jmsagent = JmsAgentMgr.getAgent1();
        } else if(urlid == 2) {
            jmsagent = JmsAgentMgr.getAgent2();
        } else if(urlid == 3) {
            jmsagent = JmsAgentMgr.getAgent3();
        } else {
            jmsagent = JmsAgentMgr.getAgent4();
        }

        //------------------------
        //if not connected, throw exception
        //------------------------
        if(!jmsagent.isConnected())
            throw new EaiException(EaiException.EMS_CONNECTION_FAIL, "Ems not connected");

        //------------------------
        //borrow pitcher
        //------------------------
        try {
            pitcher = jmsagent.borrowPitcher();
        } catch(Exception e) {
            throw new EaiException(EaiException.NO_POOLED_OBJECT, "No Message Sender");
        }

        //------------------------
        //send message
        //------------------------
        EaiMessage result = null;
        try {
            Log(sendMsg, queueId);
            result = pitcher.requestReplyByAsync(sendMsg, queueId);
        }finally {
            jmsagent.returnPitcher(pitcher);
        }
        return result;
    }

    /**
     * Object-typed form of requestReplyByAsync, which sets MSG_TYPE_OBJECT before the queue
     * lookup.
     */
    public EaiMessage requestReplyByAsyncObj(String queueId, EaiMessage sendMsg) throws EaiException {
        int urlid = 0;

        sendMsg.setMsgType(EaiMessage.MSG_TYPE_OBJECT);
        try {
            urlid = QueueConfig.getInstance().getSendUrl(queueId);
        } catch(Exception e) {
            throw new EaiException(EaiException.UN_REGISTED_QUEUE_ID,
                "송신 큐ID 미등록(" + queueId + ")");
        }

        MessagePitcher pitcher = null;
        //----------------------
        // get JmsAgent
        //----------------------
        JmsAgent jmsagent;
        if(urlid == 1) {
            jmsagent = JmsAgentMgr.getAgent1();
        } else if(urlid == 2) {
            jmsagent = JmsAgentMgr.getAgent2();
        } else if(urlid == 3) {
            jmsagent = JmsAgentMgr.getAgent3();
        } else {
            jmsagent = JmsAgentMgr.getAgent4();
        }

        //------------------------
        //if not connected, throw exception
        //------------------------
        if(!jmsagent.isConnected())
            throw new EaiException(EaiException.EMS_CONNECTION_FAIL, "Ems not connected");

        //------------------------
        //borrow pitcher
        //------------------------
        try {
            pitcher = jmsagent.borrowPitcher();
        } catch(Exception e) {
            throw new EaiException(EaiException.NO_POOLED_OBJECT, "No Message Sender");
        }

        //------------------------
        //send message
        //------------------------
        EaiMessage result = null;
        try {
            Log(sendMsg, queueId);
            result = pitcher.requestReplyByAsyncObj(sendMsg, queueId);
        }finally {
            jmsagent.returnPitcher(pitcher);
        }
        return result;
    }

    /**
     * Receives one message through a borrowed MessageCatcher; the queue ID is resolved with
     * getRecvUrl, so it must be registered as a receive queue.
     */
    public EaiMessage recv(String queueId) throws EaiException {
        int urlid = 0;

        try {
            urlid = QueueConfig.getInstance().getRecvUrl(queueId);
        } catch(Exception e) {
            throw new EaiException(EaiException.UN_REGISTED_QUEUE_ID,
                "수신 큐ID 미등록(" + queueId + ")");
        }

        MessageCatcher catcher = null;

        //----------------------
        // get JmsAgent
        //----------------------
        JmsAgent jmsagent ;
        if(urlid == 1) {
            jmsagent = JmsAgentMgr.getAgent1();
        } else if(urlid == 2) {
            jmsagent = JmsAgentMgr.getAgent2();
        } else if(urlid == 3) {
            jmsagent = JmsAgentMgr.getAgent3();
        } else {
            jmsagent = JmsAgentMgr.getAgent4();
        }

        //------------------------
        //if not connected, wait for reconnection
        //------------------------
        if(!jmsagent.isConnected()) {
            // Unlike the send paths, receiving does not fail at once when the agent is
            // disconnected: it logs a warning and blocks on the agent's connection flag for up to
            // 1,000,000 ms, which is about 16.7 minutes.
            logger.warn("Ems not connected... please wait for reconnection");

            try {
                jmsagent.waitUntilReconnected(1000000);
                logger.info("//// 연결됬네..");

            } catch(InterruptedException e) {
                logger.info("//// 연결됬나?..");
                // The interrupt flag is restored before the exception is thrown, so callers
                // further up can still see that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new EaiException(EaiException.EMS_CONNECTION_FAIL, "Ems not connected");
            }

        }

        //------------------------
        //borrow catcher
        //------------------------
        try {
            // No isConnected check follows the wait; once waitUntilReconnected returns, the code
            // goes straight to borrowing.
            catcher = jmsagent.borrowCatcher();
        } catch(Exception e) {
            throw new EaiException(EaiException.NO_POOLED_OBJECT, "No Message Receiver");
        }


        //------------------------
        //recv message
        //------------------------
        EaiMessage result = null;

        try {
            // 메세지 수신은 반드시 finish (결과적으로 jmsagent.returnCatcher(catcher) 호출되어야함)
            result = catcher.recvMessage(queueId);
            // Log is given the received message after the receive. Because Log reads the send-log
            // flag, a copy is made only if this receive queue ID is also known as a send queue ID
            // with its flag set to Y.
            Log(result, queueId);
        }finally {
            // This finally block is what guarantees the catcher goes back to the agent even when
            // recvMessage or Log throws.
            jmsagent.returnCatcher(catcher);
        }
        return result;
    }

    /**
     * Sends an object reply. The reply ID carries both the agent and the destination: its first
     * character picks agent 1, 2 or 3 (any other character picks agent 4), and the text from index
     * 2 onwards becomes the destination, so "2:RESP.Q" goes through agent 2 to "RESP.Q". No
     * QueueConfig lookup is made here.
     */
    public void sendReplyObj(String replyId, EaiMessage sendMsg) throws EaiException {
        MessagePitcher pitcher = null;

        JmsAgent jmsagent ;
        if(replyId.startsWith("1")) {
            jmsagent = JmsAgentMgr.getAgent1();
        } else if(replyId.startsWith("2")) {
            jmsagent = JmsAgentMgr.getAgent2();
        } else if(replyId.startsWith("3")) {
            jmsagent = JmsAgentMgr.getAgent3();
        } else {
            jmsagent = JmsAgentMgr.getAgent4();
        }

        //------------------------
        //if not connected, throw exception
        //------------------------
        if(!jmsagent.isConnected())
            throw new EaiException(EaiException.EMS_CONNECTION_FAIL, "Ems not connected");

        //------------------------
        //borrow pitcher
        //------------------------
        try {
            pitcher = jmsagent.borrowPitcher();
        } catch(Exception e) {
            throw new EaiException(EaiException.NO_POOLED_OBJECT, "No Message Sender");
        }

        //------------------------
        //send reply object
        //------------------------
        try{
            // A reply ID shorter than two characters makes substring throw
            // StringIndexOutOfBoundsException here, inside the try, so the pitcher is still
            // returned. Log checks the flag under the shortened name, so a copy is made only if
            // that name is a registered send queue ID.
            Log(sendMsg, replyId.substring(2));
            pitcher.sendReplyObj(sendMsg, replyId.substring(2));
        }finally {
            jmsagent.returnPitcher(pitcher);
        }
    }

    /**
     * Routes by reply ID exactly like sendReplyObj, but it never calls Log, so plain replies are
     * not copied to API.LOG.
     */
    public void sendReply(String replyId, EaiMessage sendMsg) throws EaiException {
        MessagePitcher pitcher = null;

        JmsAgent jmsagent ;
        if(replyId.startsWith("1")) {
            jmsagent = JmsAgentMgr.getAgent1();
        } else if(replyId.startsWith("2")) {
            jmsagent = JmsAgentMgr.getAgent2();
        } else if(replyId.startsWith("3")) {
            jmsagent = JmsAgentMgr.getAgent3();
        } else {
            jmsagent = JmsAgentMgr.getAgent4();
        }

        //------------------------
        //if not connected, throw exception
        //------------------------
        if(!jmsagent.isConnected())
            throw new EaiException(EaiException.EMS_CONNECTION_FAIL, "Ems not connected");

        //------------------------
        //borrow pitcher
        //------------------------
        try {
            pitcher = jmsagent.borrowPitcher();
        } catch(Exception e) {
            throw new EaiException(EaiException.NO_POOLED_OBJECT, "No Message Sender");
        }

        //------------------------
        //send reply
        //------------------------
        try{
            pitcher.sendReply(sendMsg, replyId.substring(2));
        }finally {
            jmsagent.returnPitcher(pitcher);
        }
    }

    /**
     * Receives with a selector and a timeout, both passed straight to the catcher; unlike recv, it
     * throws EMS_CONNECTION_FAIL at once when the agent is disconnected.
     */
    public EaiMessage recvUseSelector(String queueId, String selectConditionString, int timeoutMilli) throws EaiException {
        int urlid = 0;

        try {
            urlid = QueueConfig.getInstance().getRecvUrl(queueId);
        } catch(Exception e) {
            throw new EaiException(EaiException.UN_REGISTED_QUEUE_ID,
                "수신 큐ID 미등록(" + queueId + ")");
        }

        MessageCatcher catcher = null;

        //----------------------
        // get JmsAgent
        //----------------------
        JmsAgent jmsagent ;
        if(urlid == 1) {
            jmsagent = JmsAgentMgr.getAgent1();
        } else if(urlid == 2) {
            jmsagent = JmsAgentMgr.getAgent2();
        } else if(urlid == 3) {
            jmsagent = JmsAgentMgr.getAgent3();
        } else {
            jmsagent = JmsAgentMgr.getAgent4();
        }

        //------------------------
        //if not connected, throw exception
        //------------------------
        if(!jmsagent.isConnected())
            throw new EaiException(EaiException.EMS_CONNECTION_FAIL, "Ems not connected");

        //------------------------
        //borrow catcher
        //------------------------
        try {
            catcher = jmsagent.borrowCatcher();
        } catch(Exception e) {
            throw new EaiException(EaiException.NO_POOLED_OBJECT, "No Message Receiver");
        }

        //------------------------
        //recv message
        //------------------------
        EaiMessage result = null;

        try {
            // 메세지 수신은 반드시 finish (결과적으로 jmsagent.returnCatcher(catcher) 호출되어야함)
            result = catcher.recvUseSelector(queueId, selectConditionString, timeoutMilli);
            Log(result, queueId);
        }finally {
            jmsagent.returnCatcher(catcher);
        }
        return result;
    }

    /**
     * Request-reply in which the pitcher's requestReplyUseSelector produces the reply; no message
     * type is set, and it is the reply, not the request, that is logged.
     */
    public EaiMessage requestReplyUseSelector(String queueId, EaiMessage sendMsg)
            throws EaiException {
        // This lookup has no try/catch, so an IndexOutOfBoundsException from getSendUrl for an
        // unknown queue ID reaches the caller unchanged rather than as UN_REGISTED_QUEUE_ID.
        int urlid = QueueConfig.getInstance().getSendUrl(queueId);

        //----------------------
        // get JmsAgent
        //----------------------
        JmsAgent jmsagent ;
        if(urlid == 1) {
            jmsagent = JmsAgentMgr.getAgent1();
        } else if(urlid == 2) {
            jmsagent = JmsAgentMgr.getAgent2();
        } else if(urlid == 3) {
            jmsagent = JmsAgentMgr.getAgent3();
        } else {
            jmsagent = JmsAgentMgr.getAgent4();
        }


        //------------------------
        //if not connected, throw exception
        //------------------------
        if(!jmsagent.isConnected())
            throw new EaiException(EaiException.EMS_CONNECTION_FAIL, "Ems not connected");

        //------------------------
        //borrow pitcher
        //------------------------
        MessagePitcher pitcher = null;
        try {
            pitcher = jmsagent.borrowPitcher();
        } catch(Exception e) {
            throw new EaiException(EaiException.NO_POOLED_OBJECT, "No Message Sender");
        }

        //------------------------
        //send message
        //------------------------
        EaiMessage result = null;
        try {
            result = pitcher.requestReplyUseSelector(sendMsg, queueId);
            // Logging comes after the call, so a request whose requestReplyUseSelector throws is
            // never copied.
            Log(result, queueId);
        }finally {
            jmsagent.returnPitcher(pitcher);
        }
        return result;
    }

    /**
     * Here replyId only chooses the agent and is never cut with substring; requestMsgId serves
     * both as the destination argument given to the pitcher and as the key under which Log checks
     * the send-log flag.
     */
    public void sendReplyToStaticResponseQueue(String replyId, EaiMessage sendMsg, String requestMsgId) throws EaiException {
        MessagePitcher pitcher = null;

        JmsAgent jmsagent ;
        if(replyId.startsWith("1")) {
            jmsagent = JmsAgentMgr.getAgent1();
        } else if(replyId.startsWith("2")) {
            jmsagent = JmsAgentMgr.getAgent2();
        } else if(replyId.startsWith("3")) {
            jmsagent = JmsAgentMgr.getAgent3();
        } else {
            jmsagent = JmsAgentMgr.getAgent4();
        }

        //------------------------
        //if not connected, throw exception
        //------------------------
        if(!jmsagent.isConnected())
            throw new EaiException(EaiException.EMS_CONNECTION_FAIL, "Ems not connected");

        //------------------------
        //borrow pitcher
        //------------------------
        try {
            pitcher = jmsagent.borrowPitcher();
        } catch(Exception e) {
            throw new EaiException(EaiException.NO_POOLED_OBJECT, "No Message Sender");
        }

        //------------------------
        //send reply object
        //------------------------
        try{
            Log(sendMsg, requestMsgId);
            pitcher.sendReplyToStaticResponseQueue(sendMsg, requestMsgId);
        }finally {
            jmsagent.returnPitcher(pitcher);
        }
    }

    // If logging is enabled for queueId, copies the message to the API.LOG queue on a separate thread
    private void Log(final EaiMessage sendMsg, final String queueId)
    {

        // The runnable is built on every call but only run when the flag check at the end of Log
        // passes.
        Runnable r = new Runnable() {

            public void run()
            {
                int urlid = 0;
                // This local shadows the parameter: the copy is always sent to API.LOG, and the
                // caller's queue ID only decides whether a copy is made at all.
                String queueId = "API.LOG";

                try {
                    // If API.LOG itself cannot be looked up, the exception is printed and urlid
                    // keeps 0, which the branch below maps to agent 4.
                    urlid = QueueConfig.getInstance().getSendUrl(queueId);
                } catch(Exception e) {
                    e.printStackTrace();
                }

                MessagePitcher pitcher = null;

                //----------------------
                // get JmsAgent
                //----------------------
                JmsAgent jmsagent ;
                if (urlid == 1) {
                    jmsagent = JmsAgentMgr.getAgent1();
                } else if (urlid == 2) {
                    jmsagent = JmsAgentMgr.getAgent2();
                } else if (urlid == 3) {
                    jmsagent = JmsAgentMgr.getAgent3();
                } else {
                    jmsagent = JmsAgentMgr.getAgent4();
                }

                try
                {
                    // No isConnected check is made before borrowing; a borrow failure is printed
                    // and the copy is dropped.
                    pitcher = jmsagent.borrowPitcher();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return;
                }

                try
                {
                    // Send errors are printed and swallowed on this thread, so they never reach
                    // the caller of the public method that started the copy.
                    pitcher.sendMessage(sendMsg, queueId);
                }
                catch (EaiException e1)
                {
                    e1.printStackTrace();
                }
                finally
                {
                    jmsagent.returnPitcher(pitcher);
                }
            }
        };

        String logYN;
        try {
            // An IndexOutOfBoundsException from getSendLog ends Log without making a copy.
            logYN = QueueConfig.getInstance().getSendLog(queueId);
        } catch(IndexOutOfBoundsException e) {
            return; // 송신 큐ID가 아니면 API.LOG 로 복사하지 않는다
        }
        // Only the exact string "Y" starts a copy. Each copy runs on its own new thread named
        // API.LOG, and Log returns without waiting for it.
        if (logYN.equals("Y"))
        {
            Thread t = new Thread(r, "API.LOG");
            t.start();
        }
    }

    /**
     * Shuts down all four agents through the shared JmsAgentMgr, so it affects every EaiProxyImpl
     * instance, not only this one.
     */
    public void finish() {
        JmsAgentMgr.getInstance().finish();
    }
}
