package com.qihoo.gamecenter.sdk.common.stat;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's stat events: each is logged and recorded, oldest first, as "id {params}".
 */
public class StatReporter {
    /**
     * Copy-on-write lets events be added while the list is read; nothing here trims it.
     */
    public static final List<String> events = new CopyOnWriteArrayList<String>();

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        // Id "x" with {a=1} is recorded as "x {a=1}", and null params as "x {}".
        String event = eventId + " " + (params == null ? "{}" : params.toString());
        events.add(event);
        Log.i("StatReporter", event);
    }
}
