package com.solvalix.ems.impl;

import com.solvalix.ems.EaiConfig;
import com.solvalix.ems.EaiException;
import com.solvalix.ems.EaiMessage;
import com.tibco.tibjms.TibjmsConnectionFactory;

import java.util.HashMap;
import java.util.Iterator;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.Context;

import org.apache.log4j.Logger;

/**
 * Ems의 연결을 담당한다.
 */
public class JmsSupport implements javax.jms.ExceptionListener
{
	private static Logger logger = Logger.getLogger(JmsSupport.class.getName());
	// JNDI context
	private Context ctx = null;
	// Connection Factory to create Connection object for specified p.m.
	private ConnectionFactory conFactory = null;

	// ems connection factory
	private TibjmsConnectionFactory factory = null;
	// Connection for this JmsSupport

	private Connection pitcherConnection = null;
	private Connection catcherConnection = null;
	private boolean isQueue = true;
	private String emsServerUrl = null;

	private HashMap<String, Queue> sendQ = new HashMap<String, Queue>();
	private HashMap<String, Queue> recvQ = new HashMap<String, Queue>();

	// connection의 id. constructor로 입수한다.
	private int myUrlid = 0;
	// connection 상태. connection / disconnection에서 설정된다.
	private volatile boolean connected = false;
	// asynch 응답 메시지가 온 queue object를 카지고 있는다.
	private Destination asyncResponseDestination = null;

	/**
	 * Creates a new instance of JmsSupport
	 *
	 */
	public JmsSupport(String url, int id) throws EaiException
	{
		// A null url leaves the instance unconnected and throws nothing, so isConnected() stays
		// false.
		if(url == null)
		{
			return;
		}
		this.emsServerUrl = url;
		this.myUrlid = id;
		try
		{
			// The first attempt is a single quick try. On failure a background thread keeps
			// retrying and the constructor returns before any connection exists.
			if(!connect2JmsServer())
			{
				retryUntilConnected();
			}
		}
		catch(Exception e)
		{
			logger.fatal("JmsSupport 생성 실패" + e.toString());
			throw new EaiException("JmsSupport 생성 실패");
		}
	}

	/**
	 * Connect to an EMS Server with Connection Factory.
	 *
	 */
	public boolean connect2JmsServer()
	{
		factory = new TibjmsConnectionFactory(this.emsServerUrl);
		factory.setConnAttemptCount(1);
		factory.setConnAttemptDelay(500);

		// Reconnect settings cover the client's own recovery of an established connection. Initial
		// attempts are set separately above.
		factory.setReconnAttemptCount(ServerConfig.getInstance()
				.getReconnectCount());
		factory.setReconnAttemptDelay(EaiConfig.DEFAULT_RECONNECTION_INTERVAL);

		logger.info("try connect to ems server ...");
		return doConnect();
	}

	private boolean doConnect()
	{
		try
		{
			// Closes the previous connection before replacing it, so a failed or partly built one
			// is not left open.
			closeConnection(this.pitcherConnection); // 끊어진 (또는 반쯤 만들어진) 이전 연결을 닫는다
			this.pitcherConnection = factory.createConnection(ServerConfig
					.getInstance().getEmsUserId(), ServerConfig.getInstance()
					.getEmsPassword());

			logger.info("connected to ems server");

			// Pitcher and catcher are one connection. The single exception listener therefore
			// covers both, and finish() closes the same object twice.
			this.catcherConnection = pitcherConnection;
			connectionEstablished();
			// This is set only after queues are created and the connection is started. If
			// connectionEstablished throws, the method returns false with connected still false.
			connected = true;
			return true;
		}
		catch(Exception e)
		{
			logger.fatal(e.toString());
			return false;
		}
	}

	private void retryUntilConnected()
	{
		// Retry rounds use more attempts per doConnect than the first try. The loop repeats
		// rounds, sleeping between them, until one succeeds.
		factory.setConnAttemptCount(EaiConfig.DEFAULT_CONNECTION_COUNT);
		factory.setConnAttemptDelay(EaiConfig.DEFAULT_CONNECTION_INTERVAL);

		Runnable r = new Runnable()
		{
			/*
			 * (non-Javadoc)
			 *
			 * @see java.lang.Runnable#run()
			 */
			public void run()
			{
				JmsAgent agent;
				boolean result = false;
				while(!result)
				{
					try
					{
						logger.info("retry connect to ems server ...");
						result = doConnect();

						// Ids 1 to 3 select their own agent. Any other id, including 0 or a
						// negative id, falls to agent 4.
						if(JmsSupport.this.myUrlid == 1)
						{
							agent = JmsAgentMgr.getAgent1();
						}
						else if(JmsSupport.this.myUrlid == 2)
						{
							agent = JmsAgentMgr.getAgent2();
						}
						else if(JmsSupport.this.myUrlid == 3)
						{
							agent = JmsAgentMgr.getAgent3();
						}
						else
						{
							agent = JmsAgentMgr.getAgent4();
						}

						if(result && null != agent)
						{
							agent.fireJmsServerConnected();
						}
						if(!result)
						{
							Thread.sleep(EaiConfig.DEFAULT_CONNECTION_INTERVAL); // 접속 시도 간격
						}
					}
					catch(Exception e)
					{
					}
				}
			}
		};

		Thread t = new Thread(r, "Ems-Connector");
		t.start();
	}

