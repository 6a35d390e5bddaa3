/*
 * Declares lookups for send and receive queue settings: queue name, URL number, queue ID and log
 * flag. Each can be looked up either by queue ID key or by position, alongside reload control and
 * iterators over the URL entries; every lookup declares IndexOutOfBoundsException.
 */
package com.solvalix.ems.impl;

import java.util.Iterator;

public interface IQueueConfig {
    /**
     * Interface fields are implicitly public static final, so these three constants are shared by
     * every implementation.
     */
    static final String CFG_FILE_NAME="queue.cfg";
    String SEND_QUEUE = "[SEND_QUEUE]";
    String RECV_QUEUE = "[RECV_QUEUE]";

    public boolean isReloading();
    public void reload();

    public String getSendQname(String key) throws IndexOutOfBoundsException;
    public String getSendQname(int index) throws IndexOutOfBoundsException;
    /**
     * EaiProxyImpl uses the number from getSendUrl to pick an agent, mapping 1 to 3 directly and
     * any other value to agent 4.
     */
    public int getSendUrl(String key) throws IndexOutOfBoundsException;
    public String getSendQid(int index) throws IndexOutOfBoundsException;

    public String getRecvQname(String key) throws IndexOutOfBoundsException;
    public String getRecvQname(int index) throws IndexOutOfBoundsException;
    public int getRecvUrl(String key) throws IndexOutOfBoundsException;
    public String getRecvQid(int index) throws IndexOutOfBoundsException;

    public String getSendLog(String queueId) throws IndexOutOfBoundsException;
    public String getSendLog(int index) throws IndexOutOfBoundsException;
    public String getRecvLog(String queueId) throws IndexOutOfBoundsException;
    public String getRecvLog(int index) throws IndexOutOfBoundsException;
    public Iterator getSendUrlIterator();
    public Iterator getRecvUrlIterator();
}
