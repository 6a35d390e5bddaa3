/*
 * Static helpers with no shared state: re-decoding strings between charsets, literal text
 * replacement, padding and cutting strings by byte length, reading the local host address, and
 * formatting or parsing times. getCurrentTime delegates to getCurrentTimeFormat. getTimeInMillis
 * parses the fixed-width text that getCurrentTime produces back into epoch milliseconds.
 */
package com.solvalix.util;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

public class CSPIUtil {
	
	/**
	 * 난수생성시..
	 */
	public static String getUUID () {
		
		return UUID.randomUUID().toString();
	}
	
	/**
	 * 한글변환 인코딩 유틸
	 */
	public static String encodingKO(String s){
		if(s == null) return "";
	
		// Encodes the chars as ISO8859-1 bytes and decodes those bytes as KSC5601, so a string
		// whose bytes were read one char per byte is rebuilt as Korean text; encodingEn does the
		// reverse.
		return encoding(s, "ISO8859-1", "KSC5601");
	}
	
	public static String encodingEn(String s){
		if(s == null) return "";
	
		return encoding(s, "KSC5601", "ISO8859-1");	
	}
	
	public static String encoding(String s, String s1, String s2){
		
		if(s == null) return "";
		
		try	{
			// An unknown charset name makes getBytes or the String constructor throw; the
			// exception is logged and s is returned unchanged.
			return new String(s.getBytes(s1), s2);
		}catch(Exception exception) 
		{
			System.out.println("###encoding exception### s:" + s + ",s1:" + s1 + ",s2:" + s2 + ", exception.getMessage():" + exception.getMessage());
		}
		return s;
	}
	
	/**
	 * IP 구함. (IPv4, 로컬 주소가 IPv6 이면 IPv6 )
	 */
	public static String getIPAddress() {
		String returnValue = null;

		try {
			// Gives the address that the local host name resolves to; on lookup failure the caller
			// gets the literal text UnknownHost instead of null.
			returnValue = InetAddress.getLocalHost().getHostAddress();
		} catch (java.net.UnknownHostException e) {
			returnValue = "UnknownHost";
			e.printStackTrace();
		}

		return returnValue;

	}
	
	/**
	 * 문자열 치환
	 */
	public static String replace(String s, String s1, String s2) {
		
		StringBuffer sb = null;

		// An empty s1 is rejected because indexOf of an empty string matches at the same index
		// again and the loop below would never end.
		if(s == null || s1 == null || s2 == null || s1.length() == 0) return s;

		if (s.indexOf(s1) < 0) return s;

		sb = new StringBuffer();

		int position = 0;
		int oldPosition = 0;

		while ((position = s.indexOf(s1, oldPosition)) >= 0) {
			sb.append(s.substring(oldPosition, position));
			sb.append(s2);
			// The search resumes after the match, so inserted text is never rescanned; for example
			// replace("aaa", "aa", "b") gives "ba".
			oldPosition = position + s1.length();
		}

		if (oldPosition < s.length())
			sb.append(s.substring(oldPosition));

		return sb.toString();
	}


	//특수문자
	public static String replace(String s, char s1, char s2) {
		
		StringBuffer sb = null;

		if(s == null) return s;
		
		sb = new StringBuffer();
		
		for( int i = 0; i < s.length(); i ++ ) {
			char temp = s.charAt(i) ; 
			if (temp == s1){
				sb.append(s2);
			} else {
				sb.append(temp);
			}
		}
	
		return sb.toString();
	}

	/**
	 * byte 길이를 기준으로 왼쪽을 채움
	 */
	public static String lpadKO(String value, int size, String padString) {
		String padValue = "";
		if(value == null) value = "";
		
		// The length is counted in platform default charset bytes, so a multibyte character uses
		// more than one unit of size.
		byte tempByte[] = value.getBytes();
		
		int valueLen = tempByte.length;
		int lastLen = size - valueLen;
		
		if (valueLen >= size) return value;
		
		byte rByte[] = new byte[lastLen];
		// Only the first byte of padString is used; for example lpadKO("ab", 5, "0") gives
		// "000ab".
		byte bStr = padString.getBytes()[0];
		for (int i = 0; i < lastLen; i++){
			rByte[i] = bStr;
		}
		
		padValue = (new String( rByte )) + value;
		
		return padValue;
	}

