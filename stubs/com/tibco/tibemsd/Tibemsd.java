package com.tibco.tibemsd;

import org.apache.activemq.broker.BrokerService;

/**
 * STAND-IN for the TIBCO EMS server (tibemsd), which can't be had here.
 * Runs an ActiveMQ 5.x broker (not persistent, no JMX) on the url given as the argument,
 * by default tcp://localhost:7222, until the process is stopped.
 */
public class Tibemsd {
    public static void main(String[] args) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        String url = args.length > 0 ? args[0] : "tcp://localhost:7222";
        broker.addConnector(url);
        broker.start();
        System.out.println("stand-in EMS server (ActiveMQ) listening on " + url);
        broker.waitUntilStopped();
    }
}
