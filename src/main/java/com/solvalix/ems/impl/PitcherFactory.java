/*
 * Supplies the commons-pool factory for pooled MessagePitcher objects: each new pitcher is built
 * on the one JmsSupport given at construction, and a pitcher leaving the pool is torn down with
 * destroy().
 */
package com.solvalix.ems.impl;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * PitcherPool 의 MessagePitcher 생성/소멸
 */
public class PitcherFactory extends BasePoolableObjectFactory<MessagePitcher> {
	private JmsSupport jsupport = null;

	public PitcherFactory(JmsSupport jsupport) {
		this.jsupport = jsupport;
	}

	public MessagePitcher makeObject() throws Exception {
		return new MessagePitcher(jsupport);
	}

	public void destroyObject(MessagePitcher pitcher) {
		pitcher.destroy();
	}
}
