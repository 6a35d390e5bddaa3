/*
 * Holds the same eight parallel queue lists as QueueConfig but can rebuild them at runtime. The
 * constructor loads queue.cfg and, when ServerConfig enables reloading, starts a
 * QueueConfigWatchDog that calls reload on file changes. reload rebuilds the lists and notifies
 * each configured JMS agent while holding this object's monitor. Every accessor is synchronized on
 * that same monitor, so readers wait until a reload and its notifications finish, while a
 * BooleanLock flag lets isReloading report progress without taking the monitor.
 */
package com.solvalix.ems.impl;

import com.solvalix.util.BooleanLock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 큐 설정 다시 읽어들이는 클래스
 * singleton
 */
public class ReloadQueueConfig implements IQueueConfig {
    private static Logger logger = Logger.getLogger(ReloadQueueConfig.class.getName());

    private static ReloadQueueConfig ourInstance = new ReloadQueueConfig();

    public static ReloadQueueConfig getInstance() {
        return ourInstance;
    }

    private ArrayList sendQid = null;
    private ArrayList sendQname = null;
    private ArrayList sendUrl = null;
    private ArrayList recvQid = null;
    private ArrayList recvQname = null;
    private ArrayList recvUrl = null;
    private ArrayList sendLog = null;
    private ArrayList recvLog = null;

    /**
     * True only between the start and end of reload; isReloading reads it without the monitor, and
     * reload checks it to drop nested calls.
     */
    private BooleanLock reloadRequested;
    private File cfgFile;
    private String cfgFileName = null;

    /**
     * 환경 설정파일 로딩 및 변경 감시 시작
     */
    private ReloadQueueConfig() {
        reloadRequested = new BooleanLock(false);  // 재 로딩중을 알리는 변수
        loadConfig();
        // cfgFileName is assigned only inside loadConfig, so loading must come before the watchdog
        // is built; when eai.home is missing it is still null here.
        if (ServerConfig.getInstance().isQueueCfgReload()) {
            QueueConfigWatchDog dog = new QueueConfigWatchDog(cfgFileName);
            // ServerConfig has already converted the interval from seconds to milliseconds, e.g.
            // checktime=120 gives 120000.
            dog.setDelay(ServerConfig.getInstance().getQueueCfgReloadInterval());
            dog.start();
        }
    }

    /**
     * Not synchronized, so a caller sees true while reload holds the monitor instead of blocking
     * on it.
     */
    public boolean isReloading() {
        return reloadRequested.isTrue();
    }

    public void reload() {
        // This is the same monitor every synchronized accessor uses, so no reader sees the lists
        // while loadConfig is refilling them.
        synchronized (this) {
            // Java monitors are reentrant, so if an agent's queueConfigChanged calls reload again
            // on this thread, the flag makes that nested call return at once instead of loading
            // and notifying a second time.
            if (reloadRequested.isTrue()) return;
            reloadRequested.setValue(true);
            loadConfig();
            // Agents are notified only after the new lists are in place and while the monitor is
            // still held. Their reads on this thread pass the reentrant lock, while other threads
            // wait. Null or unconfigured agents are skipped.
            if (JmsAgentMgr.getAgent1() != null && JmsAgentMgr.getAgent1().isConfigured()) JmsAgentMgr.getAgent1().queueConfigChanged();
            if (JmsAgentMgr.getAgent2() != null && JmsAgentMgr.getAgent2().isConfigured()) JmsAgentMgr.getAgent2().queueConfigChanged();
            if (JmsAgentMgr.getAgent3() != null && JmsAgentMgr.getAgent3().isConfigured()) JmsAgentMgr.getAgent3().queueConfigChanged();
            if (JmsAgentMgr.getAgent4() != null && JmsAgentMgr.getAgent4().isConfigured()) JmsAgentMgr.getAgent4().queueConfigChanged();
            reloadRequested.setValue(false);
        }
    }

