/*
 * On each change callback from FileWatchDog, logs and triggers a reload through
 * QueueConfig.getInstance(), which yields ReloadQueueConfig whenever reloading is enabled.
 */
package com.solvalix.ems.impl;

import com.solvalix.util.FileWatchDog;

import org.apache.log4j.Logger;

public class QueueConfigWatchDog extends FileWatchDog {
    final private static Logger logger = Logger.getLogger(QueueConfigWatchDog.class.getName());

    public QueueConfigWatchDog(String filename) {
        super(filename);
    }

    protected void doOnChange() {
        logger.info("큐 설정파일이 변경되어 다시 로딩합니다.");
        QueueConfig.getInstance().reload();
    }
}
