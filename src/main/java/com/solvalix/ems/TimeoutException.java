/*
 * EaiException preset to reason code TIMEOUT with a fixed message.
 */
package com.solvalix.ems;

public class TimeoutException extends EaiException {
	
	public final static String TIMEOUT_MSG = "TIMEOUT 발생";
	
	public TimeoutException() {
        super(EaiException.TIMEOUT, TIMEOUT_MSG);
    }

}
