/*
 * Supplies the commons-pool factory for pooled MessageCatcher objects: each new catcher is built
 * on the one JmsSupport given at construction, and a catcher leaving the pool is torn down with
 * destroy().
 */
package com.solvalix.ems.impl;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * CatcherPool 의 MessageCatcher 생성/소멸
 */
public class CatcherFactory extends BasePoolableObjectFactory<MessageCatcher> {
	private JmsSupport jsupport = null;

	public CatcherFactory(JmsSupport jsupport) {
		this.jsupport = jsupport;
	}

	public MessageCatcher makeObject() throws Exception {
		return new MessageCatcher(jsupport);
	}

	public void destroyObject(MessageCatcher catcher) {
		catcher.destroy();
	}
}
