/*
 * Builds the related-video list by hand inside a LinearLayout instead of through a RecyclerView,
 * with one native ad row at index 1. Registering an observer starts a poller that rereads all
 * stored video records every half second until there are at least five. It then inserts a null
 * placeholder at the ad index and notifies observers. loadRelateds inflates and binds each row and
 * asks the ad service for one ad, which is drawn into the ad row's holder on the UI thread when it
 * arrives.
 */
package jalberex.com.jalberex.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdLoadListener;
import com.applovin.nativeAds.AppLovinNativeAdService;
import com.applovin.sdk.AppLovinSdk;
import com.bumptech.glide.RequestManager;

import jalberex.com.jalberex.R;
import jalberex.com.jalberex.models.YouTubeVideo;
import jalberex.com.jalberex.utils.ButtonWithLoading;
import jalberex.com.jalberex.utils.patterns.Observable;
import jalberex.com.jalberex.utils.patterns.Observer;
import jalberex.com.jalberex.utils.patterns.Observers;

import java.util.List;

public class RelatedVideoAdapter implements Observable, AppLovinNativeAdLoadListener {
    private OnConvertButtonClickListener onConvertButtonClickListener;
    private AdapterView.OnItemSelectedListener onFormatSpinnerSelectedListener;
    private List<YouTubeVideo> youTubeVideos;
    private RequestManager glide;
    private LinearLayout parentLayout;
    private Handler handler;
    private Observers<Observer> observers;
    private Runnable runnable;
    private AppLovinNativeAd appLovinNativeAd;
    private AppLovinSdk appLovinSdk;
    private Activity activity;

    /**
     * The ad slot's entry is null, so getItem(1) returns null once the poller has loaded the list,
     * and loadRelateds never binds that index.
     */
    private final YouTubeVideo NATIVE_AD_DUMMY = null;
    private final int NATIVE_AD_POSITION = 1;
    /**
     * Set by loadRelateds before the ad is requested; createNativeBanner fills it and needs it
     * non-null.
     */
    private NativeAdViewHolder nativeAdViewHolder;
    private AppLovinNativeAdService nativeAdService;

    public RelatedVideoAdapter(Activity activity, RequestManager glide, LinearLayout parentLayout) {
        this.glide = glide;
        this.parentLayout = parentLayout;
        this.handler = new Handler();
        this.observers = new Observers<>();

        this.appLovinSdk = AppLovinSdk.getInstance(activity);
        this.nativeAdService = appLovinSdk.getNativeAdService();
        this.activity = activity;
        // Each run replaces the whole list, so only the final list gets the placeholder; observers
        // receive the runnable itself as the created object.
        this.runnable = new Runnable() {
            @Override
            public void run() {
                youTubeVideos = YouTubeVideo.listAll(YouTubeVideo.class);
                // With fewer than five records, tries again 500 ms later on the handler's thread.
                if (youTubeVideos.size() < 5) {
                    handler.postDelayed(this, 500);
                } else {
                    youTubeVideos.add(NATIVE_AD_POSITION, NATIVE_AD_DUMMY);
                    observers.notifyObjectCreated(runnable);
                }
            }
        };
    }

