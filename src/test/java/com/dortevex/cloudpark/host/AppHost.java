package com.dortevex.cloudpark.host;

import android.app.Activity;
import android.app.QueuedWork;
import android.content.Context;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ble.ble.SimulatedDevices;
import com.dortevex.cloudpark.activity.MyApplocation;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLinearLayout;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test (surefire does not pick it: the name matches none of its patterns).
 * Started by {@link RunApp}: starts the stand-in backend, then the app from its launcher activity under
 * Robolectric, prints the screen with any dialog or popup over it and the last toast, then reads commands:
 *   click ID [N] | longclick ID [N] | type ID TEXT | photo [FILE] | qr TEXT | device MAC KEY VALUE | device MAC finger
 *   | pull ID down|up | install PACKAGE | back | show | quit
 * click and longclick press as a finger does: a disabled view, or one in a disabled parent, is not pressed;
 * a check box, switch or radio button in a list row toggles itself, not its row.
 * photo answers the outside app a screen asked for a picture (camera, gallery, crop: see {@link Pictures});
 * qr shows the camera of the top screen a QR code of the text;
 * device hands a simulated device (by MAC) something that happens on its side, as the tests do: a
 * key it reports or an event ({@link SimulatedDevices#setState}, e.g. "sos true", "brak true", "pressure 15"),
 * or a finger laid on a starter's sensor ({@link SimulatedDevices#touchFinger}).
 * `type` on a wheel (a NumberPicker, printed with the value it shows) turns it as typing into its field does;
 * on a SeekBar (printed with its progress) it drags the thumb to that progress.
 * pull drags a pull-to-refresh list (printed with its id) as a finger does: down from its start (refresh),
 * up from its end (load more, not on a SwipeRefreshLayout); the list's own code tells its listener.
 * install puts an outside app on the phone, with a launcher screen; the app's intents to it go out of the app.
 * back presses Back on the top window: a dialog or popup over the screen, else the screen.
 * The phone's screen is tall, so that each row of a list is laid out, printed and clickable, counted from the top.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.KeptDataApplication.class, qualifiers = "+h4000dp", shadows = AppHost.RealNumberPicker.class)
public class AppHost {

    /** The app's stored data (preferences, databases), kept between runs as a phone keeps it; delete it for a new install. */
    private static final File KEPT = new File(System.getProperty("app.data", "target/app-data"));

    private static final String[] KEPT_DIRS = {"shared_prefs", "databases"};

    /** The app's own application, over the data the last run left. */
    public static class KeptDataApplication extends MyApplocation {
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            for (String dir : KEPT_DIRS) copy(new File(KEPT, dir), new File(getDataDir(), dir));
        }
    }

    /**
     * Robolectric's NumberPicker keeps the displayed values to itself; the run's phone has the real one,
     * whose field shows them and matches typed text against them.
     */
    @Implements(NumberPicker.class)
    public static class RealNumberPicker extends ShadowLinearLayout {
    }

    private static void copy(File from, File to) {
        File[] files = from.listFiles();
        if (files == null) return;
        to.mkdirs();
        try {
            for (File file : files) Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A started screen and the request its caller made. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent request;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent request, int requestCode) {
            this.controller = controller;
            this.request = request;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final Deque<Screen> stack = new ArrayDeque<>();
    /** The request the app sent outside it (e.g. to the camera) and the screen that waits for its answer. */
    private ShadowActivity.IntentForResult outside;
    private Screen asker;
    private int toasts;

    @Test
    public void run() throws Exception {
        Harness.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(launch, -1);
        settle();
        print();
        try {
            commands();
        } finally {
            QueuedWork.waitToFinish();
            for (String dir : KEPT_DIRS) copy(new File(RuntimeEnvironment.getApplication().getDataDir(), dir), new File(KEPT, dir));
        }
    }

    private void commands() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "": case "show": break;
                    case "quit": case "exit": return;
                    case "click": click(view(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1)); break;
                    case "longclick": longClick(view(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1)); break;
                    case "type": type(view(w[1], 1), w.length > 2 ? w[2] : ""); break;
                    case "photo": answer(w.length > 1 ? new File(line.trim().split("\\s+", 2)[1]) : null); break;
                    case "qr": showQr(line.trim().split("\\s+", 2)[1]); break;
                    case "device": device(w[1], w.length > 2 ? w[2].split("\\s+", 2) : new String[]{""}); break;
                    case "pull": pull(view(w[1], 1), w.length > 2 ? w[2] : ""); break;
                    case "install": install(w[1]); break;
                    case "back": back(); break;
                    default:
                        System.out.println("? unknown \"" + line + "\"; commands: click ID [N] | longclick ID [N] | type ID TEXT | photo [FILE]"
                                + " | qr TEXT | device MAC KEY VALUE | device MAC finger | pull ID down|up | install PACKAGE | back | show | quit");
                        continue;
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle();
            print();
        }
    }

    /** Something happens on a simulated device's side: a key it reports or an event, or a finger on its sensor. */
    private static void device(String mac, String[] event) {
        if (SimulatedDevices.getState(mac, "password") == null) throw new IllegalArgumentException("no device " + mac);
        if (event[0].equals("finger") && event.length == 1) SimulatedDevices.touchFinger(mac);
        else if (event.length == 2) SimulatedDevices.setState(mac, event[0], event[1]);
        else throw new IllegalArgumentException("device MAC KEY VALUE | device MAC finger");
    }

    /** An outside app is installed: the app finds its package, and its launcher screen opens it. */
    private static void install(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, launcher);
    }

    private void start(Intent intent, int requestCode) throws ClassNotFoundException {
        if (!stack.isEmpty()) stack.peek().controller.pause().stop();
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(new Screen(Robolectric.buildActivity(cls, intent).setup(), intent, requestCode));
    }

    /** App time that passes with each command, while the user reads the screen (timers, device replies). */
    private static final long PAUSE_MS = 2000;

    /**
     * Lets the pause pass in steps, running posted work and waiting for the app's network calls, and
     * follows startActivity() and finish().
     */
    private void settle() throws Exception {
        for (long passed = 0; passed < PAUSE_MS; passed += 100) {
            follow();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        follow();
    }

    private void follow() throws Exception {
        Activity seen = null; // the last screen may start the next as it closes (a role switch closes every screen)
        for (boolean moved = true; moved; ) {
            Harness.settle();
            moved = false;
            if (!stack.isEmpty()) seen = stack.peek().activity();
            if (seen == null) break;
            ShadowActivity.IntentForResult next = shadowOf(seen).getNextStartedActivityForResult();
            if (next != null) {
                moved = true;
                if (next.intent.getComponent() != null
                        && next.intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    start(next.intent, next.requestCode);
                } else {
                    System.out.println("-> outside the app: " + next.intent.toInsecureString()); // with its data
                    outside = next;
                    asker = stack.peek();
                }
            }
            // a screen that finished under the top one (e.g. the splash after it started the next) goes quietly
            for (java.util.Iterator<Screen> it = stack.iterator(); it.hasNext(); ) {
                Screen s = it.next();
                if (s != stack.peek() && s.activity().isFinishing()) {
                    it.remove();
                    s.controller.destroy();
                    moved = true;
                }
            }
            while (!stack.isEmpty() && stack.peek().activity().isFinishing()) {
                moved = true;
                Screen done = stack.pop();
                done.controller.pause().stop().destroy();
                if (stack.isEmpty()) break;
                Activity caller = stack.peek().activity();
                if (done.requestCode >= 0) {
                    ShadowActivity finished = shadowOf(done.activity());
                    shadowOf(caller).receiveResult(done.request, finished.getResultCode(), finished.getResultIntent());
                }
                if (!caller.isFinishing()) stack.peek().controller.restart().resume();
            }
        }
    }

    /** The outside app that was asked for a picture answers the screen that asked (see {@link Pictures#answer}). */
    private void answer(File picture) throws Exception {
        if (outside == null || !stack.contains(asker)) throw new IllegalStateException("no outside app was asked for a picture");
        Intent result = Pictures.answer(asker.activity(), outside.intent, picture);
        Intent request = outside.intent;
        outside = null;
        shadowOf(asker.activity()).receiveResult(request, Activity.RESULT_OK, result);
    }

    /**
     * Shows the camera the top screen holds open a QR code of the text: the screen's preview surface is
     * made, as a phone makes it, and the camera hands the app a preview frame of the code.
     */
    private void showQr(String text) throws Exception {
        Activity a = stack.peek().activity();
        Camera camera = null;
        for (Class<?> c = a.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == Camera.class && camera == null) {
                    f.setAccessible(true);
                    camera = (Camera) f.get(a);
                }
            }
        }
        if (camera == null) throw new IllegalStateException("no camera is open on this screen");
        createSurfaces(a.getWindow().getDecorView());
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(Pictures.qrFrame(text, size.width, size.height));
    }

    private static void createSurfaces(View v) {
        if (v instanceof SurfaceView && v.isShown()) {
            SurfaceHolder holder = ((SurfaceView) v).getHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) createSurfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    /** Presses Back: the key goes to the top window, a dialog or popup over the screen, else the screen. */
    private void back() {
        View top = windows().get(0);
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The dialogs and popups over the top screen, newest first, then the screen's own window. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        Activity top = stack.peek().activity();
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        String[] names = wm.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View root = wm.getRootView(names[i]);
            if (root == null || root == top.getWindow().getDecorView() || !root.isShown()) continue;
            boolean screen = false;
            for (Screen s : stack) screen |= s.activity().getWindow().getDecorView() == root;
            Activity owner = activityOf(root.getContext());
            if (!screen && (owner == null || owner == top)) roots.add(root);
        }
        roots.add(top.getWindow().getDecorView());
        return roots;
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private View view(String idName, int n) {
        Activity a = stack.peek().activity();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        if (id == 0) id = a.getResources().getIdentifier(idName, "id", "android"); // a dialog's button1 ...
        List<View> found = new ArrayList<>();
        if (id != 0) for (View root : windows()) collect(root, id, found);
        if (found.size() < n) throw new IllegalArgumentException("no view #" + n + " with id '" + idName + "' on screen");
        return found.get(n - 1);
    }

    private static void collect(View v, int id, List<View> found) {
        if (!v.isShown()) return;
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), id, found);
        }
    }

    /** A finger can't press a disabled view, nor one in a disabled parent: such a press only prints so. */
    private static boolean enabled(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (!p.isEnabled()) {
                System.out.println("(disabled: the press does nothing)");
                return false;
            }
        }
        return true;
    }

    /**
     * A view with its own listener is clicked, and so is a check box, switch or radio button (it toggles);
     * another view in a list row without one clicks its row; a pager turns to its next page (the swipe a
     * finger would make).
     */
    private static void click(View v) {
        if (!enabled(v)) return;
        if (v instanceof ViewPager) {
            ViewPager pager = (ViewPager) v;
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            return;
        }
        if (!v.hasOnClickListeners() && !(v instanceof CompoundButton)) {
            for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
                if (row.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    return;
                }
            }
        }
        v.performClick();
    }

    private static void longClick(View v) {
        if (enabled(v)) v.performLongClick();
    }

    /**
     * A SeekBar is dragged as by a finger: down on its thumb, moved to the progress, lifted there; the
     * bar tells its listener the start, the progress from the user and the stop.
     */
    private static void drag(SeekBar bar, int progress) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        int[] at = {bar.getProgress(), progress, progress};
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        for (int i = 0; i < actions.length; i++) {
            float x = bar.getPaddingLeft() + (at[i] - bar.getMin()) * (float) width / (bar.getMax() - bar.getMin());
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], x, bar.getHeight() / 2f, 0));
        }
    }

    /**
     * A pull-to-refresh list (the library's PullToRefreshBase or a SwipeRefreshLayout, found from it or a
     * view in it) is pulled as by a finger: down on it, moved 300 dp down (from its start) or up (from its
     * end), well past the pull the list waits for, lifted; the list decides and tells its listener. Tests pull
     * with it too.
     */
    public static void pull(View v, String direction) {
        while (!(v instanceof PullToRefreshBase || v instanceof SwipeRefreshLayout)) {
            if (!(v.getParent() instanceof View)) throw new IllegalArgumentException("not in a pull-to-refresh list");
            v = (View) v.getParent();
        }
        if (!direction.equals("down") && !(direction.equals("up") && v instanceof PullToRefreshBase)) {
            throw new IllegalArgumentException("pull ID down|up (a SwipeRefreshLayout only down)");
        }
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        float step = (direction.equals("down") ? 60 : -60) * v.getResources().getDisplayMetrics().density;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y + 5 * step, 0));
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tellEnd(((ViewGroup) v).getChildAt(i));
    }

    /**
     * Robolectric plays a view's animation but draws nothing, and on a phone it is the drawing that tells the
     * view its animation ended (a SwipeRefreshLayout's spinner calls the refresh listener then): this tells it.
     */
    private static void tellEnd(View view) {
        if (view.getAnimation() == null) return;
        view.getAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ReflectionHelpers.callInstanceMethod(view, "onAnimationEnd");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Types into a field. A wheel (a NumberPicker, or its field) is typed as on a phone: a tap opens its
     * field, the text goes in, and the keyboard's Done lets focus leave, so the wheel matches the text
     * against its values (by prefix) and tells its listener.
     */
    private static void type(View v, String text) {
        if (v instanceof SeekBar) {
            drag((SeekBar) v, Integer.parseInt(text));
            return;
        }
        NumberPicker wheel = (NumberPicker) (v instanceof NumberPicker ? v : v.getParent() instanceof NumberPicker ? v.getParent() : null);
        if (wheel == null) {
            ((TextView) v).setText(text);
            return;
        }
        EditText field = wheel.findViewById(v.getResources().getIdentifier("numberpicker_input", "id", "android"));
        wheel.performClick();
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private void print() {
        if (stack.isEmpty()) {
            System.out.println("== (no activity left)");
            return;
        }
        Activity a = stack.peek().activity();
        System.out.println("== " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"");
        List<View> roots = windows();
        for (int i = roots.size() - 2; i >= 0; i--) {
            System.out.println("-- over it:");
            dump(roots.get(i), "  ");
        }
        if (roots.size() > 1) System.out.println("-- the screen:");
        dump(roots.get(roots.size() - 1), "  ");
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.flush();
    }

    private void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() == View.NO_ID || v.getId() >>> 24 != 0x7f && v.getId() >>> 24 != 0x01
                ? "" : "#" + v.getResources().getResourceEntryName(v.getId()) + " ";
        if (v instanceof Toolbar) {
            System.out.println(indent + id + "Toolbar title=\"" + ((Toolbar) v).getTitle() + "\"");
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            String hint = t.getText().length() == 0 && t.getHint() != null ? " hint=\"" + t.getHint() + "\"" : "";
            String checked = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : "";
            System.out.println(indent + id + v.getClass().getSimpleName() + " \"" + t.getText() + "\"" + hint + checked);
        } else if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) {
            ViewPager pager = (ViewPager) v;
            System.out.println(indent + id + "ViewPager page " + (pager.getCurrentItem() + 1) + "/" + pager.getAdapter().getCount());
        } else if (v instanceof NumberPicker) { // a wheel shows its value; type ID TEXT turns it
            NumberPicker wheel = (NumberPicker) v;
            String[] values = wheel.getDisplayedValues();
            System.out.println(indent + id + v.getClass().getSimpleName() + " \""
                    + (values == null ? String.valueOf(wheel.getValue()) : values[wheel.getValue() - wheel.getMinValue()]) + "\"");
            return;
        } else if (v instanceof SeekBar) { // type ID N drags it to N
            System.out.println(indent + id + "SeekBar " + ((SeekBar) v).getProgress() + "/" + ((SeekBar) v).getMax());
        } else if (!id.isEmpty() && (v.hasOnClickListeners() || v instanceof AdapterView
                || v instanceof PullToRefreshBase || v instanceof SwipeRefreshLayout)) { // pull ID down|up pulls it
            System.out.println(indent + id + v.getClass().getSimpleName());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent);
        }
    }
}
