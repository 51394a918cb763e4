package app.config;

/**
 * Where the device API is reached: the base URL that request endpoints are appended to.
 */
public class AppConfiguration {

    private final String host;

    public AppConfiguration(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

}
