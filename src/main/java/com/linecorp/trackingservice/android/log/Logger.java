/*
 * Buffers diagnostic records in a local database and uploads them through a pluggable network
 * client. The first successful init builds one shared instance, opens the "TsLog" table with count
 * limits, starts a single-thread executor and queues one upload of rows already stored. start and
 * stop later recreate or shut down that executor. debug and error both reach addLog, which queues
 * a task that truncates the table and inserts the serialized record. Every database read, write
 * and upload runs on that one thread, so they happen in submission order.
 */
package com.linecorp.trackingservice.android.log;

import android.content.Context;
import android.text.TextUtils;

import com.linecorp.trackingservice.android.TrackingServiceContext;
import com.linecorp.trackingservice.android.db.DatabaseHelper;
import com.linecorp.trackingservice.android.model.Entry;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkClient;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkRequest;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkResponse;
import com.linecorp.trackingservice.android.util.DeviceUtils;
import com.linecorp.trackingservice.android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Logger{
    private static final String DB_TS_LOG = "TsLog";
    private static final String TAG = "TrackingService." + Logger.class.getSimpleName();

    private ExecutorService executor = null;

    private static Logger sharedInstance = null;

    /**
     * Once an instance exists, later calls return at once, even with different arguments. If
     * construction or queuing the first upload throws, sharedInstance is reset to null so a later
     * init can retry.
     */
    public static synchronized void init(Context context, final TrackingServiceContext serviceContext,
                                            String urlHost, String urlPath, TrackingServiceNetworkClient networkClient) {
        if (sharedInstance != null) {
            return;
        }

        if (context == null) throw new NullPointerException("context");
        if (serviceContext == null) throw new NullPointerException("serviceContext");
        if (TextUtils.isEmpty(urlHost)) throw new IllegalArgumentException("urlHost");
        if (TextUtils.isEmpty(urlPath)) throw new IllegalArgumentException("urlPath");
        if (networkClient == null) throw new NullPointerException("networkClient");

        try {
            sharedInstance = new Logger(context, serviceContext, urlHost, urlPath, networkClient);
            sharedInstance.sendLogFromDB();
        } catch (Exception e) {
            sharedInstance = null;
        }
    }

    /**
     * Recreates the executor after stop; if one already exists, init only logs. "logger started"
     * is logged even when nothing changed.
     */
    public static synchronized void start() {
        if (sharedInstance == null) {
            Log.d(TAG, "logger is not initialized!");
            return;
        }

        try {
            sharedInstance.init();
        } catch (Exception e) {

        }
        Log.i(TAG, "logger started");
    }

    /**
     * sharedInstance is kept, so after stop addLog drops records until start runs again.
     */
    public static synchronized void stop() {
        if (sharedInstance == null) {
            Log.d(TAG, "logger is not initialized!");
            return;
        }

        try {
            sharedInstance.close();
        } catch (Exception e) {

        }
        Log.i(TAG, "logger stopped");
    }

    /**
     * debug and error take the same path, and the stored record has no level, so their entries
     * can't be told apart.
     */
    public static void debug(String errorCode, String message, String location) {
        Logger.log(errorCode, message, location);
    }

    public static void error(String errorCode, String message, String location) {
        Logger.log(errorCode, message, location);
    }

    /**
     * A null or empty errorCode or message drops the record with only a debug log; location is not
     * checked.
     */
    private static void log(String errorCode, String message, String location) {
        if (TextUtils.isEmpty(errorCode)) {
            Log.d(TAG, "errorCode is invalid!");
            return;
        }

        if (TextUtils.isEmpty(message)) {
            Log.d(TAG, "message is invalid!");
            return;
        }

        if (sharedInstance == null) {
            Log.d(TAG, "Logger is not initialized!");
            return;
        }

        sharedInstance.addLog(errorCode, message, location);
    }

    private static int MAX_ENTRY_SIZE = 200;
    private static int MAX_TRUNCATE_ENTRY_SIZE = 20;
    private final Context appContext;
    private final TrackingServiceContext serviceContext;
    private final String urlHost;
    private final String urlPath;
    private final TrackingServiceNetworkClient networkClient;
    private DatabaseHelper entryDB;

    /**
     * Starts the executor via init() before returning, because the static init calls sendLogFromDB
     * next, which dereferences executor.
     */
    private Logger(Context context, TrackingServiceContext serviceContext,
                   String urlHost, String urlPath, TrackingServiceNetworkClient networkClient) throws IllegalArgumentException {
        appContext = context;
        this.serviceContext = serviceContext;
        this.urlHost = urlHost;
        this.urlPath = urlPath;
        this.networkClient = networkClient;

        entryDB = new DatabaseHelper(appContext, DB_TS_LOG);
        entryDB.setMaxCount(MAX_ENTRY_SIZE);
        entryDB.setTruncateCount(MAX_TRUNCATE_ENTRY_SIZE);
        init();
    }

    private void init() {
        if (executor != null) {
            Log.d(TAG, "logger is already started!");
            return;
        }

        try {
            executor = Executors.newSingleThreadExecutor();
        } catch (Exception e) {

        }
    }

    /**
     * shutdownNow discards queued tasks and interrupts the running one, so records not yet written
     * are lost; the wait is only 1 ms. executor is nulled in finally so start can build a new one.
     */
    private void close() {
        if (executor == null) {
            Log.i(TAG, "logger is already closed");
            return;
        }

        try {
            executor.shutdownNow();
            executor.awaitTermination(1, TimeUnit.MILLISECONDS);
        } catch (Exception e) {

        } finally {
            executor = null;
        }
    }

    /**
     * Locks Logger.class, the same monitor as the static start and stop, so the executor can't be
     * shut down or replaced between the check and execute. The record's timestamp is the call
     * time, not the write time.
     */
    private void addLog(String errorCode, String message, String location) {
        synchronized (Logger.class) {
        if (executor == null || executor.isShutdown()) {
            Log.d(TAG, "executor is shutdown.");
            return;
        }

        final LogEntry logEntry = new LogEntry(errorCode, message, location);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Truncating before each insert keeps the table bounded by the limits set in
                    // the constructor; any exception drops this record quietly.
                    entryDB.truncate();

                    byte[] bytes = logEntry.serialize();
                    if (bytes != null){
                        Entry entry = new Entry(bytes);
                        entryDB.insertEntry(entry);
                        Log.d(TAG, "addLog : " + entry.jsonString() + " (" + entryDB.count() + ")");
                    }
                } catch (Exception e) {

                }
            }});
        }
    }

    /**
     * Runs once, from the static init. Rows are deleted only when sendLog returns normally; a
     * network or server failure throws, so the rows wait for the next init. Inserts queued
     * meanwhile run after this task on the same thread, so none are deleted unsent.
     */
    private void sendLogFromDB() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    entryDB.truncate();

                    List<Entry> entries = entryDB.getEntries();
                    if (entries == null || entries.isEmpty()) return;

                    Log.d(TAG, "sendLogFromFile : count " + entries.size());
                    sendLog(entries);
                    entryDB.deleteAllEntries();
                } catch (Exception e) {

                }
            }
        });
    }
    /**
     * An empty array (all entries invalid) returns normally, so the caller deletes those rows. An
     * IllegalArgumentException from sendRequest (empty content) counts as success too; other
     * failures are rethrown.
     */
    private void sendLog(List<Entry> logs) {
        final JSONArray entries = Entry.toJSONArray(logs);
        if (entries.length() == 0) {
            return;
        }

        if (!DeviceUtils.isNetworkAvailable(appContext)) {
            throw new RuntimeException("network is not available");
        }

        try {
            String content = makeRequestContent(entries);

            Log.d(TAG, "send error request: " + content);
            sendRequest(content);
        } catch (IllegalArgumentException e) {
            // ignore.
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String makeRequestContent(JSONArray logEntries) {
        try {
            LinkedHashMap<String, Object> reqEventBody = new LinkedHashMap<String, Object>();
            reqEventBody.putAll(serviceContext.deviceInfo.getDeviceInfo());
            reqEventBody.put("tdid", serviceContext.deviceId);
            reqEventBody.put("tcid", serviceContext.clientId);
            reqEventBody.put("tsid", serviceContext.serviceId);
            reqEventBody.put("timestamp", System.currentTimeMillis());

            reqEventBody.put("logs", logEntries);
            final JSONObject contentObj = new JSONObject(reqEventBody);

            return contentObj.toString();
        } catch (Exception e) {
            throw new RuntimeException("failed to make content of event request", e);
        }
    }

    /**
     * A null response or a failed status throws, which keeps the rows; isSuccess accepts 400, so a
     * batch rejected with 400 is deleted.
     */
    private void sendRequest(String content) throws Exception {
        if (TextUtils.isEmpty(content)) throw new IllegalArgumentException("content");

        TrackingServiceNetworkRequest networkRequest = new TrackingServiceNetworkRequest(urlHost, urlPath, null, content);
        networkRequest.deflate();

        TrackingServiceNetworkResponse networkResponse = networkClient.post(networkRequest);
        if (networkResponse == null) {
            throw new RuntimeException("networkResponse is null.");
        }

        if (!networkResponse.isSuccess()) {
            Log.d(TAG, "sendRequest is failed : " + networkResponse.getStatusString());
            throw new RuntimeException(networkResponse.getStatusString());
        } else {
            Log.d(TAG, "sendRequest is success!");
        }
    }
}
