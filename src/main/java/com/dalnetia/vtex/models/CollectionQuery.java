package com.dalnetia.vtex.models;

/**
 * A home collection: its title and the search link it opens.
 */
public class CollectionQuery {
    public String name;
    public String link;
}
