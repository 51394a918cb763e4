/*
 * Holds a process-wide list of cart types and assigns one to each SKU, caching the choice on the
 * SKU itself. setCartTypes must run first: it builds each type's conditions and remembers the food
 * type, which is the fallback when no type matches.
 */
package app.api;

import com.dalnetia.vtex.models.CartType;
import com.dalnetia.vtex.models.Sku;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CartTypeManager {
    private static CartTypeManager instance;
    private CartType foodCartType;
    private final List<CartType> cartTypes = new ArrayList<CartType>();

    public static CartTypeManager getInstance(){
        if(instance == null) instance = new CartTypeManager();
        return instance;
    }

    public void clear(){
        cartTypes.clear();
    }

    public CartType getCartType(Sku sku){
        return resolveCartType(sku, true);
    }

    /**
     * Keeps any type already set on the SKU; otherwise walks the SKU's category ids from last to
     * first and, for each id, the types in list order, taking the first compatible pair. Example:
     * categories [A, B] and types [T1, T2] test B with T1, B with T2, then A with T1.
     */
    public CartType resolveCartType(Sku sku, boolean shouldLog){
        CartType cartType = sku.getCartType();
        List<String> categoryIds = new ArrayList<String>(sku.getCategoryIds());
        Collections.reverse(categoryIds);
        for(int i = 0; i < categoryIds.size() && cartType == null; i++){
            String categoryId = categoryIds.get(i);
            for(int j = 0; j < cartTypes.size() && cartType == null; j++){
                CartType ct = cartTypes.get(j);
                if(ct.isCompatibleWith(sku, categoryId)) cartType = ct;
            }
        }
        if(cartType == null) cartType = foodCartType;
        sku.setCartType(cartType);
        if(cartType != null && shouldLog){
            Log.logTagged("CartType", "SKU-ID ["+sku.getId()+"] SKU-NAME ["+sku.getName()+"] TYPE ["+cartType.getName()+"].");
        }
        return cartType;
    }

    public CartType getFoodCartType(){
        return foodCartType;
    }

    public void setCartTypes(List<CartType> cartTypes){
        clear();
        if(cartTypes != null) this.cartTypes.addAll(cartTypes);
        for(CartType cartType : this.cartTypes){
            cartType.buildConditions();
            if(cartType.isFood()){
                foodCartType = cartType;
            }
        }
    }

}
