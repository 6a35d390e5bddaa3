package com.tibco.tibjms;

/**
 * STAND-IN for TIBCO EMS's com.tibco.tibjms.Tibjms (TIBCO's client can't be had here).
 * Empty on purpose: ServerConfig only looks up this class file to find EAI_HOME
 * from the jar under EAI_HOME/lib when -Deai.home is not given.
 */
public class Tibjms {
}
