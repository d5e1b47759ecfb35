package com.beltarex.license;

/** A daemon thread that reports progress about once a second until {@link #finish()}. */
public abstract class MonitorThread extends Thread {

    private volatile boolean finished;

    protected MonitorThread() {
        setDaemon(true);
    }

    public abstract int getProgress();

    public String getStatusText() {
        return null;
    }

    public abstract void update(int progress, String statusText);

    @Override
    public void run() {
        // Checked once per round, so one more update can run after finish() is called.
        while (!finished) {
            update(getProgress(), getStatusText());
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // finish() wakes us up
            }
        }
    }

    /** Stops the updates; returns when the last one is done. */
    public void finish() {
        finished = true;
        // Cuts the one-second sleep short, so finish() doesn't wait for it.
        interrupt();
        try {
            join();
        } catch (InterruptedException e) {
            // Keeps the caller's interrupt status for code further up.
            Thread.currentThread().interrupt();
        }
    }
}
