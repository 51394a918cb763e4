/*
 * Shows the signed-in user's orders as a list or a two-column grid and filters them by order
 * number or by date. onViewCreated wires the views, builds the layout and calls updateLoginState,
 * which either shows the signed-out view or calls loadOrders(1). fetchOrders asks VtexApi for a
 * page, fills orders (everything loaded) and filteredOrders (what the adapter shows), and
 * updateResults refreshes the screen on the UI thread. An unauthorized response goes through
 * ensureSignedIn, which reloads page 1 once user.save reports success. applyFilter rebuilds
 * filteredOrders from orders, and emptying a filter field restores the full set through the two
 * TextWatchers.
 */
package com.dalnetia.vtex.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnetia.vtex.BaseLocationActivity;
import com.dalnetia.vtex.models.Order;
import com.dalnetia.vtex.models.User;
import com.dalnetia.vtex.views.DatePickerFragment;
import com.mercaldas.android.vtex.R;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;
import jp.wasabeef.recyclerview.animators.FadeInAnimator;

import app.adapters.OrderAdapter;
import app.api.AppUtils;
import app.api.VtexApi;
import app.contracts.ResponseCallback;
import app.store.StoreConfig;

public class OrdersFragment extends BaseFragment
        implements OrderAdapter.OnOrderClickListener,
        TextView.OnEditorActionListener,
        TextWatcher {
    private RecyclerView recyclerView;
    private OrderAdapter adapter;
    private View noResultsView;
    private View noLoginView;
    private View retryView;
    private TextView userEmailView;
    private ImageView gridViewIcon;
    private ImageView listViewIcon;
    /**
     * Every order loaded so far, in page order; applyFilter reads from this unfiltered source.
     */
    private ArrayList<Order> orders;
    /**
     * The list the adapter displays; it is cleared and refilled in place, and configureLayout
     * hands it to each new OrderAdapter.
     */
    private ArrayList<Order> filteredOrders;
    private String email;
    /**
     * Set at the end of view setup; loadOrders does nothing while it is false.
     */
    private boolean viewReady = false;
    private EditText orderNumberFilterText;
    private EditText orderDateFilterText;
    /**
     * Set right after a picker date is written, so the next watcher call that sees it resets it
     * instead of restoring the full list.
     */
    private boolean dateFilterSelected = false;

    /**
     * Masks the date field as dd/MM/yyyy while typing: when the text grows to length 2 or 5 a "/"
     * is appended, so typing 1 then 2 gives "12/". When it shrinks to length 2 or 5 the last
     * character is removed, so a backspace on "12/03/" leaves "12/0".
     */
    private final TextWatcher dateMaskWatcher = new TextWatcher() {
        private boolean textGrew = false;
        private int previousLength;
        private boolean ignoreNextChange = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousLength = s.length();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            textGrew = s.length() > previousLength;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString();

            // The append below re-enters this watcher, and this flag makes that nested call skip
            // the mask step.
            if (ignoreNextChange) {
                ignoreNextChange = false;
            } else if (text.length() == 2 || text.length() == 5) {
                if (textGrew) {
                    ignoreNextChange = true;
                    editable.append("/");
                } else {
                    editable.delete(editable.length() - 1, editable.length());
                }
            }

            // An emptied field restores all loaded orders, unless this change follows a picker
            // selection, in which case only the flag is reset.
            if (editable.toString().isEmpty() && !dateFilterSelected) {
                filteredOrders.clear();
                filteredOrders.addAll(orders);
                adapter.setOrders(filteredOrders);
            } else {
                if (dateFilterSelected) {
                    dateFilterSelected = false;
                }
            }
        }
    };

    public static OrdersFragment newInstance() {
        return new OrdersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_orders, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listener.onFragmentStarted("ORDERS");

        noResultsView = view.findViewById(R.id.noResults);
        retryView = view.findViewById(R.id.retry);
        noLoginView = view.findViewById(R.id.noLogin);
        userEmailView = view.findViewById(R.id.userEmail);
        orderNumberFilterText = view.findViewById(R.id.orders_number_filter_text);
        // The number field filters on the search IME action and restores the list when emptied,
        // with this class as its TextWatcher; the date field uses the mask watcher instead.
        orderNumberFilterText.setOnEditorActionListener(this);
        orderNumberFilterText.addTextChangedListener(this);
        orderDateFilterText = view.findViewById(R.id.orders_date_filter_text);
        orderDateFilterText.setOnEditorActionListener(this);
        orderDateFilterText.addTextChangedListener(dateMaskWatcher);
        listViewIcon = view.findViewById(R.id.listViewIcon);
        gridViewIcon = view.findViewById(R.id.gridViewIcon);

        gridViewIcon.setOnClickListener(this::onGridViewClick);
        listViewIcon.setOnClickListener(this::onListViewClick);
        retryView.setOnClickListener(this::onRetryClick);

        View ordersLogin = view.findViewById(R.id.ordersLogin);
        ordersLogin.setOnClickListener(this::onLoginClick);

        view.findViewById(R.id.orders_number_filter_icon).setOnClickListener(this::onNumberFilterClick);
        view.findViewById(R.id.orders_date_filter_icon).setOnClickListener(this::onDateFilterClick);

        // viewReady must be true before updateLoginState, or loadOrders would skip the first load;
        // initViews must run first because configureLayout needs recyclerView and filteredOrders.
        viewReady = true;
        initViews();
        updateLoginState();
    }

    private void initViews() {
        orders = new ArrayList<>();
        filteredOrders = new ArrayList<>();
        recyclerView = getView().findViewById(R.id.list);
        // Every new view starts with empty lists and the two-column grid.
        configureLayout(1);
    }

    private void onDateFilterClick(View view) {
        showDatePicker();
    }

    private void showDatePicker() {
        // The cast requires the host activity to be a BaseLocationActivity.
        FragmentManager fragmentManager = ((BaseLocationActivity)getActivity()).getSupportFragmentManager();
        DatePickerFragment.create(this::onDatePicked).show(fragmentManager, "DatePickerFragment");
    }

    private void onDatePicked(DatePicker datePicker, int year, int month, int day) {
        // Display Selected date in TextView
        String date = (getString(R.string.orderDateFormat, day, month + 1, year));
        orderDateFilterText.setText(date);
        orderDateFilterText.requestFocus();
        // Set after the date field is written, so only the number field clearing that follows
        // consumes the flag.
        dateFilterSelected = true;
        orderNumberFilterText.setText("");
        applyFilter(true);

    }

    private void onLoginClick(View view) {
        listener.requestSignIn("ORDERS");
    }

    private void onNumberFilterClick(View view) {
        applyFilter(false);
    }

    /**
     * Reached from unauthorized responses; a blank sign-in token goes straight to the signed-out
     * state, otherwise user.save runs with onSignInResult as its callback.
     */
    private void ensureSignedIn() {
        User user = User.getInstance(getActivity());
        if (AppUtils.isBlank(user.getSignInToken())) {
            showSignedOutState();
            return;
        }

        user.save(getActivity(), this::onSignInResult);
    }

    private void onSignInResult(Boolean success) {
        if (success) {
            loadOrders(1);
        } else {
            // Showing the signed-out view touches views, so it is posted through
            // runOnUiThreadSafely.
            runOnUiThreadSafely(this::showSignedOutState);
        }
    }

    private void loadOrders(int pageNumber) {
        if (!viewReady) return;

        if (listener != null )
        {
            // Only page 1 starts the progress indicator; updateResults or showError stops it.
            if (pageNumber == 1) listener.startProgress();
        }

        fetchOrders(pageNumber);
    }

    private void fetchOrders(int pageNumber) {
        Activity activity = getActivity();
        VtexApi.fetchOrders(activity, pageNumber, new ResponseCallback<List<Order>>() {
            @Override
            public void onResponse(List<Order> orders) {
                // Page 1 replaces both lists and later pages are appended. orders is null after
                // onDestroyView, but filteredOrders still gets the page.
                if (OrdersFragment.this.orders != null) {
                    if (pageNumber == 1) OrdersFragment.this.orders.clear();
                    OrdersFragment.this.orders.addAll(orders);
                }
                if (pageNumber == 1) filteredOrders.clear();
                filteredOrders.addAll(orders);

                // With no live activity or no ready view, orders is nulled so that any pending
                // updateResults does nothing.
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing() || !OrdersFragment.this.viewReady) {
                    OrdersFragment.this.orders = null;
                    return;
                }

                runOnUiThreadSafely(this::updateResults);
            }

            private void updateResults() {
                // orders is null once onDestroyView has run, and the views it would touch are
                // gone.
                if (OrdersFragment.this.orders == null) return;
                if (OrdersFragment.this.orders.isEmpty()) {
                    AppUtils.showView(noResultsView);
                } else {
                    noResultsView.setVisibility(View.GONE);
                }

                if (listener != null) listener.stopProgress();

                // With both fields empty the adapter shows everything loaded; otherwise the active
                // filter is reapplied to the new data, choosing the date filter when the number
                // field is empty.
                if (orderNumberFilterText.getText().toString().isEmpty() && orderDateFilterText.getText().toString().isEmpty()) {
                    adapter.setOrders(filteredOrders);
                } else {
                    applyFilter(orderNumberFilterText.getText().toString().isEmpty());
                }
            }

            @Override
            public void onError(String error) {
                // Fetch errors always show the noConnection text.
                showError(false);
            }

            @Override
            public void onUnauthorized() {
                ensureSignedIn();
            }
        });
    }

    private void applyFilter(boolean isDateFilter) {

        String filter;
        // A date is parsed and re-formatted with dd/MM/yyyy, so a single-digit day such as "5"
        // comes out as "05"; a parse failure leaves filter null and shows the invalid-date toast.
        // Each path clears the other field, so only one filter is active at a time.
        if (isDateFilter) {
            String dateText = orderDateFilterText.getText().toString();
            filter = null;

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                Date date = dateFormat.parse(dateText);
                if (date != null) {
                    filter = dateFormat.format(date);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            orderNumberFilterText.setText("");
        } else {
            filter = orderNumberFilterText.getText().toString();
            orderDateFilterText.setText("");
        }

        if (filter == null) {
            Toast.makeText(getActivity(), R.string.invalid_date_filter_message, Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty number filter leaves the list as it is.
        if (filter.isEmpty()) return;

        Activity activity = getActivity();
        // Hides the soft keyboard from whichever view holds focus before showing the results.
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null)  {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        filteredOrders.clear();

        for (Order order : orders) {
            // Matching uses contains, so a partial number matches: "12" finds "5123". Numbers come
            // from the order id in default store mode and from the sequence otherwise. Date
            // matches need getFormattedDate to contain the dd/MM/yyyy text.
            String orderNumberWithoutZeros = StoreConfig.getComponent().isDefaultMode() ? order.getId() : order.getSequence();
            if ((isDateFilter && order.getFormattedDate().contains(filter)) ||
                    (!isDateFilter && orderNumberWithoutZeros.contains(filter)))
                filteredOrders.add(order);
        }


        adapter.setOrders(filteredOrders);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void showSignedOutState() {
        showLoggedOutView(true);
    }

    private void onGridViewClick(View view) {
        configureLayout(1);
    }

    private void onListViewClick(View view) {
        configureLayout(0);
    }

    /**
     * unAuth true also signs the user out through the listener before asking for sign-in;
     * updateLoginState passes false and only asks for sign-in.
     */
    private void showLoggedOutView(boolean unAuth) {
        noLoginView.setVisibility(View.VISIBLE);
        userEmailView.setVisibility(View.GONE);
        if (unAuth) {
            listener.signOut();
        }
        listener.requestSignIn("ORDERS");
    }

    // layoutType 0 shows a list, any other value a two-column grid
    private void configureLayout(int layoutType) {
        // The old adapter and layout manager are detached before the new pair is attached.
        adapter = null;
        recyclerView.setLayoutManager(null);
        recyclerView.setAdapter(null);

        RecyclerView.LayoutManager layoutManager;
        if (layoutType == 0) {
            layoutManager = new LinearLayoutManager(getActivity());
        } else {
            layoutManager = new GridLayoutManager(getActivity(), 2);
        }

        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        // The icon for the current layout is disabled, so each icon only acts when it would switch
        // layouts.
        listViewIcon.setEnabled(layoutType == 1);
        gridViewIcon.setEnabled(layoutType == 0);

        // The grid uses order_item and the list uses order_item_horizontal, with the last argument
        // true only for the grid.
        adapter = new OrderAdapter(filteredOrders,
                (
                        layoutType == 1
                                ? R.layout.order_item
                                : R.layout.order_item_horizontal
                ),
                this, layoutType == 1
        );

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new FadeInAnimator());

        // The OrderAdapter is wrapped twice: a 500 ms fade-in with a mild overshoot, then a
        // scale-in. setFirstOnly(false) makes items animate on every bind, not just the first.
        AlphaInAnimationAdapter alphaInAnimationAdapter = new AlphaInAnimationAdapter(adapter);
        alphaInAnimationAdapter.setDuration(500);
        alphaInAnimationAdapter.setFirstOnly(false);
        alphaInAnimationAdapter.setInterpolator(new OvershootInterpolator(0.5F));

        ScaleInAnimationAdapter scaleAnimationAdapter = new ScaleInAnimationAdapter(alphaInAnimationAdapter);
        scaleAnimationAdapter.setFirstOnly(false);

        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setAdapter(scaleAnimationAdapter);
    }

    public void showError(boolean isUnexpectedError) {
        // retryView is null after onDestroyView, so errors arriving later are dropped.
        if (retryView == null) return;

        if (listener != null) listener.stopProgress();
        TextView errorText = (TextView)retryView.findViewById(R.id.retryText);
        errorText.setText(isUnexpectedError ? R.string.errorOccurred : R.string.noConnection);
        AppUtils.showView(retryView);
    }

    private void onRetryClick(View view) {
        // Hides the retry view and reloads from page 1.
        retryView.setVisibility(View.GONE);
        loadOrders(1);
    }

    @Override
    public void onDestroyView() {
        // Releases view references. Nulling orders is also the signal that pending fetch callbacks
        // check; filteredOrders and the two filter fields are kept.
        super.onDestroyView();
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        adapter = null;
        noResultsView = null;
        noLoginView = null;
        retryView = null;
        userEmailView = null;
        orders = null;
        listViewIcon = null;
        gridViewIcon = null;
        email = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        clearChildFragmentManager();
    }

    private void clearChildFragmentManager() {
        // Uses reflection on this instance to null the mChildFragmentManager field declared by
        // android.app.Fragment; a missing field or an access failure is rethrown as
        // RuntimeException.
        try {
            Field childFragmentManager =
                    Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUserStateChanged() {
        updateLoginState();
    }

    private void updateLoginState() {
        // Does nothing before the view exists or after onDetach has cleared listener.
        if (noLoginView == null || listener == null) return;

        Context context = getActivity();
        if (User.isLogged(context)) {
            noLoginView.setVisibility(View.GONE);
            // The email is shown only in offline-ready stores; the orders load whenever the user
            // is logged in.
            if (StoreConfig.getComponent().isOfflineReady()) {
                userEmailView.setVisibility(View.VISIBLE);
                email = User.getInstance(context).getEmail();
                userEmailView.setText(
                        AppUtils.isBlank(email) ? "" : email
                );
            }
            loadOrders(1);
        } else {
            showLoggedOutView(false);

        }
    }

    @Override
    public void onFragmentPaused() {
        // Pausing this fragment makes the listener go back.
        if (listener != null) listener.goBack();
    }

    @Override
    public void onOrderClick(Order order) {
        listener.openOrder(order.getId());
    }

    @Override
    public boolean handlesBackPress() {
        return false;
    }

    @Override
    public boolean keepsBackStack() {
        // Unlike the base default, this fragment asks to keep its back stack.
        return true;
    }

    @Override
    public void resetState() {
        // Empties both lists and the adapter, then clears each filter field with its watcher
        // removed so the clearing does not refill the list from orders; updateLoginState then
        // reloads page 1 when the user is signed in.
        orders.clear();
        filteredOrders.clear();
        adapter.setOrders(filteredOrders);

        orderNumberFilterText.removeTextChangedListener(this);
        orderNumberFilterText.setText("");
        orderNumberFilterText.addTextChangedListener(this);

        orderDateFilterText.removeTextChangedListener(dateMaskWatcher);
        orderDateFilterText.setText("");
        orderDateFilterText.addTextChangedListener(dateMaskWatcher);

        updateLoginState();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The search action on either field filters, in date mode when it came from the date
        // field; only that action is consumed.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            applyFilter(v.getId() == R.id.orders_date_filter_text);
            return true;
        }

        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Emptying the number field restores all loaded orders, except right after a picker
        // selection, when only the flag is consumed.
        if (s.toString().isEmpty() && !dateFilterSelected) {
            filteredOrders.clear();
            filteredOrders.addAll(orders);
            adapter.setOrders(filteredOrders);
        } else {
            if (dateFilterSelected) {
                dateFilterSelected = false;
            }
        }
    }
}
