/*
 * Decouples event producers from delivery through a bounded channel drained by one background
 * thread. offer puts events into an ArrayBlockingQueue, and DispatcherTask takes them in order and
 * passes each to dispatch. dispatch drops repeated ACTIVITY events for the same activity name
 * until a RESUME or CHANGE_USER event clears the set of names seen. Every event that is not
 * dropped goes to EventDelivery.offer. start and stop create and interrupt the single dispatcher
 * thread.
 */
package com.linecorp.trackingservice.android;

import com.linecorp.trackingservice.android.event.ActivityEvent;
import com.linecorp.trackingservice.android.event.Event;
import com.linecorp.trackingservice.android.util.Log;

import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class EventDispatcher {

    private static final String TAG = "TrackingService." + EventDispatcher.class.getSimpleName();

    private final EventDelivery eventDelivery;
    private final BlockingQueue<Event> eventChannel;
    /**
     * Activity names already forwarded since the last RESUME or CHANGE_USER event.
     */
    private final HashSet<String> activitySet;

    private ExecutorService executor;


    public EventDispatcher(EventDelivery eventDelivery) {

        if (eventDelivery == null) {
            throw new NullPointerException("deliveryQueue");
        }

        this.eventDelivery = eventDelivery;


        // Holds at most 256 pending events.
        eventChannel = new ArrayBlockingQueue<Event>(256);
        activitySet = new HashSet<String>();
        executor = null;
    }


    public void start() {

        try {
            if (executor != null) {
                Log.d(TAG, "dispatcher executor is not terminated");
                return;
            } else {
                executor = Executors.newSingleThreadExecutor();
                executor.execute(new DispatcherTask());
            }
        } catch (Exception e) {
            //do nothing
        }

        Log.d(TAG, "event dispatcher started!");
    }

    public void stop() {

        if (executor == null) {
            Log.i(TAG, "event dispatcher is already closed");
        } else {
            try {
                executor.shutdownNow();
                // shutdownNow interrupts take in DispatcherTask, which ends its loop; the 1 ms
                // wait only gives it a brief chance to exit.
                executor.awaitTermination(1, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
            } finally {
                executor = null;
            }
            Log.d(TAG, "event dispatcher stopped.");
        }

    }

    /**
     * 이벤트를 dispatcher 의 수신 채널에 전달해준다.
     *
     * @param event
     */
    public void offer(Event event) {
        // BlockingQueue.offer does not block; when 256 events are already pending, it returns
        // false and this event is lost.
        eventChannel.offer(event);
    }

    /**
     * 이벤트를 전달받아 적절히 처리해준다.<br/>
     *
     * 1) ACTIVITY 타입의 이벤트는 activitySet 에 이벤트가 발생한 activity 이름의 존재여부를 파악하여<br/>
     * 존재하지 않으면 이벤트 큐에 넣어주고, activity 이름을 activitySet 에 넣어준다.<br/>
     * 존재하면 해당 이벤트는 버린다.<br/>
     *
     * 2) RESUME, CHANGE_USER 타입의 이벤트는 activitySet 을 clear 시켜주고,
     * 이벤트를 발생시킨 activity 가 존재하지 않으므로 무조건 이벤트 큐에 넣어준다.<br/>
     *
     * 3) ACTIVITY, RESUME, CHANGE_USER 타입 이외의 이벤트는 무조건 이벤트 큐에 넣어준다.<br/>
     *
     *
     * @param event
     */
    protected void dispatch(Event event) {

        switch (event.type) {
            case ACTIVITY:
                ActivityEvent activityEvent = (ActivityEvent) event;
                // Example: a second ACTIVITY event for "Main" is dropped here, but after a RESUME
                // event a third one is forwarded again.
                if (!activitySet.contains(activityEvent.activity)) {
                    activitySet.add(activityEvent.activity);
                } else {
                    return;
                }
                break;
            case RESUME:
            case CHANGE_USER:
                activitySet.clear();
                break;
            default:
                break;
        }

        eventDelivery.offer(event);
    }


    class DispatcherTask implements Runnable {

        @Override
        public void run() {
            Log.d(TAG, ">>>>>>>> start dispatcher task <<<<<<<<");

            // Thread.interrupted clears the flag, so the loop ends on an interrupt seen here or
            // one thrown from take.
            while (!Thread.interrupted()) {
                Event event;
                try {
                    event = eventChannel.take();
                } catch (InterruptedException e) {
                    Log.d(TAG, "dispatcher task thread interrupted");
                    break;
                }

                // Events are dispatched one at a time on this thread, in the order they were
                // offered.
                dispatch(event);
            }

            Log.d(TAG, ">>>>>>>> exit dispatcher task <<<<<<<<");
        }
    }

}
