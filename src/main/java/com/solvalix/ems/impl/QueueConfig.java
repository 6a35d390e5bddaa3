/*
 * Reads eai.home/config/queue.cfg once into eight parallel lists and answers lookups by queue id
 * or by position. The lists form one set of four for the [SEND_QUEUE] section and one set of four
 * for [RECV_QUEUE]. Position i in each set's four lists describes the same cfg line, and every
 * lookup relies on that alignment. getInstance hands out this load-once instance unless
 * ServerConfig enables reloading, in which case it returns the ReloadQueueConfig singleton
 * instead.
 */
package com.solvalix.ems.impl;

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
 *         queue.cfg 파일 읽어서 데이터 제공
 *         singleton
 */
public class QueueConfig implements IQueueConfig {
    private static Logger logger = Logger.getLogger(QueueConfig.class.getName());

    /**
     * Built during class initialization, before getInstance ever consults ServerConfig, so
     * eai.home must already be set (on the command line or by ServerConfig's derivation) when this
     * class is first touched; otherwise the lists stay empty. It is built even when the reloading
     * variant is the one handed out.
     */
    private static QueueConfig ourInstance = new QueueConfig();

    public static IQueueConfig getInstance() {
        // The flag is read on every call, but ServerConfig computes it once, so a process keeps
        // getting the same one of the two instances.
        if (!ServerConfig.getInstance().isQueueCfgReload()) {
            return ourInstance;
        }
        return ReloadQueueConfig.getInstance();
    }


    /**
     * Index i of sendQid, sendUrl, sendQname and sendLog all come from one cfg line, and the recv
     * lists are aligned the same way.
     */
    private ArrayList sendQid = null;
    private ArrayList sendQname = null;
    private ArrayList sendUrl = null;
    private ArrayList recvQid = null;
    private ArrayList recvQname = null;
    private ArrayList recvUrl = null;
    private ArrayList sendLog = null;
    private ArrayList recvLog = null;

    private File cfgFile;
    private String cfgFileName = null;

    /**
     * 환경 설정파일 로딩
     */
    private QueueConfig() {
        loadConfig();
    }

    /**
     * This instance never reloads, so it reports false and reload does nothing; live reloading
     * lives in ReloadQueueConfig.
     */
    public boolean isReloading() {
        return false;
    }

    public void reload() {
    }

    /**
     * The lists are recreated before any check, so a missing eai.home or file leaves them empty
     * rather than null, and later lookups throw IndexOutOfBoundsException instead of
     * NullPointerException.
     */
    private void loadConfig() {
        sendQid = new ArrayList();
        sendQname = new ArrayList();
        sendUrl = new ArrayList();
        recvQid = new ArrayList();
        recvQname = new ArrayList();
        recvUrl = new ArrayList();
        sendLog = new ArrayList();
        recvLog = new ArrayList();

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

        // For ORDER.IN = 2|Q.ORDER|Y, group 1 is the id ORDER.IN (it must contain a dot followed
        // by word characters), group 2 is a single digit 1 to 4, group 3 is Q.ORDER and group 4 is
        // Y. Group 3 is greedy, so in a|b|c it takes a|b, and lines that don't match are skipped
        // silently.
        Pattern patQid = Pattern.compile("(.+\\.\\w+)\\s*=\\s*([1-4])\\|(.+)\\|(.+)");
        String line;
        int qRole = 0;  // 0: unknown , 1:send, 2:recv
        try {
            while ((line = br.readLine()) != null) {
                // Trimming first lets indented comments and headers be recognised, and turns blank
                // lines into ones the length check drops.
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

                        // An entry that appears before any section header still has qRole 0 and
                        // lands in the recv lists.
                        if (qRole == 1) {
                            sendQid.add(matcher.group(1).trim());
                            // The digit from group 2 is kept as a string; getSendUrl parses it
                            // back to an int from 1 to 4.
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
     * Accessor
     */
    public String getSendQname(String qid) throws IndexOutOfBoundsException {
        // An unknown qid gives indexOf -1, and get(-1) throws IndexOutOfBoundsException; with
        // duplicate ids the first entry wins.
        return (String) sendQname.get(sendQid.indexOf(qid));
    }

    /**
     * Valid idx runs from 0 to the number of send entries minus one; with getSendQid this lets
     * callers walk all send queues by position.
     */
    public String getSendQname(int idx) throws IndexOutOfBoundsException {
        return (String) sendQname.get(idx);
    }

    public int getSendUrl(String qid) throws IndexOutOfBoundsException {
        return Integer.parseInt((String) sendUrl.get(sendQid.indexOf(qid)));
    }

    public String getSendQid(int idx) throws IndexOutOfBoundsException {
        return (String) sendQid.get(idx);
    }

    public String getRecvQname(String qid) throws IndexOutOfBoundsException {
        return (String) recvQname.get(recvQid.indexOf(qid));
    }

    public String getRecvQname(int idx) throws IndexOutOfBoundsException {
        return (String) recvQname.get(idx);
    }

    public int getRecvUrl(String qid) throws IndexOutOfBoundsException {
        return Integer.parseInt((String) recvUrl.get(recvQid.indexOf(qid)));
    }

    public String getRecvQid(int idx) throws IndexOutOfBoundsException {
        return (String) recvQid.get(idx);
    }

    public String getSendLog(String qid) throws IndexOutOfBoundsException {
        return (String) sendLog.get(sendQid.indexOf(qid));
    }

    public String getSendLog(int idx) throws IndexOutOfBoundsException {
        return (String) sendLog.get(idx);
    }

    public String getRecvLog(String qid) throws IndexOutOfBoundsException {
        return (String) recvLog.get(recvQid.indexOf(qid));
    }

    public String getRecvLog(int idx) throws IndexOutOfBoundsException {
        return (String) recvLog.get(idx);
    }

    /**
     * Yields the url digits in file order, one per send entry, duplicates included.
     */
    public Iterator getSendUrlIterator() {
        return sendUrl.iterator();
    }

    public Iterator getRecvUrlIterator() {
        return recvUrl.iterator();
    }

}
