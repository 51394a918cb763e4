/*
 * Shows a full-screen promotion banner. newInstance stores the Banner as Gson JSON in the
 * arguments, and onCreate restores it. onViewCreated stops progress, locks the drawer, hides the
 * app bar and loads the image with Picasso. Tapping the close button goes home with null, and
 * tapping the image goes home with the banner.
 */
package com.dalnetia.vtex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalnetia.vtex.models.Banner;
import com.google.gson.Gson;
import com.mercaldas.android.vtex.R;
import com.squareup.picasso.Picasso;

public class PromotionBannerFragment extends BaseFragment implements View.OnClickListener {

    private Banner banner;

    public static PromotionBannerFragment newInstance(Banner banner) {
        PromotionBannerFragment f = new PromotionBannerFragment();
        Bundle b = new Bundle();
        b.putString("PROMOTION_BANNER_ARG", new Gson().toJson(banner));
        f.setArguments(b);
        return f;
    }

    @Override
    public boolean handlesBackPress() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.promotion_banner_fragment_close) {
            listener.goHomeAndOpenBanner(null);
        }
        else if (v.getId() == R.id.promotion_banner_fragment_image) {
            listener.goHomeAndOpenBanner(banner);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match newInstance. Without arguments, getArguments returns null and this
        // line throws.
        banner = new Gson().fromJson(getArguments().getString("PROMOTION_BANNER_ARG"), Banner.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
            R.layout.promotion_banner_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listener.stopProgress();
        listener.lockDrawer();
        listener.hideAppBar();
        view.findViewById(R.id.promotion_banner_fragment_close).setOnClickListener(this);
        ImageView image = view.findViewById(R.id.promotion_banner_fragment_image);
        image.setOnClickListener(this);
        Picasso.with(getActivity()).load(banner.getImageUrl()).into(image);
    }
}
