/*
 * In-memory EaiMessage that keeps each payload form in its own field and stores properties in a
 * HashMap. Timeout and time-to-live start at a -999 sentinel. The data setters never change the
 * type tag, so callers must set it themselves.
 */
package com.solvalix.ems.impl;

import com.solvalix.ems.EaiMessage;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class EaiMessageImpl implements EaiMessage {
	
	/**
	 * Sentinel meaning no value was set. Because the setters ignore negative input, it remains
	 * until a value of 0 or more is given.
	 */
	public static final int DEFAULT = -999;
	
	private HashMap hash = new HashMap();
    private byte[] data = null;
    private Map mapData = null;
    private Serializable objData = null;

    private int timeout = DEFAULT;  // seconds
    private int timeToLiveSec = DEFAULT;

    private int msgType = MSG_TYPE_UNDEFINED;
	
    public void setData(byte[] data) {
		this.data = data;
	}

    public void setDataObj(Serializable objData) {
        this.objData = objData;
    }

    public void setDataMap(Map mapData) {
        this.mapData = mapData;
    }
	
	public void setData(String s, String encode)
	{
		try {
			// If the encoding name is unsupported, the exception is printed and the previous byte
			// data is kept.
			this.setData(s.getBytes(encode));
		} 
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	public void setProperty(String prop, Object data) {
		hash.put(prop, data);
	}

	public byte[] getData() {
		return data;
	}

    public Map getDataMap() {
        return mapData;
    }

    public Serializable getDataObj() {
        return objData;
    }

    /**
     * Always decodes with MS949, whatever encoding setData(String, String) used, and returns null
     * if that charset is unavailable.
     */
    public String getDataString(){
        String dataStr = null;
        try {
            dataStr =  new String(data, "MS949");
        } catch (UnsupportedEncodingException e) {
            // unsupported encoding: return null
        }
        return dataStr;
	}
	
	public Object getProperty(String key) {
		return  hash.get(key);
	}

    public String getReplyId() {
        // Returns null when no reply id property has been set.
        return (String) getProperty(EaiMessage.REPLY_ID);
    }


    public void setTimeoutSec(int timeout) {
        if (timeout < 0) { return; }
        this.timeout = timeout;
    }

    public int getTimeoutSec() {
        return this.timeout;
    }

    public void setTimeToLiveSec(int timeToLiveSec) {
        if (timeToLiveSec < 0) { return; }
        this.timeToLiveSec = timeToLiveSec;
    }

    public int getTimeToLiveSec() {
        return this.timeToLiveSec;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getMsgType() {
        return this.msgType;
    }
}
