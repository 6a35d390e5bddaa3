package com.solvalix.ems.impl;

import com.solvalix.ems.EaiException;
import com.solvalix.ems.EaiFactory;
import com.solvalix.ems.EaiMessage;
import com.solvalix.ems.TimeoutException;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.apache.log4j.Logger;

/**
 * 메시지 송신객체 - 1세션에 하나의 프로듀서를 가진다.
 */
public class MessagePitcher {
	private static Logger logger = Logger.getLogger(MessagePitcher.class.getName());

	/**
	 * Each pitcher owns one session and the one producer made on it. A JMS session must be used by
	 * one thread at a time, so callers borrow a pitcher from PitcherPool and return it after use.
	 */
	private Session session 	= null;
    private MessageProducer 	producer = null;
	private JmsSupport	jsupport	= null; 
	
    /**
     * Used by calcSyncExpirTime both as the amount cut from the timeout and as the lowest TTL it
     * returns.
     */
    private static final long DEFAULT_REQ_ALIVE_TIME = 5000L;			// 서버전송시 메시지 생존시간 
    private static final long DEFAULT_RES_ALIVE_TIME = 10000L;		// 응답전송시 메시지 생존시간
    private static final long DEFAULT_ASYNC_ALIVE_TIME = 0L;			// 비동기전송시 메시지 생존 - 서버에 의존 

    private static final int RES_GD_OFFSET = 55;
    private static final int IF_TYPE_OFFSET = 172;
    private static final String SYN_IF_TYPE = "SYN";

	public MessagePitcher(JmsSupport jsupport) throws JMSException {
		try {
			this.jsupport = jsupport;
			
			session =  jsupport.newPitcherSession();
    		// The producer has no fixed destination, so every send names its own, and one producer
    		// serves request, temporary reply and response queues.
    		producer = session.createProducer(null);
    		// Persistent delivery; the time to live is set again before each send because the
    		// producer is shared by every method.
    		producer.setDeliveryMode(DeliveryMode.PERSISTENT);
		} catch (JMSException e) {
			// The exception is rethrown, so whoever builds the pitcher gets no half-built object.
			logger.fatal("message pitcher construction fail!!" + e.toString());
			throw e;
		}		
	}

	/*
	 *	객체 삭제전 자원반납 
	 */
	public void destroy() {
		try {
			// Closing the session also closes its producer and any consumers still open on it.
			session.close();	
		} catch (JMSException e) {
			logger.warn(e.toString());
		}	
	}
	
	
    /**
     * 서버와의 동기응답처리 : 요청 후 응답대기 - Ems QUEUE이용
     * @param msgobj : 전문
     * @param qid : 송신 큐 id
     * @return EaiMessage
     * @throws EaiException
     */
    public EaiMessage requestReply(EaiMessage msgobj, String qid) throws EaiException {
    
        Destination dest = jsupport.getSendQueue(qid);
        Destination tempQ = null;
        BytesMessage jmsmsg = null;
        MessageConsumer consumer = null;
        long timeoutVal = 0;

		EaiMessage resultMsg = EaiFactory.getInstance().newMessage();

        try {
            // A new temporary queue per call, deleted in finally, so a reply that arrives after
            // the timeout is dropped with the queue and never read by a later call.
            tempQ = session.createTemporaryQueue();
            jmsmsg = session.createBytesMessage();
            jmsmsg.writeBytes(msgobj.getData());
            jmsmsg.setJMSReplyTo(tempQ);
            // The timeout must be known first because the TTL set next is derived from it, and the
            // TTL has to be on the producer before the send.
            timeoutVal = calcTimeout(msgobj);
            setMsgTimeToLive(msgobj, timeoutVal);
            
            producer.send(dest, jmsmsg);
        	// The consumer is created after the send; a reply that comes in earlier waits on the
        	// temporary queue.
        	consumer = session.createConsumer(tempQ);

            // A timeout of 0 makes receive block with no limit.
            jmsmsg = (BytesMessage) consumer.receive(timeoutVal);
            if (jmsmsg == null) throw new TimeoutException();
            // The body length is a long cast to int, so replies are read whole into one array.
            byte[] buf = new byte[(int) jmsmsg.getBodyLength()];
            jmsmsg.readBytes(buf);
            resultMsg.setData(buf);
        } catch (Exception e) {
            // receive sets jmsmsg to null when no reply came in time, and a null here is reported
            // as TIMEOUT; errors after a reply arrived are session failures.
            if (jmsmsg == null) {
                throw new EaiException(EaiException.TIMEOUT,
                                        "message requestReply fail : [" + e.getMessage() + "]");
            } else {
                throw new EaiException(EaiException.EMS_SESSION_FAIL,
                                        "message requestReply fail : [" + e.getMessage() + "]");
            }
        } finally {
            try {
                if (consumer != null) consumer.close();
                // The consumer is closed before the delete because a temporary queue with an open
                // consumer on it cannot be deleted.
                if (tempQ != null) ((TemporaryQueue)tempQ).delete();
            } catch (JMSException je) {
            	je.printStackTrace();
            }
        }
        
        return resultMsg;
    }	
    
