package com.dalnetia.vtex.currency;

import app.contracts.ValueRunner;
import app.store.StoreConfig;

import com.dalnetia.vtex.CustomApplication;
import com.dalnetia.vtex.models.Store;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts dollar prices with the dollar quote of the selected store (its "currency" setting): a
 * quote object, or a list of them of which the one with the latest date is used. The price is
 * multiplied by the quote's rate and formatted by the store config. Without a usable quote the
 * price is formatted as it is, as when no converter is set.
 */
public class DollarConverter implements CurrencyConverter {

    private static final long serialVersionUID = 1L;

    @Override
    public void convertCurrency(double price, String from, String to, ValueRunner<String> runner) {
        double rate = findRate(from, to);
        double converted = rate > 0 ? price * rate : price;
        runner.run(StoreConfig.getComponent().formatPrice(converted));
    }

    /**
     * The rate of the latest quote, or 0 when there is none.
     */
    private static double findRate(String dateKey, String rateKey) {
        CustomApplication application = CustomApplication.getInstance();
        Store store = application != null ? Store.restore(application.getApplicationContext()) : null;
        String quotes = store != null ? store.getCurrency() : null;
        String trimmed = quotes != null ? quotes.trim() : "";

        if (trimmed.isEmpty()) {
            return 0;
        }

        try {
            JSONObject quote = null;
            if (trimmed.startsWith("[")) {
                JSONArray array = new JSONArray(quotes);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject candidate = array.optJSONObject(i);
                    if (candidate != null && (quote == null
                            || candidate.optString(dateKey).compareTo(quote.optString(dateKey)) > 0)) {
                        quote = candidate;
                    }
                }
            } else if (trimmed.startsWith("{")) {
                quote = new JSONObject(quotes);
            }
            return quote != null ? quote.optDouble(rateKey, 0) : 0;
        } catch (JSONException e) {
            return 0;
        }
    }
}
