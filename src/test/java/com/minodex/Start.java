/*
 * Drives the app under Robolectric from system properties. start() starts StandIns, registers a
 * browser activity for web links and installs a phone-book provider. It can also sign a user in,
 * send a whichit and broadcast a push message, and then it opens the launch intent. Each step in
 * the steps property goes through perform(). Every open() and perform() ends in settle(), which
 * runs StandIns, starts services, follows screens the top one starts or finishes, and calls show()
 * to print the view tree and write a PNG. The screens and requests stacks are pushed and popped
 * together, and outside keeps the last intent sent to another app for a later picture step.
 */
package com.minodex;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.minodex.Server.SendRecieve.UserHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start: the stand-in server, then an activity under Robolectric (the host here).
 * Not a test: only the "start" profile runs it (see README). Each screen is printed and drawn to
 * target/screens/NN-Activity.png. It plays the device and the other apps: a browser, the camera and
 * gallery, the phone book, the push service, a WebView's page, the services the app starts.
 * -Dactivity=class (MainActivity), -Daction=..., -Dcategory=..., -Ddata=uri, -Dtype=mime,
 * -Dextras=KEY=value,KEY2=true, -Dstreams=#RRGGBB,... (shared pictures), -Dcontacts=Name:number,...,
 * -Dlocation=lat,lng (the device's last known position), -Dsignin=name (registered and signed in),
 * -Dwhichit=caption (sent by another user; "@whichit" and "@sender" in -Ddata, -Dextras and -Dpush stand
 * for its id and the sender's), -Dpush=JSON (the push service's message),
 * -Dsteps=click:view,longclick:view,type:view=text,menu:id,popup:title,search:text,item:view=position,
 * page:view=n,drag:view=view|dx,dy,web:label,notification,picture[:#colour],back,wait[:seconds]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = Start.PrintedNotifications.class)
public class Start {

    /** The device's notification shade: each notification is printed as it is posted. */
    @Implements(NotificationManager.class)
    public static class PrintedNotifications extends ShadowNotificationManager {
        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            // getCharSequence returns null for a missing extra, and string concatenation then
            // prints "null", so a notification without a title or text still prints.
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            // The call to super keeps the notification in the shadow's list, which the
            // notification step reads through getAllNotifications.
            super.notify(tag, id, notification);
        }
    }

    /**
     * The controllers of the open screens, top first: push, peek and pop all act at the head, so
     * peek() is the screen in front.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Holds one entry for each screen above the first. Each entry is pushed in settle() when its
     * screen opens and popped when that screen finishes, and its requestCode decides whether the
     * screen below receives a result.
     */
    private final Deque<ShadowActivity.IntentForResult> requests = new ArrayDeque<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Numbers the pictures show() writes, so the first file is 01-Name.png.
     */
    private int shot;
    /**
     * Counts the media-store pictures made so far and is passed to Fixtures.mediaPhoto as each new
     * picture's number; the streams property and the picture step share it.
     */
    private int pictures;
    /**
     * Holds the last intent the top screen started for another package. answerWithPicture reads
     * its EXTRA_OUTPUT, so a picture step needs such a start first.
     */
    private ShadowActivity.IntentForResult outside;
    /**
     * Holds the toast already printed, compared by identity so a toast that is still the latest on
     * the next screen is not printed twice.
     */
    private Toast toast;
    private String whichit = "";
    private String sender = "";

    @Test
    public void start() throws Exception {
        // The server is started before any account is registered or any whichit is sent below.
        System.out.println("stand-in server at " + StandIns.start());
        // a browser: web links resolve to it
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        // The filter accepts ACTION_VIEW in the default category with an http or https scheme, so
        // a web link the app starts resolves to the browser component.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        // The component is added to the package manager before its filter, so the filter has an
        // activity to attach to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // the phone book
        ArrayList<String[]> contacts = new ArrayList<>();
        // Each comma-separated entry splits at its first colon only, so "A:12:34" gives the name
        // "A" and the number "12:34". Entries without a colon are skipped, which includes the
        // single empty string produced when the property is unset.
        for (String contact : System.getProperty("contacts", "").split(",")) {
            if (contact.contains(":")) {
                contacts.add(contact.split(":", 2));
            }
        }
        // The static table is filled before the provider is registered under the contacts
        // authority, so the app's queries read these rows.
        Fixtures.PhoneBook.contacts = contacts.toArray(new String[0][]);
        Robolectric.setupContentProvider(Fixtures.PhoneBook.class, ContactsContract.AUTHORITY);
        String signin = System.getProperty("signin");
        if (signin != null) {
            // the network id comes from the name alone: the same name is the same user on one server
            UserHolder me = Fixtures.register(signin, "female", "04/15/1990", "fb-" + signin.replace(' ', '-'));
            // Saving the registered user to the app's preferences makes the first screen open as
            // that user.
            me.SaveToPref(Fixtures.prefs());
            System.out.println("signed in as " + me.UserName);
        }
        if (System.getProperty("whichit") != null) {
            UserHolder sam = Fixtures.register("Sam Sender", "male");
            sender = sam.UserID;
            // whichit holds the returned id, which fill() later puts wherever -Ddata, -Dextras or
            // -Dpush say @whichit.
            whichit = Fixtures.sendWhichit(sam, System.getProperty("whichit"), 3);
            System.out.println("whichit " + whichit + " sent by @" + sam.UserName);
        }
        if (System.getProperty("push") != null) {
            // The permission is granted before sending. The message is run through fill() so its
            // markers name the whichit and sender registered above, and it arrives before the
            // first screen opens.
            shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.minodex")
                    .putExtra("data", fill(System.getProperty("push"))));
        }
        String name = System.getProperty("activity", "com.minodex.activities.MainActivity");
        Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
        // A name that starts with a dot is taken relative to the package, so
        // ".activities.MainActivity" becomes "com.minodex.activities.MainActivity".
        intent.setClassName("com.minodex", name.startsWith(".") ? "com.minodex" + name : name);
        // When neither data nor type is given, both are set to null.
        intent.setDataAndType(System.getProperty("data") != null ? Uri.parse(fill(System.getProperty("data"))) : null,
                System.getProperty("type"));
        if (System.getProperty("category") != null) {
            intent.addCategory(System.getProperty("category"));
        }
        // The key is the text before the first '=' and the value is the filled text after it. Only
        // the exact values "true" and "false" become booleans, so "N=5" stays the string "5".
        // Entries without '=' are skipped.
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) {
                String key = extra.substring(0, extra.indexOf('='));
                String value = fill(extra.substring(extra.indexOf('=') + 1));
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        if (System.getProperty("streams") != null) {
            // pictures another app shares, as content:// pictures of its media store
            ArrayList<Uri> streams = new ArrayList<>();
            for (String colour : System.getProperty("streams").split(",")) {
                // Each colour becomes a 480x360 picture numbered by the shared counter:
                // "#ff0000,#00ff00" gives pictures 1 and 2.
                streams.add(Fixtures.mediaPhoto(++pictures, 480, 360, Color.parseColor(colour)));
            }
            // A single picture goes in as one Uri extra and several go in as a list, so the app
            // reads a single share and a multiple share the way each arrives.
            if (streams.size() == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
            } else {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
            }
        }
        if (System.getProperty("location") != null) {
            // The value must be exactly "lat,lng" in decimal degrees, for example "52.5,13.4".
            String[] latLng = System.getProperty("location").split(",");
            Location here = new Location(LocationManager.NETWORK_PROVIDER);
            here.setLatitude(Double.parseDouble(latLng[0]));
            here.setLongitude(Double.parseDouble(latLng[1]));
            LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            // The network provider is enabled and given the position as its last known fix.
            shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        }
        open(intent);
        // The split happens only at a comma followed by a step keyword and then ':', ',' or the
        // end, so commas inside an argument survive. "type:caption=Hi, there,drag:list=0,120,back"
        // gives three steps: the type step, the drag step with offset 0,120, and back. An unset
        // property yields one empty step, which is skipped.
        for (String step : System.getProperty("steps", "").split(",(?=(click|longclick|type|menu|popup|search|item|page|drag|web|notification|picture|back|wait)(:|,|$))")) {
            if (!step.isEmpty()) {
                perform(step);
            }
        }
    }

    private String fill(String text) {
        // The markers are replaced in plain text, so an id that contains "@sender" would be
        // replaced again.
        return text.replace("@whichit", whichit).replace("@sender", sender);
    }

    private void open(Intent intent) throws Exception {
        // The intent must name an Activity class by its full name; asSubclass throws
        // ClassCastException for any other class.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!screens.isEmpty()) {
            // The screen beneath is paused and stopped before the new one is built, in the order a
            // device follows.
            screens.peek().pause().stop();
        }
        // setup() takes the new screen through creation to resumed and visible before it is pushed
        // on top.
        screens.push(Robolectric.buildActivity(type, intent).setup());
        // as a device's window gives its first text field the focus
        View field = Fixtures.find(screens.peek().get().getWindow().getDecorView(), v -> v instanceof EditText && v.isShown());
        // Focus is given only when the screen has none of its own.
        if (field != null && screens.peek().get().getCurrentFocus() == null) {
            shadowOf(screens.peek().get()).setCurrentFocus(field);
        }
        // settle() may open further screens the new one starts, so several screens can be pushed
        // before open() returns.
        settle();
    }

    /**
     * Each step splits at its first colon only, so an argument may itself contain colons. A
     * keyword no branch matches does nothing but still ends in settle().
     */
    private void perform(String step) throws Exception {
        System.out.println("> " + step);
        Activity top = screens.peek().get();
        String[] parts = step.split(":", 2);
        if (parts[0].equals("click")) {
            find(parts[1]).performClick();
        } else if (parts[0].equals("longclick")) {
            int[] at = centre(find(parts[1]));
            // The finger stays at one point for twice the long-press timeout. from and to are the
            // same array, so the moves that follow stay in place.
            finger(at, at, 2 * ViewConfiguration.getLongPressTimeout());
        } else if (parts[0].equals("type")) {
            String[] idText = parts[1].split("=", 2);
            ((EditText) find(idText[0])).setText(idText[1]);
            // Focus goes to the field after its text is set, as a finger that typed there would
            // leave it.
            shadowOf(top).setCurrentFocus(find(idText[0]));
        } else if (parts[0].equals("menu") && id(parts[1]) != 0) {
            shadowOf(top).clickMenuItem(id(parts[1]));
        } else if (parts[0].equals("menu")) {
            // an item without an id, by its title, in the toolbar's menu
            Menu menu = ((Toolbar) Fixtures.find(top.getWindow().getDecorView(), v -> v instanceof Toolbar)).getMenu();
            // The loop does not stop at the first match, so every item with that title is
            // performed.
            for (int i = 0; i < menu.size(); i++) {
                if (parts[1].contentEquals(menu.getItem(i).getTitle())) {
                    ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                }
            }
        } else if (parts[0].equals("popup")) {
            // The first row whose title matches is clicked. The popup is dismissed whether or not
            // a row matched, so it never carries over to the next step.
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            ListView items = (ListView) Fixtures.find(popup.getContentView(), v -> v instanceof ListView);
            for (int i = 0; i < items.getCount(); i++) {
                if (parts[1].contentEquals(((MenuItem) items.getItemAtPosition(i)).getTitle())) {
                    // The click is passed with no row view, at position i with id 0.
                    items.performItemClick(null, i, 0);
                    break;
                }
            }
            popup.dismiss();
        } else if (parts[0].equals("search")) {
            Fixtures.search(top, parts[1]);
        } else if (parts[0].equals("item")) {
            String[] idPosition = parts[1].split("=", 2);
            AdapterView<?> list = (AdapterView<?>) find(idPosition[0]);
            int position = Integer.parseInt(idPosition[1]);
            // A Spinner only changes its selection. Other lists click the child on screen:
            // position 7 with first visible position 5 clicks child 2, and the position is also
            // passed as the item id.
            if (list instanceof Spinner) {
                list.setSelection(position);
            } else {
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
            }
        } else if (parts[0].equals("page")) {
            String[] idPage = parts[1].split("=", 2);
            ((ViewPager) Fixtures.find(find(idPage[0]), v -> v instanceof ViewPager)).setCurrentItem(Integer.parseInt(idPage[1]), false);
        } else if (parts[0].equals("drag")) {
            drag(parts[1].split("=", 2));
        } else if (parts[0].equals("web")) {
            pressOnPage(parts[1]);
        } else if (parts[0].equals("notification")) {
            // the user taps the latest notification the app posted
            Notification latest = null;
            for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                // The comparison uses >=, so of two notifications with the same when, the later
                // one in the list wins.
                if (latest == null || n.when >= latest.when) {
                    latest = n;
                }
            }
            latest.contentIntent.send();
        } else if (parts[0].equals("picture")) {
            // Without a colour the picture is rgb(60, 140, 220).
            answerWithPicture(top, parts.length > 1 ? Color.parseColor(parts[1]) : Color.rgb(60, 140, 220));
        } else if (parts[0].equals("back") && dialog() != null) {
            dialog().onBackPressed();
        } else if (parts[0].equals("back")) {
            top.onBackPressed();
        } else if (parts[0].equals("wait")) {
            // The argument counts seconds: wait:2 runs StandIns for 2000 ms, and a bare wait runs
            // it for 5000 ms.
            StandIns.run(parts.length > 1 ? 1000L * Integer.parseInt(parts[1]) : 5000);
        }
        settle();
    }

    /**
     * A shown view (in the dialog on screen first, then the screen): by id (R.id name or android:id/name),
     * else by its text or its content description; "view/n" is its child n.
     */
    private View find(String name) {
        // The split is at the last slash, so "list/2/0" finds "list/2" and then its child 0, and
        // the recursion handles any depth. "android:id/text1" does not match here because its tail
        // is not all digits.
        if (name.matches(".+/\\d+")) {
            return ((ViewGroup) find(name.substring(0, name.lastIndexOf('/'))))
                    .getChildAt(Integer.parseInt(name.substring(name.lastIndexOf('/') + 1)));
        }
        int id = id(name);
        // A name with an id matches by id. Any other name matches a TextView with exactly that
        // text or a view with that content description.
        Predicate<View> matches = v -> shown(v) && (id != 0 ? v.getId() == id
                : v instanceof TextView && name.contentEquals(((TextView) v).getText())
                || name.equals(String.valueOf(v.getContentDescription())));
        // The dialog on screen is searched first, and the top screen only when the dialog has no
        // match.
        View found = dialog() != null ? Fixtures.find(dialog().getWindow().getDecorView(), matches) : null;
        return found != null ? found : Fixtures.find(screens.peek().get().getWindow().getDecorView(), matches);
    }

    /** The dialog on screen, or null. */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is showing, so a dismissed one no longer takes
        // finds, touches or back presses.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The window a finger touches: the dialog's on screen, else the screen's. */
    private View window() {
        return (dialog() != null ? dialog().getWindow() : screens.peek().get().getWindow()).getDecorView();
    }

    /** Visible, and not on a page that its ViewPager has off the screen. */
    private static boolean shown(View view) {
        // The walk covers every ancestor. A page is off screen when it lies wholly outside the
        // pager's scrolled range: with a width of 360 and scrollX at 360, a page spanning 0 to 360
        // has right 360 <= 360 and is hidden.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            View parent = (View) v.getParent();
            if (parent instanceof ViewPager && (v.getRight() <= parent.getScrollX() || v.getLeft() >= parent.getScrollX() + parent.getWidth())) {
                return false;
            }
        }
        return view.isShown();
    }

    private int id(String name) {
        // A full "android:id/name" already carries its type and package. Other names are looked up
        // as ids of com.minodex, and 0 means not found, which makes find() match by text instead.
        return name.startsWith("android:id/") ? app.getResources().getIdentifier(name, null, null)
                : app.getResources().getIdentifier(name, "id", "com.minodex");
    }

    /** A finger through the window: down at the centre of the first view, moves, up at the second or by dx,dy. */
    private void drag(String[] fromTo) {
        int[] from = centre(find(fromTo[0]));
        int[] to;
        // An argument of two signed integers is an offset, so "0,-200" moves 200 pixels up from
        // the first view's centre; anything else names a second view.
        if (fromTo[1].matches("-?\\d+,-?\\d+")) {
            String[] by = fromTo[1].split(",");
            to = new int[]{from[0] + Integer.parseInt(by[0]), from[1] + Integer.parseInt(by[1])};
        } else {
            to = centre(find(fromTo[1]));
        }
        // A drag holds the first touch for only 30 ms, well short of the long-press hold used by
        // the longclick step.
        finger(from, to, 30);
    }

    /** Touches the window at one point, holds it there, moves in steps to the other and lifts. */
    private void finger(int[] from, int[] to, long hold) {
        View window = window();
        long down = SystemClock.uptimeMillis();
        // The loop sends 21 events: a down at i = 0, moves at 1 to 19, and an up at 20. The factor
        // max(0, i - 1) / 19 keeps i = 0 and i = 1 at the start and puts i = 20 at the end. From x
        // = 100 to x = 290, i = 10 gives 100 + 190 * 9 / 19 = 190.
        for (int i = 0; i <= 20; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 20 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = from[0] + (to[0] - from[0]) * Math.max(0, i - 1) / 19f;
            float y = from[1] + (to[1] - from[1]) * Math.max(0, i - 1) / 19f;
            // Every event shares the gesture's down time, so the views treat them as one touch.
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
            // After the down the clock runs for hold ms, and after each later event for 30 ms, so
            // a gesture takes hold + 600 ms.
            StandIns.run(i == 0 ? hold : 30);
        }
    }

    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The point is in window coordinates, the same ones the decor view receives in finger().
        return new int[]{at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    /**
     * What a WebView does (Robolectric's loads no pages): loads the page the WebView on screen was asked
     * for, presses the page's button with the label, and hands the redirect to the app's WebViewClient.
     */
    private void pressOnPage(String label) throws Exception {
        WebView webView = (WebView) Fixtures.find(window(), v -> v instanceof WebView);
        String page = shadowOf(webView).getLastLoadedUrl();
        String html;
        // The page is fetched over HTTP from the URL the WebView last loaded.
        try (InputStream in = new URL(page).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The tag must carry name before value, and the label must be the button's entire content.
        Matcher button = Pattern.compile("<button[^>]*name=\"([^\"]*)\"[^>]*value=\"([^\"]*)\"[^>]*>" + Pattern.quote(label) + "</button>").matcher(html);
        if (!button.find()) {
            System.out.println("the page has no button " + label);
            return;
        }
        // The button's name and encoded value are appended as one more query parameter: "/p?a=1"
        // with name ok and value yes becomes "/p?a=1&ok=yes".
        HttpURLConnection pressed = (HttpURLConnection) new URL(page + (page.contains("?") ? "&" : "?") + button.group(1)
                + "=" + URLEncoder.encode(button.group(2), "UTF-8")).openConnection();
        // Redirects are not followed, so the Location header of the first response stays readable;
        // getHeaderField sends the request.
        pressed.setInstanceFollowRedirects(false);
        String redirect = pressed.getHeaderField("Location");
        System.out.println("the page answers " + pressed.getResponseCode() + (redirect != null ? " " + redirect : ""));
        // The app's WebViewClient sees the redirect first, and the WebView loads it only when the
        // client declines it.
        if (redirect != null && !shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect)) {
            webView.loadUrl(redirect);
        }
    }

    /**
     * Answers the camera or gallery the screen asked, as the device would, with a picture of one colour:
     * the camera writes it where the intent says, the gallery answers a content:// picture of its media store.
     */
    private void answerWithPicture(Activity top, int colour) throws Exception {
        Uri output = outside.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent answer = null;
        // With EXTRA_OUTPUT the camera writes a 480x360 PNG at that path and the result carries no
        // data. Without it the gallery answers with the Uri of a new media-store picture.
        if (output != null) {
            new File(output.getPath()).getParentFile().mkdirs();
            Fixtures.writePng(Fixtures.picture(480, 360, colour), new File(output.getPath()));
        } else {
            answer = new Intent().setData(Fixtures.mediaPhoto(++pictures, 480, 360, colour));
        }
        // The screen is paused and stopped before the result arrives and is then restarted and
        // resumed, as it would be when coming back from another app.
        screens.peek().pause().stop();
        shadowOf(top).receiveResult(outside.intent, Activity.RESULT_OK, answer);
        screens.peek().restart().resume();
    }

    /**
     * Lets background work finish, runs the services the app started, follows started and finished
     * screens, then shows the top one.
     */
    private void settle() throws Exception {
        // Every round waits 1500 ms of StandIns time.
        StandIns.run(1500);
        // The loop polls until no started service is left, so a service started by another service
        // is run as well. Each one is created and given one start command with flags 0 and start
        // id 1.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("started service " + service.getComponent().getShortClassName());
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                    .create().startCommand(0, 1);
            StandIns.run(1500);
        }
        Activity top = screens.peek().get();
        // Only one started activity is taken per settle(). An app screen is opened and returns at
        // once, because open() settles again.
        ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
        Intent started = next != null ? next.intent : null;
        if (started != null && started.getComponent() != null
                && started.getComponent().getPackageName().equals("com.minodex")) {
            requests.push(next);
            System.out.println("started " + started.getComponent().getShortClassName());
            open(started);
            return;
        } else if (started != null) {
            System.out.println("intent for another app: " + started + (started.getData() != null ? " " + started.getDataString() : "")
                    + (started.getExtras() != null ? " " + started.getExtras() : ""));
            // An intent for another package is printed and kept for a later picture step; the
            // screen stays on top.
            outside = next;
        }
        // The last remaining screen is never popped. Its result is printed, and it is still drawn
        // below.
        if (top.isFinishing() && screens.size() == 1) {
            Intent result = shadowOf(top).getResultIntent();
            System.out.println(top.getClass().getSimpleName() + " finished, result " + shadowOf(top).getResultCode()
                    + (result != null ? " " + result + " " + result.getExtras() : ""));
        }
        if (top.isFinishing() && screens.size() > 1) {
            screens.pop().pause().stop().destroy();
            // The request popped is the one pushed when the finishing screen opened, so the result
            // goes back to the intent that started it.
            ShadowActivity.IntentForResult request = requests.pop();
            // only a screen that asked for a result gets one
            if (request.requestCode >= 0) {
                shadowOf(screens.peek().get()).receiveResult(request.intent, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            }
            screens.peek().restart().resume();
            // Settling again lets the uncovered screen start or finish in its turn.
            settle();
            return;
        }
        show(top);
    }

    private void show(Activity activity) throws Exception {
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        View root = activity.getWindow().getDecorView();
        print(root, "");
        if (dialog() != null) {
            System.out.println("--- dialog ---");
            print(dialog().getWindow().getDecorView(), "");
        }
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The popup's rows are printed only while it is showing.
        ListView items = popup != null && popup.isShowing() ? (ListView) Fixtures.find(popup.getContentView(), v -> v instanceof ListView) : null;
        if (items != null) {
            System.out.println("--- popup ---");
            for (int i = 0; i < items.getCount(); i++) {
                System.out.println("\"" + ((MenuItem) items.getItemAtPosition(i)).getTitle() + "\"");
            }
        }
        // a toast shows on the screen where it appeared
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // The size is at least 1x1, so a root that has not been laid out still yields a bitmap.
        // The white background is filled before drawing.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        // shot 3 on MainActivity gives "03-MainActivity.png"; past 99 the number grows to three
        // digits.
        File png = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        Fixtures.writePng(bitmap, png);
        System.out.println("picture: " + png.getPath());
    }

    private void print(View view, String indent) {
        // A view that is not shown is skipped together with its whole subtree.
        if (!shown(view)) {
            return;
        }
        // Only ids whose top byte is 0x7f, the app's own resource package, print a name:
        // 0x7f0a0012 >>> 24 is 0x7f. Framework ids print no name.
        String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        // An image prints only when it has a name, and a list prints its row count rather than its
        // rows.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + name + " \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && !name.isEmpty()) {
            System.out.println(indent + name + " [picture]");
        } else if (view instanceof AdapterView) {
            System.out.println(indent + name + " [" + ((AdapterView<?>) view).getCount() + " rows]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are indented two spaces only below a named view, so unnamed containers
                // add no depth.
                print(((ViewGroup) view).getChildAt(i), indent + (name.isEmpty() ? "" : "  "));
            }
        }
    }
}
