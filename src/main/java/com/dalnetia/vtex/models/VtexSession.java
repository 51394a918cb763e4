package com.dalnetia.vtex.models;

import app.api.AppUtils;

/**
 * Guest session created for the selected store's location. It is sent as the vtex_segment and
 * vtex_session cookies, and is valid while it has a session token. The sales channel is read from
 * the Base64 JSON segment token.
 */
public class VtexSession extends Session {

    private String sessionToken;
    private String segmentToken;

    private transient ClusterVtexSession.Segment decodedSegment;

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
    public String getSalesChannel() {
        if (decodedSegment == null) {
            decodedSegment = ClusterVtexSession.Segment.decode(this.segmentToken);
        }
        return decodedSegment.channel;
    }

    @Override
    public boolean isValid() {
        return !AppUtils.isBlank(sessionToken);
    }
}