    /**
     * 서버와의 동기응답처리 : 요청 후 응답대기 - Ems QUEUE이용, Object 이용
     * @param msgobj : 전문객체 
     * @param qid : 송신 큐 id
     * @return EaiMessage
     * @throws EaiException
     */
    public EaiMessage requestReplyObj(EaiMessage msgobj, String qid) throws EaiException {
    
        Destination dest = jsupport.getSendQueue(qid);
        Destination tempQ = null;
        ObjectMessage jmsmsg = null;
        MessageConsumer consumer = null;
        long timeoutVal = 0;

		EaiMessage resultMsg = EaiFactory.getInstance().newMessage();

        try {
            tempQ = session.createTemporaryQueue();
            jmsmsg = session.createObjectMessage();
            jmsmsg.setObject(msgobj.getDataObj());
            jmsmsg.setJMSReplyTo(tempQ);
            timeoutVal = calcTimeout(msgobj);
            setMsgTimeToLive(msgobj, timeoutVal);

            producer.send(dest, jmsmsg);
        	consumer = session.createConsumer(tempQ);

            jmsmsg = (ObjectMessage) consumer.receive(timeoutVal);
            // Unlike requestReply, a timeout here is reported as EMS_SESSION_FAIL.
            if (jmsmsg == null) throw new TimeoutException();
            resultMsg.setDataObj(jmsmsg.getObject());
        } catch (Exception e) {
        	e.printStackTrace();
            throw new EaiException(EaiException.EMS_SESSION_FAIL,
                                    "message requestReply fail : [" + e.getMessage() + "]");
        } finally {
            try {
                if (consumer != null) consumer.close();
                if (tempQ != null) ((TemporaryQueue)tempQ).delete();
            } catch (JMSException je) {
            	je.printStackTrace();
            }
        }
        
        return resultMsg;
    }    
    
    /**
     * 서버와의 Asynch 응답처리 : 요청 후 응답대기
     * Ems QUEUE이용
     * @param msgobj : 전문객체 ( property : (String)"asyn.resp.dest" : resp Queue Name )
     * @param qid : 송신 큐 id
     * @return EaiMessage
     * @throws EaiException
     */
    public EaiMessage requestReplyByAsync(EaiMessage msgobj, String qid) throws EaiException {
    		
        Destination dest = jsupport.getSendQueue(qid);
        Destination replyQueue = null;
        BytesMessage jmsmsg = null;
        MessageConsumer consumer = null;
        long timeoutVal = 0;
		
		EaiMessage resultMsg = EaiFactory.getInstance().newMessage();

        try {
        	// A named queue from the "asyn.resp.dest" property. It is not deleted afterwards, so a
        	// reply arriving after the timeout stays on it.
        	replyQueue = session.createQueue((String)msgobj.getProperty("asyn.resp.dest"));
            jmsmsg = session.createBytesMessage();
            jmsmsg.writeBytes(msgobj.getData());
            jmsmsg.setJMSReplyTo(replyQueue);
            timeoutVal = calcTimeout(msgobj);
            setMsgTimeToLive(msgobj, timeoutVal);
            
            producer.send(dest, jmsmsg);
            consumer = session.createConsumer(replyQueue);
            jmsmsg = (BytesMessage) consumer.receive(timeoutVal);
            if (jmsmsg == null) throw new TimeoutException();
            byte[] buf = new byte[(int) jmsmsg.getBodyLength()];
            jmsmsg.readBytes(buf);
            resultMsg.setData(buf);
        } catch (Exception e) {
            // Timeouts are reported as EMS_SESSION_FAIL here too.
            throw new EaiException(EaiException.EMS_SESSION_FAIL,
                                    "message requestReply fail : [" + e.getMessage() + "]");
		} finally {
			try {
				if (consumer != null) consumer.close();
			} catch (JMSException je) {
				je.printStackTrace();
			}
        }
        return resultMsg;
    }
    
