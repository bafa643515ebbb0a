package io.teldano.hq_core;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Uploads stored events in batches. A batch is deleted only after the server accepts it.
 */
class Silo {

    /**
     * Set while an upload runs, so an overlapping call returns at once.
     */
    private static final AtomicBoolean isRunning = new AtomicBoolean(false);

    static void uploadData() {
        if (!HQSdk.isReady) {
            return;
        }
        if (isRunning.compareAndSet(false, true)) {

            try {
                // Up to 6 attempts. The delay starts at 2 s and grows by 1.5 each time, capped at
                // 10 s: 2000, 3000, 4500, 6750, 10000 ms.
                Utils.retryIOOnException(
                        /* maxCount         = */ 6,
                        /* currentDelay     = */ 2000,
                        /* maxDelay         = */ 10000,
                        /* multiplier       = */ 1.5,
                        /* preRetry         = */ null,
                        /* swallowLastError = */ false,
                        new ThrowingRunnable() {
                            @Override
                            public void run() throws Exception {
                                _uploadData();
                            }
                        }
                );
            } catch (Exception e) {
                Utils.handleException(e);
            }

            // Reset after the catch, so one failed upload does not block later ones.
            isRunning.set(false);
        }
    }

    private static void _uploadData() throws Exception {
        // Throwing here, rather than returning, lets the retry wrapper see the missing DB or
        // network helper as a failure.
        if (DB.dao == null) {
            throw new IllegalStateException("_uploadData: DB.dao == null");
        }
        if (NetworkHelper.instance == null) {
            throw new IllegalStateException("_uploadData: NetworkHelper.instance == null");
        }

        List<SWEvent> sweList = DB.dao.getAll(0, Props.MAX_ENTITIES);
        // Keys come sorted like getAll's rows, which groupEntries relies on. They are read again
        // after each getAll, so keys of events stored meanwhile are grouped too.
        List<String> uniqueSortedKeyList = DB.dao.getUniqueKeys();
        if (sweList == null) {
            return;
        }

        // Each pass reads the first MAX_ENTITIES rows again. Only a successful send removes them;
        // a failed one ends the upload as a server error, which the retry wrapper does not retry.
        while (!sweList.isEmpty()) {
            final Map<String, List<SWEvent>> sortedMap = groupEntries(uniqueSortedKeyList, sweList);
            final Map<String, List<String>> readyMap = prepareData(sortedMap);
            final boolean success = NetworkHelper.instance.sendToSilo(readyMap);
            if (success) {
                DB.dao.remove(sweList);
            } else {
                throw new HQSdkServerException("_uploadData: sendToSilo failed");
            }
            sweList = DB.dao.getAll(0, Props.MAX_ENTITIES);
            uniqueSortedKeyList = DB.dao.getUniqueKeys();
        }
    }

    private static Map<String, List<String>> prepareData(final Map<String, List<SWEvent>> object) {
        final Map<String, List<String>> map = new HashMap<>();
        for (Map.Entry<String, List<SWEvent>> entry : object.entrySet()) {
            final String key = entry.getKey();
            List<SWEvent> sweL = entry.getValue();
            final List<String> data = getValues(sweL);
            map.put(key, data);
        }
        return map;
    }

    private static List<String> getValues(final List<SWEvent> swe) {
        final List<String> strList = new ArrayList<>();
        for (SWEvent entry : swe) {
            strList.add(entry.data);
        }
        return strList;
    }

    /**
     * The walk assumes events with equal keys are contiguous and appear in sortedKeyList order.
     * Each key consumes its run starting from position.
     */
    private static Map<String, List<SWEvent>> groupEntries(List<String> sortedKeyList, List<SWEvent> sweList) {
        Utils.sortEvents(sweList);
        Map<String, List<SWEvent>> map = new HashMap<>();
        int position = 0;
        for (String s : sortedKeyList) {
            final Pair<Integer, List<SWEvent>> pair = extractEventListByKey(s, sweList, position);
            position = pair.first;
            // A key with no rows in this page is left out: getJsonFromMap needs a value per key.
            if (!pair.second.isEmpty()) {
                map.put(s, pair.second);
            }
        }
        return map;
    }

    private static Set<String> getKeySet(final List<SWEvent> sweList) {
        Set<String> keySet = new HashSet<>();
        for (final SWEvent swe : sweList) {
            keySet.add(swe.key);
        }
        return keySet;
    }

    // Returns the index of the first non-matching event, or of the last matching one when the list ends
    private static Pair<Integer, List<SWEvent>> extractEventListByKey(final String key, final List<SWEvent> eventList, int lastIndex) {
        // Example: for events [a, a, b], key a from 0 gives (2, [a, a]), and key b from 2 gives
        // (2, [b]). A key with no events returns its start index and an empty list.
        final List<SWEvent> list = new ArrayList<>();
        int index = lastIndex;
        for (int i = lastIndex; i < eventList.size(); i++) {
            final SWEvent item = eventList.get(i);
            if (key.equals(item.key)) {
                list.add(item);
                index = i;
            } else {
                index = i;
                break;
            }
        }
        return new Pair<>(index, list);
    }

}
