/*
 * Caches a list of colors with an expiry time and attaches the matching color to products by the
 * product's "Color" specification.
 */
package app.api;

import com.dalnetia.vtex.models.Color;
import com.dalnetia.vtex.models.Product;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ColorManager {
    private static ColorManager instance;
    private Long expirationTime;
    private final List<Color> colors = new ArrayList<Color>();

    private ColorManager(){
    }

    public static ColorManager getInstance(){
        if(instance == null) instance = new ColorManager();
        return instance;
    }

    public void clear(){
        colors.clear();
    }

    public void applyColor(Product product){
        Color color = null;
        String colorName = product.getSpecifications().get("Color");
        // Matching only happens after setColors has set an expiry that is still in the future and
        // the product names a color; otherwise the product's color is left untouched.
        if(expirationTime != null && new Date().getTime() < expirationTime && !AppUtils.isBlank(colorName)){
            for(int i = 0; i < colors.size() && color == null; i++){
                Color c = colors.get(i);
                // The first exact, case-sensitive name match wins.
                if(colorName.equals(c.name)) color = c;
            }
            if(color != null) product.setColor(color);
        }
    }

    public void setColors(List<Color> colors, long expirationTime){
        this.expirationTime = expirationTime;
        this.colors.clear();
        if(colors != null) this.colors.addAll(colors);
    }

}
