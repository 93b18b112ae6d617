/*
 * Runs the app interactively inside Robolectric: main sets a property and runs the single test
 * method through JUnit, whose loop reads one command per line from standard input. Each command
 * goes through handle to the showing dialog or the top activity. run then advances the main looper
 * in 20 ms steps, drawing frames, launching activities the app starts in its own package and
 * popping finished ones. show prints the top screen, any dialog, toast and notification. The
 * screens deque is the state these share, and the loop ends when it empties or input ends.
 */
package com.fenvinex.edmmusic;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fenvinex.edmmusic.activity.CategoryActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (see README): Robolectric hosts the app. This class does the host's part only: it points
 * the API setting at the SoundCloud stand-in, lets PlaySongService be created and bound as Android
 * does, answers the media player's info for streams (30 s each), starts CategoryActivity as the
 * launcher would, runs the main looper and draws frames, prints what the screens show, and hands a
 * user's input from standard input to the screen on top (README lists the commands). Activities the
 * app starts are launched; others are printed. It is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Back stack of activity controllers; the head is the screen that takes input and gets
     * printed.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Frames are drawn on this off-screen 480x800 bitmap only so that layout and animations move
     * forward.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));

    public static void main(String[] args) {
        // Must be set before Robolectric starts, so that binding PlaySongService creates the real
        // service.
        System.setProperty("robolectric.bindRealServices", "true");
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 0 only when the test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        SoundCloudUtil.apiURL = System.getProperty("soundcloud.api");
        // Every stream reports 30000 ms of length and takes 200 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(30000, 200));
        screens.push(Robolectric.buildActivity(CategoryActivity.class).setup());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The first pass runs a one-second wait before any input is read, so the first list load
        // can finish before the first printout.
        String line = "wait 1000";
        do {
            System.out.println("> " + line);
            try {
                // Splits at the first space only: "search drum and bass" keeps "drum and bass" as
                // the argument.
                handle(line.trim().split(" ", 2));
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            show();
        } while (!screens.isEmpty() && (line = in.readLine()) != null);
    }

    private void handle(String[] command) throws Exception {
        Activity top = screens.peek().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog takes input before the activity under it.
        View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
        String argument = command.length > 1 ? command[1] : "";
        switch (command[0]) {
            case "tap":
                window.findViewById(id(argument)).performClick();
                break;
            case "row":
                // Clicks a position in the first ListView found depth-first in the target window.
                ListView list = find(window, ListView.class);
                shadowOf(list).performItemClick(Integer.parseInt(argument));
                break;
            case "drawer":
                // With no argument the drawer opens; otherwise the navigation item with that id
                // name is performed.
                if (argument.isEmpty()) find(window, DrawerLayout.class).openDrawer(GravityCompat.START);
                else find(window, NavigationView.class).getMenu().performIdentifierAction(id(argument), 0);
                break;
            case "menu":
                shadowOf(top).clickMenuItem(id(argument));
                break;
            case "search":
                // Each SearchView action item in the toolbar is expanded and the text submitted,
                // as pressing search would.
                Menu menu = find(window, Toolbar.class).getMenu();
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).getActionView() instanceof SearchView) {
                        menu.getItem(i).expandActionView();
                        ((SearchView) menu.getItem(i).getActionView()).setQuery(argument, true);
                    }
                }
                break;
            case "seek":
                SeekBar seekBar = find(window, SeekBar.class);
                seekBar.setProgress(Integer.parseInt(argument));
                // The listener is called by hand because setProgress alone doesn't report the end
                // of a drag.
                shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
                break;
            case "back":
                // Each key event goes to the window on top when it is sent.
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                // Read again because the down event may have just shown a dialog, which then gets
                // the up.
                dialog = ShadowDialog.getLatestDialog();
                KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                if (dialog != null && dialog.isShowing()) dialog.dispatchKeyEvent(up);
                else top.dispatchKeyEvent(up);
                break;
            case "notification":
                Notification notification = notification();
                // With no argument the notification's content intent is sent; otherwise its layout
                // is inflated and the named view clicked.
                if (argument.isEmpty()) notification.contentIntent.send();
                else notification.contentView.apply(app, new FrameLayout(app)).findViewById(id(argument)).performClick();
                break;
            case "launch":
                screens.push(Robolectric.buildActivity(CategoryActivity.class).setup());
                break;
            case "wait":
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command[0]);
        }
        // A wait runs the looper for its argument in ms, and every other command runs it for 1000
        // ms; a wait with no number throws and is printed.
        run(command[0].equals("wait") ? Integer.parseInt(argument) : 1000);
    }

    /** Runs the main looper for ms of its time, drawing a frame each step, and follows the activities. */
    private void run(int ms) throws Exception {
        // The time rounds up to 20 ms steps: "wait 250" runs 13 steps, which is 260 ms of looper
        // time.
        for (int step = 0; step < ms; step += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep gives background threads, such as list loads and HTTP reads, time to
            // progress between steps.
            Thread.sleep(5);
            if (!screens.isEmpty()) screens.peek().get().getWindow().getDecorView().draw(canvas);
        }
        // Drains every activity started during the steps: ones in this app's package are built and
        // pushed, and others are only printed, with a chooser's inner intent.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                screens.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
            } else {
                System.out.println("opens: " + intent + (intent.hasExtra(Intent.EXTRA_INTENT) ? " " + intent.getParcelableExtra(Intent.EXTRA_INTENT) : ""));
            }
        }
        // Pops from the top while the head is finishing, so several screens that finished together
        // all go, each driven through pause, stop and destroy.
        while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
        }
        // Runs what the teardown or the new screen posted, so the printout that follows is
        // current.
        if (!screens.isEmpty()) shadowOf(Looper.getMainLooper()).idle();
    }

    private void show() {
        if (screens.isEmpty()) {
            System.out.println("== no screen left");
            return;
        }
        AppCompatActivity top = (AppCompatActivity) screens.peek().get();
        System.out.println("== " + top.getClass().getSimpleName() + " \"" + top.getSupportActionBar().getTitle() + "\"");
        dump(top.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            dump(dialog.getWindow().getDecorView(), "");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
            // Reset so that each toast is printed once only.
            ShadowToast.reset();
        }
        if (notification() != null) {
            System.out.println("== notification");
            dump(notification().contentView.apply(app, new FrameLayout(app)), "");
        }
    }

    private Notification notification() {
        // Only the notification with id 1 is followed.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** Prints the visible texts, images (by drawable name, red when so filtered) and seek bars. */
    private void dump(View view, String indent) {
        // An invisible view hides its whole subtree from the printout.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without an id print no name and don't deepen the indent of their children.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + id + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && !id.isEmpty()) {
            int drawable = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            // Red means a color filter equal to red in SRC_ATOP mode; any other filter prints as
            // plain.
            boolean red = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP).equals(((ImageView) view).getColorFilter());
            System.out.println(indent + id + ": [" + (drawable > 0 ? view.getResources().getResourceEntryName(drawable) : "image")
                    + (red ? ", red" : "") + "]");
        } else if (view instanceof android.widget.ProgressBar && !id.isEmpty()) {
            android.widget.ProgressBar bar = (android.widget.ProgressBar) view;
            // Prints "..." for an indeterminate bar, otherwise progress over max, such as
            // "1200/30000".
            System.out.println(indent + id + ": " + (bar.isIndeterminate() ? "..." : bar.getProgress() + "/" + bar.getMax()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() ? "" : " "));
            }
        }
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // getIdentifier gives 0 for an unknown name.
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    private static <T> T find(View view, Class<T> type) {
        // Searches depth-first, the view itself before its children; it returns null when nothing
        // matches, and the caller then fails on that null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
