/*
 * Publishing request that also carries the frame pictures. When parceled, the base fields and then
 * the picture count go into the parcel. Each bitmap goes to a temp file named from its index,
 * compressed as JPEG at quality 100. Unparceling reads the base fields and the count, then decodes
 * those files and deletes them. Both sides look up the files with InputActivity.getTempFile under
 * the same names.
 */
package com.minodex.Server.Send;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.minodex.Server.SendRecieve.FrameData;
import com.minodex.activities.InputActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SendWhichitPlusBitmaps extends SendWhichitBase implements Parcelable {
    public Bitmap[] Pictures;

    public SendWhichitPlusBitmaps(
            String userID,
            String token,
            String caption,
            String[] friendsIDs,
            String[] phoneNumbers,
            String networkNames,
            String locationName,
            Float latitude,
            Float longitude,
            Bitmap[] Pictures,
            ArrayList<FrameData> FramesData) {
        super(userID, token, caption, friendsIDs, phoneNumbers, networkNames, locationName, latitude, longitude, FramesData);
        this.Pictures = Pictures;
    }

    public SendWhichitPlusBitmaps(Parcel in) {
        super(in);
        // Read after super(in) has consumed the base fields, matching the write order. For
        // example, a count of 3 gives a three-slot array filled from sentWhichitImage_0, _1 and
        // _2.
        int numberOfImage = in.readInt();
        Pictures = new Bitmap[numberOfImage];
        restoreImagesFromFile(numberOfImage);
    }

    // Bitmaps are passed through temp files instead of the parcel itself
    private void restoreImagesFromFile(int numOfImages) {
        // Each file is decoded, closed and deleted, so the images from one write can be restored
        // only once. A missing file leaves that slot null and the loop moves on to the next index.
        for (int i = 0; i < numOfImages; i++) {
            File f = InputActivity.getTempFile("sentWhichitImage_" + i);
            try {
                FileInputStream fin = new FileInputStream(f);
                this.Pictures[i] = BitmapFactory.decodeStream(fin);
                fin.close();
                f.delete();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static final Parcelable.Creator<SendWhichitPlusBitmaps> CREATOR = new Parcelable.Creator<SendWhichitPlusBitmaps>() {
        @Override
        public SendWhichitPlusBitmaps createFromParcel(Parcel in) {
            return new SendWhichitPlusBitmaps(in);
        }

        @Override
        public SendWhichitPlusBitmaps[] newArray(int size) {
            return new SendWhichitPlusBitmaps[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first so that super(in) on the reading side lines up with them.
        super.writeToParcel(dest, flags);
        // Only the count enters the parcel, while the pixels go to files in storeImagesOnFile.
        // Pictures must be non-null here.
        dest.writeInt(Pictures.length);
        storeImagesOnFile();
    }

    private void storeImagesOnFile() {
        for (int j = 0; j < Pictures.length; j++) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Quality 100 is the highest JPEG setting, but JPEG is still lossy and has no
                // alpha channel.
                this.Pictures[j].compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                File f = InputActivity.getTempFile("sentWhichitImage_" + j);
                // Append false truncates any file left from an earlier send with the same index.
                FileOutputStream fo = new FileOutputStream(f, false);
                fo.write(bytes.toByteArray());
                fo.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
