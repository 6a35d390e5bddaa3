/*
 * Contract for a message carrying bytes, a map or a serializable object (text is stored as encoded
 * bytes), along with string-keyed properties, a timeout and time-to-live in seconds, and a numeric
 * type tag.
 */
package com.solvalix.ems;

import java.io.Serializable;
import java.util.Map;

/*********************************************************************
 *  메시지 데이터와 속성을 담는 객체
 */
public interface EaiMessage {
	
	/**
	 * Property keys for reply correlation values. The implementation's getReplyId reads the value
	 * stored under REPLY_ID.
	 */
	public static final String REPLY_ID = "replyId";
    public static final String REQUEST_JMS_MESSAGE_ID = "requestMessageId";
    public static final String ASYNC_RESPONSE_DESTINATION = "asyn.resp.dest";

    /**
     * Type tags for setMsgType; 0 means no type was chosen.
     */
    public static final int MSG_TYPE_UNDEFINED = 0;
    public static final int MSG_TYPE_BYTE = 1;
    public static final int MSG_TYPE_OBJECT = 2;
    public static final int MSG_TYPE_MAP = 3;
    public static final int MSG_TYPE_TEXT = 4;

	void setData(byte[] data);
    void setDataMap(Map dataMap);
    void setDataObj(Serializable obj);

    void setData(String text, String encode);
	void setProperty(String key, Object data);

    byte[] getData();
    Map getDataMap();
    Serializable getDataObj();

    String getDataString();
	Object getProperty(String key);
    String getReplyId();

    void setTimeoutSec(int timeoutSec);
    int getTimeoutSec();

    void setTimeToLiveSec(int timeToLiveSec);
    int getTimeToLiveSec();

    void setMsgType(int msgType);
    int getMsgType();
}
