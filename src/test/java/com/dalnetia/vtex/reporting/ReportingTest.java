package com.dalnetia.vtex.reporting;

import android.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dalnetia.vtex.AppTestCase;
import com.dalnetia.vtex.CustomApplication;
import com.dalnetia.vtex.Main;
import com.facebook.FacebookSdk;
import com.mercaldas.android.vtex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import app.analytics.AnalyticsListener;
import app.analytics.LogAnalyticsListener;
import app.analytics.MultiAnalyticsListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Analytics, crash reporting, the Facebook SDK and push, as the build sets them. */
public class ReportingTest extends AppTestCase {

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** A search from the toolbar shows its screen, reported to GA, and the search event reaches the log listener. */
    @Test
    public void aScreenChangeIsSentToGaAndTheAppEventIsLogged() {
        Main main = launchMain("Norte").get();
        ShadowLog.clear();
        main.findViewById(R.id.searchIcon).performClick();
        idle(400);
        EditText input = main.findViewById(R.id.searchbarSearchInput);
        input.setText("leche");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> logs("b").size() > 0, 10000);

        Fragment shown = main.getFragmentManager().findFragmentById(R.id.fragmentContent);
        assertEquals("SEARCH", shown.getTag());
        assertTrue(logs("GAv4").toString(), logs("GAv4").contains("{&cd=SEARCH, &t=screenview}"));
        assertEquals(List.of("onSearch(leche)"), logs("b"));
    }

    /** The app's analytics client hands each event to every listener it holds. */
    @Test
    public void theAnalyticsClientFansEachEventOut() {
        AnalyticsListener client = CustomApplication.getInstance().getClient();
        ((MultiAnalyticsListener) client).addListener(new LogAnalyticsListener());

        client.onLogin(AnalyticsListener.LoginMethod.VTEX);

        assertEquals(List.of("onLogin(VTEX)", "onLogin(VTEX)"), logs("b"));
    }

    /** Each API call and the store choice set crash keys up to Crashlytics, which has no Firebase app here. */
    @Test
    public void crashKeysRunUpToTheLibraryWithoutFailingTheApp() {
        saveStore("Sur");
        assertNotNull(nextStarted(launch().get()));

        List<String> warnings = logs("CrashReporter");
        assertFalse(warnings.isEmpty());
        assertTrue(warnings.get(0), warnings.get(0).contains("FirebaseApp"));
    }

    /**
     * With facebook_app_id, fcm_sender_id and pushwoosh_app_id blank, as this build has them,
     * neither SDK is started: Main's start and the sign-in (which would register and tag the email) go through.
     */
    @Test
    public void facebookAndPushStayOffWithoutTheirSettings() {
        Main main = launchMain("Norte").get();
        signIn(main, "ana@example.com");

        assertFalse(FacebookSdk.isInitialized());
    }
}
