/*
 * Feeds a RecyclerView from one mixed list: ad rows sit at positions 5, 10, 15 and so on, and
 * every other position shows a video with title, duration, thumbnail, format spinner and convert
 * button. Listeners given through the setters are attached when a video row is bound. A convert
 * click reports the button, the bound position and the spinner's selected format. Binding an ad
 * row asks the AppLovin native ad service for one ad, and that row's holder is itself the load
 * listener that fills its views on the UI thread.
 */
package jalberex.com.jalberex.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdLoadListener;
import com.applovin.sdk.AppLovinSdk;
import com.bumptech.glide.Glide;

import jalberex.com.jalberex.R;
import jalberex.com.jalberex.models.YouTubeVideo;
import jalberex.com.jalberex.utils.ButtonWithLoading;

import java.util.ArrayList;
import java.util.List;

public class YouTubeVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int YOUTUBE_VIDEO = 0;
    private static final int ADVERTISE = 1;
    /**
     * Every multiple of this position except 0 becomes an ad row. Those rows still count toward
     * getItemCount, so the list needs a slot for them, and their list entries are never read.
     */
    private static final int ADVERTISE_POSITION = 5;


    private List<Object> itemList;
    private Context context;
    private OnConvertButtonClickListener onConvertButtonClickListener;
    private AdapterView.OnItemSelectedListener onFormatSpinnerSelectedListener;
    private AppLovinSdk appLovinSdk;


    public YouTubeVideoAdapter(Context context, List<Object> itemList) {
        this.context = context;
        // A null list becomes an empty one, so getItemCount returns 0 instead of throwing.
        if (itemList != null) {
            this.itemList = itemList;
        } else {
            this.itemList = new ArrayList<>();
        }
        appLovinSdk = AppLovinSdk.getInstance(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gives YOUTUBE_VIDEO, 5 gives ADVERTISE and 7 gives YOUTUBE_VIDEO, because 7 %
        // 5 is 2.
        return (position != 0 && position % ADVERTISE_POSITION == 0) ? ADVERTISE :  YOUTUBE_VIDEO;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if(viewType == ADVERTISE) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.native_ad_item, parent, false);
            holder = new AdvertiseHolder(view);
        }else{
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.youtube_video_list_item, parent, false);
            holder = new ViewHolder(view);
        }
        return holder;
    }

    /**
     * Set this before rows are bound. It is read only in onBindViewHolder, so rows that are
     * already on screen pick it up on their next bind.
     */
    public void setOnConvertButtonClickListener(OnConvertButtonClickListener onConvertButtonClickListener) {
        this.onConvertButtonClickListener = onConvertButtonClickListener;
    }

    public void setOnFormatSpinnerSelectedListener(AdapterView.OnItemSelectedListener onFormatSpinnerSelectedListener) {
        this.onFormatSpinnerSelectedListener = onFormatSpinnerSelectedListener;
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Each non-ad position must hold a YouTubeVideo, because the entry is cast without a
        // check.
        if(getItemViewType(position) == YOUTUBE_VIDEO) {
            final YouTubeVideo youTubeVideo = (YouTubeVideo) itemList.get(position);

            final ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.title.setText(youTubeVideo.getTitle());

            // An empty formatted duration hides the label. The value must not be null, because
            // equals is called on it.
            if (!youTubeVideo.getFormatedDuration().equals("")) {
                viewHolder.duration.setText(youTubeVideo.getFormatedDuration());
                viewHolder.duration.setVisibility(View.VISIBLE);
            } else {
                viewHolder.duration.setVisibility(View.GONE);
            }

            if (youTubeVideo.getThumbnailUrl() != null) {
                Glide.with(context)
                        .load(youTubeVideo.getThumbnailUrl())
                        .into(viewHolder.thumbnail);
            } else {
                // With no URL the view is cleared, so a recycled row does not keep the previous
                // video's image.
                Glide.clear(viewHolder.thumbnail);
            }

            // If no listener is set, nothing is attached here, and a recycled holder keeps
            // whatever it was given before.
            if (onFormatSpinnerSelectedListener != null) {
                viewHolder.formatSpinner.setOnItemSelectedListener(onFormatSpinnerSelectedListener);
            }

            if (onConvertButtonClickListener != null) {
                viewHolder.convertButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position captured when the row was bound is passed along. The
                        // spinner's selected item is cast to String, so the format adapter must
                        // hold strings.
                        onConvertButtonClickListener.onConvertButtonClick(viewHolder.convertButton, position, (String) viewHolder.formatSpinner.getSelectedItem());
                    }
                });
            }
        }else if(getItemViewType(position) == ADVERTISE) {
            // Every bind of an ad row, including a rebind after scrolling, requests one new ad.
            // The holder receives the result through its listener methods.
            appLovinSdk.getNativeAdService().loadNativeAds(1, (AdvertiseHolder) holder);
        }

    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Holds the video row views. Each holder builds its own FormatAdapter from the formats array
     * and uses the same header layout for the drop-down.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView duration;
        ButtonWithLoading convertButton;
        ImageView thumbnail;
        Spinner formatSpinner;
        FormatAdapter formatAdapter;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.related_title);
            duration = (TextView) itemView.findViewById(R.id.related_duration);
            convertButton = (ButtonWithLoading) itemView.findViewById(R.id.related_convert_button);
            thumbnail = (ImageView) itemView.findViewById(R.id.related_thumbnail);
            formatSpinner = (Spinner) itemView.findViewById(R.id.related_format_spinner);
            formatAdapter = new FormatAdapter(context, R.layout.format_adapter_header_item, R.id.format_text);
            formatAdapter.setFormats(context.getResources().getStringArray(R.array.formats_array));
            formatAdapter.setDropDownViewResource(R.layout.format_adapter_header_item);
            formatSpinner.setAdapter(formatAdapter);
        }
    }


    /**
     * Holds an ad row's views. The progress bar stays visible until an ad arrives and
     * createNativeBanner hides it.
     */
    public class AdvertiseHolder extends RecyclerView.ViewHolder implements AppLovinNativeAdLoadListener {

        ImageView nativeCoverImage;
        TextView nativeAdTitle;
        TextView nativeAdText;
        Button nativeButtonCTA;
        AppLovinNativeAd appLovinNativeAd;
        ProgressBar progressBar;
        View itemView;


        public AdvertiseHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            nativeCoverImage = (ImageView) itemView.findViewById(R.id.native_ad_cover_image);
            nativeAdTitle = (TextView) itemView.findViewById(R.id.native_ad_title);
            nativeAdText = (TextView) itemView.findViewById(R.id.native_ad_text);
            nativeButtonCTA = (Button) itemView.findViewById(R.id.native_ad_call_to_action);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        }

        /**
         * The callback may arrive off the main thread, so view work is posted to the UI thread,
         * which requires context to be an Activity. Only the first ad is used, matching the single
         * ad requested in onBindViewHolder.
         */
        @Override
        public void onNativeAdsLoaded(final List nativeAds) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    appLovinNativeAd = (AppLovinNativeAd) nativeAds.get(0);
                    createNativeBanner();
                }
            });

        }

        @Override
        public void onNativeAdsFailedToLoad(int errorCode) {
            // A failure is only logged. The row keeps its progress bar and shows no ad content.
            Log.d("applovin", "" + errorCode);
        }

        /**
         * Fills the row from the loaded ad. When the ad has call-to-action text, only the button
         * opens the click URL; otherwise a tap anywhere on the row opens it.
         */
        private void createNativeBanner() {
            progressBar.setVisibility(View.GONE);
            Glide.with(context).load(appLovinNativeAd.getImageUrl()).into(nativeCoverImage);
            nativeAdTitle.setText(appLovinNativeAd.getTitle());
            nativeAdText.setText(appLovinNativeAd.getDescriptionText());
            if( appLovinNativeAd.getCtaText() != null){
                nativeButtonCTA.setText(appLovinNativeAd.getCtaText());
                nativeButtonCTA.setVisibility(View.VISIBLE);
                nativeButtonCTA.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLovinNativeAd.getClickUrl()));
                        v.getContext().startActivity(intent);
                    }
                });
            }else{
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLovinNativeAd.getClickUrl()));
                        v.getContext().startActivity(intent);
                    }
                });
            }
        }


    }

    /**
     * The format is the spinner's selected string at the moment of the click.
     */
    public interface OnConvertButtonClickListener {
        void onConvertButtonClick(View convertButton, int position, String format);
    }
}