	/**
	 * byte 길이를 기준으로 오른쪽을 채움
	 */
	public static String padKO(String value, int size, String padString) {
		String padValue = "";
		if(value == null) value = "";
		
		byte tempByte[] = value.getBytes();
		byte rByte[] = new byte[size];
		
		int valueLen = tempByte.length;
		
		byte bStr = padString.getBytes()[0];
		
		// A value already at or over size bytes is returned as is, never truncated.
		if (valueLen >= size) return value;
		
		for (int i = 0; i < valueLen; i++){
			rByte[i] = tempByte[i];
		}
		
		for (int i = valueLen; i < size; i++){
			rByte[i] = bStr;
		}
		
		padValue = new String( rByte );
		
		return padValue;
	}	


	public static String substringKO(String value, int startIndex, int endIndex) {
		try {
			if(value == null) return "";
	
			// Both indices are MS949 byte offsets, and endIndex is clamped to the byte length.
			byte body[] = value.getBytes("MS949");
			
			if (body.length <= startIndex ) {
				return "";
			}
			if (body.length <= endIndex ) {
				endIndex = body.length;
			}
			
			int j = 0;
			// If startIndex is greater than endIndex, the array size is negative, and the catch
			// below turns that into a null result.
			byte returnByte[] = new byte[endIndex - startIndex];
			for (int i = startIndex; i < endIndex; i++) {
				returnByte[j++] = body[i];
			}
			return new String(returnByte, "MS949");
		} catch (Exception e) {
			return null;
		}
	}


	/** 
	 * 현재일 가져오기 (format) 
	 */
	public static String getCurrentTimeFormat(String format) {

		SimpleDateFormat fmt = new SimpleDateFormat(format);
		Calendar cal = Calendar.getInstance();
		
		String currentTime = fmt.format(cal.getTime());

		return currentTime;
	}
	
	/** 
	 * 현재 날짜 가져오기 yyyy-MM-dd HH:mm:ss.SSS 형식
	 */
	public static String getCurrentTime() {
		return CSPIUtil.getCurrentTimeFormat("yyyy-MM-dd HH:mm:ss.SSS");
	}

	/** 
	 * yyyy-MM-dd HH:mm:ss.SSS 형식의 시간을 밀리초로 변환 
	 */
	public static String getTimeInMillis(String currentTime) {
		String returnValue = "";

		// Uses the default time zone, and reads fields from fixed offsets: year at 0 to 4, then
		// month, day, hour, minute and second, and milliseconds at 20 to 23.
		Calendar cal = Calendar.getInstance();
		// Calendar 의 월은 0 부터 시작
		cal.set(
				Integer.parseInt(currentTime.substring(0, 4)),
				Integer.parseInt(currentTime.substring(5, 7)) - 1,
				Integer.parseInt(currentTime.substring(8, 10)),
				Integer.parseInt(currentTime.substring(11, 13)),
				Integer.parseInt(currentTime.substring(14, 16)),
				Integer.parseInt(currentTime.substring(17, 19)));

		cal.set(Calendar.MILLISECOND,
				Integer.parseInt(currentTime.substring(20, 23)));

		returnValue = cal.getTimeInMillis() + "";

		return returnValue;
	}

	/** 
	 * 시간을 change 
	 */
	public static String changeMillisToDateTime(long currentTime) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(currentTime);

		// Unlike getCurrentTime, this pattern has no milliseconds, so the result cannot be passed
		// back into getTimeInMillis.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String curTime = fmt.format(cal.getTime());

		return curTime;
	}

	/** 
	 * 시간을 change (format) 
	 */
	public static String changeMillisToDateTimeFormat(long currentTime, String format) {

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(currentTime);

		SimpleDateFormat fmt = new SimpleDateFormat(format);
		String curTime = fmt.format(cal.getTime());

		return curTime;
	}
}
