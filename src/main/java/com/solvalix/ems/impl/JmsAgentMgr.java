/*
 * Eager singleton that builds the four JmsAgent instances, ids 1 to 4, when the class is first
 * used, and hands them out through static getters. EaiProxyImpl picks one agent per call from a
 * URL number or a reply ID, and finish shuts all four down.
 */
package com.solvalix.ems.impl;

import com.solvalix.ems.EaiException;

public class JmsAgentMgr {
    private static JmsAgentMgr ourInstance = new JmsAgentMgr();

    public static JmsAgentMgr getInstance() {
        return ourInstance;
    }

    private JmsAgent agent1;
    private JmsAgent agent2;
    private JmsAgent agent3;
    private JmsAgent agent4;

    /**
     * Runs once, from the static field initializer, so all four agents are built in id order on
     * first use.
     */
    private JmsAgentMgr() {
        try {
            agent1 = new JmsAgent(1);
            agent2 = new JmsAgent(2);
            agent3 = new JmsAgent(3);
            agent4 = new JmsAgent(4);
        } catch(EaiException e) {
        }
    }

    public static JmsAgent getAgent1() {
        return ourInstance.agent1;
    }

    public static JmsAgent getAgent2() {
        return ourInstance.agent2;
    }

    public static JmsAgent getAgent3() {
        return ourInstance.agent3;
    }

    public static JmsAgent getAgent4() {
        return ourInstance.agent4;
    }

    public void finish() {
        agent1.finish();
        agent2.finish();
        agent3.finish();
        agent4.finish();
    }
}
