package com.dalnetia.vtex.models;

import java.util.List;

/**
 * Base for session kinds; validity defaults to true and sales channel to empty unless a subclass
 * overrides.
 */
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

    public abstract List<String> getValuesAsWebViewCookies();
}
