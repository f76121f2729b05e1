/*
 * Runs one app screen by hand, outside the test suite. start() brings up StandIns, can sign a user
 * in and plant a whichit, builds the launch intent from system properties, then opens it and
 * replays each comma-separated step. open, perform and settle share two stacks: screens holds the
 * live activity controllers, with the top one current, and requests holds the intent that started
 * each screen above the first, so a finishing screen can pass its result to the one beneath. Every
 * open and every step ends in settle, which follows new and finished screens before show prints
 * the view tree and writes a numbered PNG.
 */
package com.minodex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start: the stand-in server, then an activity under Robolectric (the host here).
 * Not a test: only the "start" profile runs it (see README). Each screen is printed and drawn to
 * target/screens/NN-Activity.png.
 * -Dactivity=class (MainActivity), -Daction=..., -Dcategory=..., -Ddata=uri, -Dextras=KEY=value,KEY2=true,
 * -Dlocation=lat,lng (the device's last known position), -Dsignin=name (registered and signed in),
 * -Dwhichit=caption (sent by another user; "@whichit" in -Ddata and -Dextras stands for its id),
 * -Dsteps=click:id,type:id=text,menu:id,search:text,item:id=position,picture[:#colour],back,wait
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    /**
     * Live screens, newest on top; peek() is the screen that steps, find and id act on.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Intents of in-app screens, pushed together with every screen after the first, so that when
     * the top finishes settle pops the request it answers.
     */
    private final Deque<Intent> requests = new ArrayDeque<>();
    /**
     * Counts the pictures show has written; it also numbers the cache file answerWithPicture
     * writes when the request named no output uri.
     */
    private int shot;
    /**
     * The last request for a result that settle saw aimed outside the app's package; a later
     * picture step answers it.
     */
    private ShadowActivity.IntentForResult outside;

    @Test
    public void start() throws Exception {
        // StandIns has to be running before the sign-in and whichit calls below reach it.
        System.out.println("stand-in server at " + StandIns.start());
        if (System.getProperty("signin") != null) {
            System.out.println("signed in as " + Fixtures.signIn(System.getProperty("signin"), "female").UserName);
        }
        // Stays empty without -Dwhichit, so the "@whichit" replacements below then just drop the
        // marker.
        String whichit = "";
        if (System.getProperty("whichit") != null) {
            // The whichit is sent by a freshly registered user rather than the signed-in one, so
            // it arrives as someone else's.
            whichit = Fixtures.sendWhichit(Fixtures.register("Sam Sender", "male"), System.getProperty("whichit"), 3);
            System.out.println("whichit " + whichit + " sent by @samsender");
        }
        String name = System.getProperty("activity", "com.minodex.activities.MainActivity");
        Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
        // A leading dot is short for the app package, e.g. ".activities.CommentsActivity" becomes
        // "com.minodex.activities.CommentsActivity".
        intent.setClassName("com.minodex", name.startsWith(".") ? "com.minodex" + name : name);
        if (System.getProperty("data") != null) {
            intent.setData(Uri.parse(System.getProperty("data").replace("@whichit", whichit)));
        }
        if (System.getProperty("category") != null) {
            intent.addCategory(System.getProperty("category"));
        }
        // Each comma-separated entry with an '=' becomes an extra; the key ends at the first '=',
        // so "a=true,b=x=y,c" gives boolean a = true, string b = "x=y", and skips c; only the
        // exact words true and false become booleans.
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) {
                String key = extra.substring(0, extra.indexOf('='));
                String value = extra.substring(extra.indexOf('=') + 1).replace("@whichit", whichit);
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        if (System.getProperty("location") != null) {
            // Only the first two comma-separated numbers are read, e.g. "51.5,-0.1" gives latitude
            // 51.5 and longitude -0.1.
            String[] latLng = System.getProperty("location").split(",");
            Location here = new Location(LocationManager.NETWORK_PROVIDER);
            here.setLatitude(Double.parseDouble(latLng[0]));
            here.setLongitude(Double.parseDouble(latLng[1]));
            LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            // The provider is enabled as well as given a fix, so code that checks the provider
            // before asking for its last position still finds one.
            shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        }
        open(intent);
        // Empty entries, from the default empty property or a trailing comma, are skipped.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (!step.isEmpty()) {
                perform(step);
            }
        }
    }

    private void open(Intent intent) throws Exception {
        // The component's class name is loaded as a class, so it must name an Activity subclass on
        // the test classpath, or asSubclass throws.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!screens.isEmpty()) {
            // The screen below is paused and stopped but not destroyed, so settle can restart it
            // and deliver a result once the new one finishes.
            screens.peek().pause().stop();
        }
        screens.push(Robolectric.buildActivity(type, intent).setup());
        // as a device's window gives its first text field the focus
        View field = Fixtures.find(screens.peek().get().getWindow().getDecorView(), v -> v instanceof EditText && v.isShown());
        // Focus is only set when the screen hasn't focused anything itself.
        if (field != null && screens.peek().get().getCurrentFocus() == null) {
            shadowOf(screens.peek().get()).setCurrentFocus(field);
        }
        // Each open ends by settling, so a screen that starts another or finishes at once is
        // followed straight away.
        settle();
    }

    private void perform(String step) throws Exception {
        System.out.println("> " + step);
        Activity top = screens.peek().get();
        // Split at the first colon only, so typed or searched text may hold colons; a step without
        // one leaves parts with a single entry, which only back, wait and a bare picture use.
        String[] parts = step.split(":", 2);
        if (parts[0].equals("click")) {
            find(parts[1]).performClick();
        } else if (parts[0].equals("type")) {
            // Id and text split at the first '=', e.g. "type:et_name=a=b" types "a=b" into
            // et_name; focus then moves to the field as a user typing would leave it.
            String[] idText = parts[1].split("=", 2);
            ((EditText) find(idText[0])).setText(idText[1]);
            shadowOf(top).setCurrentFocus(find(idText[0]));
        } else if (parts[0].equals("menu") && id(parts[1]) != 0) {
            shadowOf(top).clickMenuItem(id(parts[1]));
        } else if (parts[0].equals("menu")) {
            // an item without an id, by its title, in the toolbar's menu
            Menu menu = ((Toolbar) Fixtures.find(top.getWindow().getDecorView(), v -> v instanceof Toolbar)).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                // Every item whose title matches is performed, not only the first.
                if (parts[1].contentEquals(menu.getItem(i).getTitle())) {
                    ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                }
            }
        } else if (parts[0].equals("search")) {
            Fixtures.search(top, parts[1]);
        } else if (parts[0].equals("item")) {
            // E.g. "item:lv_list=3" clicks position 3 with id 3; the child index is the position
            // less the first visible one, so a row scrolled off screen is passed as a null view.
            String[] idPosition = parts[1].split("=", 2);
            AdapterView<?> list = (AdapterView<?>) find(idPosition[0]);
            int position = Integer.parseInt(idPosition[1]);
            list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        } else if (parts[0].equals("picture")) {
            // The colour is any string Color.parseColor accepts, such as "#ff0000"; without one a
            // fixed default colour is used.
            answerWithPicture(top, parts.length > 1 ? Color.parseColor(parts[1]) : Color.rgb(60, 140, 220));
        } else if (parts[0].equals("back")) {
            top.onBackPressed();
        } else if (parts[0].equals("wait")) {
            StandIns.run(5000);
        }
        // Every step, recognised or not, ends in settle, so the resulting screen is always
        // printed.
        settle();
    }

    private View find(String name) {
        // A name that isn't an id resource is matched against the exact text of a TextView on the
        // top screen; dialogs are searched only by id.
        if (id(name) == 0) {
            // a view without an id is found by its text
            return Fixtures.find(screens.peek().get().getWindow().getDecorView(),
                    v -> v instanceof TextView && name.contentEquals(((TextView) v).getText()));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog that holds the id wins over the screen beneath it.
        if (dialog != null && dialog.isShowing() && dialog.findViewById(id(name)) != null) {
            return dialog.findViewById(id(name));
        }
        return screens.peek().get().findViewById(id(name));
    }

    /** Answers the camera or gallery the screen asked, as the device would, with a picture of one colour. */
    private void answerWithPicture(Activity top, int colour) throws Exception {
        // Needs outside set by an earlier settle; when its intent carries EXTRA_OUTPUT the picture
        // is written there and the result carries no data, otherwise it goes to a numbered cache
        // file whose file uri comes back as the result's data.
        Uri output = outside.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = output != null ? new File(output.getPath()) : new File(top.getCacheDir(), "picture" + shot + ".png");
        // The output path's folders may not exist yet.
        file.getParentFile().mkdirs();
        Fixtures.writePng(Fixtures.picture(480, 360, colour), file);
        // Stopping before the result and restarting after makes onActivityResult run while the
        // screen is stopped, before it resumes, in the order a device uses.
        screens.peek().pause().stop();
        shadowOf(top).receiveResult(outside.intent, Activity.RESULT_OK,
                output != null ? null : new Intent().setData(Uri.fromFile(file)));
        screens.peek().restart().resume();
    }

    private int id(String name) {
        // Returns 0 when the package has no id of that name, which callers use to fall back to
        // lookup by text or title.
        return screens.peek().get().getResources().getIdentifier(name, "id", "com.minodex");
    }

    /** Lets background work finish, follows started and finished screens, then shows the top one. */
    private void settle() throws Exception {
        // Gives queued background work and server replies time to run before the screen is read.
        StandIns.run(1500);
        Activity top = screens.peek().get();
        // Only one started intent is handled per settle; open settles again, so a chain of starts
        // is followed one screen at a time.
        ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
        Intent started = next != null ? next.intent : null;
        // Intents with no component or for another package aren't opened; they are kept in outside
        // for a later picture step.
        if (started != null && started.getComponent() != null
                && started.getComponent().getPackageName().equals("com.minodex")) {
            requests.push(started);
            System.out.println("started " + started.getComponent().getShortClassName());
            open(started);
            return;
        } else if (started != null) {
            System.out.println("intent for another app: " + started + (started.getExtras() != null ? " " + started.getExtras() : ""));
            outside = next;
        }
        // The bottom screen has nothing below to receive its result, so its result code and intent
        // are only printed.
        if (top.isFinishing() && screens.size() == 1) {
            Intent result = shadowOf(top).getResultIntent();
            System.out.println(top.getClass().getSimpleName() + " finished, result " + shadowOf(top).getResultCode()
                    + (result != null ? " " + result + " " + result.getExtras() : ""));
        }
        // A finishing top above another screen is destroyed, its result is delivered to the one
        // below against the request that started it, and settle recurses to follow what that
        // screen does next; the finished screen is never shown.
        if (top.isFinishing() && screens.size() > 1) {
            screens.pop().pause().stop().destroy();
            shadowOf(screens.peek().get()).receiveResult(requests.pop(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            screens.peek().restart().resume();
            settle();
            return;
        }
        show(top);
    }

    private void show(Activity activity) throws Exception {
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        View root = activity.getWindow().getDecorView();
        print(root, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog ---");
            print(dialog.getWindow().getDecorView(), "");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // The decor view may be unmeasured; max(1, …) keeps the bitmap at least 1×1, since a
        // zero-sized bitmap can't be created.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // White first, so transparent parts of the screen come out white in the PNG.
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        // E.g. the third screen shown, from CommentsActivity, becomes 03-CommentsActivity.png; the
        // two-digit number keeps files in order.
        File png = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        Fixtures.writePng(bitmap, png);
        System.out.println("picture: " + png.getPath());
    }

    private void print(View view, String indent) {
        // Invisible and gone views are left out together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids whose top byte is 0x7f get their entry name looked up; any other id, or none,
        // prints without a name.
        String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Text views print their text, images only when they have a drawable and a name, adapter
        // views their item count; any other view prints nothing but its children are still walked.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + name + " \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && !name.isEmpty()) {
            System.out.println(indent + name + " [picture]");
        } else if (view instanceof AdapterView) {
            System.out.println(indent + name + " [" + ((AdapterView<?>) view).getCount() + " rows]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children indent two more spaces only under a named view, so unnamed layout
                // wrappers don't deepen the printed tree.
                print(((ViewGroup) view).getChildAt(i), indent + (name.isEmpty() ? "" : "  "));
            }
        }
    }
}