    /**
     * 서버와의 Asynch 응답처리 : 요청 후 응답대기
     * Ems QUEUE이용, Object 이용
     * @param msgobj : 전문객체 ( property : (String)"asyn.resp.dest" : resp Queue Name )
     * @param qid : MsgType 이 Serializable 일때 필요한 Send 큐명 
     * @return EaiMessage
     * @throws EaiException
     */
    public EaiMessage requestReplyByAsyncObj(EaiMessage msgobj, String qid) throws EaiException {
    		
        Destination dest = jsupport.getSendQueue(qid);
        Destination replyQueue = null;
        ObjectMessage jmsmsg = null;
        MessageConsumer consumer = null;
        long timeoutVal = 0;
		
		EaiMessage resultMsg = EaiFactory.getInstance().newMessage();

        try {
        	replyQueue = session.createQueue((String)msgobj.getProperty("asyn.resp.dest"));
            jmsmsg = session.createObjectMessage();
            jmsmsg.setObject(msgobj.getDataObj());
            jmsmsg.setJMSReplyTo(replyQueue);
            timeoutVal = calcTimeout(msgobj);
            setMsgTimeToLive(msgobj, timeoutVal);

            producer.send(dest, jmsmsg);
        	consumer = session.createConsumer(replyQueue);

            jmsmsg = (ObjectMessage) consumer.receive(timeoutVal);
            if (jmsmsg == null) throw new TimeoutException();
            resultMsg.setDataObj(jmsmsg.getObject());
        } catch (TimeoutException e) {
            throw new EaiException(EaiException.TIMEOUT,
                    "message requestReply fail : [" + e.getMessage() + "]");
        } catch (Exception e) {
            throw new EaiException(EaiException.EMS_SESSION_FAIL,
                                    "message requestReply fail : [" + e.getMessage() + "]");
		} finally {
			try {
				if (consumer != null) consumer.close();
			} catch (JMSException je) {
				je.printStackTrace();
			}
        }
        return resultMsg;
    }    
    
    /**
     * 프로듀서 TTL 세팅 
     * @param msgobj 전문객체 
     * @param timeoutVal 타임아웃 값
     * @throws JMSException
     */
    private void setMsgTimeToLive(EaiMessage msgobj,
                                         long timeoutVal) throws JMSException {
        // TTL is in milliseconds; 0 means the message never expires.
        if (!ServerConfig.getInstance().isUseMessageExpire()) {
            producer.setTimeToLive(0);	// 메시지 만료시간을 무한대로 지정 
        } else {
            // DEFAULT means no TTL was set on the message.
            if (msgobj.getTimeToLiveSec() != EaiMessageImpl.DEFAULT) { //함수를 사용해서 EmsTimeToLive 설정한 경우
                if (msgobj.getTimeToLiveSec() == 0) { //만료시간을 무한대로 지정
                    producer.setTimeToLive(0);
                } else { //설정시간 + Gap해서 설정
                    // Seconds plus the configured gap, e.g. 30 s with a 2000 ms gap gives 32000
                    // ms.
                    producer.setTimeToLive((msgobj.getTimeToLiveSec() * 1000)
                                            + ServerConfig.getInstance().
                                            getTimeGap());
                }
            } else {
                // E.g. a 20000 ms timeout gives 15000 ms plus the gap.
                producer.setTimeToLive(calcSyncExpirTime(timeoutVal) +
                                       ServerConfig.getInstance().getTimeGap());
            }
        }
    }

    /**
     * 동기응답시 메시지 생존 시간 계산 - 타임아웃 - 5초( 최소 5초 ) 
     * @param timeoutVal 타임아웃 설정값 
     * @return 생존시간 
     */
    private long calcSyncExpirTime(long timeoutVal) {
        // Timeout minus 5000, never below 5000: 20000 gives 15000, 8000 and 10000 both give 5000,
        // and 3000 gives 5000, which outlives the wait.
        return timeoutVal - DEFAULT_REQ_ALIVE_TIME > DEFAULT_REQ_ALIVE_TIME ?
               timeoutVal - DEFAULT_REQ_ALIVE_TIME : DEFAULT_REQ_ALIVE_TIME;
    }

    /**
     * 전문 TimeOutSec 설정여부 판단 - 동기대기시 타임아웃 값 세팅 
     * @param msgobj 전문객체 
     * @return Timeout 값 
     */
    private long calcTimeout(EaiMessage msgobj) {
        if (msgobj.getTimeoutSec() == EaiMessageImpl.DEFAULT) {
            return ServerConfig.getInstance().getEmsRequestTimeout(); //서버 설정의 기본 타임아웃
        } else {
            // 1000L makes the multiplication long; 30 s gives 30000 ms.
            return msgobj.getTimeoutSec() * 1000L; //함수를 사용해서 EmsTimeoutSec 설정한 경우
        }
    }

