package com.dalnetia.vtex.models;

import app.api.AppUtils;

import com.google.android.gms.common.util.Base64Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Guest session created for the selected store's location. It is sent as the vtex_segment and
 * vtex_session cookies, and is valid while it has a session token. The sales channel is read from
 * the Base64 JSON segment token.
 */
public class VtexSession extends Session {

    private static final String COOKIES_SEPARATOR = ";";

    private String sessionToken;
    private String segmentToken;

    private transient Segment decodedSegment;

    VtexSession() {
    }

    @Override
    public String getQueryHeaderName() {
        return "Cookie";
    }

    @Override
    public String getQueryHeaderValue() {
        return "vtex_segment=" + this.segmentToken +
                ";vtex_session=" + this.sessionToken;
    }

    @Override
    public List<String> getValuesAsWebViewCookies() {
        String[] tokens = getQueryHeaderValue().split(COOKIES_SEPARATOR);
        return new ArrayList<>(Arrays.asList(tokens));
    }

    @Override
    public String getSalesChannel() {
        if (decodedSegment == null) {
            decodedSegment = Segment.decode(this.segmentToken);
        }
        return decodedSegment.channel;
    }

    @Override
    public boolean isValid() {
        return !AppUtils.isBlank(sessionToken);
    }

    private static class Segment {
        String channel = "";

        static Segment decode(String token) {
            return AppUtils.isBlank(token) ?
                    new Segment() :
                    new Gson().fromJson(new String(Base64Utils.decode(token)), Segment.class);
        }
    }
}
