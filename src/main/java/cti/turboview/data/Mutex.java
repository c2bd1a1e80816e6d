/*
 * Non-reentrant lock built on a flag and this object's monitor. acquire waits until the flag
 * clears, attempt waits at most a given time, and release clears the flag and wakes waiters.
 * release does not check which thread holds the lock, and a thread that acquires twice blocks
 * itself.
 */
package cti.turboview.data;

public class Mutex {

	public void acquire() throws InterruptedException {
		if (Thread.interrupted()) throw new InterruptedException();
		synchronized (this) {
			try {
				while (inuse_) wait(); 
				inuse_ = true;
			}
			catch (InterruptedException ex) {
				notifyAll();
				throw ex;
			}
		}
	}

	public synchronized void release() {
		inuse_ = false;
		notifyAll();
	}

	public boolean attempt(long msecs) throws InterruptedException {
		if (Thread.interrupted()) throw new InterruptedException();
		synchronized (this) {
			if (!inuse_) {
				inuse_ = true;
				return true;
			}
			else if (msecs <= 0) {
				return false;
			}
			else {
				long waitTime = msecs;
				long start = System.currentTimeMillis();
				try {
					for (;;) {
						wait(waitTime);
						if (!inuse_) {
							inuse_ = true;
							return true;
						}
						else {
							// Recomputes the remaining budget after each wake-up, e.g. 100 ms
							// allowed and woken after 30 ms means 70 ms more.
							waitTime = msecs - (System.currentTimeMillis() - start);
							if (waitTime <= 0)
								return false;
						}
					}
				}
				catch(InterruptedException ex) {
					notify(); 
					throw ex;
				}
			}
		}
	}

	protected boolean inuse_ = false;
} // end of class Mutex
