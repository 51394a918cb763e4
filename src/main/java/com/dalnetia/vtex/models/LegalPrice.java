package com.dalnetia.vtex.models;

/**
 * The unit a SKU's legal price is shown in, and how many of the SKU's units make one of it.
 */
public class LegalPrice {
    public final String unit;
    public final double multiplier;

    public LegalPrice(String unit, double multiplier) {
        this.unit = unit;
        this.multiplier = multiplier;
    }
}
