package com.alnolia.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.alnolia.tv.homepage.apps.AppListManagerTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The start example: Robolectric is the TV. This program does the host's part only. It starts the
 * stand-in servers, launches the launcher activity with the MAIN intent, then acts as the remote
 * control and the activity manager: the keys of -Dkeys (UP DOWN LEFT RIGHT ENTER MENU BACK, and
 * WAIT n for n seconds of app time) go to the front window, and LAUNCH starts the launcher
 * activity again, as the TV's launcher does; the activities, services and bound
 * services the app asks for are started, and activity results go back to their callers. After each
 * step it prints the front screen (activity, visible views' ids and texts, the focused one marked
 * with *) and writes its picture to target/screens/.
 *
 * <pre>mvn -B test -Dtest=StartExample -Dkeys="WAIT 6 DOWN ENTER WAIT 2 BACK MENU BACK UP RIGHT"</pre>
 *
 * Its name doesn't match surefire's test patterns, so the normal suite leaves it out.
 */
@RunWith(StartExample.Host.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi", shadows = TvResources.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    /** The runner, which lets Robolectric create and bind the app's services for real before the app starts. */
    public static class Host extends RobolectricTestRunner {
        static {
            // Set in a static initializer so the property is already in place when the runner
            // builds its environment.
            System.setProperty("robolectric.bindRealServices", "true");
        }

        public Host(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    /** An activity the host runs, with the caller and request code its result goes back to. */
    private static final class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Screen caller;
        /**
         * -1 means the caller expects no result.
         */
        int requestCode = -1;
        /**
         * These track the lifecycle calls the host made, so pause, stop and restart are only sent
         * from a matching state.
         */
        boolean resumed, stopped;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Screen> stack = new ArrayList<Screen>();
    private final Map<ComponentName, ServiceController<? extends Service>> services =
            new HashMap<ComponentName, ServiceController<? extends Service>>();
    private final File screens = new File("target/screens");
    /**
     * startId counts every start command sent, across all services.
     */
    private int step, startId;
    private CharSequence lastToast;

    /** The servers are up before the TV starts the app, as the outside world is (its start asks them). */
    @BeforeClass
    public static void startNetwork() throws Exception {
        // Servers that need the app fail here and are started again by run(); only their
        // exceptions are swallowed at this point.
        startServers(true);
    }

    @Test
    public void run() throws Exception {
        // With the app now up, every server is started again; any failure is thrown and each start
        // is logged.
        startServers(false);
        screens.mkdirs();
        for (File old : screens.listFiles()) {
            old.delete();
        }
        // A TV: no touch screen, the network up (the system keeps its state as a sticky broadcast),
        // and two other apps that its launcher starts.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        // Being sticky, the broadcast also reaches receivers that register after it was sent.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppListManagerTest.install(app, "org.example.weather", "天气", System.currentTimeMillis(), false);
        // Installed 86 400 000 ms = 24 h before the first, so the two apps differ in install time.
        AppListManagerTest.install(app, "org.example.music", "音乐", System.currentTimeMillis() - 86400000L, false);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        if (launcher == null) {
            System.out.println("no launcher activity in the manifest");
            return;
        }
        main.setClassName(app.getPackageName(), launcher.activityInfo.name);
        // The TV boots: the first window Robolectric draws loads its graphics and resources, which
        // takes seconds; done here, it doesn't eat into the app's own timers.
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
        if (!open(main, -1, null)) {
            return;
        }
        advance(500);
        show("start");

        // An empty or missing property gives a single empty word, which is skipped below.
        List<String> keys = Arrays.asList(System.getProperty("keys", "").trim().split("\\s+"));
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i).toUpperCase();
            if (key.isEmpty()) {
                continue;
            }
            // Once the app has closed all its screens, only LAUNCH can go on; every other word
            // ends the run.
            if (stack.isEmpty() && !key.equals("LAUNCH")) {
                System.out.println("the app has no screen left; " + key + " and the rest are not sent");
                break;
            }
            // A WAIT or TEXT given as the last word has no argument and is treated as a key name.
            if (key.equals("WAIT") && i + 1 < keys.size()) {
                // A word after WAIT that is not a number throws here and ends the run.
                int seconds = Integer.parseInt(keys.get(++i));
                advance(seconds * 1000L);
                show("WAIT " + seconds);
            } else if (key.equals("TEXT") && i + 1 < keys.size()) {
                String text = keys.get(++i);
                type(text);
                advance(500);
                show("TEXT " + text);
            } else if (key.equals("LAUNCH")) {
                // The user starts the app again from the launcher: the front screen goes behind,
                // and the app's data stays.
                open(new Intent(main), -1, top());
                advance(500);
                show(key);
            } else {
                // ENTER becomes DPAD_CENTER and the arrows become DPAD_ keys; any other word such
                // as MENU or BACK is looked up as it is.
                int code = KeyEvent.keyCodeFromString(key.equals("ENTER") ? "DPAD_CENTER"
                        : key.matches("UP|DOWN|LEFT|RIGHT") ? "DPAD_" + key : key);
                if (code == KeyEvent.KEYCODE_UNKNOWN) {
                    System.out.println("unknown key " + key);
                    continue;
                }
                press(code);
                advance(500);
                show(key);
            }
        }
    }

    /**
     * Each stand-in server is a class in package stubs with a static start(). Before the app, those
     * that need it (storage, the media decoder) fail and start with it; start() is idempotent.
     */
    private static void startServers(boolean beforeApp) throws Exception {
        File[] classes = new File("target/test-classes/stubs").listFiles();
        if (classes == null) {
            return;
        }
        // Sorting fixes the start order, since listFiles gives none.
        Arrays.sort(classes);
        for (File f : classes) {
            String name = f.getName();
            // Skips nested classes and non-class files; 6 is the length of ".class".
            if (!name.endsWith(".class") || name.contains("$")) {
                continue;
            }
            Class<?> c = Class.forName("stubs." + name.substring(0, name.length() - 6));
            try {
                Method start = c.getMethod("start");
                if (Modifier.isStatic(start.getModifiers())) {
                    start.invoke(null);
                    if (!beforeApp) {
                        System.out.println("stand-in started: " + c.getSimpleName());
                    }
                }
            } catch (NoSuchMethodException notAServer) {
                // a helper, not a server
            } catch (InvocationTargetException needsTheApp) {
                if (!beforeApp) {
                    throw needsTheApp;
                }
            }
        }
    }

    // ---- the activity manager ----

    private Screen top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private boolean open(Intent intent, int requestCode, Screen caller) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            component = info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (component == null) {
            System.out.println("the app asks for " + intent + ": nothing on this TV answers it");
            return false;
        }
        // Only this app's activities are run; another package's are reported and refused.
        if (!component.getPackageName().equals(app.getPackageName())) {
            System.out.println("the app asks for " + intent + ": another app, which the host doesn't run");
            return false;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            System.out.println(component.getClassName() + " is not in the build");
            return false;
        }
        // The caller is paused before the new activity is created, as on a device.
        if (caller != null && caller.resumed) {
            caller.controller.pause();
            caller.resumed = false;
        }
        Screen screen = new Screen();
        screen.caller = caller;
        screen.requestCode = requestCode;
        screen.controller = Robolectric.buildActivity(type, intent);
        stack.add(screen);
        screen.activity = screen.controller.get();
        screen.controller.setup();
        screen.resumed = true;
        // The caller is stopped only when the new window covers it: a floating window leaves it
        // visible, and a finishing caller is left to finish().
        if (caller != null && !caller.activity.isFinishing() && !screen.activity.getWindow().isFloating()) {
            caller.controller.stop();
            caller.stopped = true;
        }
        return true;
    }

    /** Starts what the app asked for and ends what it finished, until nothing is left to do. */
    private void host() throws Exception {
        // Each pass can start or end something that triggers more, so passes repeat until one
        // changes nothing.
        boolean changed = true;
        while (changed) {
            changed = false;
            Screen front = top();
            ShadowActivity.IntentForResult asked = front == null ? null
                    : shadowOf(front.activity).getNextStartedActivityForResult();
            if (asked != null) {
                open(asked.intent, asked.requestCode, front);
                changed = true;
            }
            // Searches from the top and handles one finished screen per pass, since finish()
            // changes the stack.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Screen s = stack.get(i);
                if (s.activity.isFinishing() || s.activity.isDestroyed()) {
                    finish(s);
                    changed = true;
                    break;
                }
            }
            changed |= startServices();
        }
    }

    private void finish(Screen s) {
        // Taken before removal, because top() then returns the screen below.
        boolean wasTop = s == top();
        stack.remove(s);
        // An activity that is already destroyed is only dropped from the stack, with no lifecycle
        // calls and nothing restored below it.
        if (s.activity.isDestroyed()) {
            return;
        }
        if (s.resumed) {
            s.controller.pause();
        }
        Screen below = top();
        // Only when the front screen ends does the one below come back, in the device's order:
        // restart, then the result, then resume.
        if (wasTop && below != null) {
            if (below.stopped) {
                below.controller.restart();
                below.stopped = false;
            }
            // A result goes back only to the screen that started this one with a request code of 0
            // or more.
            if (s.caller == below && s.requestCode >= 0) {
                ShadowActivity result = shadowOf(s.activity);
                shadowOf(below.activity).callOnActivityResult(s.requestCode, result.getResultCode(), result.getResultIntent());
            }
            if (!below.activity.isFinishing()) { // as a device, which resumes no finishing activity
                below.controller.resume();
                below.resumed = true;
            }
        }
        if (!s.stopped) {
            s.controller.stop();
        }
        s.controller.destroy();
        System.out.println(s.activity.getClass().getSimpleName() + " finished");
    }

    @SuppressWarnings("unchecked")
    private boolean startServices() throws Exception {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            // Intents with no component are skipped, as are services Robolectric already created
            // and bound.
            if (component == null || isBoundByRobolectric(component)) {
                continue; // a bound service: Robolectric has created and bound it
            }
            ServiceController<? extends Service> service = services.get(component);
            // A service is created once; each later start only delivers another start command.
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
                services.put(component, service);
                System.out.println("service started: " + component.getShortClassName());
            }
            service.withIntent(intent).startCommand(0, ++startId);
            changed = true;
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent());
            if (service != null) {
                service.destroy();
                System.out.println("service stopped: " + intent.getComponent().getShortClassName());
            }
        }
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (ComponentName component : new ArrayList<ComponentName>(services.keySet())) {
            if (shadowOf(services.get(component).get()).isStoppedBySelf()) {
                services.remove(component).destroy();
                System.out.println("service stopped itself: " + component.getShortClassName());
            }
        }
        return changed;
    }

    /** Bound services show up among the started ones too; Robolectric keeps a record of those it bound. */
    private static boolean isBoundByRobolectric(ComponentName component) throws Exception {
        // Reads Robolectric's private fields by name; a Robolectric without these field names
        // throws NoSuchFieldException here.
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Field real = ShadowInstrumentation.class.getDeclaredField("realBoundServices");
        real.setAccessible(true);
        Object bound = real.get(instrumentation);
        Field records = bound.getClass().getDeclaredField("records");
        records.setAccessible(true);
        return ((Map<?, ?>) records.get(bound)).containsKey(component);
    }

    /** Runs app time along with real time: the app's background threads work in real time. */
    private void advance(long millis) throws Exception {
        long start = System.nanoTime(), last = start;
        // Advances in steps of about 50 ms of real time and runs the host after each, so a 500 ms
        // wait is about 10 rounds of starting and finishing.
        while (last - start < millis * 1_000_000L) {
            Thread.sleep(50);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.NANOSECONDS);
            last = now;
            host();
        }
    }

    // ---- the remote control ----

    /** The windows of the front activity (its own, then its dialogs and popups), bottom to top. */
    private List<View> windows() {
        List<View> roots = new ArrayList<View>();
        Screen front = top();
        if (front == null) {
            return roots;
        }
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            // Keeps the front activity's own window and any shown window whose context unwraps to
            // that activity, such as its dialogs and popups.
            if (root != null && root.isShown()
                    && (root == front.activity.getWindow().getDecorView() || activityOf(root.getContext()) == front.activity)) {
                roots.add(root);
            }
        }
        return roots;
    }

    private static Activity activityOf(Context context) {
        // Unwraps base contexts until an Activity is found; a chain with no Activity gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The top window that takes keys. */
    private View focusableWindow() {
        View root = null;
        for (View w : windows()) {
            // The last match wins, so this is the topmost focusable window; a window without
            // window-manager parameters counts as focusable.
            if (!(w.getLayoutParams() instanceof WindowManager.LayoutParams)
                    || (((WindowManager.LayoutParams) w.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                root = w;
            }
        }
        return root;
    }

    /** Types the text into the focused view, as the TV's on-screen keyboard does, one key at a time. */
    private void type(String text) {
        View root = focusableWindow();
        // getEvents gives null when a character cannot be typed on that keyboard, and then nothing
        // is sent.
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
        if (root != null && events != null) {
            for (KeyEvent event : events) {
                root.dispatchKeyEvent(event);
            }
        }
    }

    /** Sends the key to the top focusable window; an arrow it leaves unused moves the focus, as Android's input does. */
    private void press(int code) {
        View root = focusableWindow();
        if (root == null) {
            return;
        }
        // Robolectric's activity knows its focused view only when told; a device's always does.
        shadowOf(top().activity).setCurrentFocus(root.findFocus());
        long now = android.os.SystemClock.uptimeMillis();
        // Marked as coming from a D-pad, as the remote's keys do.
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_DPAD);
        // An arrow that no view handles moves the focus between the down and up events.
        if (!root.dispatchKeyEvent(down)) {
            moveFocus(root, code);
        }
        // The up event is always sent, whether or not the down event was handled.
        root.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
    }

    private static void moveFocus(View root, int code) {
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        if (direction == 0) {
            return;
        }
        View focused = root.findFocus();
        // With nothing focused, focus goes to the window's default view instead of moving.
        if (focused == null) {
            root.restoreDefaultFocus();
            return;
        }
        View next = focused.focusSearch(direction);
        // requestFocus can refuse; then the window gets the move as unhandled.
        if (next != null && next != focused && next.requestFocus(direction)) {
            return;
        }
        root.dispatchUnhandledMove(focused, direction);
    }

    // ---- the screen ----

    private void show(String what) throws Exception {
        Screen front = top();
        step++;
        System.out.println();
        System.out.println("== " + step + " " + what + ": "
                + (front == null ? "no screen" : front.activity.getClass().getSimpleName()));
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        // Compared by reference, so the same toast text object is printed only once.
        if (toast != null && toast != lastToast) {
            System.out.println("   toast \"" + toast + "\"");
            lastToast = toast;
        }
        List<View> roots = windows();
        for (View root : roots) {
            if (roots.indexOf(root) > 0) {
                System.out.println("   -- window --");
            }
            print(root);
        }
        if (!roots.isEmpty()) {
            // For example, step 3 of "WAIT 6" is written to 03-WAIT-6.png.
            picture(roots, new File(screens, String.format("%02d-%s.png", step, what.replace(' ', '-'))));
        }
    }

    private void print(View v) {
        Rect visible = new Rect();
        // A view that is not visible or lies entirely off screen is skipped along with all its
        // children.
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(visible)) {
            return;
        }
        String id = null;
        // Ids with the top byte 0x7f name the app's own resources. Positive ids with a top byte of
        // 0 are set in code. All others are printed without an id.
        if (v.getId() >>> 24 == 0x7f) {
            id = v.getResources().getResourceEntryName(v.getId());
        } else if (v.getId() > 0 && v.getId() >>> 24 == 0) {
            id = "#" + v.getId(); // an id the code gives
        }
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if (id != null || (text != null && text.length() > 0)) {
            System.out.println((v.isFocused() ? " * " : "   ") + (id != null ? id : "-")
                    + (text != null && text.length() > 0 ? " \"" + text + "\"" : ""));
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    /** Draws each window where the window manager puts it (its gravity and offsets), dimming behind dialogs. */
    private static void picture(List<View> roots, File file) throws Exception {
        View base = roots.get(0);
        // The picture takes its size from the first window, the activity's own.
        Rect screen = new Rect(0, 0, base.getWidth(), base.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            Rect at = new Rect(screen);
            if (root != base && root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    // The dim's alpha is dimAmount × 255; for example, 0.6 gives 153.
                    canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
                }
                // Places the window within the screen from its gravity, its size and its x and y
                // offsets, as the window manager does.
                Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), screen, lp.x, lp.y, at);
            }
            canvas.save();
            canvas.translate(at.left, at.top);
            root.draw(canvas);
            canvas.restore();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
