/*
 * Builds and queries the category tree. parseCategories turns category JSON into up to four nested
 * levels, skips configured ids and names that start with "_", and records each node's ancestor
 * names. setCategories hands the result to CatalogState. save and restore keep the raw JSON in
 * SharedPreferences with a save time in epoch seconds, and that copy expires after 86400 seconds.
 * The public getters try CatalogState first, then the saved copy, then the network. The lookup
 * helpers walk the tree by id, by group, by exact name path or by name ignoring accents.
 */
package com.dalnetia.vtex.models;

import app.api.CatalogState;
import app.api.Log;
import app.api.VtexApi;
import app.contracts.ArgRunner;
import app.contracts.ResponseCallback;
import app.store.StoreConfig;
import app.service.CustomCategoryCache;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalnetia.vtex.CustomApplication;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.FeatureFlags;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class Category {

    /**
     * This name is used both as the preferences file and as the key of the stored JSON inside it,
     * because save passes prefs for both.
     */
    private static final String PREFS_NAME_LIST = "categories";
    private static final String PREFS_NAME_VTEX = "categoriesVtex";
    /**
     * Key of the save time in epoch seconds. Both preference files use it.
     */
    private static final String PREFS_NAME_DATE = "categories_date";
    /**
     * Key of the StoreConfig page-number value that was current at save time. isSaved compares it
     * with the current value.
     */
    private static final String PREFS_VERSION = "version";

    private String name;
    private Integer id;
    private String URI;
    private Integer group;
    /**
     * Binding this list to "ignored_children" keeps it off the "children" key, which
     * CustomCategory maps to customChildren. parseCategories fills it instead.
     */
    @SerializedName("ignored_children")
    private final ArrayList<Category> children = new ArrayList<>();

    private final ArrayList<Integer> parentsIds = new ArrayList<>();
    /**
     * Ancestor names from the root down, appended by addParent in the order parseCategories calls
     * it. buildBreadCrumb and getSearchQuery rely on that order.
     */
    private final ArrayList<String> parentsNames = new ArrayList<>();

    /**
     * Resolves a category from a root-first name path: parentCategories followed by name. With
     * custom categories enabled it searches the cached custom tree. Otherwise it searches the
     * in-memory tree, or fetches and parses a fresh one when none is loaded. Each callback path
     * ends in one argRunner call, and that call gets null on error, on unauthorized, on network
     * failure, on an unsuccessful response and on unparseable JSON.
     */
    public static void findCategoryByName(String name, List<String> parentCategories, ArgRunner argRunner) {
        // The list is copied so that appending name leaves the caller's list unchanged.
        ArrayList<String> categories = new ArrayList<>(parentCategories);
        categories.add(name);

        if (FeatureFlags.customCategoriesEnabled) {
            CustomCategoryCache.getInstance(CustomApplication.getInstance()).load(new ResponseCallback<List<CustomCategory>>() {
                @Override
                public void onError(String error) {
                    argRunner.run(null);
                }

                @Override
                public void onUnauthorized() {
                    argRunner.run(null);
                }

                @Override
                public void onResponse(List<CustomCategory> response) {
                    argRunner.run(getCategoryByName(response, categories));
                }
            });
        } else {
            List<Category> categoriesList = CatalogState.getInstance().getCategories(false);
            if (categoriesList != null) {
                argRunner.run(getCategoryByName(categoriesList, categories));
            } else {
                VtexApi.fetchCategoryTree(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        argRunner.run(null);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Category category = null;
                        if (response.isSuccessful() && response.body() != null) {
                            try {
                                category = getCategoryByName(parseCategories(response.body().string()), categories);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Closes the body also when the response failed and its content was never
                        // read.
                        if (response.body() != null) response.body().close();

                        argRunner.run(category);
                    }
                });
            }
        }
    }

    /**
     * Delivers the default tree from CatalogState, otherwise from a saved copy less than a day
     * old, otherwise from the network. restore filters and sorts the visible categories through
     * Store, while a fresh fetch passes on the unfiltered parsed list. When the request fails,
     * onSuccess is not called.
     */
    public static void getCategories(Context context, ArgRunner onSuccess) {
        List<Category> categories = CatalogState.getInstance().getCategories(false);
        if (categories == null) categories = restore(context);
        if (categories != null) {
            onSuccess.run(categories);
        } else {
            VtexApi.fetchCategoryTree(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // OkHttp lets a response body be read only once, so it is kept in a string for
                    // both saving and parsing.
                    String body = response.body().string();
                    // Only a successful answer is saved, before parsing, so a body that fails to
                    // parse is still cached and onSuccess receives an empty list.
                    if (response.isSuccessful()) {
                        save(context, body);
                    }

                    // setCategories also hands the parsed list to CatalogState as the non-custom
                    // tree.
                    ArrayList<Category> categories = setCategories(body, false);
                    onSuccess.run(categories);
                }

                @Override
                public void onFailure(Call call, IOException e) {

                }
            });
        }
    }

    /**
     * Searches only the top level and returns the first category whose group equals group, or
     * null. Categories with a null group are skipped before the Integer is unboxed for the
     * comparison.
     */
    public static Category getCategoryByGroup(List<Category> categories, int group) {
        Category categoryFound = null;
        if (categories != null) {
            for (int i = 0; i < categories.size() && categoryFound == null; i++) {
                Category category = categories.get(i);
                if (category.getGroup() != null && category.getGroup() == group) {
                    categoryFound = category;
                }
            }
        }
        return categoryFound;
    }

    /**
     * Searches the whole tree depth-first and returns the first match.
     */
    public static <T extends Category> Category getCategoryById(List<T> categories, Integer id) {
        return getCategoryById(categories, id, true);
    }

    /**
     * nameTree is a root-first path. Each entry, once trimmed, must equal the name at the matching
     * depth exactly.
     */
    public static Category getCategoryByName(List<? extends Category> categories, ArrayList<String> nameTree) {
        return getCategoryByName(categories, nameTree, null);
    }

    /**
     * Returns the ancestors of category from the root down. At each level it follows the first
     * node that has children and whose id or name is among category's recorded ancestors, and it
     * stops descending once that node directly contains category (compared with equals). Example:
     * for a third-level category under A and then B, it yields [A, B].
     */
    public static List<Category> getParentCategories(Category category, List<Category> categories) {
        List<Category> result = new ArrayList<>();
        boolean counterfound = false;
        for (int i = 0; i < categories.size() && !counterfound; i++) {
            Category categ = categories.get(i);

            if (categ.getChildrenSize() > 0) {
                if (category.parentsIds.contains(categ.getId()) || category.parentsNames.contains(categ.getName())) {
                    result.add(categ);
                    if (!categ.getChildren().contains(category)) {
                        result.addAll(getParentCategories(category, categ.getChildren()));
                    }
                    counterfound = true;
                }
            }
        }
        return result;
    }

    /**
     * Follows the same order as getCategories for the tree parsed with isVtex set to true:
     * CatalogState, then the saved copy (neither filtered nor sorted), then getCategoryTree. A
     * cached list that is empty also triggers a fetch. The response body is saved without checking
     * its status.
     */
    public static void getVtexCategories(Context context, ArgRunner onSuccess) {
        List<Category> categories = CatalogState.getInstance().getCategoriesOrFiltered(true, false);
        if (categories == null) categories = restore(context, PREFS_NAME_VTEX, false);
        if (categories == null || categories.size() == 0) {
            VtexApi.getCategoryTree(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    save(context, body, PREFS_NAME_VTEX);
                    final ArrayList<Category> categories1 = setCategories(body, true);
                    onSuccess.run(categories1);
                }
            });
            return;
        }

        onSuccess.run(categories);
    }

    /**
     * True when the default cache was written under the current StoreConfig page-number value and
     * less than 86400 seconds ago. Times are in epoch seconds. When nothing was ever saved,
     * savedDate reads 0 and the age test fails.
     */
    public static boolean isSaved(Context context) {
        SharedPreferences saved = context.getSharedPreferences(PREFS_NAME_LIST, Context.MODE_PRIVATE);
        long savedDate = saved.getLong(PREFS_NAME_DATE, 0);
        long currentDate = (new DateTime()).getMillis() / 1000;

        long version = saved.getLong(PREFS_VERSION, 0);

        return version == StoreConfig.getComponent().getPageNumberValue() && currentDate - savedDate < 86400;
    }

    /**
     * Expects a JSON array of nodes that each have "name", "children" and an integer "id" (the id
     * is optional at the top level). A missing key throws JSONException and aborts the whole
     * parse. Levels below the fourth are ignored. Each node is attached to its parent only after
     * its own children have been attached, and it receives every ancestor's name in root-first
     * order.
     */
    private static ArrayList<Category> parseCategories(String jString) throws JSONException {
        ArrayList<Category> categories = new ArrayList<>();

        JSONArray categoriesArray = new JSONArray(jString);
        for (int i = 0; i < categoriesArray.length(); i++) {
            JSONObject jCateg_1 = categoriesArray.getJSONObject(i);
            // A skipped node drops its whole subtree. Example: a top node named "_x", or one whose
            // id is in the StoreConfig id list, is skipped together with everything under it.
            if (StoreConfig.getComponent().getIds().contains(jCateg_1.optInt("id", -1)) || jCateg_1.getString("name").startsWith("_"))
                continue;

            JSONArray jSubcategories_1 = jCateg_1.getJSONArray("children");
            final Category level1 = parseCategory(jCateg_1);

            for (int j = 0; j < jSubcategories_1.length(); j++) {
                JSONObject jCateg_2 = jSubcategories_1.getJSONObject(j);
                if (StoreConfig.getComponent().getIds().contains(jCateg_2.getInt("id")) || jCateg_2.getString("name").startsWith("_"))
                    continue;

                JSONArray jSubcategories_2 = jCateg_2.getJSONArray("children");
                final Category level2 = parseCategory(jCateg_2);
                level2.addParent(level1);

                for (int k = 0; k < jSubcategories_2.length(); k++) {
                    JSONObject jCateg_3 = jSubcategories_2.getJSONObject(k);
                    if (StoreConfig.getComponent().getIds().contains(jCateg_3.getInt("id")) || jCateg_3.getString("name").startsWith("_"))
                        continue;

                    Category level3 = parseCategory(jCateg_3);
                    level3.addParent(level1);
                    level3.addParent(level2);

                    JSONArray jSubcategories_3 = jCateg_3.getJSONArray("children");
                    for (int l = 0; l < jSubcategories_3.length(); l++) {
                        JSONObject jCateg_4 = jSubcategories_3.getJSONObject(l);
                        if (StoreConfig.getComponent().getIds().contains(jCateg_4.getInt("id")) || jCateg_4.getString("name").startsWith("_"))
                            continue;

                        Category level4 = parseCategory(jCateg_4);
                        level4.addParent(level1);
                        level4.addParent(level2);
                        level4.addParent(level3);

                        level3.addChildren(level4);
                    }

                    level2.addChildren(level3);
                }
                level1.addChildren(level2);
            }
            categories.add(level1);
        }
        return categories;
    }

    /**
     * A node whose "group" is present and not -1 gets a null id and keeps its group. Otherwise the
     * id comes from "id" (0 when missing) and the group ends up null. Example: {"group":3,"id":9}
     * gives id null and group 3, while {"group":-1,"id":9} gives id 9 and, through setGroup, group
     * null.
     */
    private static Category parseCategory(JSONObject jsonCategory) throws JSONException {
        final Category category = new Category();
        Integer group = jsonCategory.has("group") ? jsonCategory.optInt("group", -1) : null;
        category.setId((group != null && group != -1) ? null : jsonCategory.optInt("id"));
        // getString throws when "name" is missing.
        category.setName(jsonCategory.getString("name"));
        category.setURI(jsonCategory.optString("url", null));
        category.setGroup(group);
        return category;
    }

    /**
     * Reads the default cache and filters and sorts it through Store. Returns null when the cache
     * is a day old or older, or was never saved.
     */
    public static List<Category> restore(Context context) {
        return restore(context, PREFS_NAME_LIST, true);
    }

    /**
     * Returns null once the saved time is 86400 seconds old or more. The prefs name also serves as
     * the JSON key, and only PREFS_NAME_VTEX is parsed with isVtex set to true. Parsing also
     * replaces the tree held by CatalogState.
     */
    private static List<Category> restore(Context context, String prefs, boolean filterOrdered) {
        SharedPreferences saved = context.getSharedPreferences(prefs, Context.MODE_PRIVATE);
        long savedDate = saved.getLong(PREFS_NAME_DATE, 0);
        long currentDate = (new DateTime()).getMillis() / 1000;

        if (currentDate - savedDate < 86400) {
            if (filterOrdered) {
                return Store.filterAndSortVisibleCategories(setCategories(saved.getString(prefs, ""), prefs.equals(PREFS_NAME_VTEX)));
            } else {
                return setCategories(saved.getString(prefs, ""), prefs.equals(PREFS_NAME_VTEX));
            }
        }

        return null;
    }

    public static void save(Context context, String jString) {
        save(context, jString, PREFS_NAME_LIST);
    }

    /**
     * Stores the raw JSON, the save time in epoch seconds and the current page-number value.
     * commit writes synchronously, so restore and isSaved see the new data at once. A null context
     * makes the call do nothing.
     */
    public static void save(Context context, String jString, String prefs) {
        if (context == null) return;
        SharedPreferences saved = context.getSharedPreferences(prefs, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saved.edit();
        editor.putString(prefs, jString);
        editor.putLong(PREFS_NAME_DATE, (new DateTime()).getMillis() / 1000);
        editor.putLong(PREFS_VERSION, StoreConfig.getComponent().getPageNumberValue());
        editor.commit();
    }

    /**
     * On malformed JSON it logs the error and returns an empty list without updating CatalogState.
     */
    public static ArrayList<Category> setCategories(String jCategories, boolean isVtex) {
        ArrayList<Category> categories = new ArrayList<>();
        try {
            categories.addAll(parseCategories(jCategories));
            CatalogState.getInstance().setCategories(categories, isVtex);
        } catch (JSONException e) {
            Log.logMain(e.getMessage());
        }
        return categories;
    }

    public void addChildren(Category category) {
        this.children.add(category);
    }

    /**
     * Only the parent's name is recorded. A null parent is ignored.
     */
    public void addParent(Category category) {
        if (category == null) return;
        this.parentsNames.add(category.getName());
    }

    /**
     * The categories argument is only tested for null. When it is non-null the result is the
     * ancestor names followed by this name; when it is null the result is just this name.
     */
    public ArrayList<String> buildBreadCrumb(List<? extends Category> categories) {
        final ArrayList<String> nameTree = new ArrayList<>();

        if (categories != null) {
            nameTree.addAll(this.parentsNames);
            nameTree.add(this.name);
        } else {
            nameTree.add(getName());
        }

        return nameTree;
    }

    /**
     * A grouped category has a null id, so it is matched by name against any category of the same
     * class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Category category = (Category) o;

        // Example: ids 5 and 5 are equal even when the names differ. Ids 5 and null fall through
        // to comparing names.
        if (id != null && category.id != null) return id.equals(category.id);
        else return name != null && name.equals(category.name);
    }

    public ArrayList<Category> getChildren() {
        return children;
    }

    public Category getChildren(int index) {
        return children.get(index);
    }

    public int getChildrenSize() {
        return children.size();
    }

    public Integer getGroup() {
        return group;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSearchQuery() {
        List<String> ids = new ArrayList<>();
        for (Integer id : parentsIds) {
            ids.add(id.toString());
        }

        // A grouped category has no id (see parseCategory).
        return VtexApi.buildCategoryUrl(name, String.valueOf(id), parentsNames, ids);
    }

    public String getURI() {
        return URI;
    }

    /**
     * True when any ancestor was recorded. Top-level nodes from parseCategories have none.
     */
    public boolean isSubCategory() {
        return !parentsIds.isEmpty() || !parentsNames.isEmpty();
    }

    /**
     * -1 means no group and is stored as null. Any other value, null included, is stored as given.
     */
    public void setGroup(Integer group) {
        if (group == null || group != -1) {
            this.group = group;
        } else {
            this.group = null;
        }
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Trims surrounding whitespace, which is why the exact name lookups trim only the path
     * entries.
     */
    public void setName(String name) {
        this.name = name.trim();
    }

    public void setURI(String URI) {
        try {
            this.URI = (new URL(URI)).getPath().replaceFirst("/", "");
        } catch (MalformedURLException ignored) {

        }
    }

    /**
     * Depth-first: each node is checked before its children, and the first match wins.
     * searchChildren only decides whether to descend at all. The recursive call uses the
     * two-argument form, so once the search descends it searches every level. A null id matches
     * nothing.
     */
    public static <T extends Category> Category getCategoryById(List<T> categories, Integer id, boolean searchChildren) {
        Category categoryFound = null;

        if (categories != null) {
            for (int i = 0; i < categories.size() && categoryFound == null; i++) {
                Category category = categories.get(i);
                if (category.getId() != null && category.getId().equals(id)) {
                    categoryFound = category;
                } else if (searchChildren) {
                    categoryFound = getCategoryById(category.getChildren(), id);
                }
            }
        }
        return categoryFound;
    }

    /**
     * Matches nameTree at index position exactly (case-sensitive) and goes down one level per
     * entry. It returns the node reached at the last entry, or null. When siblings share a name,
     * each is tried in order until one path completes. Example: ["A","B"] finds A at the top level
     * and then B among A's children.
     */
    private static Category getCategoryByName(List<? extends Category> categories, ArrayList<String> nameTree, Integer position) {
        if (position == null) position = 0;
        Category categoryFound = null;

        if (categories != null) {
            for (int i = 0; i < categories.size() && categoryFound == null; i++) {
                Category category = categories.get(i);
                if (category.getName().equals(nameTree.get(position).trim())) {
                    if (position == nameTree.size() - 1) {
                        categoryFound = category;
                    } else {
                        categoryFound = getCategoryByName(category.getChildren(), nameTree, position + 1);
                    }
                }
            }
        }
        return categoryFound;
    }

    /**
     * Searches only the top level.
     */
    public static <T extends Category> T getCategoryByName(List<T> categories, String name) {
        return getCategoryByName(categories, name, false);
    }

    /**
     * Compares names ignoring accents and case, so "Lacteos" matches "Lácteos". With
     * performDeepSearch it also searches the children depth-first, using customChildren for a
     * CustomCategory.
     */
    public static <T extends Category> T getCategoryByName(List<T> categories, String name, boolean performDeepSearch) {
        String categoryName = StringUtils.stripAccents(name);

        Category categoryFound = null;

        for (int i = 0; categories != null && i < categories.size() && categoryFound == null; i++) {
            Category category = categories.get(i);
            if (StringUtils.stripAccents(category.getName()).equalsIgnoreCase(categoryName)) {
                categoryFound = category;
            } else if (performDeepSearch && category.getChildrenSize() > 0) {
                List<? extends Category> subCategories;
                if (category instanceof CustomCategory) {
                    subCategories = ((CustomCategory) category).getCustomChildren();
                } else {
                    subCategories = category.getChildren();
                }
                // The children are copied into a list of Category so that the generic recursive
                // call accepts either kind of child list.
                categoryFound = getCategoryByName(new ArrayList<Category>(subCategories), name, true);
            }
        }

        return (T) categoryFound;
    }
}
