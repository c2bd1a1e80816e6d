package cti.turboview.protocol.listeners;

/** Runs its runnables in the order given, skipping nulls. */
public class CompositeRunnable implements Runnable {
	private final Runnable[] runnables;

	public CompositeRunnable(Runnable... runnables) {
		this.runnables = runnables;
	}

	@Override
	public void run() {
		if (runnables == null) return;
		for (Runnable r : runnables) {
			if (r != null) r.run();
		}
	}
}
