package com.dalnetia.vtex.models;

import java.io.Serializable;

/**
 * A product colour from the colours file, matched by name against a product's "Color"
 * specification.
 */
public class Color implements Serializable {
    public String name;
}
