/*
 * Holds a whichit received from the server, plus client-side state such as per-frame bitmaps and
 * selection. getWhichitFromServer sends the ID, token and user ID through the Retrofit service,
 * then hands the listener a new Whichit built from the response. The copying constructor can also
 * download each frame's small picture synchronously into bitmaps.
 */
package com.minodex.Server.Recieve.Whichit;

import android.content.Context;
import android.graphics.Bitmap;

import com.minodex.Server.Send.DefaultSend;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.TheardWorkEndEventListener;

import java.io.IOException;
import java.io.Serializable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Whichit extends WhichitServerBase
{
    private static final long serialVersionUID = 1L;
    public int[] frame_percent;
    public String[] images_url;
    /**
     * Transient, so Java serialization skips the images; after default deserialization this is
     * null and must be filled again.
     */
    public transient Bitmap[] bitmaps;
    public int frame_selected = -1;
    public boolean whichit_ready = false;

    public boolean displayMoreWhichits = false;

    public Whichit()
    {
    }

    public Whichit(WhichitServerBase whichit,
                   boolean getImagesFromUrl,
                   Context context)
    {
        // Runs before fillBitmaps, which reads Frames.
        super(whichit);

        // Picasso's get() loads synchronously and must not run on the main thread, so passing true
        // only works from a worker thread.
        if (getImagesFromUrl)
            fillBitmaps(context);
    }

    public static void getWhichitFromServer(String whichitID,
                                            String token,
                                            String userID,
                                            final TheardWorkEndEventListener listener,
                                            boolean getImagesFromUrl,
                                            final Context context)
    {
        DefaultSend sendObj = new DefaultSend();
        sendObj.WhichitID = whichitID;
        sendObj.Token = token;
        sendObj.UserID = userID;

        // Asynchronous; on failure the listener is called with null.
        ServerAPI.getInstance().whichitService.getWhichitByID(sendObj, new Callback<WhichitById>()
                {
                    @Override
                    public void success(WhichitById whichitById, Response response)
                    {
                        listener.OnWorkEnd(new Whichit(whichitById.Whichit, false, context));
                    }

                    @Override
                    public void failure(RetrofitError error)
                    {
                        listener.OnWorkEnd(null);
                    }
                }
        );
    }

    private void fillBitmaps(Context context)
    {
        // One slot per frame, in frame order; a frame whose download throws IOException leaves its
        // slot null, so readers must check each entry.
        bitmaps = new Bitmap[Frames.length];
        for (int i = 0; i < Frames.length; i++)
        {
            try
            {
                // The application object must be an ApplicationHolder, or this cast throws
                // ClassCastException.
                bitmaps[i] = ((ApplicationHolder)context.getApplicationContext()).picasso.load(Frames[i].CdnSmallPictureUrl).get();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }


    protected class BitmapDataObject implements Serializable
    {
        private static final long serialVersionUID = 111696345129311948L;
        public byte[] imageByteArray;
    }
}
