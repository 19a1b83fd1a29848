/*
 * Process-wide singleton that tracks which issue product IDs are queued for download and forwards
 * progress and completion to listeners keyed by product ID. The ID set and the listener map are
 * static, so every caller of getInstance shares them. A listener registered with addListener only
 * receives calls for its own product ID, and registering a second listener for the same ID
 * replaces the first.
 */
package de.galtevel.neckarquelle.application;

import de.galtevel.neckarquelle.classes.xml.entity.KioskIssue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DownloadQueue {

    static final private Map<String, DownloadStatus> mDownloadListener = new HashMap<String, DownloadStatus>();
    /**
     * Sorted set, so add returns false for an ID that is already queued and size counts each ID
     * once.
     */
    static private final Set<String> downloadID = new TreeSet<String>();
    static final private DownloadQueue queue = new DownloadQueue();

    public synchronized void addListener(DownloadStatus sender)
    {
        mDownloadListener.put(sender.getProductID(), sender);
    }

    /**
     * Does nothing when no listener is registered for the ID, and it leaves the ID in the queue
     * until remove is called.
     */
    public void setDownloadDone(String productID)
    {
        DownloadStatus s = mDownloadListener.get(productID);
        if (s != null)
        {
            s.setDownloadDone();
        }
    }

    private DownloadQueue() {

        super();
    }

    /**
     * The downloadID argument is used as a listener key, that is a product ID; if no listener is
     * registered for it, the progress value is dropped.
     */
    public synchronized void updateDownloadProgressPercent(String downloadID, float ratio) {
        DownloadStatus sender = mDownloadListener.get(downloadID);
        if (sender != null)
        {
            sender.updateDownloadStatus(ratio);
        }
    }

    public static DownloadQueue getInstance() {
        return queue;
    }

    public boolean add(KioskIssue kioskIssue) {
        return add(kioskIssue.getProduktkennung());
    }


    public boolean add(String id) {

        return downloadID.add(id);
    }

    public boolean isInQueue(KioskIssue issue) {
        return isInQueue(issue.getProduktkennung());
    }


    public boolean isInQueue(String productID) {
        return downloadID.contains(productID);
    }


    public void remove(KioskIssue kioskIssue) {
        remove(kioskIssue.getProduktkennung());
    }

    private void remove(String id) {
        downloadID.remove(id);

    }

    public int size() {

        return downloadID.size();
    }


    public interface DownloadStatus
    {
        public void updateDownloadStatus(float percent);

        String getProductID();

        public void setDownloadDone();
    }

}
