/*
 * Holds a PageActions callback; changeAccount forwards to its onCancel, so setListener must be
 * called first.
 */
package com.dalnetia.vtex.fragments;

import app.contracts.PageActions;

public class ListenerFragment extends BaseFragment {
    protected PageActions pageActions;

    public void setListener(PageActions cb) {
        this.pageActions = cb;
    }

    public void changeAccount() {

        pageActions.onCancel();
    }

    @Override
    public boolean handlesBackPress() {
        return false;
    }
}
