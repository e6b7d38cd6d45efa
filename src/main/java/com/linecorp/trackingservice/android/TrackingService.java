package com.linecorp.trackingservice.android;

import android.content.Context;
import android.text.TextUtils;

import com.linecorp.trackingservice.android.event.ActivityEvent;
import com.linecorp.trackingservice.android.event.ChangeUserEvent;
import com.linecorp.trackingservice.android.event.Event;
import com.linecorp.trackingservice.android.event.LogEvent;
import com.linecorp.trackingservice.android.event.PauseEvent;
import com.linecorp.trackingservice.android.event.ResumeEvent;
import com.linecorp.trackingservice.android.event.StartEvent;
import com.linecorp.trackingservice.android.log.Logger;
import com.linecorp.trackingservice.android.model.DeviceInfo;
import com.linecorp.trackingservice.android.network.HttpURLConnectionClient;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkClient;
import com.linecorp.trackingservice.android.util.DeviceUtils;
import com.linecorp.trackingservice.android.util.Log;

import java.util.Map;

/**
 * Process-wide singleton facade. Only init throws its own failures; other public calls log them,
 * except empty-argument checks outside the release phase, which throw.
 */
public class TrackingService {
    private static final String TAG = TrackingService.class.getSimpleName();

    private static final int MAX_APP_ID_LENGTH = 30;

    /**
     * Both statics are set together by init and cleared together when init fails.
     */
    private static TrackingService sharedInstance;
    private static TrackingServiceContext trackingServiceContext;

    private EventDispatcher eventDispatcher;
    private EventDelivery eventDelivery;
    private TrackingServiceNetworkClient tsNetworkClient;

    private Context appContext;

    private TrackingService() {
    }

    /**
     * The delivery must exist first because the dispatcher is built around it.
     */
    private TrackingService(Context context, TrackingServiceNetworkClient networkClient) {
        appContext = context;
        tsNetworkClient = networkClient;
        eventDelivery = new EventDelivery(appContext, TrackingServiceConfig.urlHost(), TrackingServiceConfig.urlPathForEvent(),
                tsNetworkClient);
        Log.i(TAG, "event delivery is started.");
        eventDispatcher = new EventDispatcher(eventDelivery);
        Log.i(TAG, "event dispatcher is started.");
    }

