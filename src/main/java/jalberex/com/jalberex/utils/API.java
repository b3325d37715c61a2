package jalberex.com.jalberex.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import jalberex.com.jalberex.interfaces.ServerResponseListener;

import java.util.Map;

/**
 * Talks to the converter server.
 */
public class API {
    public static final String PREFERENCE_FILE_NAME = "jalberex_preferences";
    public static final String CONVERTER_URL = "https://api.converter.example/api/";

    private static RequestQueue requestQueue;
    private static Context queueContext;

    /**
     * Sends params form-encoded with the given Volley Request.Method. The body reaches
     * responseListener on the main thread; a failure reaches errorListener with its HTTP status,
     * or -1 when there was no answer.
     */
    public static void sendConvertRequest(Context context, final Map<String, String> params, String url, int method, final ServerResponseListener listener) {
        if (queueContext != context.getApplicationContext()) {
            queueContext = context.getApplicationContext();
            requestQueue = Volley.newRequestQueue(queueContext);
        }
        requestQueue.add(new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.responseListener(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.errorListener(error.networkResponse != null ? error.networkResponse.statusCode : -1);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
    }
}
