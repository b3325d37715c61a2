package jalberex.com.jalberex.models;

/**
 * The converter's answer to a conversion request, read by Gson.
 */
public class ServerResponse {
    private String statusId;
    private String directUrl;
    private String title;

    public String getStatusId() {
        return statusId;
    }

    public String getDirectUrl() {
        return directUrl;
    }

    public String getTitle() {
        return title;
    }
}
