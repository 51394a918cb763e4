/*
 * Binds the rows of a category tree list; each row is one TextView. A row shows either a category
 * at depth 1 to 4 or a "see all" entry for a category id. Binding records which of the two the row
 * holds, and onClick uses that to toggle the category or to select the id through the listener.
 * Indent and text colour are taken from the inflated layout once, so rebinding a recycled row
 * restores them instead of compounding them.
 */
package app.ui.holders;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.models.Category;
import com.mercaldas.android.vtex.R;

/**
 * One row of the category tree, indented by its level. A category row toggles its category; an id
 * row is the "see all" entry under an expanded category and selects that category.
 */
public class CategoryTreeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface Listener {
        void toggleCategory(Category category);

        void selectCategoryById(int id);
    }

    private final Listener listener;
    private final TextView textView;
    private final int indent;
    private final int defaultColor;
    private Category category;
    private int categoryId;

    public CategoryTreeViewHolder(ViewGroup parent, Listener listener) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.sublayout_category_tree, parent, false));
        this.listener = listener;
        textView = (TextView) itemView;
        // The layout's left padding is one indent step. setLevel multiplies it rather than adding
        // to the current padding, so the padding never grows across rebinds.
        indent = textView.getPaddingLeft();
        // Kept so that a category row bound into a holder last used for a "see all" row gets its
        // normal colour back.
        defaultColor = textView.getCurrentTextColor();
        itemView.setOnClickListener(this);
    }

    public void bindRoot(Category category, boolean expanded) {
        bindCategory(category, expanded, 1);
    }

    public void bindSub(Category category, boolean expanded) {
        bindCategory(category, expanded, 2);
    }

    public void bindMid(Category category, boolean expanded) {
        bindCategory(category, expanded, 3);
    }

    public void bindLeaf(Category category, boolean expanded) {
        bindCategory(category, expanded, 4);
    }

    /**
     * A "see all" row sits one level deeper than its category: root id rows go at level 2 and sub
     * id rows at level 3. Leaf id rows share level 4 with leaf categories.
     */
    public void bindRootId(int id) {
        bindId(id, 2);
    }

    public void bindSubId(int id) {
        bindId(id, 3);
    }

    public void bindLeafId(int id) {
        bindId(id, 4);
    }

    private void bindCategory(Category category, boolean expanded, int level) {
        this.category = category;
        textView.setText(category.getName());
        textView.setTypeface(null, level == 1 ? Typeface.BOLD : Typeface.NORMAL);
        textView.setTextColor(defaultColor);
        // A category without children gets no arrow. Otherwise the arrow points up when the
        // category is expanded and down when it is collapsed.
        int arrow = category.getChildrenSize() == 0 ? 0
                : expanded ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float;
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, arrow, 0);
        setLevel(level);
    }

    private void bindId(int id, int level) {
        // Clearing the category makes onClick pick selectCategoryById for this row.
        this.category = null;
        this.categoryId = id;
        textView.setText(R.string.layout_see_all);
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary));
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        setLevel(level);
    }

    private void setLevel(int level) {
        // For example, a layout left padding of 16 at level 3 gives 48, and top, right and bottom
        // padding stay as they are.
        textView.setPadding(indent * level, textView.getPaddingTop(), textView.getPaddingRight(),
                textView.getPaddingBottom());
    }

    @Override
    public void onClick(View view) {
        if (category != null) {
            listener.toggleCategory(category);
        } else {
            listener.selectCategoryById(categoryId);
        }
    }
}
