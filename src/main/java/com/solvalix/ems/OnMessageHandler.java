/*
 * Callback interface that receives a delivered EaiMessage.
 */
package com.solvalix.ems;

public interface OnMessageHandler {
    public void OnMessage(EaiMessage eaiMessage);
}
