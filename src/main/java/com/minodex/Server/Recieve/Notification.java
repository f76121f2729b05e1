/*
 * Turns a JSON push payload into a notification model. The constructor reads the signed-in user
 * from shared preferences, parses the payload, and checks a process-wide static set to decide
 * whether to play a sound (the first time a given user/whichit/type combination is seen). It then
 * loads the sender's picture and passes the finished object to the listener. After that, getId,
 * getMessage and getIntentForNotification derive an id, a localized text and a tap action from the
 * parsed fields.
 */
package com.minodex.Server.Recieve;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.widget.ImageView;

import com.minodex.Constant;
import com.minodex.R;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.activities.CommentsActivity;
import com.minodex.activities.IconActivity;
import com.minodex.activities.ProfileActivity;
import com.minodex.activities.UserActivity;
import com.minodex.activities.WhichitActivity;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification {
    public Constant.NotificationType NotificationType;
    public String WhichitID;
    public String UserName;
    public String UserID;
    public String ProfilePictureUrl;
    public String FullName;

    public String aps;
    public Bitmap UserImage;

    public int number;


    public Context ctx;

    public onNotifcationLoadComplate listener;

    /**
     * False when the same user/whichit/type key was already seen in this process, so repeated
     * pushes stay silent.
     */
    public boolean useSound;

    /**
     * Overwritten from shared preferences by every constructed instance; empty when the preference
     * is absent.
     */
    static String currentUserId = "";
    static String currentUserToken = "";


    Whichit whichit;
    ImageView tempView;

    public Notification(String data, Context ctx, onNotifcationLoadComplate listener){
        super();

        this.ctx = ctx;
        this.listener = listener;

        // Parse JSON to data
        try {
            fillDataFromPref();
            parseJSONToData(data);

            // Parsing must finish before this point, because the key below uses the parsed fields.
            if (currentNotifications == null) {
                currentNotifications = new HashSet<String>();

            }

            // E.g. UserID "42", WhichitID "7", type Vote gives "42_7_Vote".
            String key = UserID + "_" + WhichitID + "_" + NotificationType.toString();
            useSound = !currentNotifications.contains(key);

            // The set is never cleared, so every key stays for the life of the process.
            currentNotifications.add(key);


            // Only a value containing "http" is fetched; a missing field was set to "" and so
            // takes the else branch, where the bundled icon is used and the listener runs
            // synchronously on the caller's thread.
            if (ProfilePictureUrl == null || ProfilePictureUrl.contains("http")) {
                final Notification notification = this;

                // Picasso's blocking get() must stay off the main thread. The listener then runs
                // on this worker thread, with no UserImage if loading throws.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getImageFromUrl();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (notification.listener != null) {
                            notification.listener.doSomething(notification);
                        }
                    }
                });

                thread.start();
            }
            else {
                UserImage = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.top_user_icon01_white);
                if (this.listener != null)
                    listener.doSomething(this);

            }


        } catch (JSONException e) {
            // A missing NotificationType ends up here: the listener is never called and later
            // fields stay unset.
            e.printStackTrace();
        }
    }


    /**
     * Shared by all instances, so the sound decision spans every notification received in this
     * process.
     */
    private static HashSet<String> currentNotifications = new HashSet<String>();


    /**
     * Both values come from the same preferences file, defaulting to "".
     */
    private void fillDataFromPref() {
        currentUserId = ctx.getSharedPreferences("com.whichit", Context.MODE_PRIVATE).getString("com.whichit.UserID", "");
        currentUserToken = ctx.getSharedPreferences("com.whichit", Context.MODE_PRIVATE).getString("com.whichit.Token", "");
    }



    /**
     * Every field except NotificationType falls back to "" when absent. NotificationType is
     * required; Integer.decode accepts "3" or "0x3", both giving 3.
     */
    private void parseJSONToData(String data) throws JSONException {
		JSONObject json = new JSONObject(data);


        try {
            FullName = json.getString("FullName");
        }
        catch (Exception e) {
            FullName = "";
        }

        NotificationType = Constant.NotificationType.fromKey(Integer.decode(json.getString("NotificationType")));


        try {
            UserID = json.getString("UserID");
        }
        catch (Exception e) {
            UserID = "";
        }

        try {
            WhichitID = json.getString("WhichitID");
        }
        catch (Exception e) {
            WhichitID = "";
        }

        try {
            UserName = json.getString("UserName");
        }
        catch (Exception e) {
            UserName = "";
        }

        try {
            ProfilePictureUrl = json.getString("ProfilePictureUrl");
        }
        catch (Exception e) {
            ProfilePictureUrl = "";
        }

        tempView = new ImageView(ctx);

    }




    /**
     * Following and ContactFromSocialNetwork are keyed by user, the rest by whichit. So two Vote
     * pushes for whichit "7" share one id, e.g. "7_Vote".hashCode().
     */
    public int getId () {
        int intID;

        switch (NotificationType) {
            case Following:
            case ContactFromSocialNetwork:
                intID = getIdFromParams(UserID, NotificationType);
                break;
            default:
                intID = getIdFromParams(WhichitID, NotificationType);
                break;
        }

        return intID;

    }


    /**
     * The hash can be negative, and distinct inputs may share a value.
     */
    public static int getIdFromParams (String wh_id, Constant.NotificationType type) {
        return (wh_id + "_" + type).hashCode();

    }


    /**
     * Looks up the string resource "notification_<Type>", e.g. "notification_Comment", and formats
     * it with the sender's name.
     */
    public String getMessage(){
        String resString = "notification_" + NotificationType.toString();

        Resources res = ctx.getResources(); // resource object and package name that contains our resources
        String packageName = ctx.getPackageName();

        int identifier = res.getIdentifier(resString, "string", packageName);

        String nameString = "";

        // Any UserName containing "null", such as the literal text "null", is shown as "Someone".
        // A null UserName leaves the name empty.
        if (UserName != null) {
            if (UserName.contains("null"))
                nameString = "Someone";
            else
                nameString = UserName;
        }

        String notificationMessage = "";

        // If the resource is missing, identifier is 0 and getString throws; the message is then
        // "".
        try {
            notificationMessage = ctx.getString(identifier, nameString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notificationMessage;
    }



    /**
     * Returns null for types that map to no activity. Otherwise it returns an activity intent
     * carrying WhichitID, UserID and a flag marking the launch as coming from a notification.
     */
    public PendingIntent getIntentForNotification () {
        Intent resultIntent = null;

        PendingIntent resultPendingIntent = null;

        Class c = null;

        if (NotificationType == Constant.NotificationType.Icons){
            c = IconActivity.class;
        }
        else if (NotificationType == Constant.NotificationType.Incoming ||
                NotificationType == Constant.NotificationType.Vote) {
            c = WhichitActivity.class;
        }
        else if (NotificationType == Constant.NotificationType.Comment) {
            c = CommentsActivity.class;
        }
        else if (NotificationType == Constant.NotificationType.Following ||
                Constant.NotificationType.ContactFromSocialNetwork == NotificationType) {
            c = UserActivity.class;
        }
        else if (NotificationType == Constant.NotificationType.WhichitBlocked) {
            c = ProfileActivity.class;
        }

        // SendWhichitFailed, FollowingRequest and HappyBirthday have no screen: no intent.
        if (c != null)
            resultIntent = new Intent(ctx, c);

        if (resultIntent != null) {
            Bundle mBundle = new Bundle();
            mBundle.putString("WHICHIT_ID", WhichitID);
            mBundle.putString("UserID", UserID);
            mBundle.putBoolean("START_NOTIFICATION", true);

            resultIntent.putExtras(mBundle);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);

            // Adds the manifest-declared parent activities, so Back from the opened screen leads
            // up the app's hierarchy instead of leaving it.
            stackBuilder.addParentStack(c);
            stackBuilder.addNextIntent(resultIntent);
            // Intent equality ignores extras but compares the action. A distinct action keeps each
            // notification's PendingIntent separate, so FLAG_UPDATE_CURRENT does not overwrite
            // another notification's extras.
            resultIntent.setAction(WhichitID + UserID + NotificationType.toString());

            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return resultPendingIntent;
    }


    /**
     * Blocking call. On a failed download it throws, and UserImage stays null.
     */
    private void getImageFromUrl() throws MalformedURLException, IOException {
        UserImage = ((ApplicationHolder) ctx.getApplicationContext()).picasso.load(ProfilePictureUrl).get();
    }


    /**
     * Called once UserImage is set (null when its download failed), on whichever thread produced
     * it.
     */
    public interface onNotifcationLoadComplate {
        public void doSomething(Notification n);
    }
}
