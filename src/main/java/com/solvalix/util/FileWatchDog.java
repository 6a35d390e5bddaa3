/*
 * Polls a file's modification time on a daemon thread and calls the subclass's doOnChange whenever
 * it differs from the last value seen; the caller must start the thread.
 */
package com.solvalix.util;

import java.io.File;

/**
 * delay 마다 파일의 수정시간을 보고, 바뀌었으면 doOnChange() 를 부르는 daemon thread
 */
public abstract class FileWatchDog extends Thread {
	private File file;
	private long lastModified;
	private long delay = 60 * 1000L;

	public FileWatchDog(String filename) {
		super("FileWatchDog");
		setDaemon(true);
		file = new File(filename);
		lastModified = file.lastModified();
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}

	protected abstract void doOnChange();

	public void run() {
		while (true) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				// Interrupting the thread is the only way to stop it.
				return;
			}
			long modified = file.lastModified();
			// lastModified returns 0 for a missing file, so deleting or creating the file also
			// counts as a change.
			if (modified != lastModified) {
				lastModified = modified;
				doOnChange();
			}
		}
	}
}
