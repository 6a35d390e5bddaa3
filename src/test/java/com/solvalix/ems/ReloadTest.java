/*
 * Checks that queue.cfg changes take effect without a restart. After the proxy refuses T.NEW, a
 * QueueConfigWatchDog polling every 100 ms is started on the file, new contents replace it, and
 * the test waits until the new receive id is visible. Then T.NEW sends and receives, and the
 * dropped T.OLD is refused.
 */
package com.solvalix.ems;

import static com.solvalix.ems.EmsTestSupport.*;
import static org.junit.Assert.assertEquals;

import com.solvalix.ems.impl.QueueConfig;
import com.solvalix.ems.impl.QueueConfigWatchDog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class ReloadTest {

    @Test(timeout = 60000)
    public void queueSettingsReloadWhenQueueCfgChanges() throws Exception {
        File home = eaiHome(SERVER_INFO + "checktime = 60\n", "[SEND_QUEUE]\nT.OLD = 1|Q.T.OLD|N\n");
        startBroker();
        final EaiProxy proxy = EaiFactory.getInstance().newProxy();
        assertReason(EaiException.UN_REGISTED_QUEUE_ID, () -> proxy.send("T.NEW", text("x")));

        File cfg = new File(home, "config/queue.cfg");
        QueueConfigWatchDog dog = new QueueConfigWatchDog(cfg.getPath());
        dog.setDelay(100);
        dog.start();
        File edited = new File(home, "config/queue.cfg.new");
        write(edited, "[SEND_QUEUE]\nT.NEW = 1|Q.T.NEW|N\n[RECV_QUEUE]\nT.NEW.IN = 1|Q.T.NEW|N\n");
        // An atomic move, so the watcher never reads a half-written file.
        Files.move(edited.toPath(), cfg.toPath(), StandardCopyOption.ATOMIC_MOVE);
        waitFor(() -> {
            try {
                return QueueConfig.getInstance().getRecvUrl("T.NEW.IN") == 1; // 다시 읽기가 끝날 때까지 기다린다
            } catch (IndexOutOfBoundsException e) {
                return false;
            }
        });

        proxy.send("T.NEW", text("새 큐"));
        assertEquals("새 큐", proxy.recv("T.NEW.IN").getDataString());
        assertReason(EaiException.UN_REGISTED_QUEUE_ID, () -> proxy.send("T.OLD", text("x")));
    }
}
