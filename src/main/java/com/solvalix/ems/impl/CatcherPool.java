/*
 * Wraps a commons-pool GenericObjectPool of MessageCatcher objects, built by a CatcherFactory from
 * the given JmsSupport and sized by the EaiConfig receiver pool size. The constructor creates the
 * pool, then pre-fills it. Callers pair borrowCatcher with returnCatcher.
 */
package com.solvalix.ems.impl;

import com.solvalix.ems.EaiConfig;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class CatcherPool {
	
	private static Logger logger = Logger.getLogger(CatcherPool.class.getName());
	
	private GenericObjectPool myPool = null; 
	private JmsSupport jsupport = null; 
	
	public CatcherPool(JmsSupport jsupport) {
		
		this.jsupport = jsupport;
		createPool();
		initPool();
	}
	
	private void initPool() {  
		int maxIdle = myPool.getMaxIdle();
		
		// init
		for (int i = 0; i < maxIdle - 1; i++) {
			try {
				myPool.addObject();
			} catch (Exception e) {
				logger.fatal(e.toString());
				break;
			}
		}
	}
	
	private void createPool() {

		GenericObjectPool.Config config = new GenericObjectPool.Config();
		config.maxActive = EaiConfig.getInstance().getReceiverPoolSize();
		config.maxIdle = EaiConfig.getInstance().getReceiverPoolSize();
		config.maxWait = 3000; //최대 대기 시간 (ms)... 
		// With GROW, borrowObject creates a new object when all objects are in use instead of
		// waiting, so maxWait has no effect under this setting.
		config.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_GROW; //pool 자원 소진 시 동작.. - GROW:새롭게 생성 
		
		myPool = new GenericObjectPool(new CatcherFactory(jsupport), config); 
		
	}
	
	public MessageCatcher borrowCatcher() throws Exception {
		return (MessageCatcher)myPool.borrowObject();
	}
	
	public void returnCatcher(MessageCatcher catcher) {
        try {
            myPool.returnObject(catcher);
        }
        catch(Exception e) {
        	logger.warn("Catcher Pool에 return 시 오류 발생" + e.toString());
        }
	}
}
