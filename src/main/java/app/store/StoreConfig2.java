/*
 * Fills StoreConfig with one store's settings: a Spanish (Colombia) locale, a DollarConverter,
 * page and column sizes, query params, filter names and a set of enabled flags. Both constructors
 * build two currency formats from the locale, and formatCurrency picks between them. The formats
 * are static, so they are shared by all instances and replaced by each construction;
 * formatCurrency on any instance uses the locale of the most recently built one. Parcel
 * restoration goes through CREATOR and the protected constructor.
 */
package app.store;

import app.api.AppUtils;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalnetia.vtex.currency.DollarConverter;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class StoreConfig2 extends StoreConfig {

    /**
     * Rebuilds instances through the Parcel constructor, which lets the superclass read its fields
     * before the formats are rebuilt.
     */
    public static final Parcelable.Creator<StoreConfig2> CREATOR = new Parcelable.Creator<StoreConfig2>() {
        @Override
        public StoreConfig2 createFromParcel(Parcel parcel) {
            return new StoreConfig2(parcel);
        }

        @Override
        public StoreConfig2[] newArray(int i) {
            return new StoreConfig2[i];
        }
    };

    /**
     * Static and shared across instances; each constructor overwrites both.
     */
    private static NumberFormat integerFormat;
    private static NumberFormat decimalFormat;

    public StoreConfig2() {
        setLocale(new Locale("es", "CO"));
        setCurrencyConverter(new DollarConverter());
        integerFormat = DecimalFormat.getCurrencyInstance(getLocale());
        // No decimal places shown; fractions are rounded with the format's default mode.
        integerFormat.setMaximumFractionDigits(0);
        decimalFormat = DecimalFormat.getCurrencyInstance(getLocale());
        decimalFormat.setMinimumFractionDigits(2);
        // At least two decimals, rounded toward positive infinity at the last shown digit rather
        // than to nearest.
        decimalFormat.setRoundingMode(RoundingMode.CEILING);
        setSearchRadius(1.0);
        setColumnCount(1);
        setPageSize(5L);
        setName("https://www.examplestore.example/institucional/contacto");
        setCategory("https://www.examplestore.example/institucional/terminos-del-portal");
        setPostalCode(null);
        setQueryParams("app=1");
        setCurrencyFrom("fecha");
        setCurrencyTo("cotizacion");
        addFilterName("esBebida");
        addFilterName("esPesable");
        setCacheFlag(true);
        setCheckoutOpen(true);
        setDefaultMode(true);
        setInstallmentFlag(true);
        setPriceCached(true);
        setSyncEnabled(true);
        setSkipVerify(true);
        setBetaFlag(true);
        setCartFlag(true);
        setCouponVisible(true);
    }

    /**
     * Restores state through super, then rebuilds both formats from the restored locale;
     * setLargeText(true) is set only on this path, not in the no-argument constructor.
     */
    protected StoreConfig2(Parcel in) {
        super(in);
        integerFormat = DecimalFormat.getCurrencyInstance(getLocale());
        integerFormat.setMaximumFractionDigits(0);
        decimalFormat = DecimalFormat.getCurrencyInstance(getLocale());
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setRoundingMode(RoundingMode.CEILING);
        setLargeText(true);
    }

    /**
     * Returns a new map on each call holding one store-name header, so callers may modify it.
     */
    public HashMap<String, String> getRequestHeaders() {
        final HashMap<String, String> names = new HashMap<>();
        names.put("Janis-Storename", "examplestore");
        return names;
    }

    @Override
    public String getEnvironment() {
        return "examplestoreDev";
    }

    public boolean usesOtherCurrency(JSONObject product) {
        // Reads the product's "Precio Dolar" field through AppUtils.optAffirmative.
        return AppUtils.optAffirmative(product, "Precio Dolar");
    }

    @Override
    public String formatCurrency(double value, boolean withDecimals) {
        // withDecimals selects the two-decimal, round-up format; otherwise the whole-number format
        // is used.
        return (withDecimals ? decimalFormat : integerFormat).format(value);
    }

}
