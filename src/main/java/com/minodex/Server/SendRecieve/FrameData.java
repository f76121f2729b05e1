package com.minodex.Server.SendRecieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Per-frame data sent with a new whichit: where the picture came from (0 camera/gallery,
 * 2 web search, 3 Instagram), its source url and title. The JSON names are the field names.
 */
public class FrameData implements Parcelable {

    public int FrameInputSource;
    public String SourceUrl;
    public String Title;

    public FrameData() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected FrameData(Parcel in) {
        FrameInputSource = in.readInt();
        SourceUrl = in.readString();
        Title = in.readString();
    }

    public static final Parcelable.Creator<FrameData> CREATOR = new Parcelable.Creator<FrameData>() {
        @Override
        public FrameData createFromParcel(Parcel in) {
            return new FrameData(in);
        }

        @Override
        public FrameData[] newArray(int size) {
            return new FrameData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(FrameInputSource);
        dest.writeString(SourceUrl);
        dest.writeString(Title);
    }
}
