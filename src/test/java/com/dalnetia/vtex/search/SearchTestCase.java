package com.dalnetia.vtex.search;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.AppTestCase;
import com.dalnetia.vtex.Main;
import com.dalnetia.vtex.models.Category;
import com.mercaldas.android.vtex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubs.StandInServer;

/** Helpers for the search, result-page and category tests. */
abstract class SearchTestCase extends AppTestCase {

    static Fragment current(Main main) {
        return main.getFragmentManager().findFragmentById(R.id.fragmentContent);
    }

    /** Waits until the screen with this tag shows, then returns it. */
    static Fragment awaitScreen(Main main, String tag, Fragment previous) {
        waitUntil(() -> current(main) != null && current(main) != previous && tag.equals(current(main).getTag())
                && current(main).getView() != null, 10000);
        return current(main);
    }

    /** Waits until a result page has drawn its grid after a new request, and returns the products' names. */
    static List<String> awaitGrid(Fragment page, int requestsBefore) {
        waitUntil(() -> StandInServer.received().size() > requestsBefore && !gridNames(page).isEmpty(), 10000);
        idle(300);
        return gridNames(page);
    }

    static List<String> gridNames(Fragment page) {
        return all(page.getView().findViewById(R.id.productGrid), v -> v.getId() == R.id.productTitle).stream()
                .map(v -> ((TextView) v).getText().toString()).collect(Collectors.toList());
    }

    /** The last product search the stand-in received. */
    static String lastSearch() {
        List<String> searches = requests("/pub/products/search/");
        return searches.isEmpty() ? "" : searches.get(searches.size() - 1);
    }

    /** The first text view under the root (shown or not) with this text. */
    static TextView withText(View root, String text) {
        List<View> found = all(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        if (found.isEmpty()) {
            throw new AssertionError("no view reads " + text + " in " + texts(root));
        }
        return (TextView) found.get(0);
    }

    /** Taps the drawer's item at this position, as a user does. */
    static void tapDrawerItem(Main main, int position) {
        ListView drawer = main.findViewById(R.id.drawer_list);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
    }

    /** The names of the categories the list's rows show (each row carries its category). */
    static List<String> categoryRows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((Category) list.getChildAt(i).getTag()).getName());
        }
        return names;
    }

    /** Taps the row of the category list that carries this category. */
    static void tapCategory(RecyclerView list, String name) {
        list.getChildAt(categoryRows(list).indexOf(name)).performClick();
    }

    /** Taps the row of the list (a direct child) that shows this text. */
    static void tapRow(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row reads " + text + " in " + texts(list));
    }

    static List<View> all(View root, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        if (test.test(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), test));
            }
        }
        return found;
    }
}
