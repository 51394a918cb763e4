/*
 * Order page variant with no view logic of its own; back presses are left to the host.
 */
package com.dalnetia.vtex.fragments;

public class EmptyOrdersFragment extends BaseFragment {
     @Override
    public boolean handlesBackPress() {
        return false;
    }

    public static EmptyOrdersFragment newInstance() {
        return new EmptyOrdersFragment();
    }
}
