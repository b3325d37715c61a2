/*
 * Shows a list of related videos under a title and lets the user convert one of them. On each
 * start it checks the preferences for a last converted video ID. If one is stored, it builds a
 * RelatedVideoAdapter over the layout's LinearLayout and registers itself as observer. When the
 * adapter reports objectCreated, the title is shown and the related videos are loaded. A convert
 * click records the conversion, sends an analytics event and posts a convert request, and the
 * reply opens ProgressActivity with the returned status and download links.
 */
package jalberex.com.jalberex.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import jalberex.com.jalberex.JalberexApplication;
import jalberex.com.jalberex.R;
import jalberex.com.jalberex.activities.ConvertFormActivity;
import jalberex.com.jalberex.activities.ProgressActivity;
import jalberex.com.jalberex.adapters.FormatAdapter;
import jalberex.com.jalberex.adapters.RelatedVideoAdapter;
import jalberex.com.jalberex.interfaces.ServerResponseListener;
import jalberex.com.jalberex.models.ServerResponse;
import jalberex.com.jalberex.utils.API;
import jalberex.com.jalberex.utils.ButtonWithLoading;
import jalberex.com.jalberex.utils.Utils;
import jalberex.com.jalberex.utils.patterns.Observer;

import java.util.HashMap;
import java.util.Map;

public class RelatedsFragment extends Fragment implements Observer {
    RelatedVideoAdapter relatedVideoAdapter;
    LinearLayout relatedsLl;
    TextView title;
    Tracker tracker;
    /**
     * The analytics category is "Index" when hosted by ConvertFormActivity and "Download" under
     * any other activity.
     */
    String category;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host application must be a JalberexApplication, or this cast fails.
        tracker = ((JalberexApplication) getActivity().getApplication()).getDefaultTracker();

        if (getActivity() instanceof ConvertFormActivity) {
            category = "Index";
        } else {
            category = "Download";
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.related_list_fragment, container, false);
        title = (TextView) rootView.findViewById(R.id.relateds_fragment_title);
        relatedsLl = (LinearLayout) rootView.findViewById(R.id.related_list);
        Utils.hideKeyboard(getContext());
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // An empty default means no conversion has been stored yet. In that case no adapter is
        // created, and relatedVideoAdapter stays null unless an earlier start set it.
        if (!getActivity().getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).getString("LAST_CONVERTION_VIDEO_ID", "").equals("")) {
            relatedVideoAdapter = new RelatedVideoAdapter(getActivity(), Glide.with(getActivity()), relatedsLl);
            relatedVideoAdapter.registerObserver(this);
            setListeners();
        }

    }

    private void setListeners() {
        relatedVideoAdapter.setOnConvertButtonClickListener(new RelatedVideoAdapter.OnConvertButtonClickListener() {
            @Override
            public void onConvertButtonClick(final View itemView, int position, final String format) {

                // If the adapter holds no items, the request is not built and the HTTP error
                // message is shown instead.
                if (relatedVideoAdapter.getItemCount() > 0) {
                    // The conversion is counted under the extracted ID, and the related videos are
                    // reloaded before the connectivity check, so both happen even offline.
                    String videoId = Utils.getYouTubeVideoId(relatedVideoAdapter.getItem(position).getVideoId());
                    Utils.increaseConvertions(getContext(), videoId);
                    Utils.loadRelateds(getContext());
                    if (Utils.isInternetAvailable(getContext())) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory(category)
                                .setAction("Related Convert")
                                .setLabel(format)
                                .build());

                        Map<String, String> params = new HashMap<>();
                        // The request URL uses the raw video ID from the adapter, not the
                        // extracted one used for counting.
                        params.put("url", "https://youtu.be/" + relatedVideoAdapter.getItem(position).getVideoId());
                        // Spaces are stripped from the format label, so "A B" is sent as "AB".
                        params.put("format", format.replace(" ", ""));

                        setupRequest(itemView, params, format);
                    } else {
                        Toast.makeText(getContext(), R.string.bad_internet, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.http_error, Toast.LENGTH_SHORT).show();
                }
            }
        });

        relatedVideoAdapter.setOnFormatSpinnerSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                ((FormatAdapter) adapterView.getAdapter()).bringToTop(position);
                adapterView.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * The button must be a ButtonWithLoading. It shows loading for the whole request and is turned
     * back off on both the success path and the error path.
     */
    public void setupRequest(final View buttonView, Map<String, String> params, final String format) {
        ((ButtonWithLoading) buttonView).setLoading(true);
        API.sendConvertRequest(getContext(), params, API.CONVERTER_URL + "convert", Request.Method.POST, new ServerResponseListener() {
            @Override
            public void responseListener(String response) {
                // The screen may be gone by the time the answer arrives.
                if (!isAdded()) {
                    return;
                }
                Gson gson = new Gson();
                ServerResponse serverResponse = gson.fromJson(response, ServerResponse.class);
                // The progress state is reset before launching, so ProgressActivity starts on the
                // new job's data.
                ProgressActivity.ProgressState.resetState();
                Intent intent = new Intent(getContext(), ProgressActivity.class);
                intent.putExtra("STATUS_LINK", serverResponse.getStatusId());
                intent.putExtra("DOWNLOAD_LINK", serverResponse.getDirectUrl());
                intent.putExtra("TITLE", serverResponse.getTitle());
                // The format is passed in lower case, unlike the request parameter, which keeps
                // its original case without spaces.
                intent.putExtra("FORMAT", format.toLowerCase());
                startActivity(intent);
                ((ButtonWithLoading) buttonView).setLoading(false);
            }

            @Override
            public void errorListener(int errorCode) {
                ((ButtonWithLoading) buttonView).setLoading(false);
            }
        });
    }

    /**
     * The adapter calls this once it is ready, and only then is the title made visible and loading
     * of related videos started.
     */
    @Override
    public void objectCreated(Object object) {
        title.setVisibility(View.VISIBLE);
        relatedVideoAdapter.loadRelateds();
    }

    /**
     * Modify and delete notifications have no effect on this screen.
     */
    @Override
    public void objectModified(Object object) {

    }

    @Override
    public void objectDeleted(Object object) {

    }
}
