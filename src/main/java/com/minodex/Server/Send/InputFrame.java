/*
 * Pairs a frame's bitmap with its FrameData and makes the pair Parcelable, so it can be written to
 * an Android Parcel and rebuilt from one. Both values are written and read as nested parcelables,
 * picture first and then data, and the two sides must keep that order.
 */
package com.minodex.Server.Send;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.minodex.Server.SendRecieve.FrameData;

public class InputFrame implements Parcelable

{
    public Bitmap picture;
    public FrameData data;

    /**
     * Leaves picture null but always creates a FrameData, so data is non-null after this
     * constructor.
     */
    public InputFrame()
    {
        this.picture = null;
        data = new FrameData();
    }

    public InputFrame(Bitmap picture, FrameData data)
    {
        this.picture = picture;
        this.data = data;
    }

    public InputFrame(Parcel in)
    {
        // Each nested value is read with its own type's class loader, in the same order
        // writeToParcel wrote them.
        picture = in.readParcelable(Bitmap.class.getClassLoader());
        data = in.readParcelable(FrameData.class.getClassLoader());
    }

    /**
     * Creator here resolves to Parcelable.Creator, inherited through the implemented interface,
     * not the whichit Creator class in the other package.
     */
    public static final Creator<InputFrame> CREATOR = new Creator<InputFrame>()
    {
        @Override
        public InputFrame createFromParcel(Parcel in)
        {
            return new InputFrame(in);
        }

        @Override
        public InputFrame[] newArray(int size)
        {
            return new InputFrame[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(picture, flags);
        dest.writeParcelable(data, flags);
    }
}
