/*
 * Receives one message from a receive queue that the given JmsSupport mapped to a queue id, and
 * turns it into an EaiMessage. Each receive opens a consumer on the instance's single session,
 * waits for a message, copies its body and reply details, and closes the consumer in a finally
 * block, so a consumer does not outlive its call. recvMessage waits without limit and accepts any
 * message type; recvUseSelector filters by a JMS selector, waits at most the given milliseconds
 * and expects a bytes body. destroy closes the session and ends use of the instance.
 */
package com.solvalix.ems.impl;

import com.solvalix.ems.EaiException;
import com.solvalix.ems.EaiFactory;
import com.solvalix.ems.EaiMessage;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * <code>MessageCatcher</code> item retriever.
 */
public class MessageCatcher
{
	private static Logger logger = Logger.getLogger(MessageCatcher.class
			.getName());
	/**
	 * Opened once in the constructor and reused by every receive until destroy closes it.
	 */
	private Session session = null;
	/**
	 * Holds the consumer of the receive in progress so closeConsumer can close it from the finally
	 * block.
	 */
	private MessageConsumer consumer = null;
	private JmsSupport jsupport = null;

	/**
	 * creates a session on the given JmsSupport
	 *
	 * @param jsupport
	 *            the JmsSupport whose receive queues are used
	 */
	public MessageCatcher(JmsSupport jsupport) throws JMSException
	{
		try
		{
			this.jsupport = jsupport;
			this.session = jsupport.newPitcherSession();
		}
		catch(JMSException e)
		{
			logger.fatal("message pitcher construction fail!!" + e.toString());
			throw e;
		}
	}

	/**
	 * close session
	 *
	 */
	public void destroy()
	{
		try
		{
			this.session.close();
		}
		catch(JMSException e)
		{
			logger.warn(e.toString());
		}
	}

	/**
	 * recv message.
	 *
	 * @param qid
	 * @return com.solvalix.ems.EaiMessage
	 * @exception EaiException
	 */
	public EaiMessage recvMessage(String qid) throws EaiException
	{
		BytesMessage bytemsg = null;
		ObjectMessage objmsg = null;
		// Comes from the JmsSupport's recvQ map, which holds only queues whose configured url id
		// matches that JmsSupport's id.
		Destination dest = jsupport.getRecvQueue(qid);
		EaiMessage msg = EaiFactory.getInstance().newMessage();
		Message msgobj = null;
		// retreive data from buffer

		try
		{
			consumer = this.session.createConsumer(dest);
			// Blocks with no timeout until a message arrives.
			msgobj = consumer.receive();
			if(msgobj instanceof BytesMessage)
			{
				bytemsg = (BytesMessage)msgobj;
				// The whole body is read at once; an empty body gives a zero-length array.
				byte buf[] = new byte[(int)bytemsg.getBodyLength()];
				bytemsg.readBytes(buf);
				msg.setData(buf);
				msg.setMsgType(EaiMessage.MSG_TYPE_BYTE);
			}
			else if(msgobj instanceof ObjectMessage)
			{
				objmsg = (ObjectMessage)msgobj;
				msg.setDataObj(objmsg.getObject());
				msg.setMsgType(EaiMessage.MSG_TYPE_OBJECT);
			}
			else if(msgobj instanceof TextMessage)
			{
				msg.setData(((TextMessage)msgobj).getText(), "KSC5601");
				msg.setMsgType(EaiMessage.MSG_TYPE_TEXT);
			}
			else
			{
				// For any other message type no body is copied, so the TRACEKEY string property
				// becomes the data and no message type is set here.
				msg.setData(msgobj.getStringProperty("TRACEKEY"), "KSC5601");
			}

			// The replyId property tells where an answer goes. With url id 2 and a reply queue
			// named Q.R it becomes "2|Q.R". Without a reply queue it is just "2", and the
			// request's JMS message id is kept so a reply can be matched to it.
			if(msgobj.getJMSReplyTo() != null)
			{
				Queue tempQ = (Queue)msgobj.getJMSReplyTo();
				msg.setProperty("replyId", this.jsupport.getMyUrlid() + "|"
						+ tempQ.getQueueName());
			}
			else
			{
				msg.setProperty("replyId", Integer.toString(this.jsupport
						.getMyUrlid()));
				msg.setProperty("requestMessageId", msgobj.getJMSMessageID());
			}
		}
		catch(JMSException e)
		{
			logger.warn(e.toString());
			throw new EaiException(EaiException.EMS_SESSION_FAIL,
					"message recv fail!!");
		}
		catch(Exception e)
		{
			logger.warn(e.toString());
			throw new EaiException(EaiException.EMS_ETC_ERROR,
					"message recv fail2!! " + e.toString());

		}
		finally
		{
			closeConsumer();
		}

		return msg;
	}

	/**
	 * recv message.
	 *
	 * @param qid
	 * @param selectConditionString
	 * @param timeoutMilli
	 * @return com.solvalix.ems.EaiMessage
	 * @exception EaiException
	 */
	public EaiMessage recvUseSelector(String qid,
			String selectConditionString,
			int timeoutMilli)
			throws EaiException
	{

		BytesMessage jmsmsg = null;
		Destination dest = jsupport.getRecvQueue(qid);
		EaiMessage msg = EaiFactory.getInstance().newMessage();
		// retreive data from buffer

		try
		{
			consumer = this.session.createConsumer(dest,
					selectConditionString);
			// A timeout of 0 waits without limit under JMS rules. A message that is not a
			// BytesMessage fails this cast and ends as EMS_ETC_ERROR through the generic catch.
			jmsmsg = (BytesMessage)consumer.receive(timeoutMilli);
			logger.debug("recvUseSelector =" + jmsmsg);

			// receive returns null when the timeout passes with no matching message.
			if(jmsmsg == null)
			{
				throw new EaiException(EaiException.EMS_RECV_TIMEOUT,
						"EMS_RECV_TIMEOUT");
			}
			else
			{
				byte buf[] = new byte[(int)jmsmsg.getBodyLength()];
				jmsmsg.readBytes(buf);
				msg.setData(buf);

				if(jmsmsg.getJMSReplyTo() != null)
				{
					Queue tempQ = (Queue)jmsmsg.getJMSReplyTo();
					msg.setProperty("replyId", this.jsupport.getMyUrlid() + "|"
							+ tempQ.getQueueName());
				}
				else
				{
					msg.setProperty("replyId", Integer.toString(this.jsupport
							.getMyUrlid()));
					msg.setProperty("requestMessageId", jmsmsg.getJMSMessageID());
				}
			}
		}
		catch(JMSException e)
		{
			logger.warn(e.toString());
			throw new EaiException(EaiException.EMS_SESSION_FAIL,
					"message recv fail!!");
		}
		catch(EaiException e)
		{
			throw e; // EMS_RECV_TIMEOUT 은 그대로 전달
		}
		catch(Exception e)
		{
			logger.warn(e.toString());
			throw new EaiException(EaiException.EMS_ETC_ERROR,
					"message recv fail2!! " + e.toString());
		}
		finally
		{
			closeConsumer();
		}

		return msg;
	}

	/*
	 * 수신이 실패해도 consumer 는 닫는다 (남은 consumer 가 뒤의 메시지를 가져가지 않도록)
	 */
	private void closeConsumer()
	{
		try
		{
			if(consumer != null) consumer.close();
		}
		catch(JMSException e)
		{
			logger.warn(e.toString());
		}
	}
}
