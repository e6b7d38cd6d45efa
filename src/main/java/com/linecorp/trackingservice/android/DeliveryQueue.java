/*
 * Keeps tracking-event payloads in an in-memory deque that is mirrored into a database table, so
 * entries still waiting for delivery survive a restart. offer appends an entry and immediately
 * flushes, which inserts every entry that has no row id yet. The first offer lazily loads the
 * stored rows into the deque. consume drains a batch from the head, hands it to a Consumer, then
 * deletes the batch's rows or puts the batch back on failure. The deque is capped by dropping the
 * oldest entries, and their rows are removed too.
 */
package com.linecorp.trackingservice.android;

import android.content.Context;

import com.linecorp.trackingservice.android.db.DatabaseHelper;
import com.linecorp.trackingservice.android.log.Logger;
import com.linecorp.trackingservice.android.model.Entry;
import com.linecorp.trackingservice.android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

class DeliveryQueue {

    private static final String TAG = "TrackingService." + DeliveryQueue.class.getSimpleName();

    private static final String DB_TS_EVENT = "TsEvent";

    /**
     * Cap on the deque size and on the table row count; reaching it triggers truncate.
     */
    public static int MAX_CACHED_ENTRY_SIZE = 2048;

    /**
     * Extra entries removed below the cap on each truncation, so truncation does not run on every
     * offer.
     */
    public static int MAX_TRUNCATE_ENTRY_SIZE = 100;

    private volatile boolean loaded = false;

    private DatabaseHelper entryDB;

    private Deque<Entry> entryDeque;


    public DeliveryQueue(Context context) {

        entryDeque = new ArrayDeque<Entry>();
        entryDB = new DatabaseHelper(context, DB_TS_EVENT);

        entryDB.setMaxCount(MAX_CACHED_ENTRY_SIZE);
        entryDB.setTruncateCount(MAX_TRUNCATE_ENTRY_SIZE);
    }

    /**
     * 데이터베이스를 동기화 한다.
     */
    private synchronized void load() {

        // The flag is set before the work, so a load that throws part-way is never retried.
        if (!loaded) {
            loaded = true;
        } else {
            return;
        }

        // With the cap at 2048, a table holding more than 8192 rows is wiped completely instead of
        // trimmed.
        if (entryDB.count() > MAX_CACHED_ENTRY_SIZE * 4) {
            entryDB.deleteAllEntries();
            Logger.debug("Truncate", "all entries is deleted.", Log.getLocation(new Throwable()));
        } else {
            entryDB.truncate();
        }

        try {
            List<Entry> initialEntries = entryDB.getEntries();

            entryDeque.addAll(initialEntries);

            Log.d(TAG, "load : " + entryDeque.size());
        } catch (Exception e) {
            //do nothing
        }
    }

    public int size() {
        return entryDeque.size();
    }

    public boolean isEmpty() {
        return entryDeque.size() == 0;
    }

    /**
     * 큐의 맨 뒤에 이벤트 요청 인스턴스를 넣는다.
     *
     * @param bytes
     */
    public synchronized void offer(byte[] bytes) {

        // load is only reached from here, so consume sees an empty deque until the first offer.
        if (!loaded) {
            load();
        }

        if (bytes == null) {
            Log.d(TAG, "bytes is null.");
            return;
        }

        // Payloads over 102400 bytes are dropped without being stored.
        if (bytes.length > 102400) {
            Log.d(TAG, "bytes is too long.");
            return;
        }

        try {

            if (entryDeque.size() >= MAX_CACHED_ENTRY_SIZE) {
                truncate();
            }

            Entry entry = new Entry(bytes);
            entryDeque.offer(entry);

        } catch (Exception e) {
            // A failed truncation or entry creation drops the new payload and skips the flush.
            return;
        }

        // Persists the new entry at once, along with any earlier entries whose insert failed.
        flush();

    }

