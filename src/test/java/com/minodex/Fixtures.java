package com.minodex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.minodex.Server.Send.RegistrationObj;
import com.minodex.Server.Send.SendWhichitPlusBitmaps;
import com.minodex.Server.SendRecieve.FrameData;
import com.minodex.Server.SendRecieve.UserHolder;
import com.minodex.Server.ServerAPI;

import java.util.ArrayList;

/** Users and whichits put on the stand-in server through the app's own ServerAPI. */
public final class Fixtures {

    private static final int[] COLOURS = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW};

    private Fixtures() {
    }

    /** Registers a user as MainActivity does; gender is "male" or "female". */
    public static UserHolder register(String name, String gender) {
        RegistrationObj obj = new RegistrationObj();
        obj.Name = name;
        obj.NetworkUserID = "fb-" + name.replace(' ', '-') + "-" + System.nanoTime();
        obj.NetworkName = "FacebookMessenger";
        obj.NetworkAccessToken = "token-" + obj.NetworkUserID;
        obj.Gender = gender;
        obj.Birthday = "04/15/1990";
        obj.EmailAddress = name.replace(' ', '.') + "@example.com";
        return ServerAPI.getInstance().whichitService.regRequest(obj);
    }

    /** Registers a user and saves the login state as MainActivity does after RegisterUser. */
    public static UserHolder signIn(Context context, String name, String gender) {
        UserHolder holder = register(name, gender);
        holder.SaveToPref(context.getSharedPreferences("com.whichit", Context.MODE_PRIVATE));
        return holder;
    }

    /** Sends a whichit with the given number of one-colour pictures; answers its id. */
    public static String sendWhichit(UserHolder creator, String caption, int pictures) {
        Bitmap[] bitmaps = new Bitmap[pictures];
        ArrayList<FrameData> frames = new ArrayList<>();
        for (int i = 0; i < pictures; i++) {
            bitmaps[i] = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            bitmaps[i].eraseColor(COLOURS[i % COLOURS.length]);
            frames.add(new FrameData());
        }
        SendWhichitPlusBitmaps send = new SendWhichitPlusBitmaps(creator.UserID, creator.Token, caption,
                new String[0], new String[0], "Messenger", null, null, null, bitmaps, frames);
        return ServerAPI.getInstance().sendWhichit(send).NewWhichit.WhichitID;
    }
}
