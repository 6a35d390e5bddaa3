/*
 * Holds the eager singleton of client settings: fixed connection constants, plus sender and
 * receiver pool sizes that fall back to twice the processor count until they are set.
 */
package com.solvalix.ems;

public class EaiConfig {

    private static EaiConfig instance = new EaiConfig();
    private EaiConfig() {}
    public static EaiConfig getInstance() {
        return instance;
    }


    /***************************************************************************************
     *  EMS 서버 연결 시도 횟수
     */
	
	
	public static final int DEFAULT_CONNECTION_COUNT = Integer.MAX_VALUE;
	
	/***************************************************************************************
	 *  EMS 서버 연결 시도 시간 간격 (millisec)
	 */
	public static final int DEFAULT_CONNECTION_INTERVAL = 2000;


	/***************************************************************************************
	 *  EMS 재접속 체크 시간 간격 (millisec)
	 */
	public static final int DEFAULT_RECONNECTION_INTERVAL = 2000;


	/**************************************************************************************
	 * 기본 pool 크기
	 */
	private static final int DEFAULT_POOL_SIZE = Runtime.getRuntime().availableProcessors()*2;

	/**
	 * -1 marks the size as unset. Any value from 0 up overrides the default, so setting 0 makes
	 * the getter return 0, while any negative value falls back to the default.
	 */
	private int senderPoolSize = -1;

	private int receiverPoolSize = -1;

	public int getSenderPoolSize() {
		// Example: with 4 available processors and no size set, this returns 4*2 = 8.
		return senderPoolSize > -1 ? senderPoolSize : DEFAULT_POOL_SIZE;
	}

	public void setSenderPoolSize(int senderPoolSize) {
		this.senderPoolSize = senderPoolSize;
	}

	public int getReceiverPoolSize() {
		return receiverPoolSize > -1 ? receiverPoolSize : DEFAULT_POOL_SIZE;
	}

	public void setReceiverPoolSize(int receiverPoolSize) {
		this.receiverPoolSize = receiverPoolSize;
	}
}
