package com.linecorp.moments;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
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

    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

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
    /** Every intent the app started, in order: its own activities, the system's permission requests, other apps'. */
    public final List<Intent> started = new ArrayList<>();
    private int screen;
    private Activity lastShown;
    private final Map<TextureView, SurfaceTexture> surfaces = new IdentityHashMap<>();
    private long downTime;
    private Bitmap display;

    /** screens: the folder of the PNGs, or null for none. */
    public Launcher(File screens) {
        this.screens = screens;
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        // a view's animation runs as its frames are drawn (and its view's end handler runs), not on Robolectric's timer
        ShadowView.setUseRealViewAnimations(true);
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

    /** The activity of the intent is started, as when another app or a notification starts it; then it settles. */
    public Activity start(Intent intent) throws Exception {
        open(intent, null, -1);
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
        stroke(view.getRootView(), x, y, toX, toY, millis);
        follow(name(view) + "-drag");
    }

    /** The events of a tap, a hold, a double tap or a pull on the view, at its centre in window coordinates. */
    private void gesture(View view, String how, long millis) {
        View window = view.getRootView();
        float[] at = centre(view);
        if ("pull".equals(how)) {
            float top = at[1] - view.getHeight() / 2f + 20;
            stroke(window, at[0], top, at[0], top + view.getRootView().getHeight() / 2f, 500);
            return;
        }
        if ("double".equals(how)) {
            touch(window, MotionEvent.ACTION_DOWN, at[0], at[1], 0);
            touch(window, MotionEvent.ACTION_UP, at[0], at[1], 50);
            touch(window, MotionEvent.ACTION_DOWN, at[0], at[1], 80);
        } else {
            touch(window, MotionEvent.ACTION_DOWN, at[0], at[1], 0);
        }
        touch(window, MotionEvent.ACTION_UP, at[0], at[1], "hold".equals(how) ? millis : 50);
    }

    /**
     * A finger down at (x, y) in the window, moved in steps of a frame to (toX, toY) over the time and lifted there,
     * each event through the window as the device dispatches it.
     */
    private void stroke(View window, float x, float y, float toX, float toY, long millis) {
        touch(window, MotionEvent.ACTION_DOWN, x, y, 0);
        long steps = Math.max(1, millis / 16);
        for (int i = 1; i <= steps; i++) {
            touch(window, MotionEvent.ACTION_MOVE, x + (toX - x) * i / steps, y + (toY - y) * i / steps, millis / steps);
        }
        touch(window, MotionEvent.ACTION_UP, toX, toY, 16);
    }

    /**
     * One event of a gesture, after the time has passed on the main looper's clock (its work running meanwhile), to
     * the window's root view, which hands it to its Activity or Dialog as a device's ViewRootImpl does.
     */
    private void touch(View window, int action, float x, float y, long after) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(after));
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The view's id name, or its class's name when it has none (no id, or one made at run time). */
    private static String name(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException none) {
            return view.getClass().getSimpleName();
        }
    }

    private static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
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
        boolean saved = saveIfShown(after);
        while (true) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                started.add(next);
                Entry caller = task.isEmpty() ? null : task.get(task.size() - 1);
                int requestCode = caller == null ? -1 : requestCode(caller, next);
                if (REQUEST_PERMISSIONS.equals(next.getAction()) && caller != null) {
                    allow(caller.controller.get());
                } else if (own(next) == null) {
                    System.out.println("[start] asks another app: " + describe(next));
                    if (caller != null && requestCode >= 0) {
                        shadowOf(caller.controller.get()).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                    }
                } else {
                    open(next, caller, requestCode);
                }
            } else if (!task.isEmpty() && top().isFinishing()) {
                end();
            } else {
                break;
            }
            settle();
            saved |= saveIfShown(saved ? null : after);
        }
    }

    /** Saves the screen when another activity shows, or when a person's act changed it (and it stays). */
    private boolean saveIfShown(String after) throws Exception {
        Activity now = top();
        if (now == null || now.isFinishing()) {
            return false;
        }
        if (now != lastShown) {
            lastShown = now;
            System.out.println("[start] showing " + now.getClass().getName());
            save(now, null);
            return true;
        } else if (after != null && shadowOf(app).peekNextStartedActivity() == null) {
            save(now, after);
            return true;
        }
        return false;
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

    /**
     * A person who allows what the app asks for: the system's request is answered as the system answers it, the
     * permissions granted, then the activity's dispatchRequestPermissionsResult with the names and the grants.
     */
    private void allow(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("[start] allows " + String.join(", ", request.requestedPermissions));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] grants = new int[request.requestedPermissions.length];
        Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
    }

    /** The app's own activity class the intent starts, or null when it is for another app (or for none). */
    private String own(Intent intent) {
        if (intent.getComponent() != null) {
            return app.getPackageName().equals(intent.getComponent().getPackageName())
                    ? intent.getComponent().getClassName() : null;
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        return info != null && app.getPackageName().equals(info.activityInfo.packageName) ? info.activityInfo.name : null;
    }

    /** Action, type and data of an intent, and of the one a chooser offers. */
    private static String describe(Intent intent) {
        Intent offered = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return intent.getAction() + ", " + intent.getType() + ", " + intent.getData()
                + (offered == null ? "" : " (offers " + describe(offered) + ")");
    }

    private void open(Intent intent, Entry caller, int requestCode) throws Exception {
        Class<? extends Activity> type = Class.forName(own(intent)).asSubclass(Activity.class);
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

    /**
     * The shown view with the id name ("name#n": the n-th of them), in the dialog on top, else on the top activity's
     * window; one on the screen before one laid out off it.
     */
    private View find(String idName) {
        Activity activity = top();
        int hash = idName.indexOf('#');
        int id = activity.getResources().getIdentifier(hash < 0 ? idName : idName.substring(0, hash), "id",
                activity.getPackageName());
        List<View> found = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0 && found.isEmpty(); i--) {
            if (dialogs.get(i).isShowing()) {
                find(dialogs.get(i).getWindow().getDecorView(), id, found);
            }
        }
        if (found.isEmpty()) {
            find(activity.getWindow().getDecorView(), id, found);
        }
        // those on the screen first: a ViewPager's pages beside the shown one are laid out (and "shown") off it
        found.sort(Comparator.comparing(view -> !view.getGlobalVisibleRect(new Rect())));
        int n = hash < 0 ? 1 : Integer.parseInt(idName.substring(hash + 1));
        return id == 0 || found.size() < n ? null : found.get(n - 1);
    }

    private static void find(View view, int id, List<View> found) {
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    /**
     * The display draws a frame of the top activity's window and of the dialogs shown over it, at the main looper's
     * time: the views' drawing time advances with each frame, as a device's does, so that their animations run and end.
     */
    private void frame() {
        List<View> windows = new ArrayList<>();
        windows.add(top().getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                windows.add(dialog.getWindow().getDecorView());
            }
        }
        for (View root : windows) {
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                if (display == null || display.getWidth() != root.getWidth() || display.getHeight() != root.getHeight()) {
                    display = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
                if (attachInfo != null) {
                    ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
                }
                display.eraseColor(0);
                root.draw(new Canvas(display));
            }
        }
    }

    /** Runs the main looper, its delayed work (up to 10 s of app time) and the background threads' replies. */
    public void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long appTime = 0, deadline = System.currentTimeMillis() + 30000;
        int quiet = 0;
        while (quiet < 30 && System.currentTimeMillis() < deadline) {
            main.idle();
            if (shadowOf(app).peekNextStartedActivity() != null || (top() != null && top().isFinishing())) {
                return; // the device switches activities at once: the caller follows them
            }
            DeviceCamera.frames();
            if (top() != null) {
                giveSurfaces(top().getWindow().getDecorView());
                frame();
            }
            Duration toNext = main.getNextScheduledTaskTime().minusMillis(SystemClock.uptimeMillis());
            if (!main.isIdle() || (toNext.toMillis() > 0 && toNext.toMillis() <= 3000 && appTime < 10000)) {
                long step = Math.max(16, toNext.toMillis());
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
     * views' own animations, a fade-in or a checkbox's tick, run), with the dialogs shown over it,
     * saved as NN-Activity[-after].png.
     */
    private void save(Activity activity, String after) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (screens == null || root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        for (int time = 0; time < 1000; time += 16) {
            frame();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View window = dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
            if (window != null && window.getWidth() > 0) {
                // a dialog's window over the activity's, dimmed behind, where its gravity puts it
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
                }
                int gravity = params.gravity & Gravity.VERTICAL_GRAVITY_MASK;
                int y = gravity == Gravity.BOTTOM ? root.getHeight() - window.getHeight()
                        : gravity == Gravity.TOP ? 0 : (root.getHeight() - window.getHeight()) / 2;
                canvas.save();
                canvas.translate((root.getWidth() - window.getWidth()) / 2f, y);
                window.draw(canvas);
                canvas.restore();
            }
        }
        String name = String.format("%02d-%s%s.png", ++screen, activity.getClass().getSimpleName(),
                after == null ? "" : "-" + after.replaceAll("[^A-Za-z0-9_]", "_"));
        try (OutputStream out = new FileOutputStream(new File(screens, name))) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] saved " + new File(screens, name));
    }
}
