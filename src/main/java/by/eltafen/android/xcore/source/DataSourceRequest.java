package by.eltafen.android.xcore.source;

/**
 * What a data source is asked for: a url naming the data.
 */
public class DataSourceRequest {

    private final String uri;

    public DataSourceRequest(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