	/**
	 * 특정응답큐에 응답전송  
	 * @param msgobj : 전문객체 
	 * @param tempQname : 비동기 전송시 임시응답큐명
	 */
	public void sendReply(EaiMessage msgobj, String tempQname) throws EaiException {
		Destination dest = null;
        
		try {
			dest = session.createQueue(tempQname);	
		} catch (JMSException e) {
			throw new EaiException(EaiException.EMS_ETC_ERROR, "reply queue creation fail");	
		}
        // true, so no correlation ID is copied to a reply.
        send2Server(msgobj, dest, true);		
	}
	
	/**
	 * 특정응답큐에 응답전송 - Object
	 * @param msgobj : MsgType 이 Serializable 일때 
	 * @param tempQname
	 * @throws EaiException
	 */
	public void sendReplyObj(EaiMessage msgobj, String tempQname) throws EaiException {
		Destination dest = null;
        
		try {
			dest = session.createQueue(tempQname);	
		} catch (JMSException e) {
			throw new EaiException(EaiException.EMS_ETC_ERROR, "reply queue creation fail");	
		}
        send2Obj(msgobj, dest, true);		
	}
	
	/** 큐에 메시지 전송 
	 * @param msgobj : 전문객체 
	 * @param qid : 큐명 
	 * @return void
	 * @throws EaiException
	 * */
	public void 
	sendMessage(EaiMessage msgobj, String qid) throws EaiException {
        Destination dest = jsupport.getSendQueue(qid);
        send2Server(msgobj, dest, false);
	}
	
    private void send2Server(EaiMessage msgobj, Destination dest, boolean isSendReply) throws EaiException {
        BytesMessage jmsmsg = null;
        
        try {
            jmsmsg = session.createBytesMessage();
            jmsmsg.writeBytes(msgobj.getData());
            // The LOG property is carried on both requests and replies.
            if (msgobj.getProperty("LOG") != null) {
                jmsmsg.setStringProperty("LOG", msgobj.getProperty("LOG").toString());
            }
            // The correlation ID is set only on plain sends, never on replies.
            if (!isSendReply) {
                //비동기 응답을 위한 Key
                if (msgobj.getProperty("JmsCoRelationId") != null)
                    jmsmsg.setJMSCorrelationID((String)msgobj.getProperty("JmsCoRelationId"));
            }
            producer.setTimeToLive(0);	// 메시지 만료시간을 무한대로 지정 (응답도 앞선 요청의 만료시간을 물려받지 않는다)
            producer.send(dest, jmsmsg);	
        } catch (JMSException e) {
            throw new EaiException(EaiException.EMS_SESSION_FAIL,
                                    "message send fail-" + e.toString());
        }
    }

    /**
     * 큐에 메시지 전송 :	전문객체 
     * 전문을 오브젝트로 전송 
     * @param msgobj
     * @param qid
     * @throws EaiException
     */
    public void sendObj(EaiMessage msgobj, String qid) throws EaiException {
        Destination dest = jsupport.getSendQueue(qid);
        send2Obj(msgobj, dest, false);
    }

    /**
     * 큐에 메시지 전송 :	전문객체 
     * @param msgobj
     * @param qid
     * @throws EaiException
     */
    public void sendMap(EaiMessage msgobj, String qid) throws EaiException {
        Destination dest = jsupport.getSendQueue(qid);
        send2Map(msgobj, dest, false);
    }

    /**
     * 전문 전송 - Object 형태로 
     * @param msgobj 전문객체 
     * @param dest 큐명 
     * @param isSendReply 응답/전송 구분 
     * @return 
     * @throws EaiException
     */
    private void send2Obj(EaiMessage msgobj, Destination dest, boolean isSendReply) throws EaiException {
        ObjectMessage jmsmsg = null;

        try {
            jmsmsg = session.createObjectMessage();
            jmsmsg.setObject(msgobj.getDataObj());
            if (!isSendReply) {
                //비동기 응답을 위한 Key
                if (msgobj.getProperty("JmsCoRelationId") != null)
                    jmsmsg.setJMSCorrelationID((String)msgobj.getProperty("JmsCoRelationId"));
            }
            producer.setTimeToLive(0);	// 메시지 만료시간을 무한대로 지정 (응답도 앞선 요청의 만료시간을 물려받지 않는다)
            producer.send(dest, jmsmsg);	
        } catch (JMSException e) {
            throw new EaiException(EaiException.EMS_SESSION_FAIL, "message send fail-" + e.toString());
        }
    }
    
