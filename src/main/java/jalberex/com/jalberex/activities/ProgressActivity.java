/*
 * Shows a conversion's progress and the list of finished downloads. With a STATUS_LINK extra,
 * onCreate posts statusPoll, which asks the converter for the progress once a second and calls
 * download() at 100. download() enqueues the file with DownloadManager, saves a Download record
 * and rebuilds the list. Without extras only the list is shown. ProgressState's static flag
 * outlives any one activity instance, and onDestroy drops a pending poll.
 */
package jalberex.com.jalberex.activities;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import co.mobiwise.library.ProgressLayout;

import com.android.volley.Request;
import com.google.gson.JsonParser;

import jalberex.com.jalberex.R;
import jalberex.com.jalberex.adapters.DownloadsAdapter;
import jalberex.com.jalberex.interfaces.ItemTouchHelperViewHolder;
import jalberex.com.jalberex.interfaces.ServerResponseListener;
import jalberex.com.jalberex.models.Download;
import jalberex.com.jalberex.utils.API;

import java.io.File;

/**
 * Follows a conversion until its file can be downloaded, then downloads it; lists the downloads.
 * Started without extras it only lists them.
 */
public class ProgressActivity extends FragmentActivity {

    /**
     * Whether the current conversion's file has been handed to DownloadManager, so that a
     * re-created activity does not download it again.
     */
    public static class ProgressState {
        /**
         * Static, so it is shared by every ProgressActivity instance; download() sets it, and in
         * this class only resetState() clears it.
         */
        static boolean downloadEnqueued;

        public static void resetState() {
            downloadEnqueued = false;
        }
    }

    /**
     * These four come from the intent extras and stay null when the activity is started without
     * them.
     */
    String statusLink;
    String downloadLink;
    String title;
    String format;
    TextView percentTv;
    ProgressLayout progressLayout;
    RecyclerView downloadsList;
    DownloadsAdapter downloadsAdapter;
    final Handler handler = new Handler();

    final Runnable statusPoll = new Runnable() {
        @Override
        public void run() {
            API.sendConvertRequest(ProgressActivity.this, null, API.CONVERTER_URL + "status?id=" + statusLink, Request.Method.GET, new ServerResponseListener() {
                @Override
                public void responseListener(String response) {
                    // A response can arrive after onDestroy, which removes only posted polls and
                    // not a request in flight; returning here keeps it from touching views or
                    // posting another poll.
                    if (isDestroyed()) {
                        return;
                    }
                    // For a body with progress 42 the label reads "42%".
                    int progress = JsonParser.parseString(response).getAsJsonObject().get("progress").getAsInt();
                    percentTv.setText(progress + "%");
                    progressLayout.setCurrentProgress(progress);
                    // Below 100 the next poll is posted a second later; at 100 or above polling
                    // stops and the download starts.
                    if (progress < 100) {
                        handler.postDelayed(statusPoll, 1000);
                    } else {
                        download();
                    }
                }

                @Override
                public void errorListener(int errorCode) {
                    Toast.makeText(ProgressActivity.this, R.string.http_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        statusLink = getIntent().getStringExtra("STATUS_LINK");
        downloadLink = getIntent().getStringExtra("DOWNLOAD_LINK");
        title = getIntent().getStringExtra("TITLE");
        format = getIntent().getStringExtra("FORMAT");
        percentTv = (TextView) findViewById(R.id.progress_percent);
        progressLayout = (ProgressLayout) findViewById(R.id.progressLayout);
        ((TextView) findViewById(R.id.progress_title)).setText(title);

        downloadsList = (RecyclerView) findViewById(R.id.downloads_list);
        downloadsList.setLayoutManager(new LinearLayoutManager(this));
        // With no drag flags and onMove returning false, only swipes are left; a left or right
        // swipe removes the row through the adapter.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                downloadsAdapter.onItemDismiss(viewHolder.getAdapterPosition());
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // ItemTouchHelper passes a null holder when the gesture ends, and instanceof is
                // false for null.
                if (viewHolder instanceof ItemTouchHelperViewHolder) {
                    ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
            }
        }).attachToRecyclerView(downloadsList);
        // The list is shown before polling starts, so it appears with or without a conversion.
        showDownloads();

        if (statusLink != null) {
            handler.post(statusPoll);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes a poll still waiting in the handler, so it does not fire after the activity is
        // gone.
        handler.removeCallbacks(statusPoll);
        super.onDestroy();
    }

    /**
     * The adapter loads the downloads once, so a new one is made after each new download.
     */
    void showDownloads() {
        downloadsAdapter = new DownloadsAdapter(this);
        downloadsAdapter.setOnItemClickListener(new DownloadsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                Download download = downloadsAdapter.getItem(position);
                String filepath = download.getFilepath();
                // This is the text after the last dot, lower-cased: "Song.MP3" gives "mp3". With
                // no dot, lastIndexOf gives -1, so the whole path is used.
                String extension = filepath.substring(filepath.lastIndexOf('.') + 1).toLowerCase();
                Uri uri = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).getUriForDownloadedFile(download.getDownloadId());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
                // Lets the app that opens the file read the content URI from DownloadManager.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        });
        downloadsList.setAdapter(downloadsAdapter);
    }

    /**
     * Hands the converted file to DownloadManager, once per conversion, as TITLE.ext in the public
     * Downloads folder, ext being the format's first word.
     */
    void download() {
        // The flag is set before enqueueing, so a later call, including one from a re-created
        // activity, returns at once.
        if (ProgressState.downloadEnqueued) {
            return;
        }
        ProgressState.downloadEnqueued = true;
        // The extension is the format's first word: title "Morning Jazz Piano for Work" with
        // format "mp3" gives "Morning Jazz Piano for Work.mp3".
        String fileName = title + "." + format.split(" ")[0];
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadLink))
                .setTitle(title)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        long downloadId = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        // This path is built from the same folder and name as the request's destination, so the
        // record points where DownloadManager writes the file, and its extension drives opening
        // it.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        new Download(downloadId, title, file.getAbsolutePath()).save();
        showDownloads();
    }
}
