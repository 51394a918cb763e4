package com.dalnetia.vtex.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Pair;

import com.dalnetia.vtex.AppTestCase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import app.analytics.params.BooleanParam;
import app.analytics.params.FloatParam;
import app.analytics.params.IntParam;
import app.analytics.params.LongParam;
import app.analytics.params.StringParam;
import app.analytics.params.StringSetParam;
import app.api.Log;
import app.config.AppConfiguration;
import app.device.CreateTestDeviceRequest;
import app.device.DeviceRegistry;
import app.events.EventBus;
import app.events.EventSource;
import app.events.SignalEvent;
import app.events.StringEvent;
import app.events.StringPairEvent;
import app.events.Subscription;
import app.events.ToggleEvent;
import app.platform.PlatformModule;
import app.push.CommandResult;
import app.push.PushCommandDispatcher;
import encoding.ParamEncoders;
import stubs.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library parts nothing in the app starts: their rules, through their own entry points. */
public class LibraryPartsTest extends AppTestCase {

    /**
     * Runs every task queued on the Robolectric main looper, which is when queued bus deliveries
     * reach their handlers.
     */
    private static void runMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Events go, later and on the main looper, to the subscribers of their exact class until they cancel. */
    @Test
    public void theBusDeliversEachEventToItsClassSubscribers() {
        List<String> got = new ArrayList<>();
        Subscription<StringEvent> strings = EventBus.subscribe(StringEvent.class, e -> got.add(e.getMessage()));
        Subscription<StringPairEvent> pairs = EventBus.subscribe(StringPairEvent.class, e -> got.add(e.getCategory() + "=" + e.getOption()));

        assertTrue(EventBus.post(new StringEvent("hwid")));
        assertTrue(EventBus.post(new StringPairEvent("sort", "price")));
        // `post` returns false here because no subscriber listens for `ToggleEvent`; the two posts
        // above return true because each class has a subscriber.
        assertFalse(EventBus.post(new ToggleEvent()));
        // Nothing arrives before the looper runs, so delivery never happens inside `post`.
        assertTrue(got.isEmpty());
        runMainLooper();
        strings.cancel();
        // "late" is posted after the string subscription was cancelled, so it never reaches `got`.
        EventBus.post(new StringEvent("late"));
        runMainLooper();
        pairs.cancel();

        assertEquals(List.of("hwid", "sort=price"), got);
    }

    /** A merged source holds the first source's events until the second fires, then sends each once. */
    @Test
    public void aMergedSourceSendsHeldEventsOnce() {
        List<String> got = new ArrayList<>();
        EventSource<StringEvent> merged = EventSource.merge(EventSource.fromClass(StringEvent.class),
                EventSource.fromClass(SignalEvent.class));
        merged.setHandler(e -> got.add(e.getMessage()));

        EventBus.post(new StringEvent("first"));
        runMainLooper();
        assertTrue(got.isEmpty());
        // The first signal releases the held "first". "second" is then held until the next signal,
        // so each string arrives exactly once.
        EventBus.post(new SignalEvent());
        EventBus.post(new StringEvent("second"));
        EventBus.post(new SignalEvent());
        runMainLooper();

        assertEquals(List.of("first", "second"), got);
    }

    /** Parameter values as bytes: booleans one byte, numbers big-endian, strings UTF-8, sets sorted and length-prefixed. */
    @Test
    public void paramsEncodeTheirValues() {
        ParamEncoders encoders = new ParamEncoders();

        assertArrayEquals(new byte[] {1}, new BooleanParam(true, encoders).toBytes());
        // 258 is 0x0102, so as a 4-byte big-endian int it becomes 0, 0, 1, 2.
        assertArrayEquals(new byte[] {0, 0, 1, 2}, new IntParam(258, encoders).toBytes());
        // 256 is 0x100, so as 8 big-endian bytes the last two are 1, 0.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 0}, new LongParam(256L, encoders).toBytes());
        // 1.0f has the IEEE 754 bit pattern 0x3F800000.
        assertArrayEquals(new byte[] {0x3f, (byte) 0x80, 0, 0}, new FloatParam(1f, encoders).toBytes());
        // 'a' takes one UTF-8 byte; 'ñ' (U+00F1) takes two, 0xC3 0xB1.
        assertArrayEquals(new byte[] {'a', (byte) 0xc3, (byte) 0xb1}, new StringParam("añ", encoders).toBytes());
        // "bc" is inserted first, but the output is sorted: "a" comes first with a 4-byte length
        // of 1, then "bc" with length 2.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 'a', 0, 0, 0, 2, 'b', 'c'},
                new StringSetParam(new LinkedHashSet<>(Arrays.asList("bc", "a")), encoders).toBytes());
    }

    /** A "pushStat" command stores its pair in local storage; an unknown command is ignored. */
    @Test
    public void thePushDispatcherRunsOnlyKnownCommands() {
        PushCommandDispatcher dispatcher = new PushCommandDispatcher();

        // The lambda gives the command name; the `CommandResult` wraps the key and value pair to
        // store.
        dispatcher.dispatch(() -> "pushStat", new CommandResult<>(Pair.create("campaign", "opened")));
        dispatcher.dispatch(() -> "pushLater", new CommandResult<>(Pair.create("other", "opened")));

        SharedPreferences storage = context().getSharedPreferences("local_storage", Context.MODE_PRIVATE);
        assertEquals("opened", storage.getString("campaign", null));
        // "pushLater" is not a known command, so its pair is never written.
        assertNull(storage.getString("other", null));
    }

    /** A test-device request posts the common device fields and its own under "request" to the device API. */
    @Test
    public void aTestDeviceRequestPostsTheDevicePayload() throws Exception {
        // The device API base URL comes from this configuration; the request path is appended to
        // it.
        DeviceRegistry.init(null, new AppConfiguration("https://front.platform.example/device/"), Log::logDebug);
        DeviceRegistry.getInstance().setPushToken("push-1");
        PlatformModule.getPreferences().userId().set("ana@example.com");

        DeviceRegistry.getInstance().sendSync(new CreateTestDeviceRequest("QA phone", "tester"));

        // Falls back to "" if no request was recorded, so the assertion below fails and shows the
        // empty line.
        String line = StandInServer.received().stream().filter(l -> l.contains("createTestDevice")).findFirst().orElse("");
        // A recorded line reads as method, then host and path without the scheme, then the JSON
        // body.
        assertTrue(line, line.startsWith("POST front.platform.example/device/createTestDevice {"));
        // The body starts at the first `{`; the request's own fields sit under "request".
        JSONObject payload = new JSONObject(line.substring(line.indexOf('{'))).getJSONObject("request");
        assertEquals("6.4.3", payload.getString("v"));
        assertEquals(3, payload.getInt("device_type"));
        assertEquals("ana@example.com", payload.getString("userId"));
        assertEquals("QA phone", payload.getString("name"));
        assertEquals("tester", payload.getString("description"));
        assertEquals("push-1", payload.getString("push_token"));
        // The hwid value is generated, so only its presence is checked.
        assertFalse(payload.getString("hwid").isEmpty());
    }
}
