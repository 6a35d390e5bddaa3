/*
 * Runs one EMS client against a broker that is absent, then started, stopped and started again.
 * While the broker is down, sends fail with EMS_CONNECTION_FAIL and a blocking recv waits for a
 * reconnection until an Evictor ends it. After each start the test waits for JmsAgentMgr's first
 * agent to report connected, then checks a send/recv and a request/reply round trip. The echo
 * consumer is registered before any broker exists, so its answers show that listeners resume after
 * each reconnection, and finishing consumer and proxy must leave the broker with no clients.
 */
package com.solvalix.ems;

import static com.solvalix.ems.EmsTestSupport.*;
import static org.junit.Assert.*;

import com.solvalix.ems.impl.JmsAgentMgr;
import org.junit.Test;

public class ReconnectTest {

    @Test(timeout = 120000)
    public void reconnectsWhenTheServerComesBackAndCloses() throws Exception {
        eaiHome(SERVER_INFO, "[SEND_QUEUE]\nT.REQ = 1|Q.T.REQ|N\nT.ECHO = 1|Q.T.ECHO|N\n"
                + "[RECV_QUEUE]\nT.REQ.IN = 1|Q.T.REQ|N\nT.ECHO.IN = 1|Q.T.ECHO|N\n");
        final EaiProxy proxy = EaiFactory.getInstance().newProxy(); // 서버가 아직 없다
        assertReason(EaiException.EMS_CONNECTION_FAIL, () -> proxy.send("T.REQ", text("x")));

        assertEvictorEndsRecv(proxy, "T.REQ.IN"); // recv 는 재연결을 기다린다

        OnMessageConsumer echo = EaiFactory.getInstance().newOnMessageConsumer("T.ECHO.IN");
        echo.setHandler(request -> {
            try {
                proxy.sendReply(request.getReplyId(), text("re:" + request.getDataString()));
            } catch (EaiException e) {
                throw new RuntimeException(e);
            }
        });

        startBroker();
        waitFor(() -> JmsAgentMgr.getAgent1().isConnected());
        assertRoundTrips(proxy);

        stopBroker();
        waitFor(() -> !JmsAgentMgr.getAgent1().isConnected());
        assertReason(EaiException.EMS_CONNECTION_FAIL, () -> proxy.send("T.REQ", text("x")));

        startBroker();
        waitFor(() -> JmsAgentMgr.getAgent1().isConnected());
        assertRoundTrips(proxy);

        echo.finish();
        proxy.finish();
        waitFor(() -> clientCount() == 0);
    }

    private static void assertRoundTrips(EaiProxy proxy) throws Exception {
        proxy.send("T.REQ", text("보냄"));
        assertEquals("보냄", proxy.recv("T.REQ.IN").getDataString());
        assertEquals("re:요청", proxy.requestReply("T.ECHO", text("요청")).getDataString());
    }

    private static int clientCount() {
        try {
            return broker.getBroker().getClients().length;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
