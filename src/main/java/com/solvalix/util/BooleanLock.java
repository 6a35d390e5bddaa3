package com.solvalix.util;

/**
 * true 가 되기를 기다릴 수 있는 boolean 값
 */
public class BooleanLock {
	private boolean value;

	public BooleanLock(boolean initialValue) {
		value = initialValue;
	}

	/*
	 * 값을 바꾸고 기다리는 쓰레드를 깨운다.
	 */
	public synchronized void setValue(boolean newValue) {
		value = newValue;
		notifyAll();
	}

	public synchronized boolean isTrue() {
		return value;
	}

	/*
	 * 값이 true 가 되거나 msTimeout 이 지날 때까지 기다린다. 인터럽트되면 InterruptedException.
	 */
	public synchronized void waitUntilTrue(long msTimeout) throws InterruptedException {
		long endTime = System.currentTimeMillis() + msTimeout;
		long waitTime = msTimeout;
		while (!value && waitTime > 0) {
			wait(waitTime);
			waitTime = endTime - System.currentTimeMillis();
		}
	}
}
