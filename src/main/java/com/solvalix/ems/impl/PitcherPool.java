/*
 * Keeps a commons-pool of MessagePitcher objects built by PitcherFactory from one JmsSupport;
 * callers borrow a pitcher, send with it, and hand it back through returnPitcher.
 */
package com.solvalix.ems.impl;

import com.solvalix.ems.EaiConfig;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

/**
 * Ems 연결 session-producer 객체 Pool
 */
public class PitcherPool {
	private static Logger logger = Logger.getLogger(PitcherPool.class.getName());
	private GenericObjectPool myPool = null;
	private JmsSupport	jsupport = null;
	
	public PitcherPool(JmsSupport jsupport) {
		this.jsupport = jsupport;
		createPool();
		initPool();
	}
		
	/*
	 * pool 객체개수를 미리 제조
	 */
	private void initPool() {
		int i = 0;
		// Pre-creates one fewer than maxIdle: with a pool size of 10 it adds 9, stopping at the
		// first creation failure.
		while ( i < myPool.getMaxIdle() - 1) {
			try {
				myPool.addObject();					
				i = i + 1;
			} catch (Exception e) {					
				logger.fatal(e.toString());
				break;
			}
		}
	}

	/*
	 * pool 생성 
	 */
	private void createPool() {
		GenericObjectPool.Config config = new GenericObjectPool.Config();
		
		config.maxActive = EaiConfig.getInstance().getSenderPoolSize();	
		config.maxIdle = EaiConfig.getInstance().getSenderPoolSize();
		config.maxWait = 3000L;
		// With GROW, a borrow while maxActive pitchers are out creates another instead of waiting,
		// so maxWait does not apply.
		config.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_GROW;
		
		myPool = new GenericObjectPool(new PitcherFactory(jsupport), config);	
	}
	
	/*
	 * pool에서 객체 빌림 
	 */
	public MessagePitcher borrowPitcher() throws Exception {
		return (MessagePitcher) myPool.borrowObject();
	}
	
	/*
	 * 사용 후 객체 반환 
	 */
	public void returnPitcher(MessagePitcher pitcher) {
		try {
			myPool.returnObject(pitcher);
		} catch (Exception e) {
			logger.warn("Pitcher Pool에 return 시 오류 발생" + e.toString());
		}
	}
}
