/*
 * Binds one coupon into a list row and routes taps on it to a CouponListener. bind fills the
 * expiry text, a square thumbnail, the first title as the discount, the remaining titles as the
 * description, a code line (empty for offers) and a button whose label and colour follow the
 * enabled flag. The holder keeps the adapter's coupon list and the position of the last bind.
 * onClick looks the coupon up again by that position and picks a callback method by which view was
 * tapped: the button, the whole row when the coupon has a link, or the terms text.
 */
package app.ui.holders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.AppUtils;
import app.contracts.CouponListener;

import com.dalnetia.vtex.models.Coupon;
import com.mercaldas.android.vtex.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CouponItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Same list object the constructor received, not a copy; onClick indexes into it, so it must
     * still hold the bound coupon at the stored position when a tap arrives.
     */
    private List<Coupon> coupons;
    /**
     * Overwritten on every bind, so a recycled holder always reports the row it currently shows.
     */
    private int position;
    private TextView expireDateText;
    private ImageView imageView;
    private TextView discountText;
    private TextView descriptionText;
    private TextView pluText;
    private Button activateButton;
    private TextView termsText;

    private CouponListener callback;
    private Context context;

    public CouponItemViewHolder (ViewGroup parent, List<Coupon> couponList,
                                 CouponListener couponCallback) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_item, parent, false));
        context = parent.getContext();
        expireDateText = (TextView) itemView.findViewById(R.id.coupons_expire_date);
        imageView = itemView.findViewById(R.id.coupons_image);
        discountText = itemView.findViewById(R.id.coupons_discount);
        descriptionText = itemView.findViewById(R.id.coupons_description);
        pluText = itemView.findViewById(R.id.coupons_plu);
        activateButton = itemView.findViewById(R.id.coupons_activate);
        termsText = itemView.findViewById(R.id.coupons_terms);

        coupons = couponList;
        callback = couponCallback;
    }

    // Skips the first title, which is shown as the discount.
    private String joinTitles(List<String> titles) {
        StringBuilder sb = new StringBuilder();
        // Starts at index 1; titles ["20%", "off", "milk"] give "off milk", and a list with zero
        // or one title gives an empty string. The space is added only between items, never after
        // the last.
        for(int i = 1; i < titles.size(); ++i) {
            sb.append(titles.get(i));
            if(i < titles.size() - 1) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    public void bind(Coupon c, int pos) {
        position = pos;

        expireDateText.setText(
                context.getString(
                        R.string.coupon_item_expire_date,
                        c.getCreationDate(),
                        c.getExpirationDate()
                )
        );
        // getDimension returns pixels as a float; the cast truncates it, and the same value is
        // used for both sides so the thumbnail is square.
        int size = (int) context.getResources().getDimension(R.dimen.coupon_image_size);
        Picasso.with(context)
                .load(c.getPictureThumb())
                .resize(size, size)
                .into(imageView);
        // get(0) requires at least one title; an empty title list throws here.
        discountText.setText(c.getTitles().get(0));
        descriptionText.setText(joinTitles(c.getTitles()));
        pluText.setText(
                c.isOffer()
                        ? ""
                        : context.getString(R.string.coupon_plu, c.getCouponCode())
        );
        // The enabled flag drives the label, the activated state and the text colour together, so
        // all three always match.
        activateButton.setText(activateLabel(c.getEnabled()));
        activateButton.setActivated(c.getEnabled());
        activateButton.setTextColor(
                context.getResources().getColor(
                        c.getEnabled() ? R.color.coupons_button_primary : R.color.coupons_button_secondary
                )
        );
        // onClick disables the button and greys its text; bind is the only place it is enabled
        // again, which also resets recycled holders.
        activateButton.setEnabled(true);
        activateButton.setOnClickListener(this);
        termsText.setOnClickListener(this);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Coupon coupon = coupons.get(position);
        switch (v.getId()) {
            case R.id.coupons_activate:
                activateButton.setEnabled(false);
                activateButton.setTextColor(context.getResources().getColor(R.color.coupons_button_secondary));
                // Enabled coupons send their coupon code and disabled ones their offer code,
                // passed as a decimal string along with the position and the whole list.
                long couponId = coupon.getEnabled() ? coupon.getCouponCode() : coupon.getOfferCode();
                callback.onCouponsLoaded(String.valueOf(couponId), position, coupons);
                break;
            case R.id.coupons_item:
                // A tap on the row does nothing when the link is blank.
                if (!AppUtils.isBlank(coupon.getLink())) {
                    callback.onCouponError(coupon.getLink());
                }
                break;
            case R.id.coupons_terms:
                callback.onCouponApplied(coupon);
                break;
        }
    }

    /**
     * The label names the action a press will take: an enabled coupon shows "deactivate", a
     * disabled one shows "activate".
     */
    private int activateLabel(boolean active) {
        return active ? R.string.coupons_deactivate : R.string.coupons_activate;
    }

}
