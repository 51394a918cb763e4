/*
 * Detachable callbacks for autocomplete, category and product suggestion clicks, submitted
 * searches and unauthorized responses.
 */
package app.contracts;

public abstract interface DetachableListener extends Detachable {
    void onAutoCompleteClicked(String category, String name);
    void onCategorySuggestionClicked(int position, String option);
    void onProductSuggestionClicked(String value);
    void onSearchSubmitted(String value);
    void handleUnauthorized();
}