    private void loadConfig() {
        // Each load installs new lists rather than clearing the old ones, so an iterator handed
        // out before a reload keeps walking the previous, unchanged list and does not throw
        // ConcurrentModificationException.
        sendQid = new ArrayList();
        sendQname = new ArrayList();
        sendUrl = new ArrayList();
        recvQid = new ArrayList();
        recvQname = new ArrayList();
        recvUrl = new ArrayList();
        sendLog = new ArrayList();
        recvLog = new ArrayList();

        // If eai.home is unset or queue.cfg can't be opened, this reload leaves every list empty,
        // and lookups throw IndexOutOfBoundsException until a later load succeeds.
        if (System.getProperty("eai.home") == null) {
            logger.fatal("-Deai.home 이 지정되지 않았습니다.");
            return;
        }

        String path = System.getProperty("eai.home") + File.separator + "config";

        cfgFile = new File(path, "queue.cfg");
        cfgFileName = cfgFile.getAbsolutePath();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(cfgFile));
        } catch (FileNotFoundException e) {
            logger.fatal(e.toString());
            return;
        }

        // Same line format as QueueConfig: ORDER.IN=2|Q.ORDER|Y splits into ORDER.IN, 2, Q.ORDER
        // and Y, and a greedy group 3 keeps any extra pipes in the queue name.
        Pattern patQid = Pattern.compile("(.+\\.\\w+)\\s*=\\s*([1-4])\\|(.+)\\|(.+)");
        String line;
        int qRole = 0;  // 0: unknown , 1:send, 2:recv
        try {
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#")) {
                    continue;
                } else if (line.length() < 3) {
                    continue;
                } else if (line.startsWith("[SEND_QUEUE]")) {
                    qRole = 1;
                    continue;
                } else if (line.startsWith("[RECV_QUEUE]")) {
                    qRole = 2;
                    continue;
                } else {
                    Matcher matcher = patQid.matcher(line);
                    if (matcher.find()) {
                        logger.info(matcher.group(1) + "=<" +
                                matcher.group(2) + ">, <" +
                                matcher.group(3) + ">, <" +
                                matcher.group(4) + ">");

                        // Lines before any section header (qRole 0) go to the recv lists.
                        if (qRole == 1) {
                            sendQid.add(matcher.group(1).trim());
                            sendUrl.add(matcher.group(2).trim());
                            sendQname.add(matcher.group(3).trim());
                            sendLog.add(matcher.group(4).trim());
                        } else {
                            recvQid.add(matcher.group(1).trim());
                            recvUrl.add(matcher.group(2).trim());
                            recvQname.add(matcher.group(3).trim());
                            recvLog.add(matcher.group(4).trim());
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A read error ends the loop, and the entries read up to that point stay in the lists.
            logger.fatal(e.toString());
        }
        if (br != null) {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * Accessor: reload() 와 같은 lock 을 잡으므로, 다시 로딩중이면 다 되기를 기다렸다가 접근함.
     */
    public synchronized String getSendQname(String qid) throws IndexOutOfBoundsException {
        // indexOf and get run under one lock hold, so the index always refers to the same
        // generation of lists; an unknown qid yields -1 and an IndexOutOfBoundsException.
        return (String) sendQname.get(sendQid.indexOf(qid));
    }

    public synchronized String getSendQname(int idx) throws IndexOutOfBoundsException {
        return (String) sendQname.get(idx);
    }

    public synchronized int getSendUrl(String qid) throws IndexOutOfBoundsException {
        // Parses the stored digit, so a hit returns 1 to 4.
        return Integer.parseInt((String) sendUrl.get(sendQid.indexOf(qid)));
    }

    public synchronized String getSendQid(int idx) throws IndexOutOfBoundsException {
        return (String) sendQid.get(idx);
    }

    public synchronized String getRecvQname(String qid) throws IndexOutOfBoundsException {
        return (String) recvQname.get(recvQid.indexOf(qid));
    }

    public synchronized String getRecvQname(int idx) throws IndexOutOfBoundsException {
        return (String) recvQname.get(idx);
    }

    public synchronized int getRecvUrl(String qid) throws IndexOutOfBoundsException {
        return Integer.parseInt((String) recvUrl.get(recvQid.indexOf(qid)));
    }

    public synchronized String getRecvQid(int idx) throws IndexOutOfBoundsException {
        return (String) recvQid.get(idx);
    }

    public synchronized String getSendLog(String qid) throws IndexOutOfBoundsException {
        return (String) sendLog.get(sendQid.indexOf(qid));
    }

    public synchronized String getSendLog(int idx) throws IndexOutOfBoundsException {
        return (String) sendLog.get(idx);
    }

    public synchronized String getRecvLog(String qid) throws IndexOutOfBoundsException {
        return (String) recvLog.get(recvQid.indexOf(qid));
    }

    public synchronized String getRecvLog(int idx) throws IndexOutOfBoundsException {
        return (String) recvLog.get(idx);
    }

    /**
     * The lock covers only creating the iterator, not the later iteration, which walks the list
     * that was current at call time.
     */
    public synchronized Iterator getSendUrlIterator() {
        return sendUrl.iterator();
    }

    public synchronized Iterator getRecvUrlIterator() {
        return recvUrl.iterator();
    }
}
