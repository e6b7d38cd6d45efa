/*
 * Sends queued tracking events to the server on a single scheduled background thread. offer
 * serializes each event into the DeliveryQueue, and immediate events call signal to wake the
 * sender. DeliveryTask blocks on a lock condition while the queue is empty or the network is down.
 * It then drains batches of up to 100 entries, posts them as one deflated JSON body and applies
 * any settings in the response. It then reschedules itself after one second, or after a growing
 * backoff on failure. start and stop bracket this loop and register or unregister a connectivity
 * receiver that also calls signal.
 */
package com.linecorp.trackingservice.android;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.linecorp.trackingservice.android.event.Event;
import com.linecorp.trackingservice.android.model.Entry;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkClient;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkRequest;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkResponse;
import com.linecorp.trackingservice.android.util.DeviceUtils;
import com.linecorp.trackingservice.android.util.ExponentialBackoffCounter;
import com.linecorp.trackingservice.android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

class EventDelivery {

    private static final String TAG = "TrackingService." + EventDelivery.class.getSimpleName();

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Signalled by signal and awaited by DeliveryTask; both must hold lock when using it, as
     * Condition requires.
     */
    private final Condition nonEmptyCondition = lock.newCondition();

    private final Context appContext;

    private final String urlHost;
    private final String urlPath;
    private final TrackingServiceNetworkClient networkClient;

    private final DeliveryQueue deliveryQueue;

    /**
     * Replaced by server responses and read by shouldSendRequest to decide whether to wake the
     * sender.
     */
    private TrackingServiceSettings settings;

    private ConnectivityReceiver connectivityReceiver;

    /**
     * Zero until the first successful batch, which makes the first interval check in
     * shouldSendRequest pass.
     */
    private long lastRequestTime;

    /**
     * Non-null only between start and stop; scheduleTask relies on this to end the task chain
     * after stop.
     */
    private ScheduledExecutorService executor;



    public EventDelivery(Context context, String urlHost, String urlPath, TrackingServiceNetworkClient networkClient) {

        if (context == null) {
            throw new NullPointerException("context");
        }

        if (urlHost == null || urlPath == null) {
            throw new NullPointerException("url");
        }

        if (networkClient == null) {
            throw new NullPointerException("networkClient");
        }

        this.appContext = context;
        this.urlHost = urlHost;
        this.urlPath = urlPath;
        this.networkClient = networkClient;

        try {
            deliveryQueue = new DeliveryQueue(context);
        } catch (Exception e) {
            throw new IllegalArgumentException("deliveryQueue", e);
        }

        settings = new TrackingServiceSettings();
        lastRequestTime = 0;
        executor = null;
    }


    public void start() {

        try {
            // Registration runs before the executor check, but registerBroadcast returns early
            // when a receiver is already registered.
            registerBroadcast();
            if (executor != null) {
                Log.d(TAG, "delivery executor is not terminated");
                return;
            } else {
                executor = Executors.newSingleThreadScheduledExecutor();
                // The first delivery attempt runs one second after start.
                scheduleTask(new DeliveryTask(), 1000);
            }
        } catch (Exception e) {
            //do nothing
        }

        Log.d(TAG, "event delivery started!");
    }

