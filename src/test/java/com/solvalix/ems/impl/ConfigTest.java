/*
 * Tests the parsing of queue.cfg and serverInfo.cfg. QueueConfig is read directly, while
 * ServerConfig, a singleton read once per JVM, is loaded again through a new class loader for each
 * config written. Its getters are called by reflection because that copy's class is not the one
 * the test was compiled against.
 */
package com.solvalix.ems.impl;

import static com.solvalix.ems.EmsTestSupport.eaiHome;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.log4j.Logger;
import org.junit.Test;

public class ConfigTest {

    @Test
    public void queueCfgKeepsOnlyWellFormedLinesPerSection() throws Exception {
        // Kept: A.ONE, the padded A.FOUR and the receive entry A.ONE. Rejected: the commented
        // C.COMMENT, A.FIVE with url 5, NODOT without a dot and A.NOLOG without a log flag.
        eaiHome("url1 = tcp://localhost:7222\n", "# C.COMMENT = 1|Q.COMMENT|N\n"
                + "[SEND_QUEUE]\n"
                + "A.ONE = 1|Q.A.ONE|Y\n"
                + "  A.FOUR=4|Q.A.FOUR|N  \n"
                + "A.FIVE = 5|Q.A.FIVE|N\n"
                + "NODOT = 1|Q.NODOT|N\n"
                + "A.NOLOG = 1|Q.A.NOLOG\n"
                + "\n[RECV_QUEUE]\n"
                + "A.ONE = 2|Q.A.ONE.IN|N\n");
        IQueueConfig config = QueueConfig.getInstance();
        assertEquals("Q.A.ONE", config.getSendQname("A.ONE"));
        assertEquals("Y", config.getSendLog("A.ONE"));
        assertEquals(4, config.getSendUrl("A.FOUR"));
        // Index 1 is A.FOUR, the second kept send entry, so rejected lines take no index.
        assertEquals("A.FOUR", config.getSendQid(1));
        // The same id A.ONE is held separately per section: url 2 under RECV_QUEUE, url 1 under
        // SEND_QUEUE.
        assertEquals(2, config.getRecvUrl("A.ONE"));
        assertEquals("Q.A.ONE.IN", config.getRecvQname("A.ONE"));
        for (String unregistered : new String[] {"C.COMMENT", "A.FIVE", "NODOT", "A.NOLOG"}) {
            try {
                // An id that was not kept shows up as IndexOutOfBoundsException from the getter.
                config.getSendUrl(unregistered);
                fail(unregistered + " registered");
            } catch (IndexOutOfBoundsException expected) {
            }
        }
    }

    @Test
    public void serverInfoDefaults() throws Exception {
        // Only url1 is set, so every getter below returns its default; the timeout comes back in
        // ms.
        eaiHome("url1 = tcp://localhost:7222\n", "");
        Object config = freshServerConfig();
        assertEquals(30000L, get(config, "getEmsRequestTimeout"));
        assertEquals(false, get(config, "isQueueCfgReload"));
        assertEquals(true, get(config, "isUseMessageExpire"));
        assertEquals(0, get(config, "getTimeGap"));
        assertEquals(3, get(config, "getReconnectCount"));
        assertEquals(20, get(config, "getSessionCount"));
    }

    @Test
    public void serverInfoValuesAndTheCheckTimeMinimum() throws Exception {
        eaiHome("userid = eai\npassword = secret\ntimeout.sec = 5\nuse.expire = OFF\ntime.gap.sec = -2\n"
                + "reconnect.count = 7\nchecktime = 10\n", "");
        Object config = freshServerConfig();
        assertEquals("eai", get(config, "getEmsUserId"));
        assertEquals("secret", get(config, "getEmsPassword"));
        // timeout.sec 5 becomes 5000 ms.
        assertEquals(5000L, get(config, "getEmsRequestTimeout"));
        assertEquals(false, get(config, "isUseMessageExpire"));
        // A negative time.gap.sec comes back as 0.
        assertEquals(0, get(config, "getTimeGap"));
        assertEquals(7, get(config, "getReconnectCount"));
        // With checktime present, reload is on, while the defaults test without it gets false.
        assertEquals(true, get(config, "isQueueCfgReload"));
        assertEquals(60000L, get(config, "getQueueCfgReloadInterval")); // 60 s 미만은 60 s

        // A second fresh instance shows that 120 s, above the minimum, is kept as 120000 ms.
        eaiHome("checktime = 120\n", "");
        assertEquals(120000L, get(freshServerConfig(), "getQueueCfgReloadInterval"));
    }

    @Test
    public void eaiHomeComesFromTheTibjmsJarUnderLib() throws Exception {
        File home = eaiHome("systemid = FROM.JAR\n", "");
        // With eai.home cleared, ServerConfig has to find the home itself; the test expects the
        // parent of the lib directory holding this jar, placed first on the loader's path.
        System.clearProperty("eai.home");
        File jar = new File(home, "lib/tibjms.jar");
        jar.getParentFile().mkdir();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The entry has no content; only its name is present in the jar.
            out.putNextEntry(new JarEntry("com/tibco/tibjms/Tibjms.class"));
        }
        Object config = freshServerConfig(jar.toURI().toURL());
        // ServerConfig sets eai.home as it loads, and systemid read from that home's
        // serverInfo.cfg shows the file was used.
        assertEquals(home.getPath(), System.getProperty("eai.home"));
        assertEquals("FROM.JAR", config.getClass().getMethod("getValue", String.class, String.class)
                .invoke(config, "systemid", null));
    }

    /** 새 class loader 에서 읽은 ServerConfig: JVM 당 한번 읽는 singleton 을 설정마다 새로 읽는다 */
    private static Object freshServerConfig(URL... first) throws Exception {
        // Extra URLs come first, so their entries are found before the project's own classes.
        List<URL> urls = new ArrayList<URL>(Arrays.asList(first));
        urls.add(ServerConfig.class.getProtectionDomain().getCodeSource().getLocation());
        urls.add(Logger.class.getProtectionDomain().getCodeSource().getLocation());
        // The parent is the loader above the system loader, so ServerConfig and log4j are loaded
        // again by this loader rather than shared with the test's copies.
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        // getInstance on the new class does its one read of the current eai.home.
        return loader.loadClass(ServerConfig.class.getName()).getMethod("getInstance").invoke(null);
    }

    private static Object get(Object config, String getter) throws Exception {
        // getDeclaredMethod with setAccessible also reaches getters that are not public.
        Method method = config.getClass().getDeclaredMethod(getter);
        method.setAccessible(true);
        return method.invoke(config);
    }
}