    /**
     * 전문 전송 - Map 형태로 
     * @param msgobj 전문객체 
     * @param dest 큐명 
     * @param isSendReply 응답/전송 구분 
     * @return 
     * @throws EaiException
     */
    private void send2Map(EaiMessage msgobj, Destination dest, boolean isSendReply) throws EaiException {
        MapMessage jmsmsg = null;

        try {
            jmsmsg = session.createMapMessage();
            jmsmsg.setObject("emsMsg", msgobj.getDataMap());
            // send2Map is only called with false, so the TTL reset below always runs.
            if (!isSendReply) {
                //비동기 응답을 위한 Key
                if (msgobj.getProperty("JmsCoRelationId") != null)
                    jmsmsg.setJMSCorrelationID((String)msgobj.getProperty("JmsCoRelationId"));

                producer.setTimeToLive(0);	// 메시지 만료시간을 무한대로 지정  
            }
            producer.send(dest, jmsmsg);	
        } catch (JMSException e) {
            throw new EaiException(EaiException.EMS_SESSION_FAIL, "message send fail-" + e.toString());
        }
    }
    /** 
     * 요청 전송 후 응답큐( property : (String)"asyn.resp.dest" )에서
     * 요청 JMSMessageID 를 JMSCorrelationID 로 가진 응답을 Selector 로 대기 
     **/
	public EaiMessage requestReplyUseSelector(EaiMessage msgobj, String qid) throws EaiException {

        Destination dest = jsupport.getSendQueue(qid);
        BytesMessage jmsmsg = null;
        MessageConsumer consumer = null;
        EaiMessage resultMsg = EaiFactory.getInstance().newMessage();

        long timeoutVal = 0;
		String selector = null;

        try {
            jmsmsg = session.createBytesMessage();
            jmsmsg.writeBytes(msgobj.getData());
            timeoutVal = calcTimeout(msgobj);
            setMsgTimeToLive(msgobj, timeoutVal);
            
            // The JMSMessageID is assigned by send, so the selector can only be built after it.
            producer.send(dest, jmsmsg);
            selector = "JMSCorrelationID = '" + jmsmsg.getJMSMessageID() + "'";

            String respDest = (String)msgobj.getProperty(
                    "asyn.resp.dest");
            // The request has already been sent when a missing reply queue name is found.
            if (respDest == null) {
                throw new EaiException(
                        EaiException.EMS_ETC_ERROR, "응답큐명 is null");
            }
            // Only replies whose JMSCorrelationID equals this request's message ID match, so
            // several callers can wait on the same response queue.
            consumer = session.createConsumer(jsupport.getRecvQueue(respDest), selector);

            jmsmsg = (BytesMessage) consumer.receive(timeoutVal);
            if (jmsmsg == null) throw new TimeoutException();
            byte[] buf = new byte[(int) jmsmsg.getBodyLength()];
            jmsmsg.readBytes(buf);
            resultMsg.setData(buf);
            
            return resultMsg;

        } catch (JMSException e) {
            // Only JMSException is mapped; EaiException from the checks above passes through as
            // thrown.
            throw new EaiException(EaiException.EMS_SESSION_FAIL, "message requestReply fail");
        } finally {
            try {
                if (consumer != null) consumer.close();
            } catch (JMSException je) {
            	je.printStackTrace();
            }
        }
    }
    
    /**
     * 요청에 대한 응답을 Static Response Queue 로 전송
     * @param msgobj : 전문
     * @param requestMessageId : 응답의 JMSCorrelationID (요청 JMSMessageID)
     * @return 
     * @throws EaiException
     */
    public void sendReplyToStaticResponseQueue(EaiMessage msgobj, String requestMessageId) throws EaiException {
        BytesMessage jmsmsg = null;
        try {
            jmsmsg = session.createBytesMessage();
            jmsmsg.writeBytes(msgobj.getData());
            // Must be the request's JMSMessageID, or the selector in requestReplyUseSelector never
            // matches.
            jmsmsg.setJMSCorrelationID(requestMessageId);
            producer.setTimeToLive(0);	// 응답도 앞선 요청의 만료시간을 물려받지 않는다

            producer.send(jsupport.getAsyncResponseDestination(), jmsmsg);
            
        } catch (JMSException e) {
            throw new EaiException(EaiException.EMS_SESSION_FAIL, "message send fail");
        }
    }
    
}
