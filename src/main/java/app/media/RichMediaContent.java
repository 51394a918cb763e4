package app.media;

import org.json.JSONException;
import org.json.JSONObject;

import exceptions.RichMediaParseException;

/**
 * The page an in-app message shows: a remote URL, or one read from a rich-media JSON string
 * carrying it under "url".
 */
public class RichMediaContent {

    private final String url;

    public RichMediaContent(String url) {
        this.url = url;
    }

    public static RichMediaContent parse(String richMedia) throws RichMediaParseException {
        try {
            return new RichMediaContent(new JSONObject(richMedia).getString("url"));
        } catch (JSONException e) {
            throw new RichMediaParseException("Invalid rich media: " + richMedia, e);
        }
    }

    public String getUrl() {
        return url;
    }

}
