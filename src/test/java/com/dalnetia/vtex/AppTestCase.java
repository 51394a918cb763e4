package com.dalnetia.vtex;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnetia.vtex.models.Cart;
import com.dalnetia.vtex.models.Sku;
import com.dalnetia.vtex.models.Store;
import com.dalnetia.vtex.models.User;
import com.mercaldas.android.vtex.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import app.api.CatalogState;
import app.config.FeatureFlags;
import app.contracts.ErrorArgRunner;
import app.store.StoreConfig;
import stubs.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its Android host would, against the stand-in server: the launcher intent to
 * SalesChannels, then Main as SalesChannels starts it. The JDK's own TLS serves both the app and
 * the stand-in server (Conscrypt, Robolectric's default provider, cannot set up the server's).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public abstract class AppTestCase {

    @BeforeClass
    public static void startServer() throws ClassNotFoundException {
        StandInServer.start();
        useAndroidPlatform();
    }

    /**
     * Retrofit hands its callbacks to the main thread only on Android, which it tells by the VM's
     * name; OkHttp keeps the JVM's TLS.
     */
    static void useAndroidPlatform() throws ClassNotFoundException {
        Class.forName("okhttp3.internal.platform.Platform");
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** App classes whose static state a new process would start without. */
    private static final String[] STATIC_STATE = {
            "app.api.ColorManager", "app.api.PromotionCache", "app.api.CouponStore", "app.api.CartTypeManager",
            "app.api.VtexApi", "app.service.ShoppingListService", "app.service.VtexSessionService",
            "app.service.AppAvailabilityService", "app.service.PromotionService",
            "app.service.WebShopButtonVisibilityService", "app.service.CartTypeCache", "app.service.CustomCategoryCache",
            "app.service.CollectionCache", "app.service.ColorCache", "app.service.AdvertisementService",
            "app.service.CouponsService", "app.push.PushManager", "app.services.AppServices",
            "app.platform.PlatformModule", "app.identity.HardwareIdProvider", "app.device.DeviceRegistry",
            "com.dalnetia.vtex.models.Store", "com.dalnetia.vtex.models.User",
            "com.dalnetia.vtex.fragments.StoresFragment", "com.dalnetia.vtex.fragments.MinicartFragment",
    };

    @Before
    public void resetState() throws Exception {
        StandInServer.reset();
        for (String name : STATIC_STATE) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    field.set(null, type == ArrayList.class ? new ArrayList<>()
                            : type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null);
                }
            }
        }
        for (Field flag : FeatureFlags.class.getFields()) {
            flag.setBoolean(null, true);
        }
        Cart cart = Cart.getInstance();
        for (Field field : Cart.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(cart, field.getType() == LinkedHashMap.class ? new LinkedHashMap<>()
                        : field.getType() == double.class ? (Object) 0d : field.getType() == int.class ? (Object) 0 : null);
            }
        }
        cart.setStore(StoreConfig.getComponent().getStore());
        clearCatalogState();
    }

    /** Empties CatalogState, the final singleton that keeps the catalogue in memory, as a new process starts. */
    protected static void clearCatalogState() throws IllegalAccessException {
        for (Field field : CatalogState.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(CatalogState.getInstance(), field.getType() == boolean.class ? (Object) false : null);
            }
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Turns a setting of this build's config on or off through the config's own setter, as a
     * store build does: e.g. {@code configure("setGuest", false)}. Settings without a setter are
     * set on their field: {@code configure("wishlistEnabled", true)}.
     */
    protected static void configure(String name, Object value) {
        try {
            Object config = StoreConfig.getComponent();
            for (Class<?> type = config.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == 1) {
                        method.setAccessible(true);
                        method.invoke(config, value);
                        return;
                    }
                }
                for (Field field : type.getDeclaredFields()) {
                    if (field.getName().equals(name)) {
                        field.setAccessible(true);
                        field.set(config, value);
                        return;
                    }
                }
            }
            throw new NoSuchFieldException(name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the launcher activity with the launcher intent, as the home screen does. */
    protected static ActivityController<SalesChannels> launch() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return Robolectric.buildActivity(SalesChannels.class, launch).setup();
    }

    /** The next activity that the given one starts, within a few seconds, or null. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null || activity.isFinishing(), 10000);
        return next[0] != null ? next[0] : shadowOf(activity).getNextStartedActivity();
    }

    /** Saves the named store of the stand-in as the guest's choice, as the store picker does. */
    protected static Store saveStore(String name) {
        Store[] found = new Store[1];
        CountDownLatch latch = new CountDownLatch(1);
        Store.getStores(context(), new ErrorArgRunner() {
            @Override
            public void run(Object arg) {
                for (Store store : (List<Store>) arg) {
                    if (store.getName().equals(name)) {
                        found[0] = store;
                    }
                }
                latch.countDown();
            }

            @Override
            public void run(Object arg0, Object arg1) {
            }

            @Override
            public void error(Object arg) {
                latch.countDown();
            }
        });
        waitUntil(() -> latch.getCount() == 0, 10000);
        assertNotNull("store " + name, found[0]);
        Store.save(found[0], context());
        return found[0];
    }

    /** Launches the app with a saved store and returns Main once its first screen has loaded. */
    protected static ActivityController<Main> launchMain(String storeName) {
        saveStore(storeName);
        Intent intent = nextStarted(launch().get());
        assertNotNull("Main started", intent);
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, intent).setup();
        idle(2000);
        return main;
    }

    /**
     * Signs in as a stand-in user through the app's own web login: the sign-in screen (opened as
     * the drawer's login item does, unless it is already shown), its VTEX button, then the sign-in
     * page handing the user's token to the page's {@code BHAndroid} bridge as the page's script
     * does. Returns once the user is saved and the sign-in screens are gone.
     */
    protected static void signIn(Main main, String email) {
        signInWithToken(main, StandInServer.tokenFor(email));
    }

    /** As {@link #signIn}, with the token the sign-in page hands over (e.g. a short-lived one). */
    protected static void signInWithToken(Main main, String token) {
        main.requestSignIn(null);
        idle(600);
        main.findViewById(R.id.vtexSignIn).performClick();
        idle(600);
        WebView page = main.findViewById(R.id.webView);
        handOverToken(main, page.getUrl(), token);
        waitUntil(() -> User.isLogged(main) && main.getFragmentManager().findFragmentByTag("SIGN_IN") == null, 10000);
    }

    /** The sign-in page at the given address hands the token to the {@code BHAndroid} bridge, as its script does. */
    protected static void handOverToken(Main main, String pageUrl, String token) {
        WebView page = main.findViewById(R.id.webView);
        shadowOf(page).getWebViewClient().onPageStarted(page, pageUrl, null);
        Object bridge = shadowOf(page).getJavascriptInterface("BHAndroid");
        try {
            Method setVtexToken = bridge.getClass().getMethod("setVtexToken", String.class);
            setVtexToken.setAccessible(true);
            setVtexToken.invoke(bridge, token);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, advancing its clock, while other threads answer, for the given time. */
    protected static void idle(long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            step();
        }
    }

    /** Idles until the condition holds, failing after the timeout. */
    protected static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        for (long waited = 0; !condition.getAsBoolean(); waited += 50) {
            assertTrue("timed out", waited < timeoutMillis);
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts of the shown text views under the root, in layout order. */
    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The shown texts under the root, with the no-break spaces of formatted prices as plain spaces. */
    protected static List<String> plainTexts(View root) {
        List<String> texts = texts(root);
        texts.replaceAll(text -> text.replace('\u00a0', ' '));
        return texts;
    }

    /** The fragment the main screen shows. */
    protected static Fragment content(Main main) {
        return main.getFragmentManager().findFragmentById(R.id.fragmentContent);
    }

    /** The tag of the fragment the main screen shows, or null. */
    protected static String screen(Main main) {
        Fragment fragment = content(main);
        return fragment == null ? null : fragment.getTag();
    }

    /** The shown texts of the main screen's fragment. */
    protected static List<String> contentTexts(Main main) {
        return texts(main.findViewById(R.id.fragmentContent));
    }

    /** Taps the drawer item with the given tag, as the user does. */
    protected static void tapDrawerItem(Main main, String tag) {
        ListView list = main.findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (tag.equals(item.getTag(R.id.TAG_ADAPTER_ITEM))) {
                list.performItemClick(item, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no drawer item " + tag);
    }

    /** The cart in memory: SKU id → selected quantity. */
    protected static Map<String, Integer> cart() {
        Map<String, Integer> cart = new LinkedHashMap<>();
        for (Sku sku : Cart.getInstance().getItems().values()) {
            cart.put(sku.getId(), sku.getSelectedQuantity());
        }
        return cart;
    }

    /** The stand-in's requests whose line contains the text. */
    protected static List<String> requests(String text) {
        return StandInServer.received().stream().filter(l -> l.contains(text)).collect(Collectors.toList());
    }

    /** Whether the stand-in received a request whose line starts with the given text. */
    protected static boolean receivedStartingWith(String start) {
        return StandInServer.received().stream().anyMatch(line -> line.startsWith(start));
    }
}
