/*
 * Receives messages from one configured EMS queue and passes each one to an OnMessageHandler.
 * Construction builds a TIBCO connection factory and connects on a background thread. On success
 * connectionEstablished opens threadCnt listening sessions and starts delivery only once a handler
 * is set. onMessage converts bytes or object messages into an EaiMessage, may forward it to the
 * log queue, then calls the handler. A failure reported to onException starts a daemon thread that
 * reconnects until doConnect succeeds.
 */
package com.solvalix.ems.impl;

import com.solvalix.ems.EaiConfig;
import com.solvalix.ems.EaiException;
import com.solvalix.ems.EaiFactory;
import com.solvalix.ems.EaiMessage;
import com.solvalix.ems.OnMessageConsumer;
import com.solvalix.ems.OnMessageHandler;
import com.tibco.tibjms.TibjmsConnectionFactory;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * TibcoEMS OnMessageConsumer 구현 
 */
public class OnMessageConsumerImpl implements OnMessageConsumer, MessageListener, ExceptionListener {
    private static final Logger logger = Logger.getLogger(OnMessageConsumerImpl.class.getName());

	/**
	 * Volatile because setHandler runs on the caller's thread while onMessage reads it on delivery
	 * threads; onMessage calls it without a null check, which is why the connection stays stopped
	 * until it is set.
	 */
	private volatile OnMessageHandler handler;
	
	private String recvQid;
	private Destination	dest = null;
	/**
	 * Selects the ServerConfig entry read in init (id 2 reads "url2") and is written ahead of the
	 * reply queue name in the replyId property.
	 */
	private int myUrlId = 1;

	/**
	 * Volatile because reconnect threads replace it while setHandler and finish read it on other
	 * threads.
	 */
	private volatile Connection		connection;
	/**
	 * session and msgConsumer keep only the last of the threadCnt sessions and consumers created
	 * in connectionEstablished.
	 */
	private Session 		session;
	private MessageConsumer msgConsumer;
	
	private TibjmsConnectionFactory factory;
	private String emsServerUrl;
	private int threadCnt=1;
	
	/**
	 * Both shorter constructors look up the receive URL id for the trimmed queue id in
	 * QueueConfig; this one keeps the given threadCnt and the next one uses 1.
	 */
	public OnMessageConsumerImpl(String recvQid, int threadCnt) throws EaiException {
		this(recvQid,threadCnt, QueueConfig.getInstance().getRecvUrl(recvQid.trim()));
	}
	
	public OnMessageConsumerImpl(String recvQid) throws EaiException {
		this(recvQid,1, QueueConfig.getInstance().getRecvUrl(recvQid.trim()));
	}
	
	public OnMessageConsumerImpl(String recvQid, int threadCnt, int urlId) throws EaiException {
		recvQid = recvQid.trim();
		
		myUrlId = urlId;
		this.recvQid = recvQid;
		this.threadCnt = threadCnt;
		// init returns once the delivery thread is started, so an unreachable server does not make
		// the constructor throw.
		init();
	}
	
	//커넥션 팩토리 초기화 및 수신 쓰레드 시작 
    private void init() throws EaiException {
    	try {
    		emsServerUrl = ServerConfig.getInstance().getValue("url"+myUrlId, null);
			factory = new TibjmsConnectionFactory(emsServerUrl);
			factory.setConnAttemptCount(EaiConfig.DEFAULT_CONNECTION_COUNT);
			factory.setConnAttemptDelay(EaiConfig.DEFAULT_CONNECTION_INTERVAL);
			factory.setReconnAttemptCount(ServerConfig.getInstance().getReconnectCount());
			factory.setReconnAttemptDelay(EaiConfig.DEFAULT_RECONNECTION_INTERVAL);

			startDeliveryThread();

		} catch (Exception e) {
			logger.fatal(e.toString());
			throw new EaiException(EaiException.EMS_CONNECTION_FAIL, e.toString());
		}
    }
	
