/*
 * Manages one JMS server URL. It builds the JmsSupport for url<id>, creates the sender and
 * receiver pools once that connection is up, and tracks connection state in a BooleanLock that
 * callers can test or wait on. EaiProxyImpl checks isConnected, borrows a MessagePitcher or
 * MessageCatcher here and gives it back afterwards. An agent whose url is missing, or whose
 * JmsSupport cannot be built, is left unconfigured and disconnected at construction.
 */
package com.solvalix.ems.impl;

import com.solvalix.ems.EaiConfig;
import com.solvalix.ems.EaiException;
import com.solvalix.util.BooleanLock;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

public class JmsAgent {
    final static Logger logger = Logger.getLogger(JmsAgent.class.getName());

    private JmsSupport jsupport = null;
    private PitcherPool pitcherPool = null;
    private CatcherPool catcherPool = null;

    private int myUrlid = 0;
    private boolean configured = true;
    /**
     * Starts false and is set true only after the pools have been built, so a caller that sees it
     * true finds the pools already in place.
     */
    private BooleanLock connected = new BooleanLock(false);

    public JmsAgent(int id) throws EaiException {
        myUrlid = id;

        // check... is url[id] configured??
        if(ServerConfig.getInstance().getValue("url"+id, null) == null) {
            // not configured
            configured = false;
            // For example, with no "url3" entry, agent 3 keeps jsupport null and stays
            // disconnected.
            return;
        }

        try {
            jsupport = new JmsSupport(
                    ServerConfig.getInstance().getValue("url"+id, null), id);
        } catch(EaiException e) {
            // 만들지 못한 url 의 agent 는 연결되지 않은 채로 남고, 다른 agent 는 그대로 만들어진다
            logger.fatal("JmsAgent" + id + " 생성 실패: " + e.getMessage());
            configured = false;
            return;
        }

        // Pools are built here only if the connection is already up; otherwise the agent stays
        // unusable until fireJmsServerConnected is called.
        if(jsupport.isConnected()) {
            fireJmsServerConnected();
        }
    }

    /**
     * Each call creates fresh pools, replacing any earlier ones, and only then sets the connected
     * flag. With a pool size of 0 the pool stays null, so borrowing from it fails and EaiProxyImpl
     * reports NO_POOLED_OBJECT.
     */
    public void fireJmsServerConnected() {
        EaiConfig cfg = EaiConfig.getInstance();

        if(cfg.getSenderPoolSize() > 0) {
            createPitcherPool();
        }
        if(cfg.getReceiverPoolSize() > 0) {
            createCatcherPool();
        }

        connected.setValue(true);
    }

    public void fireJmsServerDisconnected() {
        connected.setValue(false);
    }

    public boolean isConnected() {
        return connected.isTrue();
    }

    public void waitUntilReconnected(long msTimeout) throws InterruptedException {
        connected.waitUntilTrue(msTimeout);
    }

    public int getMyUrlid() {
        return myUrlid;
    }

    public boolean isConfigured() {
        return configured;
    }
    //////////////////////////////////////
    /// for pitcher pool
    //////////////////////////////////////
    private void createPitcherPool() {
        pitcherPool = new PitcherPool(jsupport);
    }

    public MessagePitcher borrowPitcher() throws Exception {
        return pitcherPool.borrowPitcher();
    }

    /**
     * While the agent is disconnected, the pitcher is not put back into the pool; it is simply
     * dropped.
     */
    public void returnPitcher(MessagePitcher pitcher) {
        if(isConnected())
            pitcherPool.returnPitcher(pitcher);
    }

    ///////////////////////////////////
    // for catcher pool
    //////////////////////////////////
    private void createCatcherPool() {
        catcherPool = new CatcherPool(jsupport);
    }

    public MessageCatcher borrowCatcher() throws Exception {
        return catcherPool.borrowCatcher();
    }

    public void returnCatcher(MessageCatcher catcher) {
        if(isConnected())
            catcherPool.returnCatcher(catcher);
    }

    /**
     * Asks JmsSupport to create its queues again; a JMSException is printed and not passed on.
     */
    public void queueConfigChanged() {
        try {
            jsupport.createQueues();
        } catch(JMSException e) {
            e.printStackTrace();
        }
    }

    public void finish() {
        // an agent without a configured url has no JmsSupport
        if(jsupport != null)
            jsupport.finish();
    }
}
