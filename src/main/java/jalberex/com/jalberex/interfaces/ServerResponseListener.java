package jalberex.com.jalberex.interfaces;

/**
 * Receives a request's answer on the main thread: its body, or the HTTP status of a failure.
 */
public interface ServerResponseListener {
    void responseListener(String response);

    void errorListener(int errorCode);
}
