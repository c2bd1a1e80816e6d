/*
 * Makes threads in one group with one daemon flag. Runnable threads are counted and numbered under
 * the factory name, while newThread(String) makes an uncounted thread with no task.
 */
package cti.turboview.util;

import java.util.concurrent.ThreadFactory;

public class DaemonThreadFactory implements ThreadFactory {
		private ThreadGroup threadGroup;
		private String name;
		private int threadCount;
		private boolean isDaemon;

		public DaemonThreadFactory(ThreadGroup group, String name, boolean isDaemon) {
			threadGroup = group;
			this.name = name; 
			threadCount = 0;
			this.isDaemon = isDaemon;
		}
		
		public final Thread newThread(String name) {
			Thread thread = new Thread(threadGroup, name);
			thread.setDaemon(isDaemon);
			return thread;
		}
		
		public int getNumberThreadsCreated() {
			return threadCount;
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(threadGroup, r);
			thread.setDaemon(isDaemon);
			// Counting before naming makes the first thread "name #1".
			threadCount++;
			thread.setName(name + " #" + threadCount);
			return thread;
		}
	}
