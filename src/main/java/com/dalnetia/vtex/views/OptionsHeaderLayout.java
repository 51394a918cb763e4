/*
 * Inflates a header that switches between a default title row and a selection toolbar, whose four
 * buttons each forward a click to a TimedListener. The constructor finds all child views once
 * after inflating into this frame, so later calls such as setTitle and toggleViews work on those
 * cached children. The listener is called directly from each click handler, so setListener has to
 * run before the buttons can be pressed.
 */
package com.dalnetia.vtex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mercaldas.android.vtex.R;

import app.contracts.TimedListener;

public class OptionsHeaderLayout extends FrameLayout {

    private FrameLayout baseView;
    private LinearLayout defaultView;
    private FrameLayout selectionView;
    private TextView titleView;

    private TimedListener listener;

    public OptionsHeaderLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OptionsHeaderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflating with this as root attaches the layout's views as children, so the findViewById
        // calls below search them.
        inflate(context, R.layout.options_header_layout, this);

        baseView = (FrameLayout) findViewById(R.id.options_header_layout_base_view);
        defaultView = (LinearLayout) findViewById(R.id.options_header_layout_default_view);
        selectionView = (FrameLayout) findViewById(R.id.options_header_layout_selection_view);
        titleView = (TextView) findViewById(R.id.options_header_layout_title);

        findViewById(R.id.options_header_layout_selection_back_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTimerReset();
            }
        });

        findViewById(R.id.options_header_layout_selection_select_all_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTimerStart();
            }
        });

        findViewById(R.id.options_header_layout_selection_delete_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTimerStop();
            }
        });

        findViewById(R.id.options_header_layout_selection_add_to_cart).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTimerTick();
            }
        });
    }

    public void toggleViews() {
        // The default view's visibility is the only state kept: when it is visible it is hidden
        // and the selection view shown, otherwise the reverse, so two calls restore the starting
        // layout.
        boolean viewsToggled = defaultView.getVisibility() == View.VISIBLE;
        defaultView.setVisibility(viewsToggled ? View.GONE : View.VISIBLE);
        selectionView.setVisibility(viewsToggled ? View.VISIBLE : View.GONE);
    }

    /**
     * Colors the inflated base view rather than this outer frame.
     */
    @Override
    public void setBackgroundColor(int color) {
        baseView.setBackgroundColor(color);
    }

    public void setListener(TimedListener listener) {
        this.listener = listener;
    }

    /**
     * Resolves the string resource through the view's context and delegates to setTitle(String).
     */
    public void setTitle(int resId) {
        setTitle(getContext().getString(resId));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