    public void stop() {

        if (executor == null) {
            Log.i(TAG, "event delivery is already closed");
        } else {
            try {
                unregisterBroadcast();
                // shutdownNow interrupts a DeliveryTask blocked in await, which makes run return.
                executor.shutdownNow();
                executor.awaitTermination(10, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
            } finally {
                executor = null;
            }

            try {
                // Entries still unsaved after the executor stops are written to the database on an
                // AsyncTask, off the calling thread.
                new FlushTask().execute();
            } catch (Exception e) {
                // do nothing
            }

            Log.d(TAG, "event delivery stopped.");
        }

    }



    /**
     * 이벤트 요청을 딜리버리 큐에 넣는다.<br/>
     *
     * @param event
     */
    public void offer(Event event) {
        deliveryQueue.offer(event.serialize());
        // Other events are only stored; a task parked on the condition sees them after the next
        // immediate event or connectivity change.
        if (event.isImmediately()) {
            signal();
        }
    }


    /**
     * 이벤트 요청 queue 소비를 시작한다.
     *
     * 요청 queue 가 비어있거나 네트워크 연결상태가 아닌 경우 아무 일도 하지 않는다. <br/>
     */
    private void signal() {

        if (deliveryQueue.isEmpty() ||
                !isNetworkAvailable()) {
            return;
        }

        try {
            // When the settings disable flushing or neither threshold is met, no wake-up is sent
            // and a waiting task stays parked.
            if (shouldSendRequest()) {
                lock.lockInterruptibly();
                try {
                    nonEmptyCondition.signal();
                } finally {
                    lock.unlock();
                }
            }
        } catch (InterruptedException e) {
            /* do nothing. */
        }
    }

    private void await() throws InterruptedException {
        lock.lockInterruptibly();
        try {
            // run already holds lock, and ReentrantLock allows this second acquire; await releases
            // every hold while waiting and reacquires them before returning.
            nonEmptyCondition.await();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 서버에 전송할 이벤트 요청을 스트링으로 생성하는 메소드.
     *
     * @param events
     * @return
     */
    protected String makeRequestContent(JSONArray events) {

        try {
            TrackingServiceContext context = TrackingService.context();

            // The double-brace map is an anonymous LinkedHashMap subclass, so keys are supplied in
            // insertion order; context and events are captured from the enclosing scope.
            JSONObject json = new JSONObject(new LinkedHashMap<String, Object>() {{
                put("tdid", context.deviceId);
                put("tcid", context.clientId);
                put("tsid", context.serviceId);
                put("timestamp", System.currentTimeMillis());

                // The phase key is added only outside the release phase.
                if (TrackingServiceConfig.isNotReleasePhase()) {
                    put("phase", TrackingServiceConfig.getPhaseString()); //NOTE 릴리즈 페이즈가 아닐 경우, phase 알림
                }

                put("events", events);
            }});

            return json.toString();
        } catch (Exception e) {
            // Wrapped as an unchecked exception that propagates through consume, so the drained
            // batch is put back.
            throw new RuntimeException("failed to make content of event request", e);
        }

    }

    /**
     * 이벤트 요청을 서버에 전송한다.<br/>
     *
     * 요청 전송 후 받은 response 가 성공이면 내부 설정을 변경해준다.
     * 실패일 경우 exception 을 throw 한다.
     *
     * @param content
     * @throws Exception
     */
    protected void sendRequest(String content) throws Exception {

        // Empty content is rejected before any request is built.
        if (TextUtils.isEmpty(content)) {
            throw new IllegalArgumentException("content");
        }

        TrackingServiceNetworkRequest request = new TrackingServiceNetworkRequest(urlHost, urlPath, null, content);
        // The body is deflated before posting.
        request.deflate();

        TrackingServiceNetworkResponse networkResponse = networkClient.post(request);

        // A null response and a non-success status both throw, so DeliveryQueue keeps the batch
        // and DeliveryTask backs off.
        if (networkResponse == null) {
            throw new RuntimeException("networkResponse is null.");
        } else {

            if (networkResponse.isSuccess()) {
                Log.d(TAG, "sendRequest is success!");
            } else {
                Log.d(TAG, "sendRequest is failed : " + networkResponse.getStatusString());
                throw new RuntimeException(networkResponse.getStatusString());
            }

            // Settings are applied only after a successful response.
            setSettings(networkResponse.getBody());
        }

    }

    /**
     * 서버 response 를 이용해 서비스의 내부 설정을 변경한다.
     *
     * @param bodyString
     */
    private void setSettings(String bodyString) {

        if (bodyString != null) {
            TrackingServiceSettings messageSettings = new TrackingServiceSettings(bodyString);
            // Settings are swapped only when the response timestamp differs from the current one,
            // so repeated identical settings are not re-applied.
            if (settings.getTimestamp() != messageSettings.getTimestamp()) {
                settings = messageSettings;
                Log.d(TAG, "setSettings : " + settings.toString());
            }
        } else {
            // An empty body resets settings to defaults, unless the current settings already have
            // a timestamp of zero or less.
            if (settings.getTimestamp() > 0) {
                settings = new TrackingServiceSettings();
            }
        }
    }


    /**
     * 서비스 설정에서 flush 가 가능하고 아래 조건 중 하나를 만족할 경우 true.<br/>
     *
     * - 마지막 이벤트 요청보다 서비스 설정에 지정된 시간이 지난 경우<br/>
     * - 큐에 담긴 이벤트의 수가 서비스 설정에 지정된 size 이상인 경우<br/>
     *
     * @return
     */
    private boolean shouldSendRequest() {

        if (!settings.isFlushEnabled()) {
            return false;
        }

        long now = System.currentTimeMillis();
        // Example: a last request 30 s ago with an interval of 60 s fails this test; with 5
        // entries queued and a flush size of 10 the method returns false.
        long elapsedSeconds = (now - lastRequestTime) / 1000;

        if (elapsedSeconds >= settings.getFlushIntervalSec()) {
            return true;
        }

        if (deliveryQueue.size() >= settings.getFlushSize()) {
            return true;
        }

        return false;
    }

    /**
     * 핸드폰 네트워크 연결 상태 변경 이벤트를 전달받는 브로드캐스트 수신자 등록.<br/>
     */
    private void registerBroadcast() {

        if (connectivityReceiver != null) {
            Log.d(TAG, "broadcast is already registered");
            return;
        }

        Log.d(TAG, "registerBroadcast");

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        // Only a reconnect triggers delivery; a disconnect is just logged, because DeliveryTask
        // re-checks the network itself.
        ConnectivityReceiver.ConnectionObserver observer = new ConnectivityReceiver.ConnectionObserver() {
            @Override
            public void onConnect() {
                Log.d(TAG, "onConnect");
                signal();
            }

            @Override
            public void onDisconnect() {
                Log.d(TAG, "onDisconnect");
            }
        };

        try {
            connectivityReceiver = new ConnectivityReceiver(observer);
            appContext.registerReceiver(connectivityReceiver, intentFilter);
        } catch (Exception e) {
            //do nothing;
        }

    }

    /**
     * 핸드폰 네트워크 연결 상태 변경 이벤트를 전달받는 브로드캐스트 수신자 등록 해지.
     */
    private void unregisterBroadcast() {

        if (connectivityReceiver == null) {
            return;
        }

        Log.d(TAG, "unregisterBroadcast");

        try {
            appContext.unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {

        } finally {
            // Cleared even when unregisterReceiver throws, so a later start registers a fresh
            // receiver.
            connectivityReceiver = null;
        }
    }

    /**
     * 네트워크가 가용한 상태인지 체크한다.<br/>
     *
     * @return
     */
    private boolean isNetworkAvailable() {
        return DeviceUtils.isNetworkAvailable(appContext);
    }

    private void scheduleTask(Runnable command, long delay) {

        if (command == null) {
            return;
        }

        // After stop the executor field is null, so a running task's reschedule is silently
        // skipped and the loop ends.
        if (executor == null || executor.isShutdown()) {
            Log.d(TAG, "scheduleTask : executor is shutdown.");
            return;
        }

        try {
            executor.schedule(command, delay, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            //do nothing
        }
    }

    class DeliveryTask implements Runnable, DeliveryQueue.Consumer {

        /**
         * Supplies retry delays after failed batches; it is reset after each successful batch.
         */
        private ExponentialBackoffCounter requestSendingBackoffCounter = new ExponentialBackoffCounter(5000, 3f, 300000);

        public DeliveryTask() {
        }

        @Override
        public void run() {
            // Guards against a run that was already queued when stop shut the executor down.
            if (executor.isShutdown()) {
                return;
            }
            try {
                lock.lockInterruptibly();
            } catch (InterruptedException e) {
                return;
            }
            try {
                // The condition is re-checked after each wake-up, since signal can arrive while
                // the queue is still empty or the network is down.
                while (deliveryQueue.isEmpty() || !isNetworkAvailable()) {
                    Log.d(TAG, ">>>>>>>> start wait [" + deliveryQueue.size() + "] <<<<<<<<");
                    try {
                        await();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            } finally {
                lock.unlock();
            }

            Log.d(TAG, ">>>>>>>> wake up <<<<<<<< ");

            try {
                // Sends at most 100 entries per round; remaining entries go out in later rounds,
                // one second apart.
                deliveryQueue.consume(this, 100);
            } catch (Exception e) {
                // Any failure, including a batch put back by DeliveryQueue, reschedules this same
                // task after the next backoff delay.
                scheduleTask(this, requestSendingBackoffCounter.nextBackoff());
                return;
            }

            requestSendingBackoffCounter.reset();
            lastRequestTime = System.currentTimeMillis();
            scheduleTask(this, 1000);
        }

        @Override
        public void consume(List<Entry> entries) throws Exception {
            JSONArray entryArray = Entry.toJSONArray(entries);
            // When the array is empty, no request is sent and the method returns normally, so the
            // drained entries' rows are deleted.
            if (entryArray.length() != 0) {
                String contentString = makeRequestContent(entryArray);
                Log.d(TAG, "send event request: " + contentString);
                sendRequest(contentString);
            }
        }

    }

    /**
     * Used by stop to persist pending entries after the delivery thread is gone.
     */
    class FlushTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "FlushTask : doInBackground");
            deliveryQueue.flush();
            return null;
        }
    }

}
