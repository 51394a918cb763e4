/*
 * A Session built from three cookie values: the session and segment tokens given to the
 * constructor, and an auth token set later through setVtexToken. getQueryHeaderValue joins all
 * three into one Cookie header, so setVtexToken has to be called before the header is built or
 * isValid is called. The sales channel is read from the segment token, which is Base64-decoded
 * JSON, parsed once and then cached. hasValidUser and isValid read JWT data through JwtDecoder.
 */
package com.dalnetia.vtex.models;

import app.api.AppUtils;
import jwt.JwtDecoder;

import com.google.android.gms.common.util.Base64Utils;
import com.google.gson.Gson;


public class ClusterVtexSession extends Session {

    private static final String JWT_EMPTY_PAYLOAD_AND_SIGNATURE = ".e30.";
    private static final String JWT_HEADER_PRICE_TABLES_KEY = "priceTables";

    private final String sessionToken;
    private final String segmentToken;

    private String vtexToken;

    private Segment decodedSegment;

    public ClusterVtexSession(String sessionToken, String segmentToken) {
        this.sessionToken = sessionToken;
        this.segmentToken = segmentToken;
    }

    @Override
    public String getQueryHeaderValue() {
        return "VtexIdclientAutCookie_mercaldas=" + vtexToken +
                ";vtex_segment=" + this.segmentToken +
                ";vtex_session=" + this.sessionToken;
    }

    @Override
    public String getQueryHeaderName() {
        return "Cookie";
    }

    @Override
    public String getSalesChannel() {
        if (decodedSegment == null) {
            decodedSegment = Segment.decode(this.segmentToken);
        }
        return decodedSegment.channel;
    }

    @Override
    public boolean hasValidUser() {
        // The segment token is given a fixed suffix so that JwtDecoder can read it as a token
        // header. The user counts as valid when that header holds a non-blank "priceTables"
        // string.
        JwtDecoder jwtDecoder = new JwtDecoder(this.segmentToken + JWT_EMPTY_PAYLOAD_AND_SIGNATURE);
        Object priceTablesObject = jwtDecoder.getHeader().get(JWT_HEADER_PRICE_TABLES_KEY);

        return !AppUtils.isBlank((String) priceTablesObject);
    }

    @Override
    public boolean isValid() {
        return !new JwtDecoder(vtexToken).isExpired(0L);
    }

    public void setVtexToken(String vtexToken) {
        this.vtexToken = vtexToken;
    }

    static class Segment {
        /**
         * Starts empty, so a blank token yields an empty channel. Gson overwrites it only when the
         * JSON has a "channel" key.
         */
        String channel = "";

        static Segment decode(String token) {
            return AppUtils.isBlank(token) ?
                    new Segment() :
                    new Gson().fromJson(new String(Base64Utils.decode(token)), Segment.class);
        }
    }
}
