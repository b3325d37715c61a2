/*
 * Turns what the user types into either a conversion or a search. The Convert button trims the
 * field, converts it when Utils.getYouTubeVideoId finds an id and searches otherwise. Search
 * results fill a list shown by YouTubeVideoAdapter, and each row's own Convert button goes through
 * the same convert(). convert() records the video, refreshes the related videos, logs an analytics
 * event and passes the request to RelatedsFragment, or shows a toast when offline. The format
 * spinner and every row spinner share one listener.
 */
package jalberex.com.jalberex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import jalberex.com.jalberex.JalberexApplication;
import jalberex.com.jalberex.R;
import jalberex.com.jalberex.adapters.FormatAdapter;
import jalberex.com.jalberex.adapters.YouTubeVideoAdapter;
import jalberex.com.jalberex.fragments.RelatedsFragment;
import jalberex.com.jalberex.interfaces.ServerResponseListener;
import jalberex.com.jalberex.models.YouTubeVideo;
import jalberex.com.jalberex.utils.API;
import jalberex.com.jalberex.utils.ButtonWithLoading;
import jalberex.com.jalberex.utils.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: a YouTube link is converted, other words are searched for.
 */
public class ConvertFormActivity extends FragmentActivity {
    /**
     * Ad slots go at list indices 5, 10, 15 and so on, as search() inserts them.
     */
    private static final int ADVERTISE_POSITION = 5;

    EditText linkEt;
    Spinner formatSpinner;
    ButtonWithLoading convertButton;
    RelatedsFragment relatedsFragment;
    YouTubeVideoAdapter youTubeVideoAdapter;
    /**
     * Holds YouTubeVideo rows and null ad slots; search() refills it in place and then notifies
     * the adapter it was handed to.
     */
    List<Object> searchResults = new ArrayList<>();

    final AdapterView.OnItemSelectedListener onFormatSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            ((FormatAdapter) adapterView.getAdapter()).bringToTop(position);
            // After the adapter has been reordered, the selection goes back to index 0, so the
            // spinner shows index 0 after every choice; the same listener serves the row spinners
            // in the search list.
            adapterView.setSelection(0);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert_form);
        linkEt = (EditText) findViewById(R.id.link_edit_text);
        formatSpinner = (Spinner) findViewById(R.id.format_spinner);
        convertButton = (ButtonWithLoading) findViewById(R.id.convert_button);
        relatedsFragment = (RelatedsFragment) getSupportFragmentManager().findFragmentById(R.id.relateds_fragment);

        FormatAdapter formatAdapter = new FormatAdapter(this, R.layout.format_adapter_header_item, R.id.format_text);
        formatAdapter.setFormats(getResources().getStringArray(R.array.formats_array));
        formatAdapter.setDropDownViewResource(R.layout.format_adapter_header_item);
        formatSpinner.setAdapter(formatAdapter);
        formatSpinner.setOnItemSelectedListener(onFormatSelected);

        youTubeVideoAdapter = new YouTubeVideoAdapter(this, searchResults);
        youTubeVideoAdapter.setOnFormatSpinnerSelectedListener(onFormatSelected);
        youTubeVideoAdapter.setOnConvertButtonClickListener(new YouTubeVideoAdapter.OnConvertButtonClickListener() {
            @Override
            public void onConvertButtonClick(View button, int position, String format) {
                // position indexes searchResults directly, ad slots included, so it has to be the
                // row's adapter position.
                convert(button, ((YouTubeVideo) searchResults.get(position)).getVideoId(), format);
            }
        });
        RecyclerView searchResultsRv = (RecyclerView) findViewById(R.id.search_results);
        searchResultsRv.setLayoutManager(new LinearLayoutManager(this));
        searchResultsRv.setAdapter(youTubeVideoAdapter);

        convertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = linkEt.getText().toString().trim();
                // Whitespace-only input is empty after trim(), so nothing is sent.
                if (text.isEmpty()) {
                    Toast.makeText(ConvertFormActivity.this, R.string.empty_link, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A link or a bare eleven-character id converts; anything else, such as "jazz
                // piano rock" with its spaces, is searched for.
                String videoId = Utils.getYouTubeVideoId(text);
                if (videoId != null) {
                    convert(convertButton, videoId, (String) formatSpinner.getSelectedItem());
                } else {
                    search(text);
                }
            }
        });
        findViewById(R.id.downloads_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ConvertFormActivity.this, ProgressActivity.class));
            }
        });
    }

    /**
     * Converts a video the way RelatedsFragment converts a related one.
     */
    void convert(View button, String videoId, String format) {
        // The id must be stored before loadRelateds runs, since that call reads the last converted
        // id back from the preferences; both run even when offline.
        Utils.increaseConvertions(this, videoId);
        Utils.loadRelateds(this);
        if (Utils.isInternetAvailable(this)) {
            ((JalberexApplication) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Index")
                    .setAction("Convert")
                    .setLabel(format)
                    .build());

            Map<String, String> params = new HashMap<>();
            params.put("url", "https://youtu.be/" + videoId);
            params.put("format", format.replace(" ", ""));
            relatedsFragment.setupRequest(button, params, format);
        } else {
            Toast.makeText(this, R.string.bad_internet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lists the videos whose titles hold the words, with an ad slot at every ADVERTISE_POSITION.
     */
    void search(String words) {
        // Disables the button until either callback re-enables it, so a second search cannot start
        // meanwhile.
        convertButton.setLoading(true);
        API.sendConvertRequest(this, null, API.CONVERTER_URL + "search?q=" + URLEncoder.encode(words), Request.Method.GET, new ServerResponseListener() {
            @Override
            public void responseListener(String response) {
                convertButton.setLoading(false);
                // Old results and ad slots are dropped before the new ones are added.
                searchResults.clear();
                searchResults.addAll(Arrays.asList(new Gson().fromJson(response, YouTubeVideo[].class)));
                // The bound is re-read after each insert. Five results: 5 <= 5 inserts at the end,
                // giving six rows. Four results get no ad. Ten results get slots at 5 and 10,
                // making 12 rows, with only four videos between the two slots.
                for (int i = ADVERTISE_POSITION; i <= searchResults.size(); i += ADVERTISE_POSITION) {
                    searchResults.add(i, null);
                }
                youTubeVideoAdapter.notifyDataSetChanged();
            }

            @Override
            public void errorListener(int errorCode) {
                convertButton.setLoading(false);
                // The earlier results stay listed on failure.
                Toast.makeText(ConvertFormActivity.this, R.string.http_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
