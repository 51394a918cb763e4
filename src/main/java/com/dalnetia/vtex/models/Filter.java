package com.dalnetia.vtex.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter group from the facets reply: its name, the display texts of its values and, in the
 * same order, the facet links that apply them. Values of a group that can combine may be selected
 * together with others.
 */
public class Filter {

    public String name;
    public String type;
    public List<String> texts;
    public boolean canCombine;
    private List<String> links;

    public Filter(String name, String type, ArrayList<String> links, ArrayList<String> texts,
                  boolean canCombine) {
        this.name = name;
        this.type = type;
        this.links = links;
        this.texts = texts;
        this.canCombine = canCombine;
    }

    /**
     * The facet link of the value at this position.
     */
    public String getValue(int position) {
        return links.get(position);
    }

    public int getValuesCount() {
        return links.size();
    }
}
