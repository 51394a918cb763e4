/*
 * Shows quick-search results as one flat list: all categories first, then an empty string as a
 * separator, then all products. The row type is decided from each entry's class, and the same type
 * numbers choose the holder and the text it binds. Holders report clicks back by position, and the
 * adapter turns them into category, product or autocomplete callbacks.
 */
package app.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.holders.QuickSearchCategoryViewHolder;
import app.ui.holders.QuickSearchProductViewHolder;
import app.ui.holders.QuickSearchResultViewHolder;
import app.ui.holders.QuickSearchSeparatorViewHolder;

import com.dalnetia.vtex.models.QuickSearchResults;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsAdapter extends RecyclerView.Adapter<QuickSearchResultViewHolder>
        implements QuickSearchResultViewHolder.QuickSearchListener {

    /**
     * Holds Category objects, at most one empty-string separator and Product objects, in that
     * order.
     */
    private final List<Object> results = new ArrayList<>();
    private final SearchResultsListener listener;

    public SearchResultsAdapter(SearchResultsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(int position) {
        Object result = results.get(position);
        // A separator click matches no case and does nothing.
        switch (getItemViewType(position)) {
            case 0:
                QuickSearchResults.Category category = ((QuickSearchResults.Category) result);
                // Autocomplete categories send their name as a search query; other categories send
                // their id.
                if (category.isFromAutoComplete()) {
                    listener.onAutoCompleteClick(category.name);
                }else {
                    listener.onCategoryClick(category.id);
                }
                break;
            case 1:
                listener.onProductClick(((QuickSearchResults.Product) result).id);
        }

    }

    // 0 = category, 1 = product, 2 = separator
    @Override
    public int getItemViewType(int position) {
        Object result = results.get(position);
        if (result instanceof QuickSearchResults.Category) {
            return 0;
        }else if (result instanceof QuickSearchResults.Product) {
            return 1;
        }
        // Anything else, which here is only the separator string, is type 2.
        return 2;
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    @Override
    public QuickSearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new QuickSearchCategoryViewHolder(parent, this);
            case 1:
                return new QuickSearchProductViewHolder(parent, this);
            default:
                return new QuickSearchSeparatorViewHolder(parent, this);
        }
    }

    @Override
    public void onBindViewHolder(QuickSearchResultViewHolder holder, int position) {
        Object result = results.get(position);
        // Separators keep the empty text.
        String value = "";
        switch (getItemViewType(position)) {
            case 0:
                value = ((QuickSearchResults.Category) result).name;
                break;
            case 1:
                value = ((QuickSearchResults.Product) result).name;
                break;
        }
        holder.bind(value, position);
    }

    public void clearResults() {
        results.clear();
        notifyDataSetChanged();
    }

    public void setResults(QuickSearchResults quickSearchResults) {
        List<QuickSearchResults.Category> categories = quickSearchResults.getCategories();
        List<QuickSearchResults.Product> products = quickSearchResults.getProducts();
        // When both lists are empty the results are cleared and no separator is added.
        if (products.isEmpty() && categories.isEmpty()) {
            clearResults();
            return;
        }
        results.clear();
        results.addAll(categories);
        // The separator goes in only when both parts are present; with 2 categories and 3 products
        // the list has 6 rows and position 2 is the separator, while with no categories it holds
        // just the 3 products.
        if (!products.isEmpty() && !categories.isEmpty()) {
            results.add("");
        }
        results.addAll(products);
        notifyDataSetChanged();
    }

    public interface SearchResultsListener {
        void onCategoryClick(int id);
        void onProductClick(String id);
        void onAutoCompleteClick(String query);
    }
}
