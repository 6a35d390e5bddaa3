/*
 * Checked exception carrying an integer reason code, taken from the constants below, and an
 * optional reason text. Only the two-argument constructor also logs the reason at fatal level.
 */
package com.solvalix.ems;

import com.solvalix.ems.impl.EaiProxyImpl;

import org.apache.log4j.Logger;

public class EaiException extends Exception {
	private static Logger logger = Logger.getLogger(EaiProxyImpl.class
			.getName());
	
    public static final int UNKNOWN = 0;
    public static final int TIMEOUT = 1;
    public static final int EMS_CONNECTION_FAIL = 2;
    public static final int EMS_SESSION_FAIL = 3;
    public static final int EMS_RECV_TIMEOUT = 4;
    public static final int NO_POOLED_OBJECT = 20;
    public static final int UN_REGISTED_QUEUE_ID = 21;



    
    public static final int EMS_ETC_ERROR = 99;

    /**
     * Stays 0, which equals UNKNOWN, when the no-argument constructor is used.
     */
    protected int reasonCode;
    protected String reason;
    
    public EaiException() {
    }
    
    public EaiException(int reasonCode) {
        this.setReasonCode(reasonCode);
    }
    
    public EaiException(int reasonCode, String reason) {
        super(reason);
        this.reason = reason;
        this.setReasonCode(reasonCode);
		// Logging happens at construction, so anything built through this constructor, such as
		// TimeoutException, logs once per instance even if the instance is never thrown.
		logger.fatal(reason);
    }

    public EaiException(String reason) {
        super(reason);
        this.reason = reason;
        this.setReasonCode(UNKNOWN);
    }

    public int getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
