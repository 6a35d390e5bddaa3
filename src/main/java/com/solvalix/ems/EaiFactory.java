/*
 * Eager singleton whose construction, on first class load, initializes the server configuration
 * singleton and then the JMS agent manager. Afterwards it hands out new proxies, messages and
 * queue consumers.
 */
package com.solvalix.ems;

import com.solvalix.ems.impl.EaiMessageImpl;
import com.solvalix.ems.impl.EaiProxyImpl;
import com.solvalix.ems.impl.JmsAgentMgr;
import com.solvalix.ems.impl.OnMessageConsumerImpl;
import com.solvalix.ems.impl.ServerConfig;

public class EaiFactory {

	private static EaiFactory ourInstance = new EaiFactory();

	public static EaiFactory getInstance() {
		return ourInstance;
	}

	private EaiFactory() {
		/*********************************************************************************
		 * 1. 서버 접속 설정을 로딩한다.
		 */
		ServerConfig.getInstance();

		createJmsAgent();
	}

	private void createJmsAgent() {
		JmsAgentMgr.getInstance();
	}

	public EaiProxy newProxy() throws EaiException {
		return new EaiProxyImpl();
	}

	public EaiMessage newMessage() {
		return new EaiMessageImpl();
	}

	public OnMessageConsumer newOnMessageConsumer(String queueId, int threadSize) throws EaiException {
		return new OnMessageConsumerImpl(queueId, threadSize);
	}

	/**
	 * Leaves the thread count to the consumer's own constructor.
	 */
	public OnMessageConsumer newOnMessageConsumer(String queueId) throws EaiException {
		return new OnMessageConsumerImpl(queueId);
	}
}
