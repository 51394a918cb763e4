/*
 * Shows a category tree as one flat, expandable RecyclerView list. The constructor walks the tree
 * once, makes only top-level categories into rows, and records the ids of the first three levels
 * so levelOf can tell each id's depth. Expanding a category inserts an id row and then its
 * children right after it. Collapsing removes everything beneath it down to the next category at
 * its level or above. expandedIds tracks which categories are open, rows are styled by depth when
 * bound, and selection and scroll requests go to the CategoryTreeListener.
 */
package app.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holders.CategoryTreeViewHolder;
import com.dalnetia.vtex.models.Category;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CategoryTreeAdapter extends RecyclerView.Adapter<CategoryTreeViewHolder> implements CategoryTreeViewHolder.Listener {

    /**
     * Ids per tree depth, filled once by addCategories; an id found in none of them counts as
     * level 4.
     */
    private final List<Integer> topLevelIds = new ArrayList<>();
    private final List<Integer> secondLevelIds = new ArrayList<>();
    private final List<Integer> thirdLevelIds = new ArrayList<>();
    /**
     * Ids of categories whose children are currently inserted below them.
     */
    private final List<Integer> expandedIds = new ArrayList<>();
    /**
     * Visible rows in display order: a Category is a category row, and an Integer is the id row
     * placed right after an expanded category, before its children.
     */
    private final List<Object> rows = new ArrayList<>();
    private final CategoryTreeListener listener;

    public interface CategoryTreeListener {
        void onCategorySelected(Category category, int position);
        void onScrollRequested(int position);
    }

    public CategoryTreeAdapter(List<Category> categories, CategoryTreeListener listener) {
        addCategories(categories, 1);
        this.listener = listener;
    }

    /**
     * Recurses through levels 1 to 4, but only level 1 categories become rows; children of a level
     * 4 category are not visited, so they have no recorded level.
     */
    private void addCategories(List<Category> categories, int level) {
        for (Category category : categories) {
            switch (level) {
                case 1:
                    rows.add(category);
                    topLevelIds.add(category.getId());
                    break;
                case 2:
                    secondLevelIds.add(category.getId());
                    break;
                case 3:
                    thirdLevelIds.add(category.getId());
                    break;
            }

            if (category.getChildrenSize() > 0 && level < 4) {
                addCategories(category.getChildren(), level + 1);
            }
        }
    }

    /**
     * Each contains call scans its list, so a lookup is linear in the number of categories; any id
     * not found, deeper ones included, gives 4.
     */
    private int levelOf(int id) {
        if (topLevelIds.contains(id)) return 1;
        if (secondLevelIds.contains(id)) return 2;
        if (thirdLevelIds.contains(id)) return 3;
        return 4;
    }

    /**
     * Category rows in display order, leaving out the Integer id rows.
     */
    private List<Category> getCategories() {
        List<Category> categories = new ArrayList<>();

        for (Object row : this.rows) {
            if (row instanceof Category) {
                categories.add((Category) row);
            }
        }

        return categories;
    }

    @Override
    public void toggleCategory(Category category) {
        // A category with no children is selected instead of toggled. The position passed is the
        // row position of the last entry returned by getParentCategories, or 0 when that list is
        // empty.
        if (category.getChildrenSize() == 0) {
            List<Category> categories = getCategories();
            List<Category> parentCategories = Category.getParentCategories(category, categories);
            int position = 0;

            if (!parentCategories.isEmpty()) {
                position = rows.indexOf(parentCategories.get(parentCategories.size() - 1));
            }

            listener.onCategorySelected(category, position);
        } else {
            int position = rows.indexOf(category);

            if (expandedIds.contains(category.getId())) {
                expandedIds.remove(category.getId());
                notifyItemChanged(position);

                int levelToCollapse = levelOf(category.getId());

                List<Object> toRemove = new ArrayList<>();

                // Example: rows A, idA, a1, a2, B with A at level 1; the loop takes idA, a1 and
                // a2, stops at B, and three rows are removed starting at position 1.
                int index = position + 1;
                boolean keepGoing = true;

                // Collect the rows below the category until one of the same or a higher level is reached
                while (index < rows.size() && keepGoing) {
                    Object row = rows.get(index);

                    if (!(row instanceof Integer)) {
                        Category rowCategory = (Category) row;
                        int levelOfRow = levelOf(rowCategory.getId());

                        if (levelToCollapse >= levelOfRow) {
                            keepGoing = false;
                        } else {
                            toRemove.add(row);
                        }
                    } else {
                        toRemove.add(row);
                        // An id row here belongs to a nested open category whose rows are being
                        // removed, so it is no longer counted as open.
                        expandedIds.remove(row);
                    }

                    index++;
                }

                int toRemovePosition = position + 1;
                int toRemoveSize = toRemove.size();

                rows.removeAll(toRemove);
                notifyItemRangeRemoved(toRemovePosition, toRemoveSize);
            } else {
                expandedIds.add(category.getId());
                notifyItemChanged(position);

                List<Object> toInsert = new ArrayList<>();

                // Only direct children are shown; grandchildren appear when a child is expanded in
                // turn.
                toInsert.add(category.getId());
                toInsert.addAll(category.getChildren());

                rows.addAll(position + 1, toInsert);
                notifyItemRangeInserted(position + 1, toInsert.size());
            }

            // Sent after both collapsing and expanding, with the toggled category's row.
            listener.onScrollRequested(position);
        }
    }

    @Override
    public void selectCategoryById(int id) {
        Category category = null;

        int index = 0;

        label:
        for (int i = 0; i < rows.size(); i++) {
            Object row = rows.get(i);

            if (row instanceof Category) {
                Category currentCategory = (Category) row;

                if (currentCategory.getId() == id) {
                    category = currentCategory;
                    index = i;
                    break label;
                }
            }
        }

        if (category != null) {
            listener.onCategorySelected(category, index);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Ids of the visible category rows in display order, so when a parent is open its children's
     * ids directly follow its own.
     */
    public List<Integer> getCategoryIds() {
        List<Integer> ids = new ArrayList<>();

        for (Object row: rows) {
            if (row instanceof Category) {
                ids.add(((Category) row).getId());
            }
        }

        return ids;
    }

    @Override
    public void onBindViewHolder(CategoryTreeViewHolder holder, int position) {
        Object row = rows.get(position);

        if (row instanceof Category) {
            Category category = (Category) row;
            boolean expanded = expandedIds.contains(category.getId());

            // Levels 1, 2 and 3 each have their own binding; level 4 uses the leaf binding.
            switch (levelOf(category.getId())) {
                case 1:
                    holder.bindRoot(category, expanded);
                    break;
                case 2:
                    holder.bindSub(category, expanded);
                    break;
                case 3:
                    holder.bindMid(category, expanded);
                    break;
                default:
                    holder.bindLeaf(category, expanded);
                    break;
            }
        } else {
            int id = (Integer) row;

            // Id rows at level 3 or 4 share the leaf id binding.
            switch (levelOf(id)) {
                case 1:
                    holder.bindRootId(id);
                    break;
                case 2:
                    holder.bindSubId(id);
                    break;
                default:
                    holder.bindLeafId(id);
                    break;
            }
        }
    }

    @Override
    public CategoryTreeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryTreeViewHolder(parent, this);
    }

    /**
     * Expands each of parentCategories in order and then last itself, so each next category is
     * already among the children just inserted; the first must already be a row. Rows are inserted
     * without adapter notifications, and the scroll request then points at last's row.
     */
    public void expandWith(Category last, List<Category> parentCategories) {
        List<Category> categories = new ArrayList<>(parentCategories);

        categories.add(last);

        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            int position = rows.indexOf(category);
            List<Object> toAdd = new ArrayList<>();

            toAdd.add(category.getId());
            toAdd.addAll(category.getChildren());
            rows.addAll(position + 1, toAdd);
            expandedIds.add(category.getId());
        }

        int position = rows.indexOf(last);

        listener.onScrollRequested(position);
    }

    /**
     * Rebuilds open categories from a list of visible category ids in display order, starting from
     * rows that hold only category rows. A level 1 id takes the next row of the snapshot as the
     * current root, whatever its id; a cast on an id row would throw. Example: ids A, a1, a2, B
     * open A on a1, skip it on a2 because it is already open, and then move on to root B.
     * Insertions are not notified to the adapter.
     */
    public void restoreExpanded(List<Integer> expandedIds) {
        // Iterating a copy keeps the rows inserted below out of the sequence of roots.
        Iterator<Object> iterator = new ArrayList<>(rows).iterator();

        Category rootCategory = null;
        Category subCategory = null;
        Category midCategory = null;
        Category leafCategory = null;

        // An id of a deeper level expands the category found for the level above it
        for (int id: expandedIds) {
            Category toExpand = null;

            switch (levelOf(id)) {
                case 1:
                    if (iterator.hasNext()) {
                        rootCategory = (Category) iterator.next();
                    } else {
                        rootCategory = null;
                    }

                    break;
                case 2:
                    if (rootCategory != null) {
                        subCategory = Category.getCategoryById(rootCategory.getChildren(), id, false);
                        toExpand = rootCategory;
                    }

                    break;
                case 3:
                    if (subCategory != null) {
                        midCategory = Category.getCategoryById(subCategory.getChildren(), id, false);
                        toExpand = subCategory;
                    }

                    break;
                case 4:
                    if (midCategory != null) {
                        leafCategory = Category.getCategoryById(midCategory.getChildren(), id, false);
                        toExpand = midCategory;
                    }

                    break;
                default:
                    toExpand = leafCategory;
                    break;
            }

            // The contains check keeps a parent from being expanded once for each of its visible
            // children.
            if (toExpand != null && !this.expandedIds.contains(toExpand.getId())) {
                this.expandedIds.add(toExpand.getId());

                List<Object> toAdd = new ArrayList<>();

                toAdd.add(toExpand.getId());
                toAdd.addAll(toExpand.getChildren());
                this.rows.addAll(this.rows.indexOf(toExpand) + 1, toAdd);
            }
        }
    }
}