	/**
	 * connection의 상태를 리턴한다.
	 *
	 * @return boolean
	 */
	public boolean isConnected()
	{
		return connected;
	}

	/**
	 * connection의 id. constructor로 입수한다.
	 *
	 * @return int
	 */
	public int getMyUrlid()
	{
		return myUrlid;
	}

	/**
	 * new Session for pitching out messages
	 */
	public Session newPitcherSession() throws JMSException
	{
		return newSession(pitcherConnection);
	}

	/**
	 * new Session for retrieving message Use case:
	 * MessageListener.onMessage(msg), MessageSelector(selector)
	 */
	public Session newCatcherSession() throws JMSException
	{
		return newSession(catcherConnection);
	}

	/*
	 * 주어진 커넥션에 session을 생성해 주는 메소드이다.
	 */
	private Session newSession(Connection connection) throws JMSException
	{
		return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	/*
	 * receive할 connection을 위해서 ExceptionListener 정의하고 Queue object를 생성해 둔다.
	 */
	public void connectionEstablished() throws Exception
	{
		// The listener is registered before start() so failures after delivery begins are
		// reported.
		pitcherConnection.setExceptionListener(this);
		createQueues();
		catcherConnection.start();
	}

	public void createQueues() throws JMSException
	{
		Session session = newPitcherSession();
		int idx = 0;

		Iterator<String> it = QueueConfig.getInstance().getSendUrlIterator();
		while(it.hasNext())
		{
			int id = Integer.parseInt(it.next());

			// idx advances for every entry, not only matches, because it indexes the parallel id
			// and name lists. For example, url ids 1,2,1 with myUrlid 1 use entries 0 and 2. A
			// non-numeric entry throws, which fails the connect. A repeated qid keeps the last
			// queue.
			if(id == this.myUrlid)
			{
				this.sendQ.put(QueueConfig.getInstance().getSendQid(idx),
						session.createQueue(QueueConfig.getInstance()
								.getSendQname(idx)));
			}
			idx++;
		}
		session.close();

		it = QueueConfig.getInstance().getRecvUrlIterator();

		session = newCatcherSession();
		idx = 0;

		while(it.hasNext())
		{
			int id = Integer.parseInt(it.next());

			if(id == this.myUrlid)
			{
				this.recvQ.put(QueueConfig.getInstance().getRecvQid(idx),
						session.createQueue(QueueConfig.getInstance()
								.getRecvQname(idx)));
			}
			idx++;
		}

		// 비동기 응답 메시지가 들어올 queue.
		this.asyncResponseDestination = session
				.createQueue("Q.EAI.SYN."
						+ ServerConfig.getInstance().getValue("systemid", "")
						+ ".ALL");
		session.close();
	}

	/**
	 * connection을 종료한다.
	 *
	 */
	public void finish()
	{
		this.closeConnection(this.pitcherConnection);
		this.closeConnection(this.catcherConnection);
		logger.info("JMS Suppport를 종료함.");
		conFactory = null;
	}

	private void closeConnection(Connection connection)
	{
		try
		{
			if(connection != null)
			{
				connection.close();
			}
		}
		catch(JMSException e)
		{
		}
		finally
		{
			connection = null;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.jms.ExceptionListener#onException(javax.jms.JMSException)
	 */
	public void onException(JMSException e)
	{
		// Clearing connected before retrying means later exceptions on the same failure start no
		// second retry thread.
		if(!connected)
		{
			return; // 접속 시도 중에 실패한 연결: 재접속 쓰레드가 이미 다시 시도하고 있다
		}
		connected = false;
		JmsAgent agent;
		if(myUrlid == 1)
		{
			agent = JmsAgentMgr.getAgent1();
		}
		else if(myUrlid == 2)
		{
			agent = JmsAgentMgr.getAgent2();
		}
		else if(myUrlid == 3)
		{
			agent = JmsAgentMgr.getAgent3();
		}
		else
		{
			agent = JmsAgentMgr.getAgent4();
		}

		if(null != agent)
		{
			agent.fireJmsServerDisconnected();
		}
		logger.fatal("JMS Error 발생: 재연결 합니다." + e.toString());
		// 재접속을 위해서 기존 커넥션을 재생성한다.
		retryUntilConnected();
	}

	public void OnMessage(EaiMessage rqmsg)
	{

	}

	Connection getCatcherConnection()
	{
		return catcherConnection;
	}

	/**
	 * return send Queue object
	 */
	public Destination getSendQueue(String qid)
	{
		return sendQ.get(qid);
	}

	public Destination getRecvQueue(String qid)
	{
		return recvQ.get(qid);
	}

	/**
	 * 비동기 응답을 위한 destinatio
	 *
	 * @return javax.jms.Destination
	 */
	public Destination getAsyncResponseDestination()
	{
		return asyncResponseDestination;
	}
}
