package cn.solrelix.driverapp;

import java.util.LinkedList;

/**
 * Thread-safe first-in first-out list of API URLs waiting to be sent by BusService.
 */
public class ApiQueue {

    private final LinkedList<String> mQueue = new LinkedList<String>();

    public synchronized void addToQueue(String url) {
        mQueue.addLast(url);
    }

    /**
     * @return the oldest URL, or null when the queue is empty
     */
    public synchronized String getFromQueue() {
        return mQueue.pollFirst();
    }
}
