/*
 * Checks how Cart.restore and Cart.refresh answer their callbacks when the cart must be rebuilt
 * from catalogue searches. Each test saves a store and a cart through Shop, calls the Cart
 * singleton with a callback from recorder, and waits until that callback fires. Assertions then
 * read the recorded answer and the search lines StandInServer logged.
 */
package com.dalnetia.vtex.cart;

import com.dalnetia.vtex.AppTestCase;
import com.dalnetia.vtex.models.Cart;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.contracts.ResponseCallback;
import app.service.VtexSessionService;
import stubs.StandInServer;

import static com.dalnetia.vtex.cart.Shop.saveCart;
import static org.junit.Assert.assertEquals;

/** The searches that Cart.restore and Cart.refresh wait for. */
public class CartRestoreTest extends AppTestCase {

    /** Records how a cart call answered: "response <cart size>" or "unauthorized". */
    private static <T> ResponseCallback<T> recorder(AtomicReference<String> answer) {
        return new ResponseCallback<T>() {
            @Override
            public void onResponse(T data) {
                // Reads the item count from the Cart singleton when the callback fires, not from
                // the data passed in.
                answer.set("response " + Cart.getInstance().getItems().size());
            }

            @Override
            public void onError(String message) {
                // Errors are recorded as "error " plus the message, so any error answer fails the
                // string comparisons below.
                answer.set("error " + message);
            }

            @Override
            public void onUnauthorized() {
                answer.set("unauthorized");
            }
        };
    }

    @Test
    public void restoreWaitsForEveryBatchOfTwentyFourSkus() throws Exception {
        saveStore("Norte");
        List<Object> saved = new ArrayList<>();
        // Four products with three SKUs each give 12 ids, formed by appending 1 to 3 to the
        // product number.
        for (String product : new String[]{"101", "105", "110", "119"}) {
            for (int sku = 1; sku <= 3; sku++) {
                saved.add(product + sku);
            }
        }
        for (int product = 102; product <= 122; product++) {
            // Products 102 to 122 are 21 numbers; skipping the three already added leaves 18
            // products with two SKUs each, 36 ids, so 48 in all.
            if (product != 105 && product != 110 && product != 119) {
                saved.add(product + "1");
                saved.add(product + "2");
            }
        }
        // saveCart takes id and quantity pairs, so the array alternates each id with quantity 1.
        Object[] cart = new Object[saved.size() * 2];
        for (int i = 0; i < saved.size(); i++) {
            cart[2 * i] = saved.get(i);
            cart[2 * i + 1] = 1;
        }
        saveCart(context(), cart);
        AtomicReference<String> answer = new AtomicReference<>();

        Cart.getInstance().restore(context(), true, recorder(answer));
        waitUntil(() -> answer.get() != null, 10000);

        assertEquals(48, saved.size());
        assertEquals("response 42", answer.get());
        List<Integer> batches = new ArrayList<>();
        for (String line : StandInServer.received()) {
            if (line.contains("fq=skuId")) {
                // Splitting on "skuId" gives one more piece than there are occurrences, so
                // subtracting one counts the SKUs in that search. 48 SKUs must arrive as two
                // searches of 24.
                batches.add(line.split("skuId").length - 1);
            }
        }
        assertEquals(List.of(24, 24), batches);
    }

    @Test
    public void unauthorizedSearchesEndTheRestoreAndTheRefresh() throws Exception {
        saveStore("Norte");
        saveCart(context(), "1012", 2);
        AtomicReference<String> guest = new AtomicReference<>();
        Cart.getInstance().restore(context(), true, recorder(guest));
        waitUntil(() -> guest.get() != null, 10000);
        configure("couponEnabled", true);
        // Signing in turns the guest cart into a signed-in one; clearing the session right after
        // leaves later searches unauthorized.
        Shop.signIn(context(), "ana@example.com", -60);
        VtexSessionService.getInstance(context()).clearSession();
        AtomicReference<String> restored = new AtomicReference<>();
        AtomicReference<String> refreshed = new AtomicReference<>();

        Cart.getInstance().restore(context(), true, recorder(restored));
        waitUntil(() -> restored.get() != null, 10000);
        // refresh starts only after restore has answered, so each callback reports on its own
        // call.
        Cart.getInstance().refresh(context(), recorder(refreshed));
        waitUntil(() -> refreshed.get() != null, 10000);

        assertEquals("response 1", guest.get());
        assertEquals("unauthorized", restored.get());
        assertEquals("unauthorized", refreshed.get());
    }
}
