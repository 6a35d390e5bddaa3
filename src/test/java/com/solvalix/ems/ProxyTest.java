/*
 * Integration tests of EaiProxy against the in-JVM broker, sharing one proxy and config across the
 * class. setUp writes a queue.cfg in which each send id and its .IN receive id map to the same
 * physical queue, so a test can send and then recv its own message. It also starts a time-to-live
 * responder on Q.T.TTL and a two-thread echo consumer on Q.T.ECHO. timeout.sec = 3 and
 * time.gap.sec = 1 set the defaults that the timeout and time-to-live tests check, and most tests
 * use queues of their own so leftover messages do not cross tests.
 */
package com.solvalix.ems;

import static com.solvalix.ems.EmsTestSupport.*;
import static org.junit.Assert.*;

import com.solvalix.ems.impl.EaiProxyImpl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.MapMessage;
import javax.jms.TextMessage;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class ProxyTest {
    /**
     * Entries read id = server url number|physical queue|log flag. The Y flag on T.LOGGED leads to
     * copies on Q.T.API.LOG, read through T.LOG.IN, and T.SYN.RESP maps to Q.EAI.SYN.TEST.ALL, the
     * queue the selector request test names as its response destination.
     */
    private static final String QUEUES = "[SEND_QUEUE]\n"
            + "T.REQ = 1|Q.T.REQ|N\nT.ECHO = 1|Q.T.ECHO|N\nT.TTL = 1|Q.T.TTL|N\nT.NOBODY = 1|Q.T.NOBODY|N\n"
            + "T.MAP = 1|Q.T.MAP|N\nT.SEL = 1|Q.T.SEL|N\nT.SYN.REQ = 1|Q.T.SYN.REQ|N\nT.LOGGED = 1|Q.T.LOGGED|Y\n"
            + "T.CLOSE = 1|Q.T.CLOSE|N\nT.EARLY = 1|Q.T.EARLY|N\nAPI.LOG = 1|Q.T.API.LOG|N\n"
            + "[RECV_QUEUE]\n"
            + "T.REQ.IN = 1|Q.T.REQ|N\nT.ECHO.IN = 1|Q.T.ECHO|N\nT.SEL.IN = 1|Q.T.SEL|N\nT.SYN.REQ.IN = 1|Q.T.SYN.REQ|N\n"
            + "T.SYN.RESP = 1|Q.EAI.SYN.TEST.ALL|N\nT.LOGGED.IN = 1|Q.T.LOGGED|Y\nT.LOG.IN = 1|Q.T.API.LOG|N\n"
            + "T.CLOSE.IN = 1|Q.T.CLOSE|N\nT.EARLY.IN = 1|Q.T.EARLY|N\nT.EMPTY.IN = 1|Q.T.EMPTY|N\n";

    private static EaiFactory factory;
    private static EaiProxy proxy;

    @Rule
    public Timeout timeout = Timeout.seconds(30);

    @BeforeClass
    public static void setUp() throws Exception {
        eaiHome(SERVER_INFO + "timeout.sec = 3\ntime.gap.sec = 1\n", QUEUES);
        startBroker();
        factory = EaiFactory.getInstance();
        proxy = factory.newProxy();
        answerWithTimeToLive("Q.T.TTL");

        // 요청마다 "re:" 를 붙여 답하는 리스너 (쓰레드 2개)
        OnMessageConsumer echo = factory.newOnMessageConsumer("T.ECHO.IN", 2);
        // Object requests are answered with sendReplyObj and all others as MS949 text with
        // sendReply, so each test reads the reply in the form it sent.
        echo.setHandler(request -> {
            try {
                EaiMessage reply = factory.newMessage();
                if (request.getMsgType() == EaiMessage.MSG_TYPE_OBJECT) {
                    reply.setDataObj("re:" + request.getDataObj());
                    proxy.sendReplyObj(request.getReplyId(), reply);
                } else {
                    reply.setData("re:" + request.getDataString(), "MS949");
                    proxy.sendReply(request.getReplyId(), reply);
                }
            } catch (EaiException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void sentMessagesAreReceived() throws Exception {
        proxy.send("T.REQ", text("바이트 전문"));
        EaiMessage received = proxy.recv("T.REQ.IN");
        assertEquals("바이트 전문", received.getDataString());
        assertEquals("1", received.getReplyId());
        // recv exposes the incoming JMS message id under REQUEST_JMS_MESSAGE_ID; the selector
        // request test passes that value back with its reply.
        assertNotNull(received.getProperty(EaiMessage.REQUEST_JMS_MESSAGE_ID));

        EaiMessage obj = factory.newMessage();
        obj.setDataObj(new BigDecimal("12.5"));
        // sendObj carries a Java object rather than bytes, and the BigDecimal comes back equal to
        // the one sent.
        proxy.sendObj("T.REQ", obj);
        assertEquals(new BigDecimal("12.5"), proxy.recv("T.REQ.IN").getDataObj());
    }

    @Test
    public void sendMapCarriesTheDataMap() throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("code", "A01");
        map.put("count", 3);
        EaiMessage msg = factory.newMessage();
        msg.setDataMap(map);
        proxy.sendMap("T.MAP", msg);
        // Read through plain JMS: sendMap puts the whole data map into a MapMessage under the key
        // "emsMsg".
        assertEquals(map, ((MapMessage) plainReceive("Q.T.MAP", 5000)).getObject("emsMsg"));
    }

    @Test
    public void requestsAreAnsweredThroughTheTemporaryQueue() throws Exception {
        assertEquals("re:요청", proxy.requestReply("T.ECHO", text("요청")).getDataString());
        EaiMessage obj = factory.newMessage();
        obj.setDataObj("객체");
        assertEquals("re:객체", proxy.requestReplyObj("T.ECHO", obj).getDataObj());
    }

    @Test
    public void requestsByAsyncAreAnsweredOnTheNamedQueue() throws Exception {
        EaiMessage msg = text("async");
        // Here the destination is a physical queue name, so the reply comes back on
        // Q.T.ASYNC.RESP.
        msg.setProperty(EaiMessage.ASYNC_RESPONSE_DESTINATION, "Q.T.ASYNC.RESP");
        assertEquals("re:async", proxy.requestReplyByAsync("T.ECHO", msg).getDataString());
        EaiMessage obj = factory.newMessage();
        obj.setDataObj("async obj");
        obj.setProperty(EaiMessage.ASYNC_RESPONSE_DESTINATION, "Q.T.ASYNC.RESP");
        assertEquals("re:async obj", proxy.requestReplyByAsyncObj("T.ECHO", obj).getDataObj());
    }

    @Test
    public void requestWithoutAnswerTimesOut() throws Exception {
        final EaiMessage msg = text("no answer");
        msg.setTimeoutSec(1);
        long start = System.currentTimeMillis();
        assertReason(EaiException.TIMEOUT, () -> proxy.requestReply("T.NOBODY", msg));
        long own = System.currentTimeMillis() - start;
        // The 2.5 s ceiling leaves room for scheduling but would catch a fallback to the 3 s
        // server default.
        assertTrue(own + " ms", own >= 1000 && own < 2500);

        start = System.currentTimeMillis();
        assertReason(EaiException.TIMEOUT, () -> proxy.requestReply("T.NOBODY", text("no answer")));
        assertTrue(System.currentTimeMillis() - start >= 3000); // timeout.sec = 3
    }

    @Test
    public void timeToLiveFollowsTheMessageAndServerTimes() throws Exception {
        assertEquals("6000", timeToLive(text("x"))); // 5 s 최소 생존시간 + time.gap.sec
        EaiMessage longTimeout = text("x");
        // 20 s timeout: 20 - 5 + 1 = 16 s, longer than the 6 s given to a message with the default
        // timeout.
        longTimeout.setTimeoutSec(20);
        assertEquals("16000", timeToLive(longTimeout)); // 타임아웃 - 5 s + time.gap.sec
        EaiMessage own = text("x");
        own.setTimeToLiveSec(7);
        // An explicit 7 s plus the 1 s time.gap.sec gives 8000 ms.
        assertEquals("8000", timeToLive(own));
        EaiMessage forever = text("x");
        forever.setTimeToLiveSec(0);
        // A time-to-live of 0 means no expiry, so no gap is added and the responder answers "0".
        assertEquals("0", timeToLive(forever));
    }

    private static String timeToLive(EaiMessage msg) throws EaiException {
        // The T.TTL responder answers with the time-to-live it saw, in ms, so this returns that
        // number as text.
        return proxy.requestReply("T.TTL", msg).getDataString();
    }

    @Test
    public void unregisteredQueueIdsAreRefused() throws Exception {
        assertReason(EaiException.UN_REGISTED_QUEUE_ID, () -> proxy.send("NO.SUCH", text("x")));
        assertReason(EaiException.UN_REGISTED_QUEUE_ID, () -> proxy.recv("NO.SUCH"));
    }

    @Test
    public void recvUseSelectorTakesTheMatchingMessage() throws Exception {
        final EaiProxyImpl impl = (EaiProxyImpl) proxy;
        for (String key : new String[] {"A", "B"}) {
            EaiMessage msg = text("data " + key);
            // This property is expected to become the JMS correlation id that the selector below
            // matches on.
            msg.setProperty("JmsCoRelationId", "key-" + key);
            proxy.send("T.SEL", msg);
        }
        // Of the two queued messages only key-B matches, so B is taken although A was sent first.
        assertEquals("data B", impl.recvUseSelector("T.SEL.IN", "JMSCorrelationID = 'key-B'", 3000).getDataString());
        // No key-C message exists, so the 500 ms wait ends with EMS_RECV_TIMEOUT.
        assertReason(EaiException.EMS_RECV_TIMEOUT,
                () -> impl.recvUseSelector("T.SEL.IN", "JMSCorrelationID = 'key-C'", 500));

        // 바이트 전문이 아닌 메시지는 오류지만, 그 consumer 가 남아 뒤의 메시지를 가로채지 않는다
        TextMessage notBytes = plainSession().createTextMessage("text");
        notBytes.setJMSCorrelationID("key-T");
        // Sent through plain JMS to put a TextMessage on the queue, which recvUseSelector then
        // rejects with EMS_ETC_ERROR.
        plainSession().createProducer(plainSession().createQueue("Q.T.SEL")).send(notBytes);
        assertReason(EaiException.EMS_ETC_ERROR,
                () -> impl.recvUseSelector("T.SEL.IN", "JMSCorrelationID = 'key-T'", 3000));
        waitFor(() -> consumerCount("Q.T.SEL") == 0);
    }

    @Test
    public void requestReplyUseSelectorGetsTheCorrelatedAnswer() throws Exception {
        final EaiProxyImpl impl = (EaiProxyImpl) proxy;
        // A reply for an unrelated request is queued first on the response queue, so the test
        // shows the selector skips it and takes only the answer whose correlation id matches.
        impl.sendReplyToStaticResponseQueue("1", text("다른 요청의 응답"), "ID:other-request");
        // A responder thread plays the far side: it receives the request, then replies on the
        // response queue, passing along the request's JMS message id.
        new Thread(() -> {
            try {
                EaiMessage request = proxy.recv("T.SYN.REQ.IN");
                impl.sendReplyToStaticResponseQueue(request.getReplyId(), text("응답:" + request.getDataString()),
                        (String) request.getProperty(EaiMessage.REQUEST_JMS_MESSAGE_ID));
            } catch (EaiException e) {
                throw new RuntimeException(e);
            }
        }).start();
        EaiMessage request = text("동기");
        // Here the destination holds the receive-queue id T.SYN.RESP rather than a physical queue
        // name.
        request.setProperty(EaiMessage.ASYNC_RESPONSE_DESTINATION, "T.SYN.RESP");
        assertEquals("응답:동기", impl.requestReplyUseSelector("T.SYN.REQ", request).getDataString());

        final EaiMessage unanswered = text("응답 없음");
        unanswered.setTimeoutSec(1);
        unanswered.setProperty(EaiMessage.ASYNC_RESPONSE_DESTINATION, "T.SYN.RESP");
        assertReason(EaiException.TIMEOUT, () -> impl.requestReplyUseSelector("T.SYN.REQ", unanswered));
        waitFor(() -> consumerCount("Q.EAI.SYN.TEST.ALL") == 0); // 기다리던 consumer 는 닫힌다
    }

    @Test
    public void loggedQueuesAreCopiedToApiLog() throws Exception {
        final CountDownLatch handled = new CountDownLatch(1);
        OnMessageConsumer logged = factory.newOnMessageConsumer("T.LOGGED.IN");
        logged.setHandler(msg -> handled.countDown());
        // T.NOBODY has log flag N, so this send must add nothing to the log queue; the assertNull
        // below checks that only two copies arrived.
        proxy.send("T.NOBODY", text("not logged"));
        proxy.send("T.LOGGED", text("logged"));
        // The listener's receipt also makes a log copy, so the test waits for the handler before
        // reading the log queue.
        assertTrue(handled.await(10, TimeUnit.SECONDS));
        assertEquals("logged", proxy.recv("T.LOG.IN").getDataString()); // 송신 복사
        assertEquals("logged", proxy.recv("T.LOG.IN").getDataString()); // 리스너 수신 복사
        assertNull(plainReceive("Q.T.API.LOG", 1000));
        logged.finish();
    }

    @Test
    public void messagesWaitingBeforeSetHandlerAreDeliveredToTheHandler() throws Exception {
        // Sent before the consumer exists, so the message is already waiting when reception
        // starts.
        proxy.send("T.EARLY", text("early"));
        OnMessageConsumer consumer = factory.newOnMessageConsumer("T.EARLY.IN");
        // The broker shows the consumer registered while no handler is set yet.
        waitFor(() -> consumerCount("Q.T.EARLY") == 1);
        Thread.sleep(500); // 수신이 이미 시작되었다면 handler 가 없는 채로 전달된다
        final CompletableFuture<Object> deliveryCount = new CompletableFuture<Object>();
        consumer.setHandler(msg -> deliveryCount.complete(msg.getProperty("JMSXDeliveryCount")));
        assertNull("redelivered", deliveryCount.get(10, TimeUnit.SECONDS)); // 처음 전달된 그대로
        consumer.finish();
    }

    @Test
    public void finishedConsumerTakesNoMoreMessages() throws Exception {
        final CountDownLatch handled = new CountDownLatch(1);
        OnMessageConsumer consumer = factory.newOnMessageConsumer("T.CLOSE.IN");
        consumer.setHandler(msg -> handled.countDown());
        proxy.send("T.CLOSE", text("1"));
        assertTrue(handled.await(10, TimeUnit.SECONDS));
        consumer.finish();
        // After finish the second message stays on the queue, and a plain recv gets it.
        proxy.send("T.CLOSE", text("2"));
        assertEquals("2", proxy.recv("T.CLOSE.IN").getDataString());
    }

    @Test
    public void evictorEndsABlockingRecv() {
        // Nothing is ever sent to T.EMPTY.IN, so only the Evictor can end this recv.
        assertEvictorEndsRecv(proxy, "T.EMPTY.IN");
    }
}
