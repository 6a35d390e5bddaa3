/*
 * Shared helpers for the EMS tests. eaiHome writes serverInfo.cfg and queue.cfg into a new
 * temporary directory and points the eai.home property at it, and startBroker runs an in-process
 * ActiveMQ broker on URL that refuses logins whose credentials differ from those in SERVER_INFO.
 * The plain JMS helpers talk to that broker directly, bypassing EMS, so tests can see what EMS put
 * on a queue or act as a foreign responder. The broker and the plain session are static and shared
 * by all tests in one JVM.
 */
package com.solvalix.ems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import com.solvalix.util.Evictor;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ConnectionInfo;

/**
 * 테스트 도우미: eai.home 의 설정파일, 로그인을 요구하는 JVM 안의 ActiveMQ broker, 평범한 JMS 연결
 */
public class EmsTestSupport {
    public static final String URL = "tcp://localhost:17222";
    /**
     * serverInfo.cfg body used by most tests; its credentials match the ones startBroker accepts,
     * and tests append further keys such as timeout.sec after it.
     */
    public static final String SERVER_INFO = "url1 = " + URL + "\nuserid = eai\npassword = eai123\nsystemid = TEST\n";

    /**
     * Static so tests can stop, restart and inspect the broker; each startBroker call replaces it
     * with a new instance.
     */
    public static BrokerService broker;
    /**
     * Created lazily on first use and then reused by every caller.
     */
    private static Session plainSession;

    /** 새 eai.home 을 만들어 -Deai.home 으로 지정한다. */
    public static File eaiHome(String serverInfo, String queueCfg) throws IOException {
        // A new directory per call gives each test its own config files; the system property is
        // global, so the last call decides what later readers of eai.home see.
        File home = Files.createTempDirectory("eai.home").toFile();
        new File(home, "config").mkdir();
        write(new File(home, "config/serverInfo.cfg"), serverInfo);
        write(new File(home, "config/queue.cfg"), queueCfg);
        System.setProperty("eai.home", home.getPath());
        return home;
    }

    public static void write(File file, String text) throws IOException {
        // Overwrites the file if it already exists.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static void startBroker() throws Exception {
        broker = new BrokerService();
        // Non-persistent and without JMX: messages live only in memory, so a stopped and restarted
        // broker starts with empty queues.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // The plugin wraps the broker in a filter that checks user name and password on every new
        // connection, so a wrong password fails the login as a real server would.
        broker.setPlugins(new BrokerPlugin[] {next -> new BrokerFilter(next) {
            @Override
            public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception {
                if (!"eai".equals(info.getUserName()) || !"eai123".equals(info.getPassword())) {
                    throw new SecurityException("login refused");
                }
                super.addConnection(context, info);
            }
        }});
        broker.addConnector(URL);
        broker.start();
    }

    public static void stopBroker() throws Exception {
        broker.stop();
        // Blocks until the broker is fully down, so a following startBroker can bind the same port
        // again.
        broker.waitUntilStopped();
    }

    /** broker 가 보는 queueName 의 consumer 수 */
    public static int consumerCount(String queueName) {
        try {
            // Lets tests wait until EMS has opened or closed its receivers; any lookup failure is
            // rethrown unchecked so the call fits inside a BooleanSupplier.
            return broker.getDestination(new ActiveMQQueue(queueName)).getConsumers().size();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static EaiMessage text(String data) {
        EaiMessage msg = EaiFactory.getInstance().newMessage();
        // Encoded as MS949, matching how the tests read data back with getDataString.
        msg.setData(data, "MS949");
        return msg;
    }

    public interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only if call throws EaiException with this reason code; returning normally fails the
     * test, and any other exception propagates.
     */
    public static void assertReason(int reasonCode, Call call) throws Exception {
        try {
            call.run();
            fail("EaiException " + reasonCode + " expected");
        } catch (EaiException e) {
            assertEquals(reasonCode, e.getReasonCode());
        }
    }

    /** recv 가 끝나지 않아도 Evictor 가 500 ms 뒤에 그 기다림을 끝낸다. */
    public static void assertEvictorEndsRecv(EaiProxy proxy, String queueId) {
        // A daemon Timer runs one Evictor after 500 ms; the test expects the blocked recv to end
        // with EaiException well inside 5 s.
        new Timer(true).schedule(new Evictor(), 500);
        long start = System.currentTimeMillis();
        try {
            proxy.recv(queueId);
            fail("recv returned");
        } catch (EaiException expected) {
            assertTrue(System.currentTimeMillis() - start < 5000);
        } finally {
            // Clears any interrupt status left on the test thread, so later blocking calls in the
            // same thread are not cut short.
            Thread.interrupted();
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms up to 200 times, about 20 s; the check after the loop decides, so a
        // condition that turns true during the last sleep still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) fail("condition not reached in 20 s");
    }

    /** EMS 를 거치지 않는 평범한 JMS session (broker 하나에 하나) */
    public static synchronized Session plainSession() throws JMSException {
        // synchronized together with the null check creates the connection and session once, even
        // when several threads ask at the same time.
        if (plainSession == null) {
            Connection connection = new ActiveMQConnectionFactory(URL).createConnection("eai", "eai123");
            connection.start();
            plainSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        }
        return plainSession;
    }

    public static Message plainReceive(String queueName, long timeout) throws JMSException {
        // Returns null when nothing arrives within timeout ms.
        return plainSession().createConsumer(plainSession().createQueue(queueName)).receive(timeout);
    }

    /** queueName 의 요청마다 그 요청의 time-to-live(ms, 0 은 무한)를 답하는 응답자 */
    public static void answerWithTimeToLive(String queueName) throws JMSException {
        // Each responder gets its own connection, which stays open for the rest of the JVM.
        Connection connection = new ActiveMQConnectionFactory(URL).createConnection("eai", "eai123");
        final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // A producer with no fixed destination, so each reply goes to whatever JMSReplyTo its
        // request carries.
        final MessageProducer producer = session.createProducer(null);
        session.createConsumer(session.createQueue(queueName)).setMessageListener(request -> {
            try {
                long expiration = request.getJMSExpiration();
                BytesMessage reply = session.createBytesMessage();
                // Answers expiration minus send timestamp in ms: a request stamped at T with
                // expiration T+6000 gets "6000"; an expiration of 0 means no expiry and is
                // answered "0".
                reply.writeBytes(Long.toString(expiration == 0 ? 0 : expiration - request.getJMSTimestamp()).getBytes());
                producer.send(request.getJMSReplyTo(), reply);
            } catch (JMSException e) {
                throw new RuntimeException(e);
            }
        });
        // Delivery to the listener begins only once the connection is started, after the listener
        // is in place.
        connection.start();
    }
}