    /**
     * TrackingService를 초기화 합니다. 이미 초기화된 경우에는 아무것도 하지 않습니다.
     * @param context android context
     * @param serviceId (Nonnull) null 이거나 empty 가 아니어야 하며, 길이는 30 을 넘을 수 없습니다.
     * @param phase TrackingService 서버 phase
     * @param networkClient TrackingService 에서 사용할 network client (NULL 일 경우 기본 client 를 사용)
     * @throws IllegalStateException TrackingServiceContext 정보를 확보하지 못 한 경우 발생합니다.
     * @throws NullPointerException context 또는 serviceId 가 null 일 경우 발생합니다.
     * @throws IllegalArgumentException serviceId 가 비어 있거나 길이가 길 경우, 또는 context 가 유효하지 않을 경우 발생합니다.
     */
    public static synchronized void init(Context context, String serviceId, TrackingServicePhase phase, TrackingServiceNetworkClient networkClient) throws NullPointerException, IllegalArgumentException, IllegalStateException {
        // A second init is a no-op even with different arguments, so the first serviceId, phase
        // and client stay in effect.
        if (sharedInstance != null) {
            Log.d(TAG, "tracking service is already initialized");
            return;
        }

        if (context == null) {
            throw new NullPointerException("context");
        }
        if (serviceId == null) {
            throw new NullPointerException("serviceId");
        }
        if (serviceId.isEmpty()) {
            throw new IllegalArgumentException("serviceId is empty");
        }
        if (serviceId.length() > MAX_APP_ID_LENGTH) {
            throw new IllegalArgumentException("serviceId exceeds max length: " + MAX_APP_ID_LENGTH);
        }

        // Only the application context is kept, so the singleton does not hold the caller's
        // Activity or Service.
        final Context appContext = context.getApplicationContext();
        if (appContext == null) {
            throw new IllegalArgumentException("context is invalid.");
        }

        try {
            String deviceId = DeviceUtils.getDeviceId(appContext);
            String clientId = DeviceUtils.getClientId(appContext, deviceId);
            trackingServiceContext = new TrackingServiceContext(clientId, deviceId, serviceId, new DeviceInfo(appContext));
            if (!trackingServiceContext.validate()) {
                throw new IllegalStateException("TrackingServiceContext");
            }

            // The phase must be set before the constructor and Logger.init, since both take their
            // host from urlHost(), which depends on it.
            TrackingServiceConfig.setPhase(phase);
            Log.setDebug(phase != TrackingServicePhase.RELEASE);

            if (networkClient == null) {
                networkClient = new HttpURLConnectionClient();
            }

            // This is assigned before Logger.init. If Logger.init throws, the catch below clears
            // it again, so later calls see the service as not initialized.
            sharedInstance = new TrackingService(appContext, networkClient);

            Logger.init(appContext, trackingServiceContext, TrackingServiceConfig.urlHost(), TrackingServiceConfig.urlPathForError(), networkClient);
        } catch (Exception e) {
            Log.e(TAG, "TrackingService.init() is failed : " + e.getMessage());
            /**
             * 예외 발생시 sharedInstance 가 살아 있으면 API 사용시 문제가 발생하므로 이곳에서 null 처리
             */
            sharedInstance = null;
            trackingServiceContext = null;

            // Every failure inside the try is rethrown as IllegalStateException. The argument
            // checks above run outside the try and keep their own exception types.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Thrown by checkInitialization. The public methods catch it and only log it.
     */
    public static class TrackingServiceNotInitializedException extends RuntimeException {
        @Override
        public String getMessage() {
            return "TrackingService.init() must be called.";
        }
    }

    /**
     * Starts Logger, delivery, then dispatcher. On failure it stops them in reverse order and
     * swallows the error, so the caller carries on. It runs on every resume.
     */
    private static synchronized void start() {
        Log.i(TAG, "start tracking service");

        try {
            Logger.start();
            sharedInstance.eventDelivery.start();
            sharedInstance.eventDispatcher.start();
        } catch (Exception e) {
            Log.e(TAG, "failed to start trackingService.", e);
            sharedInstance.eventDispatcher.stop();
            sharedInstance.eventDelivery.stop();
            Logger.stop();
        }

        Log.i(TAG, "tracking service is started.");
    }

    /**
     * Stops in the reverse of start()'s order. Errors are only logged.
     */
    private static synchronized void stop() {
        Log.i(TAG, "stop tracking service");

        try {
            sharedInstance.eventDispatcher.stop();
            sharedInstance.eventDelivery.stop();
            Logger.stop();
        } catch (Exception e) {
            Log.e(TAG, "failed to stop trackingService. ", e);
        }

        Log.i(TAG, "tracking service is stopped.");
    }

    /**
     * dispatcher 로 event 를 offer 할 때 사용합니다.
     * @param event 공통 event
     */
    private void offer(Event event) {
        try {
            eventDispatcher.offer(event);
        } catch (Exception e) {
            Log.e(TAG, "failed to offer event to dispatcher.", e);
        }
    }

    /**
     * Returns null instead of throwing when no valid context exists, so callers must handle null.
     */
    protected static TrackingServiceContext context() {
        if (trackingServiceContext != null && trackingServiceContext.validate()) {
            return trackingServiceContext;
        }
        Log.d(TAG, "Never get here! service context is invalid.");
        return null;
    }

    /**
     * Returns null before init or on any failure. mid and userId are not part of the group.
     */
    public static TrackingServiceIdGroup getIdGroup() {
        try {
            checkInitialization();
            return new TrackingServiceIdGroup(trackingServiceContext.clientId, trackingServiceContext.deviceId, trackingServiceContext.serviceId);
        } catch (Exception e) {
            Log.e(TAG, "failed to getIdGroup : " + e.getMessage());
            return null;
        }
    }

    /**
     * mid 를 설정합니다. 값이 바뀐 경우 사용자 변경 이벤트를 보냅니다.
     * 개발 환경에서는 Exception 을 발생할 수 있습니다.
     * @param mid (Nonnull) Not null 이고 empty 가 아니어야 합니다.
     */
    public static void setMID(String mid) {
        // Null or empty input throws only outside the release phase and is otherwise ignored. This
        // check runs before checkInitialization, and before init the phase is still RELEASE, so it
        // returns quietly.
        if (TextUtils.isEmpty(mid)) {
            if (TrackingServiceConfig.isNotReleasePhase()) {
                throw new IllegalArgumentException("mid");
            } else {
                Log.d(TAG, "mid is invalid.");
                return;
            }
        }

        try {
            checkInitialization();
            // A change event is sent only when the value differs, so repeating the same mid sends
            // nothing.
            if (!mid.equals(trackingServiceContext.mid)) {
                Log.d(TAG, "setMID : " + mid);
                trackingServiceContext.mid = mid;
                sharedInstance.onUserChanged();
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to setMID : " +  e.getMessage());
        }
    }

    /**
     * mid를 삭제합니다.
     */
    public static void clearMID() {
        try {
            checkInitialization();
            // A change event is sent only if a mid was set.
            if (trackingServiceContext.mid != null) {
                Log.d(TAG, "clearMID");
                trackingServiceContext.mid = null;
                sharedInstance.onUserChanged();
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to clearMID : " +  e.getMessage());
        }
    }

    /**
     * userID 를 설정합니다.
     * userID 는 한 서비스에서 유니크하며 변하지 않는 ID(ex. DB 상의 userKey) 를 사용합니다. mid와 똑같이 가능한 유저 단위로 구분합니다.
     * 개발 환경에서는 Exception 을 발생할 수 있습니다.
     * @param userID (Nonnull) Not null 이고 empty 가 아니어야 합니다.
     */
    public static void setUserID(String userID) {
        // Same rules as setMID: the empty check comes first, and an event is sent only on change.
        if (TextUtils.isEmpty(userID)) {
            if (TrackingServiceConfig.isNotReleasePhase()) {
                throw new IllegalArgumentException("userID");
            } else {
                Log.d(TAG, "userID is invalid");
                return;
            }
        }

        try {
            checkInitialization();
            if (!userID.equals(trackingServiceContext.userId)) {
                Log.d(TAG, "setUserID : " + userID);
                trackingServiceContext.userId = userID;
                sharedInstance.onUserChanged();
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to setUserID : " + e.getMessage());
        }
    }

    /**
     * userID 를 삭제합니다.
     */
    public static void clearUserID() {
        try {
            checkInitialization();
            if (trackingServiceContext.userId != null) {
                Log.d(TAG, "clearUserID");
                trackingServiceContext.userId = null;
                sharedInstance.onUserChanged();
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to clearUserID : " +  e.getMessage());
        }
    }

    /**
     * The event is built from the shared context, which the caller has already updated.
     */
    private void onUserChanged() {
        offer(new ChangeUserEvent(trackingServiceContext));
    }


    /**
     * startTime comes from the event's own timestamp. This makes isStarted() true, so later
     * resumes skip the start event.
     */
    private void onAppStart() {
        try {
            checkInitialization();
            StartEvent startEvent = new StartEvent(trackingServiceContext);
            trackingServiceContext.startTime = startEvent.timestamp;
            Log.d(TAG, "onAppStart");
            offer(startEvent);
        } catch (Exception e) {
            Log.e(TAG, "failed to onAppStart : " +  e.getMessage());
        }
    }

    /**
     * App Resume 이벤트입니다. 아직 시작되지 않은 경우 start 이벤트도 함께 보내기 때문에 별도로 호출할 필요는 없습니다.
     */
    public static void onAppResume() {
        try {
            checkInitialization();
            // start() runs on every resume and pairs with stop() in onAppPause.
            start();
            // startTime is only set by onAppStart and only reset by a new context, so the start
            // event goes out once, on the first resume after init.
            if(!trackingServiceContext.isStarted()) {
                sharedInstance.onAppStart();
            }
            Log.d(TAG, "onAppResume");
            // Reset before the ResumeEvent is built from the context.
            trackingServiceContext.resetSessionTime();
            sharedInstance.offer(new ResumeEvent(trackingServiceContext));
        } catch (Exception e) {
            Log.e(TAG, "failed to onAppResume : " +  e.getMessage());
        }
    }

    /**
     * App Pause 이벤트입니다.
     */
    public static void onAppPause() {
        try {
            checkInitialization();
            Log.d(TAG, "onAppPause");
            // The pause event is offered before stop(), while the dispatcher is still running.
            sharedInstance.offer(new PauseEvent(trackingServiceContext));
            stop();
        } catch (Exception e) {
            Log.e(TAG, "failed to onAppPause : " +  e.getMessage());
        }
    }

    /**
     * activityName을 입력합니다.
     * 개발 환경에서는 Exception 을 발생할 수 있습니다.
     * @param activityName   (Nonnull) Not null 이고 empty 가 아니어야 합니다.
     */
    public static void onKeyActivityInvoked(String activityName) {
        if (TextUtils.isEmpty(activityName)) {
            if (TrackingServiceConfig.isNotReleasePhase()) {
                throw new IllegalArgumentException("activityName");
            } else {
                Log.d(TAG, "activityName is invalid");
                return;
            }
        }

        try {
            Log.d(TAG, "onKeyActivityInvoked " + activityName);
            checkInitialization();
            sharedInstance.offer(new ActivityEvent(trackingServiceContext, activityName));
        } catch (Exception e) {
            Log.e(TAG, "failed to onKeyActivityInvoked : " +  e.getMessage());
        }
    }


    /**
     * 이벤트를 전송합니다.
     * 개발 환경에서는 Exception 을 발생할 수 있습니다.
     * @param eventName (Nonnull) Not null 이고 empty 가 아니어야 합니다.
     */
    public static void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    /**
     * 이벤트를 전송합니다.
     * 개발 환경에서는 Exception 을 발생할 수 있습니다.
     * @param eventName (Nonnull) Not null 이고 empty 가 아니어야 합니다.
     * @param eventParams event parameter 를 담은 Map (nullable).
     */
    public static void logEvent(String eventName, Map<String, String> eventParams) {
        // Same empty-name rule as setMID. eventParams may be null.
        if (TextUtils.isEmpty(eventName)) {
            if (TrackingServiceConfig.isNotReleasePhase()) {
                throw new IllegalArgumentException("eventName");
            } else {
                Log.d(TAG, "eventName is invalid");
                return;
            }
        }

        try {
            Log.d(TAG, "logEvent " + eventName);
            checkInitialization();
            sharedInstance.offer(new LogEvent(trackingServiceContext, eventName, eventParams));
        } catch (Exception e) {
            Log.e(TAG, "failed to logEvent : " +  e.getMessage());
        }
    }

    /**
     * The only guard against use before init. It checks sharedInstance, not the context.
     */
    private static void checkInitialization() {
        if (sharedInstance == null) {
            throw new TrackingServiceNotInitializedException();
        }
    }

}
