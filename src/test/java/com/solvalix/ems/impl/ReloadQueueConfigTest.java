/*
 * Stress test of ReloadQueueConfig: one thread reloads the same queue.cfg in a tight loop while
 * the test thread reads send and receive entries for one second. Every read must return the file's
 * values, so readers must never see a table in the middle of a reload.
 */
package com.solvalix.ems.impl;

import static com.solvalix.ems.EmsTestSupport.eaiHome;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReloadQueueConfigTest {

    @Test(timeout = 30000)
    public void readersNeverSeeAHalfLoadedConfig() throws Exception {
        eaiHome("", "[SEND_QUEUE]\nA.ONE = 1|Q.A.ONE|Y\nA.TWO = 2|Q.A.TWO|N\n[RECV_QUEUE]\nA.ONE = 3|Q.A.ONE.IN|N\n");
        final ReloadQueueConfig config = ReloadQueueConfig.getInstance();
        Thread reloader = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) config.reload();
        });
        reloader.start();
        try {
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
                assertEquals("Q.A.TWO", config.getSendQname("A.TWO"));
                assertEquals("Y", config.getSendLog("A.ONE"));
                assertEquals("N", config.getRecvLog("A.ONE"));
                assertEquals(3, config.getRecvUrl("A.ONE"));
            }
        } finally {
            // The reload loop checks its interrupt flag, so this stops it.
            reloader.interrupt();
        }
    }
}
