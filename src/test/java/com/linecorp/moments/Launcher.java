package com.linecorp.moments;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run, with no app logic: what Android does around the app. It launches the manifest's
 * launcher activity, keeps the task's activities (each one the app starts is created on top, one that finishes is
 * destroyed and hands its result back to the one that started it for a result), gives each TextureView shown its
 * surface (as a device's hardware-drawn window does; Robolectric gives none), runs the main looper and the background
 * work's replies until the app settles, and acts as a person: taps a view or types into a text field, by resource id
 * name. With a folder it saves a PNG of each screen shown there.
 */
public final class Launcher {

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry caller;
        final int requestCode;
        boolean resumed = true;

        Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final File screens;
    private final List<Entry> task = new ArrayList<>();
    /** The activities shown, by simple class name, in order. */
    public final List<String> shown = new ArrayList<>();
    private int screen;
    private Activity lastShown;
    private final Map<TextureView, SurfaceTexture> surfaces = new IdentityHashMap<>();
    private long downTime;

    /** screens: the folder of the PNGs, or null for none. */
    public Launcher(File screens) {
        this.screens = screens;
        if (screens != null) {
            screens.mkdirs();
        }
    }

    /** A person taps the app's icon: the launcher intent, then every activity the app starts until it settles. */
    public Activity launch() throws Exception {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
        follow(null);
        return top();
    }

    public Activity top() {
        return task.isEmpty() ? null : task.get(task.size() - 1).controller.get();
    }

    /** A person taps the shown view with this id name; false when the screen shows none. */
    public boolean tap(String idName) throws Exception {
        return act(idName, "tap", 0);
    }

    /** A person holds a finger on the shown view with this id name for the time; false when the screen shows none. */
    public boolean hold(String idName, long millis) throws Exception {
        return act(idName, "hold", millis);
    }

    /** A person taps the shown view with this id name twice, quickly; false when the screen shows none. */
    public boolean doubleTap(String idName) throws Exception {
        return act(idName, "double", 0);
    }

    /** A person drags a finger down the shown view with this id name, from its top, by half the screen. */
    public boolean pull(String idName) throws Exception {
        return act(idName, "pull", 0);
    }

    private boolean act(String idName, String how, long millis) throws Exception {
        View view = find(idName);
        if (view == null) {
            return false;
        }
        System.out.println("[start] " + how + " " + idName);
        gesture(view, how, millis);
        follow("tap".equals(how) ? idName : idName + "-" + how);
        return true;
    }

    /** A finger's tap on the view: down at its centre and up there 50 ms later, through its activity's window. */
    public void tap(View view) throws Exception {
        gesture(view, "tap", 0);
        follow(name(view));
    }

    /** A finger held on the view's centre for the time, then lifted. */
    public void hold(View view, long millis) throws Exception {
        gesture(view, "hold", millis);
        follow(name(view) + "-hold");
    }

    /** Two quick taps on the view's centre, inside the double-tap timeout, with no settling between them. */
    public void doubleTap(View view) throws Exception {
        gesture(view, "double", 0);
        follow(name(view) + "-double");
    }

    /** A finger put down near the view's top, moved down by half the screen in half a second, and lifted. */
    public void pull(View view) throws Exception {
        gesture(view, "pull", 0);
        follow(name(view) + "-pull");
    }

    /** A finger moved from (x, y) to (toX, toY) in the window over the time, then lifted; then the app settles. */
    public void drag(View view, float x, float y, float toX, float toY, long millis) throws Exception {
        drag(activity(view), x, y, toX, toY, millis);
        follow(name(view) + "-drag");
    }

    /** The events of a tap, a hold, a double tap or a pull on the view, at its centre in window coordinates. */
    private void gesture(View view, String how, long millis) {
        Activity activity = activity(view);
        float[] at = centre(view);
        if ("pull".equals(how)) {
            float top = at[1] - view.getHeight() / 2f + 20;
            drag(activity, at[0], top, at[0], top + view.getRootView().getHeight() / 2f, 500);
            return;
        }
        if ("double".equals(how)) {
            touch(activity, MotionEvent.ACTION_DOWN, at[0], at[1], 0);
            touch(activity, MotionEvent.ACTION_UP, at[0], at[1], 50);
            touch(activity, MotionEvent.ACTION_DOWN, at[0], at[1], 80);
        } else {
            touch(activity, MotionEvent.ACTION_DOWN, at[0], at[1], 0);
        }
        touch(activity, MotionEvent.ACTION_UP, at[0], at[1], "hold".equals(how) ? millis : 50);
    }

    /**
     * A finger down at (x, y) in the window, moved in steps of a frame to (toX, toY) over the time and lifted there,
     * each event through the activity's window as the device dispatches it.
     */
    private void drag(Activity activity, float x, float y, float toX, float toY, long millis) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y, 0);
        long steps = Math.max(1, millis / 16);
        for (int i = 1; i <= steps; i++) {
            touch(activity, MotionEvent.ACTION_MOVE, x + (toX - x) * i / steps, y + (toY - y) * i / steps, millis / steps);
        }
        touch(activity, MotionEvent.ACTION_UP, toX, toY, 16);
    }

    /** One event of a gesture, after the time has passed on the main looper's clock (its work running meanwhile). */
    private void touch(Activity activity, int action, float x, float y, long after) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(after));
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String name(View view) {
        return view.getId() >>> 24 == 0 ? view.getClass().getSimpleName()
                : view.getResources().getResourceEntryName(view.getId());
    }

    private static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    private Activity activity(View view) {
        Context context = view.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : top();
    }

    /** A person types text into the shown text field with this id name; false when the screen shows none. */
    public boolean type(String idName, String text) throws Exception {
        View view = find(idName);
        if (!(view instanceof EditText)) {
            return false;
        }
        System.out.println("[start] type \"" + text + "\" into " + idName);
        view.requestFocus();
        ((EditText) view).setText(text);
        follow(idName);
        return true;
    }

    /** The person closes the app: the task's activities end; the process stays, as Android may keep it. */
    public void close() throws Exception {
        System.out.println("[start] close the app");
        while (!task.isEmpty()) {
            discard();
        }
        settle();
    }

    /** Ends the top activity of the task (only the top one is resumed; those below it are stopped). */
    private void discard() {
        Entry gone = task.remove(task.size() - 1);
        gone.controller.get().finish();
        if (gone.resumed) {
            gone.controller.pause().stop();
        }
        takeSurfaces(gone.controller.get());
        gone.controller.destroy();
    }

    /** Starts what the app started and ends what it finished, until it settles, saving each screen shown. */
    private void follow(String after) throws Exception {
        settle();
        saveIfShown(after);
        while (true) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                Entry caller = task.isEmpty() ? null : task.get(task.size() - 1);
                open(next, caller, caller == null ? -1 : requestCode(caller, next));
            } else if (!task.isEmpty() && top().isFinishing()) {
                end();
            } else {
                break;
            }
            settle();
            saveIfShown(null);
        }
    }

    /** Saves the screen when another activity shows, or when a person's act changed it (and it stays). */
    private void saveIfShown(String after) throws Exception {
        Activity now = top();
        if (now == null || now.isFinishing()) {
            return;
        }
        if (now != lastShown) {
            lastShown = now;
            System.out.println("[start] showing " + now.getClass().getName());
            save(now, null);
        } else if (after != null && shadowOf(app).peekNextStartedActivity() == null) {
            save(now, after);
        }
    }

    private static int requestCode(Entry caller, Intent next) {
        ShadowActivity shadow = shadowOf(caller.controller.get());
        ShadowActivity.IntentForResult started;
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            if (started.intent == next) {
                return started.requestCode;
            }
        }
        return -1;
    }

    private void open(Intent intent, Entry caller, int requestCode) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!task.isEmpty()) {
                discard();
            }
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = task.size() - 1; i >= 0; i--) {
                if (task.get(i).controller.get().getClass() == type) {
                    while (task.size() > i) {
                        discard();
                    }
                    break;
                }
            }
        }
        shown.add(type.getSimpleName());
        Entry below = task.isEmpty() ? null : task.get(task.size() - 1);
        if (below != null && below.resumed) {
            below.controller.pause();
        }
        task.add(new Entry(Robolectric.buildActivity(type, intent).setup(), caller, requestCode));
        if (below != null && below.resumed) {
            below.controller.stop();
            below.resumed = false;
        }
    }

    /** The top activity finished: the one below comes back, gets the result it asked for, and the top ends. */
    private void end() {
        Entry gone = task.remove(task.size() - 1);
        if (gone.resumed) {
            gone.controller.pause();
        }
        if (!task.isEmpty()) {
            Entry back = task.get(task.size() - 1);
            back.controller.restart();
            if (gone.requestCode >= 0 && gone.caller == back) {
                ShadowActivity result = shadowOf(gone.controller.get());
                shadowOf(back.controller.get()).callOnActivityResult(gone.requestCode, result.getResultCode(),
                        result.getResultIntent());
            }
            back.controller.resume();
            back.resumed = true;
        }
        if (gone.resumed) {
            gone.controller.stop();
        }
        takeSurfaces(gone.controller.get());
        gone.controller.destroy();
    }

    /** A shown TextureView gets its surface once, as when a device first draws it; it is taken back when it leaves. */
    private void giveSurfaces(View view) {
        if (view instanceof TextureView && view.isShown() && view.getWidth() > 0 && !surfaces.containsKey(view)
                && ((TextureView) view).getSurfaceTextureListener() != null) {
            SurfaceTexture texture = new SurfaceTexture(0);
            surfaces.put((TextureView) view, texture);
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            giveSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    private void takeSurfaces(Activity activity) {
        for (TextureView view : new ArrayList<>(surfaces.keySet())) {
            if (view.getRootView() == activity.getWindow().getDecorView()) {
                SurfaceTexture texture = surfaces.remove(view);
                if (view.getSurfaceTextureListener() != null) {
                    view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
                }
            }
        }
    }

    private View find(String idName) {
        Activity activity = top();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return id == 0 ? null : find(activity.getWindow().getDecorView(), id);
    }

    private static View find(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper, its delayed work (up to 10 s of app time) and the background threads' replies. */
    public void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long appTime = 0, deadline = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 30 && System.currentTimeMillis() < deadline) {
            main.idle();
            if (top() != null) {
                giveSurfaces(top().getWindow().getDecorView());
            }
            Duration toNext = main.getNextScheduledTaskTime().minusMillis(SystemClock.uptimeMillis());
            if (!main.isIdle() || (toNext.toMillis() > 0 && toNext.toMillis() <= 3000 && appTime < 10000)) {
                long step = Math.max(0, toNext.toMillis());
                main.idleFor(Duration.ofMillis(step));
                appTime += step;
                quiet = 0;
            } else {
                quiet++;
                Thread.sleep(100);
            }
        }
    }

    /**
     * The screen as a person sees it after looking at it for a second (a display drawing its frames, so that the
     * views' own animations, a fade-in or a checkbox's tick, run), saved as NN-Activity[-after].png.
     */
    private void save(Activity activity, String after) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (screens == null || root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int time = 0; time < 1000; time += 16) {
            root.draw(new Canvas(frame));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        frame.eraseColor(0);
        root.draw(new Canvas(frame));
        String name = String.format("%02d-%s%s.png", ++screen, activity.getClass().getSimpleName(),
                after == null ? "" : "-" + after.replaceAll("[^A-Za-z0-9_]", "_"));
        try (OutputStream out = new FileOutputStream(new File(screens, name))) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] saved " + new File(screens, name));
    }
}
