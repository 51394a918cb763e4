package com.dalnetia.vtex.currency;

import app.contracts.ValueRunner;

import java.io.Serializable;

/**
 * Turns a price given in another currency into the store's currency and hands the formatted text
 * to the runner. from and to name the quote's date and rate fields.
 */
public interface CurrencyConverter extends Serializable {
    void convertCurrency(double price, String from, String to, ValueRunner<String> runner);
}
