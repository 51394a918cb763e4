/*
 * Fixed DashValue that is never selectable, with primary id "1" and secondary id "2".
 */
package app.store;

class DefaultOption extends DashValue {

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public String getSecondaryId() {
        return "2";
    }

    @Override
    public String getPrimaryId() {
        return "1";
    }
}
