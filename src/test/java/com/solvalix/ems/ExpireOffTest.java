/*
 * Checks that with use.expire = OFF a request carries no expiration even when the message asks for
 * 7 s: the time-to-live responder answers "0", which it sends only for an expiration of 0.
 */
package com.solvalix.ems;

import static com.solvalix.ems.EmsTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExpireOffTest {

    @Test
    public void withoutUseExpireRequestsNeverExpire() throws Exception {
        eaiHome(SERVER_INFO + "use.expire = OFF\n", "[SEND_QUEUE]\nT.TTL = 1|Q.T.TTL|N\n");
        startBroker();
        answerWithTimeToLive("Q.T.TTL");
        EaiMessage msg = text("x");
        msg.setTimeToLiveSec(7);
        assertEquals("0", EaiFactory.getInstance().newProxy().requestReply("T.TTL", msg).getDataString());
    }
}