	public void startDeliveryThread()
	{

		Runnable r = new Runnable() {
            public void run()
            {
            	// The first attempt runs on this thread; on failure, reconnection moves to a
            	// separate daemon thread and this non-daemon thread just sleeps, restarting the
            	// sleep after any interrupt.
            	if (!doConnect()) retryUntilConnected();
                while(true) {
                	try {
						Thread.sleep(Integer.MAX_VALUE);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
                }
            }
         };
         Thread t = new Thread(r);
         t.start();
	}
	
	/** ems server 접속처리 ()
	   -ems 커넥션 생성, 
	   -세션/컨슈머 생성
	 * 
	 */
	private boolean doConnect()
	{
		logger.info("try connect to ems server ...");

		try{
			// Closes any earlier connection first, so a retry after a broken or half-built
			// connection does not leave it open; close errors are ignored.
			closeConnection(connection); // 끊어진 이전 연결, 반쯤 만들어진 연결을 닫는다
			connection = factory.createConnection( ServerConfig.getInstance().getEmsUserId(), ServerConfig.getInstance().getEmsPassword());
			connectionEstablished();
			return true;
		}
		catch(Exception e)
		{
			logger.fatal(e.toString());
			return false;
		}
	}

	 
    /** ems 접속완료 후 세션, 컨슈머 생성 처리 - 리스너 지정 처리 - 연결되었음을 의미한다.
     * @throws Exception
     */
    public void connectionEstablished() throws Exception
	 {
    	logger.info(ServerConfig.getInstance().getSessionCount());	
    	
    	// Example: threadCnt 3 gives three sessions, each with a consumer on the same queue, so up
    	// to three onMessage calls can run at once.
    	for(int idx=0; idx<threadCnt; idx++){
	        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE); //비트랜젝션, 자동응답 
			
			connection.setExceptionListener(this); //예외 리스너 등록
			dest = session.createQueue(QueueConfig.getInstance().getRecvQname(recvQid));
			msgConsumer = session.createConsumer(dest);
			msgConsumer.setMessageListener(this); //메시지 받기위한 리스너 등록 
	    	

    	}
        // Until a handler exists the connection stays stopped and nothing is delivered; setHandler
        // starts it later.
        if (handler != null) connection.start(); //커넥션 시작 (handler 가 정해진 뒤에, setHandler 참고)
	 }
	 
	 /**한건의 메시지에 대한 EMS 메시지리스너에 의한 처리
	  * @param message
	  */
	 public void onMessage(Message message) {
		EaiMessage msg = EaiFactory.getInstance().newMessage();
		Queue tempQ = null;
		
		try {

             if (message instanceof BytesMessage) { //전문이 바이트 배열일 경우 
            	 msg.setMsgType(EaiMessage.MSG_TYPE_BYTE);
                 BytesMessage jmsmsg = (BytesMessage) message;
                 Enumeration property = jmsmsg.getPropertyNames();
                 byte[] buf = new byte[(int) jmsmsg.getBodyLength()];
                 jmsmsg.readBytes(buf);
                 msg.setData(buf);
                 
                 while (property.hasMoreElements()) {
                	 
                     String propertyName = (property.nextElement()).toString();
                     String propertyValue = jmsmsg.getStringProperty(propertyName);
                     msg.setProperty(propertyName, propertyValue);
                 }

                 tempQ = (Queue) jmsmsg.getJMSReplyTo();
             } else if (message instanceof ObjectMessage) { //전문이 Object형태일 경우 
            	 msg.setMsgType(EaiMessage.MSG_TYPE_OBJECT);
                 ObjectMessage jmsmsg = (ObjectMessage) message;
                 msg.setDataObj(jmsmsg.getObject());
                 tempQ = (Queue) jmsmsg.getJMSReplyTo();
             }
             // Other message types reach here with no data set. With reply queue REPLY.Q on server
             // 2, replyId becomes "2|REPLY.Q".
             if (tempQ != null) {
                 msg.setProperty("replyId", myUrlId+"|"+tempQ.getQueueName());
             }
         } catch (JMSException e) {
        	 // A read failure is only logged; the partly filled message is still logged and handed
        	 // to the handler.
        	 logger.warn(e.toString());
         }
		Log(msg, recvQid);
					
				handler.OnMessage(msg); 
	}

