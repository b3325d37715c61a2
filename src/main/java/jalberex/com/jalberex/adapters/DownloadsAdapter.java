/*
 * Shows the stored download records as a swipeable list, newest download id first, and keeps each
 * row in step with the system download manager. Binding a row queries the manager by the record's
 * id. A live download gets a per-holder poller that updates its percent every second. A finished
 * one gets 100% and an ID3 album tag, and a failed one is removed from the manager and reported to
 * analytics. Swiping a row away either asks whether to keep the file or reuses a saved answer,
 * then deletes the record and drops it from the in-memory list.
 */
package jalberex.com.jalberex.adapters;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import co.mobiwise.library.ProgressLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jalberex.com.jalberex.JalberexApplication;
import jalberex.com.jalberex.R;
import jalberex.com.jalberex.interfaces.ItemTouchHelperAdapter;
import jalberex.com.jalberex.interfaces.ItemTouchHelperViewHolder;
import jalberex.com.jalberex.models.Download;
import jalberex.com.jalberex.utils.API;
import jalberex.com.jalberex.utils.Utils;

import java.util.List;

public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {
    /**
     * Preference key holding "yes" (keep the file, drop only the record) or "no" (also remove it
     * from the download manager); it is absent until the user ticks the dialog's checkbox.
     */
    final static String  NEVER_ASK_AGAIN_ABOUT_KEEP = "NEVER_ASK_AGAIN_ABOUT_KEEP";
    List<Download> downloads;
    DownloadManager downloadManager;
    Context context;
    /**
     * Cached copy of that preference; null means the dialog is shown on every swipe.
     */
    String previousChoice;
    /**
     * Static, so one listener is shared by every instance of this adapter, and each holder reads
     * it at click time; setting it on one adapter replaces it for all.
     */
    static DownloadsAdapter.OnItemClickListener listener;

    /**
     * The application object must be a JalberexApplication, or the cast throws.
     */
    private static Tracker getAnalyticsTracker(Context context) {
        return ((JalberexApplication) context.getApplicationContext()).getDefaultTracker();
    }

    public void setOnItemClickListener(DownloadsAdapter.OnItemClickListener listener){
        DownloadsAdapter.listener = listener;
    }

    public interface OnItemClickListener{
        void onItemClick(View v, int position);
    }

    public DownloadsAdapter(Context context){
        this.downloadManager  = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Loads all records once, sorted so the latest download is at position 0; records added to
        // storage later appear only in a newly built adapter.
        this.downloads = Download.listAll(Download.class, "download_id DESC");
        this.context = context;
        SharedPreferences sharedPreferences = context.getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        previousChoice =  sharedPreferences.getString(NEVER_ASK_AGAIN_ABOUT_KEEP, null);
    }

    public Download getItem(int position){
        return downloads.get(position);
    }

    @Override
    public DownloadsAdapter.ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return new ItemViewHolder(inflater.inflate(R.layout.downloads_list_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        final Download item = downloads.get(position);
        // Set download title
        holder.titleTv.setText(downloads.get(position).getTitle());
        // A rebound or recycled holder stops the poller of its earlier bind and drops its text and
        // progress.
        holder.progressHandler.removeCallbacks(holder.progressRunnable);
        holder.percentTv.setText("");
        holder.progressLayout.setCurrentProgress(0);

        // If the manager has no row for this id, for example after remove(), the row stays blank.
        Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(item.getDownloadId()));
        if(c!=null && c.moveToNext()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // if download is started or paused, run a task
            if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_PAUSED) {
                // The poller captures this holder and item and re-queries the manager on each run,
                // because the bind cursor is closed when this method returns.
                holder.progressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(item.getDownloadId()));
                        // Starts at 100 so that a missing row, such as a download removed after a
                        // failure, counts as done and stops polling.
                        float progress = 100;
                        if (cursor != null) {
                            if (cursor.moveToNext()) {
                                int bytesDl = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                // An unknown total (-1) or a zero total shows 0% and keeps
                                // polling.
                                if (bytesTotal <= 0 ) {
                                    progress = 0;
                                } else {
                                    // The total is divided by 100 in integer arithmetic first: 512
                                    // of 2048 bytes gives 2048/100 = 20, and 512/20 = 25.6, shown
                                    // as 26%.
                                    progress = bytesDl / (float) (bytesTotal / 100);
                                }

                                holder.percentTv.setText(String.valueOf(Math.round(progress)).concat("%"));
                                holder.progressLayout.setCurrentProgress(Math.round(progress));

                                // A failure seen while polling removes the download and sends the
                                // reason code and source URI as an analytics error event; the next
                                // run finds no row, so progress stays 100 and the loop ends.
                                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                                    downloadManager.remove(item.getDownloadId());
                                    int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                                    String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));

                                    getAnalyticsTracker(context).send(new HitBuilders.EventBuilder().setCategory("Error")
                                            .setAction(String.valueOf(reason)).setLabel(url).build());

                                }
                            }
                            cursor.close();
                        }
                        // Below 100, the runnable reschedules itself one second later on the
                        // holder's handler, the same callback that a rebind cancels; reaching 100
                        // tags the file and ends the loop.
                        if(progress < 100f) {
                            holder.progressHandler.postDelayed(this, 1000);
                        } else {
                            Utils.changeAlbumID3Tag(context, item);
                        }
                    }
                };
                // Runs once at once so the row shows its current percent without a one-second
                // wait.
                holder.progressRunnable.run();
            } else {
                if(status == DownloadManager.STATUS_SUCCESSFUL){
                    holder.percentTv.setText("100%");
                    holder.progressLayout.setCurrentProgress(100);
                    // Only a finished file gets its tag.
                    Utils.changeAlbumID3Tag(context, item);
                }
                if ( status == DownloadManager.STATUS_FAILED ) {
                    holder.percentTv.setText("Failed");
                    // After this removal, later binds of this record find no row and leave it
                    // blank.
                    downloadManager.remove(item.getDownloadId());

                    int reason =  c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                    String url =  c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));

                    getAnalyticsTracker(context).send(new HitBuilders.EventBuilder().setCategory("Error")
                            .setAction(String.valueOf(reason)).setLabel(url).build());

                } else {
                    // Reached for the successful status only.
                    holder.progressLayout.setCurrentProgress(100);
                }
                // A finished or failed record whose file is gone from disk is deleted from
                // storage, but it stays in the in-memory list until the adapter is rebuilt.
                if(!Utils.isFileExists(item.getFilepath())){
                    item.delete();
                }
            }
        }

        if (c != null) {
            c.close();
        }

    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }

    /**
     * View holder for a single download row that implements {@link ItemTouchHelperViewHolder}.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        public final TextView titleTv;
        public final TextView percentTv;
        public final ProgressLayout progressLayout;

        /**
         * Replaced on each bind that starts polling; a holder that never polled keeps null.
         */
        public Runnable progressRunnable;
        /**
         * Created on the thread that builds the holder, which is the UI thread for a RecyclerView,
         * so the poller and its view updates run there.
         */
        public final Handler progressHandler;

        public ItemViewHolder(final View itemView) {
            super(itemView);
            titleTv = (TextView) itemView.findViewById(R.id.title);
            percentTv = (TextView) itemView.findViewById(R.id.progress_percent);
            progressLayout = (ProgressLayout) itemView.findViewById(R.id.progressLayout);
            progressHandler = new Handler();

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(DownloadsAdapter.listener!=null) {
                        // Whether a row can be opened is judged from its percent text: only rows
                        // showing "100%" reach the listener, and the position is read at click
                        // time.
                        if(percentTv.getText().equals("100%")){
                            DownloadsAdapter.listener.onItemClick(itemView, getLayoutPosition());
                        } else {
                            Toast.makeText(context, R.string.file_not_loaded, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }

        @Override
        public void onItemSelected() {

        }

        @Override
        public void onItemClear() {
        }
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
    }

    @Override
    public void onItemDismiss(int position) {
        // With no saved answer, the dialog performs the removal itself; otherwise the saved answer
        // is applied at once.
        if(previousChoice == null) {
            Dialog dialog = getRemoveFileDialog(position);
            dialog.show();
        } else {
            // "no" means the file is not kept, so the download is also removed from the manager,
            // which deletes its file.
            if(previousChoice.equals("no")) {
                this.downloadManager.remove(downloads.get(position).getDownloadId());
            }
            downloads.get(position).delete();
            notifyDataSetChanged();
            downloads.remove(position);
        }

    }

    /**
     * Builds, but does not show, the keep-file dialog for the row at position; both buttons,
     * dismissal and the back key all end in a list refresh.
     */
    private Dialog getRemoveFileDialog(final int position) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.remove_file_dialog);
        dialog.setTitle(R.string.keep_file_in_your_phone);

        final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.never_ask_again_checkbox);
        Button no = (Button) dialog.findViewById(R.id.cancel_button);
        Button yes = (Button) dialog.findViewById(R.id.accept_button);

        // Accept keeps the file: only the stored record and the list entry go, and a ticked
        // checkbox saves "yes" to preferences and to previousChoice so later swipes skip the
        // dialog.
        yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                downloads.get(position).delete();
                notifyDataSetChanged();
                downloads.remove(position);
                if(checkBox.isChecked()) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
                    sharedPreferences.edit().putString(NEVER_ASK_AGAIN_ABOUT_KEEP, "yes").apply();
                    previousChoice = "yes";
                }
                dialog.dismiss();
            }
        });
        // Cancel first removes the download from the manager, which deletes the file, and saves
        // "no" when the checkbox is ticked.
        no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                downloadManager.remove(downloads.get(position).getDownloadId());
                downloads.get(position).delete();
                notifyDataSetChanged();
                downloads.remove(position);
                if(checkBox.isChecked()) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
                    sharedPreferences.edit().putString(NEVER_ASK_AGAIN_ABOUT_KEEP, "no").apply();
                    previousChoice = "no";
                }
                dialog.dismiss();
            }
        });

        // Any dismissal rebinds all rows from downloads; if neither button ran, the swiped row is
        // still in that list and is drawn again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                notifyDataSetChanged();
            }
        });

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Back refreshes, dismisses and consumes the key; the dismiss listener then
                // refreshes once more.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    notifyDataSetChanged();
                    dialog.dismiss();
                    return true;
                }
                return false;
            }

        });
        return dialog;
    }
}
