/*
 * Holds the current promotions under one shared expiry time and attaches the matching ones to a
 * product's main SKU or to a single SKU. Promotions are loaded by setPromotions. Until then, and
 * once the expiry passes, both apply methods leave SKUs untouched.
 */
package app.api;

import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Product;
import com.dalnetia.vtex.models.Promotion;
import com.dalnetia.vtex.models.Sku;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PromotionCache {
   private static PromotionCache instance;
   /**
    * Epoch milliseconds; null until setPromotions runs.
    */
   private Long expiryTime;
   private final List<Promotion> promotions = new ArrayList<>();

   private PromotionCache() {
   }

   public static PromotionCache getInstance() {
      if (instance == null) {
         instance = new PromotionCache();
      }

      return instance;
   }

   public void clearPromotions() {
      this.promotions.clear();
   }

   public void applyPromotions(Product product) {
      // Matching runs only before expiry. An expired cache also skips clearPromotions, so SKUs
      // keep whatever promotions they already carry.
      if (this.expiryTime != null && (new Date()).getTime() < this.expiryTime) {
         Sku mainSku = product.getMainSku();
         mainSku.clearPromotions();

         for (Promotion promotion : this.promotions) {
            // A promotion applies when it covers the cart store's sales channel and excludes
            // neither the SKU, its prefixes nor the product's categories. It must also include the
            // product or SKU by reference id, category, brand id, SKU, hasSkuGroup2 or prefix.
            if (promotion.hasSalesChannel(Cart.getInstance().getStore().getSalesChannel()) && !promotion.hasExcludedSku(mainSku.getRefId()) && !promotion.hasExcludedCategory(product.getCategoriesId()) && !mainSku.hasPrefix(promotion.getExcludedSkuPrefixes()) && (promotion.hasProductRefId(product.getRefId()) || promotion.hasProductRefId(mainSku.getRefId()) || promotion.hasCategory(product.getCategoriesId()) || promotion.hasBrand(mainSku.getBrandId()) || promotion.hasSku(mainSku.getRefId()) || promotion.hasSkuGroup2(mainSku.getRefId()) || mainSku.hasPrefix(promotion.getSkuPrefixes()))) {
               mainSku.addPromotion(promotion, this.expiryTime);
            }
         }
      }

   }

   public void applyPromotions(Sku sku) {
      if (this.expiryTime != null && (new Date()).getTime() < this.expiryTime) {
         sku.clearPromotions();

         for (Promotion promotion : this.promotions) {
            // Same rule as the product form, but without the category checks, and the brand is
            // matched through sku.getBrand() instead of a brand id.
            if (promotion.hasSalesChannel(Cart.getInstance().getStore().getSalesChannel()) && !promotion.hasExcludedSku(sku.getRefId()) && !sku.hasPrefix(promotion.getExcludedSkuPrefixes()) && (promotion.hasProductRefId(sku.getRefId()) || promotion.hasBrand(sku.getBrand()) || promotion.hasSku(sku.getRefId()) || promotion.hasSkuGroup2(sku.getRefId()) || sku.hasPrefix(promotion.getSkuPrefixes()))) {
               sku.addPromotion(promotion, this.expiryTime);
            }
         }
      }

   }

   public void setPromotions(List<Promotion> newPromotions, long expiryTime) {
      this.expiryTime = expiryTime;
      this.promotions.clear();
      if (newPromotions != null) {
         this.promotions.addAll(newPromotions);
      }

      // Labels are parsed once per load rather than on each apply call.
      for (Promotion promotion : this.promotions) {
         if (promotion.hasLabel()) {
            promotion.parseLabel();
         }
      }

   }
}
