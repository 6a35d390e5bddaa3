/*
 * Checks that once the sender pool size is set to zero before the proxy is made, send on a
 * registered queue fails with the NO_POOLED_OBJECT reason.
 */
package com.solvalix.ems;

import static com.solvalix.ems.EmsTestSupport.*;

import org.junit.Test;

public class NoSenderTest {

    @Test
    public void withoutPitchersSendIsRefused() throws Exception {
        eaiHome(SERVER_INFO, "[SEND_QUEUE]\nT.REQ = 1|Q.T.REQ|N\n");
        startBroker();
        EaiConfig.getInstance().setSenderPoolSize(0);
        final EaiProxy proxy = EaiFactory.getInstance().newProxy();
        assertReason(EaiException.NO_POOLED_OBJECT, () -> proxy.send("T.REQ", text("x")));
    }
}
