/*
 * Reuses the product list view inflated by the parent and restyles its options header with a black
 * title, the icon from getIconResource and the color from getHeaderColorRes. A subclass can swap
 * the icon by overriding getIconResource.
 */
package com.dalnetia.vtex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mercaldas.android.vtex.R;

public class ListDetailHeaderFragment extends ProductListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The parent's layout must contain both header views, because their lookups are used
        // without null checks.
        TextView titleView = (TextView)view.findViewById(R.id.options_header_layout_title);
        titleView.setTextColor(getResources().getColor(R.color.black));

        ImageView listIcon = (ImageView)view.findViewById(R.id.options_header_layout_icon);
        listIcon.setImageResource(getIconResource());

        return view;
    }

    @Override
    public int getHeaderColorRes() {
        return R.color.list_detail_header;
    }

    public int getIconResource() {
        return R.drawable.icn_lists;
    }

}
