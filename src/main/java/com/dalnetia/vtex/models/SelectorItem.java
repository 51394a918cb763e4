package com.dalnetia.vtex.models;

/**
 * An option of a selector list (a sort order or a variation): its label, its value and whether it
 * is the selected one.
 */
public class SelectorItem {
    public final String name;
    public final String value;
    public boolean enabled;

    public SelectorItem(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
