package com.tibco.tibjms;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * STAND-IN for TIBCO EMS's com.tibco.tibjms.TibjmsConnectionFactory (TIBCO's client can't be had here).
 * Hands on to ActiveMQ 5.x's ActiveMQConnectionFactory with the same tcp:// url.
 * Only the members that JmsSupport and OnMessageConsumerImpl call.
 */
public class TibjmsConnectionFactory {

    private final ActiveMQConnectionFactory factory;
    private int connAttemptCount = 1;
    private int connAttemptDelay = 0;

    public TibjmsConnectionFactory(String url) {
        factory = new ActiveMQConnectionFactory(url);
        factory.setTrustAllPackages(true); // EMS 처럼 어떤 클래스의 ObjectMessage 도 받는다
    }

    public void setConnAttemptCount(int count) {
        connAttemptCount = count;
    }

    public void setConnAttemptDelay(int delay) {
        connAttemptDelay = delay;
    }

    // EMS 는 fault-tolerant url 목록일 때만 연결을 스스로 되살린다. 대역은 url 하나만 받으므로 쓰지 않고,
    // 끊기면 연결의 ExceptionListener 로 알린다 (JmsSupport/OnMessageConsumerImpl 이 다시 연결한다).
    public void setReconnAttemptCount(int count) {
    }

    /**
     * Ignored like the reconnect count, unlike EMS, which waits this long between reconnect
     * attempts.
     */
    public void setReconnAttemptDelay(int delay) {
    }

    /**
     * 접속 시도 횟수만큼, 시도 간격을 두고 접속한다. 모두 실패하면 마지막 오류를 던진다.
     */
    public Connection createConnection(String userName, String password) throws JMSException {
        for (int attempt = 1; ; attempt++) {
            try {
                return factory.createConnection(userName, password);
            } catch (JMSException e) {
                if (attempt >= connAttemptCount) {
                    throw e;
                }
            }
            try {
                Thread.sleep(connAttemptDelay);
            } catch (InterruptedException e) {
                throw new JMSException("connection attempt interrupted");
            }
        }
    }
}
