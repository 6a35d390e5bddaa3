/*
 * Points url1 at the broker with a wrong password and url2 at a host name containing a space.
 * After three seconds of retries, sends on queues using either url must fail with
 * EMS_CONNECTION_FAIL, and only one thread named Ems-Connector may exist.
 */
package com.solvalix.ems;

import static com.solvalix.ems.EmsTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupFailTest {

    @Test(timeout = 60000)
    public void aRefusedLoginOrABadUrlLeavesTheServerUnconnected() throws Exception {
        eaiHome("url1 = " + URL + "\nurl2 = tcp://bad host:7222\nuserid = eai\npassword = wrong\n",
                "[SEND_QUEUE]\nT.ONE = 1|Q.T.ONE|N\nT.TWO = 2|Q.T.TWO|N\n");
        startBroker();
        final EaiProxy proxy = EaiFactory.getInstance().newProxy();
        Thread.sleep(3000); // 재접속 쓰레드가 로그인을 다시 시도한다
        assertReason(EaiException.EMS_CONNECTION_FAIL, () -> proxy.send("T.ONE", text("x")));
        assertReason(EaiException.EMS_CONNECTION_FAIL, () -> proxy.send("T.TWO", text("x")));
        int connectors = 0; // 실패한 연결마다 재접속 쓰레드가 늘지 않는다
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Ems-Connector")) connectors++;
        }
        assertEquals(1, connectors);
        proxy.finish();
    }
}
