/*
 * Sugar ORM row saved for each enqueued file; downloadId finds it in DownloadManager, and the
 * extension in filepath picks its type when it is opened.
 */
package jalberex.com.jalberex.models;

import com.orm.SugarRecord;

/**
 * A file handed to DownloadManager, under its DownloadManager id.
 */
public class Download extends SugarRecord {
    long downloadId;
    String title;
    String filepath;

    /**
     * No-argument constructor Sugar ORM uses when loading rows.
     */
    public Download() {
    }

    public Download(long downloadId, String title, String filepath) {
        this.downloadId = downloadId;
        this.title = title;
        this.filepath = filepath;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public String getTitle() {
        return title;
    }

    public String getFilepath() {
        return filepath;
    }
}
