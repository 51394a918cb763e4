/*
 * Abstract base for a session that exposes a query header name and value, both supplied by
 * subclasses. The header value is split on semicolons into cookie strings, and the validity checks
 * default to true.
 */
package com.dalnetia.vtex.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class Session {
    Session(){}

    public boolean isValid(){
        return true;
    }

    public boolean hasValidUser(){
        return true;
    }

    public abstract String getQueryHeaderName();
    public abstract String getQueryHeaderValue();

    public String getSalesChannel(){
        return "";
    }

    /** The query header's cookies, one "name=value" each. */
    public List<String> getValuesAsWebViewCookies() {
        return new ArrayList<>(Arrays.asList(getQueryHeaderValue().split(";")));
    }
}