    /**
     * 큐의 사이즈가 최대치보다 커졌을 경우.<br/>
     * 큐에 담긴 이벤트 요청 중 오래된 것들을 제거한다.<br/>
     *
     * @throws Exception
     */
    private synchronized void truncate() throws Exception {

        // Example: with 2048 entries, a cap of 2048 and a truncate count of 100, this gives 100,
        // leaving 1948 entries before the new one is added.
        int truncateSize = entryDeque.size() - MAX_CACHED_ENTRY_SIZE + MAX_TRUNCATE_ENTRY_SIZE;
        ArrayList<Long> idArray = new ArrayList<Long>(truncateSize);

        for (int i = 0; i < truncateSize; i++) {
            // pop takes from the head, which holds the oldest entries; entries never inserted have
            // no row and are only dropped from memory.
            Entry entry = entryDeque.pop();
            if (entry.isInserted()) {
                idArray.add(entry.entryId);
            }
        }

        if (idArray.size() > 0) {
            entryDB.deleteEntries(idArray);
        }

        Logger.debug("Truncate", "truncate count " + truncateSize , Log.getLocation(new Throwable()));
    }

    /**
     * 메모리에 존재하는 이벤트 요청 정보를 데이터베이스에 저장한다.<br/>
     */
    public synchronized void flush() {

        if (entryDeque.isEmpty()) {
            return;
        }

        try {

            // Stores each returned row id on the entry, which is what makes isInserted true and
            // stops a second insert.
            for (Entry e : entryDeque) {

                if (!e.isInserted()) {
                    long id = entryDB.insertEntry(e);
                    e.entryId = id;
                }

            }
        } catch (Exception e) {
            // An exception stops the loop; entries that were not reached keep no id and are
            // retried on the next flush.
            Log.e(TAG, "failed to flush entries", e);
            Logger.error(e.getClass().getName(), e.getMessage(), Log.getLocation(new Throwable()));
        }

    }

    public synchronized void consume(Consumer consumer, int maxEntries) throws InterruptedException {

        // Drains at most maxEntries from the head, for example 100 out of 350, leaving 250 for the
        // next call.
        int numEntriesToDrain = Math.min(entryDeque.size(), maxEntries);

        ArrayList<Entry> entryList = new ArrayList<Entry>(numEntriesToDrain);
        ArrayList<Entry> putBackEntries = new ArrayList<Entry>(numEntriesToDrain);

        for (int i = 0; i < numEntriesToDrain; i++) {

            try {
                Entry e = entryDeque.pop();
                entryList.add(e);
            } catch (Exception e) {
                Logger.error(e.getClass().getName(), e.getMessage(), Log.getLocation(new Throwable()));
                return;
            }

        }

        try {

            // The rows are deleted only after the consumer returns normally, so a failed send
            // leaves them in the table.
            consumer.consume(entryList);

            ArrayList<Long> idArray = new ArrayList<Long>(entryList.size());
            for (Entry e : entryList) {
                if (e.isInserted()) {
                    idArray.add(e.entryId);
                }
            }
            if (idArray.size() > 0) {
                entryDB.deleteEntries(idArray);
            }

        } catch (Exception e) {
            // putBackEntries is filled only here, so on success the finally block puts nothing
            // back.
            putBackEntries.addAll(entryList);
            // The failure is rethrown as InterruptedException so that the caller's backoff path
            // runs.
            throw new InterruptedException(e.getMessage());
        } finally {

            // Walks the batch backwards with offerFirst, so A, B, C are restored at the head in
            // the order A, B, C; entries flagged dirty are left out.
            for (int i = putBackEntries.size() - 1; i >= 0; i--) {
                Entry e = putBackEntries.get(i);
                if (!e.dirty) {
                    entryDeque.offerFirst(putBackEntries.get(i));
                }
            }

        }

    }



    public interface Consumer {

        void consume(List<Entry> entries) throws Exception;
    }

}