	 /**EMS 예외 처리 
	  * @param e : EMS 예외객체 
	  */
	 public void onException(JMSException e)
	{
		 logger.fatal("EMS Server Connection 장애, 재시도 합니다."+e.toString());
		 // Reconnection runs on a new thread so this callback returns at once.
		 retryUntilConnected();	
	}

	
	 /**서버 접속이 이루어질때까지 재시도하도록 thread 처리 
	  * 
	  */
	 private void retryUntilConnected()
	{
		Runnable r = new Runnable() {
            public void run()
            {
            	 
        		boolean result = false;
        		while(!result){	        	 
	        		try{
	        			logger.info("retry connect to ems server ...");
	        			result = doConnect();
	        			// Waits the connection interval only after a failed attempt; the loop ends
	        			// on the first success.
	        			if (!result) Thread.sleep(EaiConfig.DEFAULT_CONNECTION_INTERVAL); // 접속 시도 간격
	        		}
	        		catch(Exception e)
	        		{
	        			logger.warn(e);
	        		}
        		}
            }
         };
         Thread t = new Thread(r, "Ems-Connector");
         t.setDaemon(true);
         t.start();
	}
	 
	public void setHandler(OnMessageHandler handler) {
		this.handler = handler;
		try {
			// Starts delivery if a connection already exists; otherwise connectionEstablished
			// starts it once connected.
			if (connection != null) connection.start(); // handler 가 생긴 뒤에 수신을 시작한다
		} catch (JMSException e) {
			logger.warn(e.toString());
		}
	}
	
	//로그 큐 쓰레드 시작  
	 private void Log(EaiMessage rcvMsg,final String queueId) {
		 // Runs only when the receive queue's log flag is Y; each logged message gets its own new
		 // thread.
		 if (QueueConfig.getInstance().getRecvLog(queueId).equals("Y")) {
			 Runnable r = new Runnable() {
				 public void run() {
					int urlid = 0;
					// This local name hides the parameter, so the message always goes to API.LOG;
					// the parameter only decides the flag check above.
					String queueId = "API.LOG";
					try {
						urlid = QueueConfig.getInstance().getSendUrl(queueId);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					MessagePitcher pitcher = null;
					JmsAgent jmsagent;
					// Send URL ids 1 to 3 map to agents 1 to 3; any other value, including 0 left
					// by a failed lookup, uses agent 4.
					if (urlid == 1)
						jmsagent = JmsAgentMgr.getAgent1();
					else if (urlid == 2)
						jmsagent = JmsAgentMgr.getAgent2();
					else if (urlid == 3)
						jmsagent = JmsAgentMgr.getAgent3();
					else
						jmsagent = JmsAgentMgr.getAgent4();
					try {
						pitcher = jmsagent.borrowPitcher();
					} catch (Exception e1) {
						e1.printStackTrace();
						return;
					}
					try {
						pitcher.sendMessage(rcvMsg, queueId);
					} catch (EaiException e) {
						e.printStackTrace();
					} finally {
						jmsagent.returnPitcher(pitcher);
					}
				 }
			 };
			 Thread t = new Thread(r, "API.LOG");
			 t.start();
		 }
	 }

  		private void closeConnection(Connection connection) {
		try {
			if(connection != null){
				
				connection.close();
				
			}
			
		} catch (JMSException e1) {
			
		} finally{
			connection = null;
		} 
		
  	}
	@Override
    public void finish() {
        closeConnection(connection);

    }
}