    /**
     * Hides the progress bar and fills the ad row from the loaded ad; without call-to-action text,
     * the whole row opens the click URL instead of a button.
     */
    private void createNativeBanner() {
        nativeAdViewHolder.progressBar.setVisibility(View.GONE);
        glide.load(appLovinNativeAd.getImageUrl()).into(nativeAdViewHolder.nativeCoverImage);
        nativeAdViewHolder.nativeAdTitle.setText(appLovinNativeAd.getTitle());
        nativeAdViewHolder.nativeAdText.setText(appLovinNativeAd.getDescriptionText());
        if (appLovinNativeAd.getCtaText() != null) {
            nativeAdViewHolder.nativeButtonCTA.setText(appLovinNativeAd.getCtaText());
            nativeAdViewHolder.nativeButtonCTA.setVisibility(View.VISIBLE);
            nativeAdViewHolder.nativeButtonCTA.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLovinNativeAd.getClickUrl()));
                    view.getContext().startActivity(browserIntent);
                }
            });
        } else {
            nativeAdViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLovinNativeAd.getClickUrl()));
                    view.getContext().startActivity(browserIntent);
                }
            });
        }
    }

    @Override
    public void registerObserver(Observer o) {
        observers.add(o);
        // Each registration posts the poller again, so the list is reloaded and all observers are
        // notified once more.
        handler.post(runnable);
    }

    @Override
    public void removeObserver(Observer o) {
        observers.remove(o);
    }

    @Override
    public void onNativeAdsLoaded(final List nativeAds) {
        // View changes must run on the UI thread, so the banner is filled through runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first ad is used; loadRelateds requests exactly one.
                appLovinNativeAd = (AppLovinNativeAd) nativeAds.get(0);
                createNativeBanner();
            }
        });

    }

    @Override
    public void onNativeAdsFailedToLoad(int errorCode) {
        // A failed load only logs the code, and the ad row keeps showing its progress bar.
        Log.d("applovin", "" + errorCode);
    }

    public interface OnConvertButtonClickListener {
        public void onConvertButtonClick(View v, int position, String format);
    }

    public void setOnConvertButtonClickListener(OnConvertButtonClickListener onConvertButtonClickListener) {
        this.onConvertButtonClickListener = onConvertButtonClickListener;
    }

    public void setOnFormatSpinnerSelectedListener(AdapterView.OnItemSelectedListener onFormatSpinnerSelectedListener) {
        this.onFormatSpinnerSelectedListener = onFormatSpinnerSelectedListener;
    }

    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(parentLayout.getContext());
        return new ViewHolder(inflater.inflate(R.layout.youtube_video_list_item, viewGroup, false));
    }

    /**
     * Listeners are read at bind time, so both setters must be called before loadRelateds for rows
     * to get them; the position counts the ad slot, so it indexes getItem directly.
     */
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final YouTubeVideo youTubeVideo = youTubeVideos.get(position);

        holder.title.setText(youTubeVideo.getTitle());
        holder.duration.setText(youTubeVideo.getFormatedDuration());
        if (youTubeVideo.getThumbnailUrl() != null) {
            glide.load(youTubeVideo.getThumbnailUrl()).into(holder.thumbnail);
        }

        if (onFormatSpinnerSelectedListener != null)
            holder.formatSpinner.setOnItemSelectedListener(onFormatSpinnerSelectedListener);

        if (onConvertButtonClickListener != null)
            holder.convertButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the format currently selected in this row's spinner, cast to String.
                    onConvertButtonClickListener.onConvertButtonClick(holder.convertButton, position, (String) holder.formatSpinner.getSelectedItem());
                }
            });
    }

    public int getItemCount() {
        return youTubeVideos == null ? 0 : youTubeVideos.size();
    }

    /**
     * With an empty list, reloads the records without adding the ad placeholder, so indexes then
     * do not skip the ad slot.
     */
    public YouTubeVideo getItem(int position) {
        if (this.getItemCount() == 0) {
            youTubeVideos = YouTubeVideo.listAll(YouTubeVideo.class);
        }
        return youTubeVideos.get(position);
    }

    /**
     * Rebuilds every row from scratch; before the poller has loaded the list, getItemCount is 0
     * and nothing is added. Observers get this adapter once all rows are in place.
     */
    public void loadRelateds() {
        parentLayout.removeAllViewsInLayout();
        for (int i = 0; i < getItemCount(); i++) {
            if (i == NATIVE_AD_POSITION) {
                LayoutInflater inflater = LayoutInflater.from(parentLayout.getContext());
                View view = inflater.inflate(R.layout.native_ad_item, parentLayout, false);
                nativeAdViewHolder = new NativeAdViewHolder(view);
                // Requests one ad with this adapter as the listener; the empty ad view is added
                // now and filled when onNativeAdsLoaded runs.
                nativeAdService.loadNativeAds(1, this);
                parentLayout.addView(nativeAdViewHolder.itemView);
            } else {
                ViewHolder viewHolder = onCreateViewHolder(parentLayout);
                onBindViewHolder(viewHolder, i);
                parentLayout.addView(viewHolder.itemView);
            }
        }
        observers.notifyObjectModified(this);
    }

    public class NativeAdViewHolder {
        ImageView nativeCoverImage;
        ProgressBar progressBar;
        TextView nativeAdTitle;
        TextView nativeAdText;
        Button nativeButtonCTA;
        View itemView;

        public NativeAdViewHolder(View itemView) {
            this.itemView = itemView;
            this.nativeCoverImage = (ImageView) itemView.findViewById(R.id.native_ad_cover_image);
            this.nativeAdTitle = (TextView) itemView.findViewById(R.id.native_ad_title);
            this.nativeAdText = (TextView) itemView.findViewById(R.id.native_ad_text);
            this.nativeButtonCTA = (Button) itemView.findViewById(R.id.native_ad_call_to_action);
            this.progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView duration;
        ButtonWithLoading convertButton;
        ImageView thumbnail;
        Spinner formatSpinner;
        FormatAdapter formatAdapter;

        public ViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.related_title);
            this.duration = (TextView) itemView.findViewById(R.id.related_duration);
            this.convertButton = (ButtonWithLoading) itemView.findViewById(R.id.related_convert_button);
            this.thumbnail = (ImageView) itemView.findViewById(R.id.related_thumbnail);
            this.formatSpinner = (Spinner) itemView.findViewById(R.id.related_format_spinner);

            // Each row gets its own FormatAdapter, filled from the formats array resource and
            // using the same header layout for closed and drop-down views; FormatAdapter restyles
            // each view by position.
            formatAdapter = new FormatAdapter(itemView.getContext(), R.layout.format_adapter_header_item, R.id.format_text);
            formatAdapter.setFormats(itemView.getContext().getResources().getStringArray(R.array.formats_array));
            formatAdapter.setDropDownViewResource(R.layout.format_adapter_header_item);
            formatSpinner.setAdapter(formatAdapter);
        }
    }
}
