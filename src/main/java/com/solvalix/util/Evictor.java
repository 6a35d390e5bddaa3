/*
 * Remembers the thread that constructs it and interrupts that thread when a Timer runs this task,
 * so construction must happen on the target thread.
 */
package com.solvalix.util;

import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * 생성한 스레드를 타이머 실행 시 인터럽트
 */
public class Evictor extends TimerTask {
	private static final Logger logger = Logger.getLogger(Evictor.class.getName());

	private Thread t = null;	

	public Evictor() {
		t = Thread.currentThread();
	}
	
    @Override 
    public void run() { 
    	logger.info("//// Evictor 실행 ");
    	try {
    		t.interrupt();
    	} catch (Exception e) {}
    } 
}
