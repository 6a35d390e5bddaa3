/*
 * Consumer interface that takes an OnMessageHandler for incoming messages and has a finish call.
 */
package com.solvalix.ems;

public interface OnMessageConsumer {
    public void setHandler(OnMessageHandler handler);
    public void finish();
}
