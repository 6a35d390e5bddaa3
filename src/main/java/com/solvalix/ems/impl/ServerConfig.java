/*
 * Loads eai.home/config/serverInfo.cfg once, at class initialization, into a Properties object and
 * derives typed settings from it. These cover EMS credentials, request timeout, queue.cfg reload
 * interval, message expiry, time gap, and reconnect and session counts. When eai.home is not set,
 * it derives the directory from the location of the Tibjms class and sets the system property,
 * which QueueConfig and ReloadQueueConfig then read. Getters expose the parsed values, and
 * getValue gives raw access to any key.
 */
package com.solvalix.ems.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ServerConfig {
    private static Logger logger = Logger.getLogger(ServerConfig.class.getName());

    private static final String CFG_FILE_NAME = "serverInfo.cfg";
    private static ServerConfig ourInstance = new ServerConfig();

    public static final String URL = "url";
    public static final String USERID = "userid";
    public static final String PASSWORD = "password";

    public static final String SYSTEMID = "systemid";
    public static final String TIMEOUT_SEC = "timeout.sec";

    public static final String QUEUE_CFG_RELOAD_INTERVAL = "checktime";

    /**
     * Applies when timeout.sec is absent: 30 seconds in milliseconds.
     */
    private static final long DEFAULT_EMS_REQUEST_TIMEOUT = 30 * 1000L;
    /**
     * checktime values below this many seconds are raised to DEFAULT_QUEUE_CFG_RELOAD_INTERVAL,
     * i.e. 60000 ms.
     */
    private static final int MIN_RELOAD_INTERVAL = 60;
    public static final long DEFAULT_QUEUE_CFG_RELOAD_INTERVAL = MIN_RELOAD_INTERVAL * 1000L;
    private static final String DEFAULT_USE_EXPIRE = "ON";
    public static final int DEFAULT_RECONNECTION_COUNT = 3;
	public static final int DEFAULT_SESSION_COUNT = 20;
    public static final String FILE_REQUEST_TYPE = "file.request.type";

    private Properties prop;
    private long emsRequestTimeout;
    private String emsUserId = null;
    private String emsPassword = null;
    private long queueCfgReloadInterval;
    /**
     * Stays B unless file.request.type is present.
     */
    private String fileRequestType = "B";
    private boolean queueCfgReload;
    private boolean useMessageExpire;
    private int timeGap;
    private int reconnectCount;
	private int sessionCount;

    public String getFileRequestType() {
        return fileRequestType;
    }
    
    public static ServerConfig getInstance() {
        return ourInstance;
    }

    /**
     * 환경 설정파일 로딩
     */
    private ServerConfig() {
        prop = new Properties();

        // Deployment 환경에서의 설정
        if (System.getProperty("eai.home") == null) {
            // Tibjms 클래스가 들어있는 Jar 파일의 위치에서
            String tibLibPath = getClass().getClassLoader().getResource("com/tibco/tibjms/Tibjms.class").getPath();
            // Only a file-based resource URL can be mapped to a directory, so any other form ends
            // setup here with everything left at field defaults.
            if (!tibLibPath.startsWith("file")) {
                logger.fatal("-Deai.home 이 지정되지 않았습니다.");
                return;
            }

            // Takes the directory above lib as eai.home: for
            // file:/opt/eai/lib/tibjms.jar!/com/tibco/tibjms/Tibjms.class group 1 is /opt/eai.
            Pattern pattern = Pattern.compile("file:(.+)/lib/.+\\.jar!.+");
            Matcher matcher = pattern.matcher(tibLibPath);
            if (!matcher.matches()) {
                logger.fatal("-Deai.home 이 지정되지 않았습니다.");
                return;
            }
            // The queue config loaders read only this system property, so this derived value
            // reaches them only if this class initializes before theirs.
            System.setProperty("eai.home", matcher.group(1));
            logger.warn("-Deai.home 을 " + matcher.group(1) + " 로 지정합니다.");

        }

        String path = System.getProperty("eai.home") + File.separator + "config";
        FileInputStream is = null;
        try {
            is = new FileInputStream(new File(path, CFG_FILE_NAME));
        } catch (FileNotFoundException e) {
            // Returning here skips every assignment below, so numeric settings stay 0, reload is
            // off and expiry is false instead of taking the DEFAULT_ values.
            logger.fatal("serverInfo.cfg생성 실패");
            return;
        }
        try {
            prop.load(is);
            logger.debug(prop.toString());
        } catch (IOException e) {
            // On a load failure, execution falls through with an empty Properties, so the defaults
            // below apply.
            logger.fatal("serverInfo.cfg로드 실패");
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        emsUserId = prop.getProperty(USERID);
        emsPassword = prop.getProperty(PASSWORD);
        // timeout.sec is in seconds, so timeout.sec=10 gives 10000 ms; a non-numeric value throws
        // NumberFormatException out of class initialization.
        emsRequestTimeout = prop.getProperty(TIMEOUT_SEC) == null ? DEFAULT_EMS_REQUEST_TIMEOUT :
                (Long.parseLong(prop.getProperty(TIMEOUT_SEC)) * 1000L);

        fileRequestType = prop.getProperty(FILE_REQUEST_TYPE) == null ? fileRequestType : prop.getProperty(FILE_REQUEST_TYPE);

        // Absent or exactly "0" disables reloading; values under 60 become 60000 ms and larger
        // ones are multiplied by 1000, so checktime=30 gives 60000 and checktime=120 gives 120000.
        // Only the literal 0 disables it: checktime=00 parses to 0, falls below 60 and enables
        // reloading at 60000 ms.
        queueCfgReloadInterval = prop.getProperty(QUEUE_CFG_RELOAD_INTERVAL, "0").equals("0") ? 0 : (Integer.parseInt(prop.getProperty(QUEUE_CFG_RELOAD_INTERVAL)) < MIN_RELOAD_INTERVAL) ?
                DEFAULT_QUEUE_CFG_RELOAD_INTERVAL : (Long.parseLong(prop.getProperty(QUEUE_CFG_RELOAD_INTERVAL)) * 1000L);

        // A nonzero interval is the only thing that turns reloading on; QueueConfig.getInstance
        // and ReloadQueueConfig both read this flag.
        if (queueCfgReloadInterval == 0)
            queueCfgReload = false;
        else
            queueCfgReload = true;

        // Case-sensitive, so on or On turns expiry off.
        useMessageExpire = prop.getProperty("use.expire", DEFAULT_USE_EXPIRE).equals("ON");
        // time.gap.sec is in seconds: 5 gives 5000, and negative values are clamped to 0.
        timeGap = 1000 * Integer.parseInt(prop.getProperty("time.gap.sec", "0"));
        if(timeGap < 0 ) timeGap = 0;

        // Absent keys give 3 reconnects and 20 sessions; present values are used as parsed,
        // including 0 or negatives.
        reconnectCount = prop.getProperty("reconnect.count") == null ? DEFAULT_RECONNECTION_COUNT : Integer.parseInt(prop.getProperty("reconnect.count"));
        sessionCount = prop.getProperty("session.count") == null ? DEFAULT_SESSION_COUNT : Integer.parseInt(prop.getProperty("session.count"));

    }

    /**
     * Raw lookup for any key in serverInfo.cfg, including url and systemid, which the constructor
     * does not parse into fields.
     */
    public String getValue(String key, String defaultValue) {
        return prop.getProperty(key, defaultValue);
    }

    public long getEmsRequestTimeout() {
        return emsRequestTimeout;
    }

    public long getQueueCfgReloadInterval() {
        return queueCfgReloadInterval;
    }

    public boolean isQueueCfgReload() {
        return queueCfgReload;
    }

    String getEmsUserId() {
        return emsUserId;
    }

    String getEmsPassword() {
        return emsPassword;
    }

    public boolean isUseMessageExpire() {
        return useMessageExpire;
    }

    public int getTimeGap() {
        return timeGap;
    }

    public int getReconnectCount() {
        return reconnectCount;
    }

    public int getSessionCount() {
        return sessionCount;
    }
}
