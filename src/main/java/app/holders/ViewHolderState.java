/*
 * Pairs an item position with the ViewTransition to run on it, plus a holder view and a start
 * time, all exposed read-only through getters.
 */
package app.holders;

import android.view.View;

import transition.ViewTransition;

public class ViewHolderState {

    private int position;

    private HolderView holder;

    private ViewTransition transition;

    private long startTime;

    public ViewHolderState(int position, ViewTransition transition) {
        this.position = position;
        this.transition = transition;
    }

    public int getPosition() {
        return position;
    }

    public HolderView getHolder() {
        return holder;
    }

    public ViewTransition getTransition() {
        return transition;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Lets any holder supply its View without this state depending on a concrete holder class.
     */
    public interface HolderView {
        View getView();
    }

}
