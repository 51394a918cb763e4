package com.dalnetia.vtex.home;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import stubs.StandInServer;

/** Serves a changed copy of the stand-in's data set until {@link #restore()}. */
final class StandInData {

    private static final String DATA = "stubs/data.json";

    private StandInData() {
    }

    /** Reloads the stand-in with the data set as the edit leaves it (its state starts afresh). */
    static void edit(Consumer<JsonObject> edit) {
        try {
            JsonObject data = JsonParser.parseString(Files.readString(Paths.get(DATA))).getAsJsonObject();
            edit.accept(data);
            Path copy = Paths.get("target", "stand-in-data-" + ProcessHandle.current().pid() + ".json");
            Files.writeString(copy, data.toString());
            System.setProperty("stubs.data", copy.toString());
            StandInServer.reset();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reloads the stand-in with the data set as it is (its state starts afresh). */
    static void restore() {
        System.clearProperty("stubs.data");
        StandInServer.reset();
    }

    static JsonObject androidBlocker(JsonObject data) {
        for (var entry : data.getAsJsonArray("appBlocker")) {
            if ("android".equals(entry.getAsJsonObject().get("operatingSystem").getAsString())) {
                return entry.getAsJsonObject();
            }
        }
        throw new AssertionError("no android entry");
    }
}
