/*
 * Bundles the fields of an outgoing whichit (caption, recipients, location and frame data) as a
 * Parcelable so it can pass between Android components. The Parcel constructor must read fields in
 * the same order writeToParcel writes them, and CREATOR calls that constructor when a parcel is
 * unpacked.
 */
package com.minodex.Server.Send;

import android.os.Parcel;
import android.os.Parcelable;

import com.minodex.Server.SendRecieve.FrameData;

import java.util.ArrayList;

public class SendWhichitBase implements Parcelable {

    public String UserID;
    public String Token;
    public String Caption;
    public String[] Friends;
    public String[] ContactsPhoneNumbers;
    public String NetworksNames;
    public String LocationName;
    public Float Latitude;
    public Float Longitude;
    public ArrayList<FrameData> FramesData;

    public SendWhichitBase(
            String userID,
            String token,
            String caption,
            String[] friendsIDs,
            String[] phoneNumbers,
            String networkNames,
            String locationName,
            Float latitude,
            Float longitude,
            ArrayList<FrameData> FramesData) {
        UserID = userID;
        Token = token;
        Caption = caption;
        Friends = friendsIDs;
        ContactsPhoneNumbers = phoneNumbers;
        NetworksNames = networkNames;
        LocationName = locationName;
        Latitude = latitude;
        Longitude = longitude;
        this.FramesData = FramesData;
    }

    /**
     * Reading order must match writeToParcel exactly; adding or moving a field on one side only
     * misaligns every later value.
     */
    public SendWhichitBase(Parcel in) {
        UserID = in.readString();
        Token = in.readString();
        Caption = in.readString();
        // Comes back as an empty array rather than null, because writeToParcel swaps null arrays
        // for empty ones before writing.
        Friends = in.createStringArray();
        ContactsPhoneNumbers = in.createStringArray();
        NetworksNames = in.readString();
        LocationName = in.readString();
        // A null loader is enough for a boxed Float, and the cast must match the type writeValue
        // stored.
        Latitude = (Float) in.readValue(null);
        Longitude = (Float) in.readValue(null);
        FramesData = in.createTypedArrayList(FrameData.CREATOR);
    }

    public static final Parcelable.Creator<SendWhichitBase> CREATOR = new Parcelable.Creator<SendWhichitBase>() {
        @Override
        public SendWhichitBase createFromParcel(Parcel in) {
            return new SendWhichitBase(in);
        }

        @Override
        public SendWhichitBase[] newArray(int size) {
            return new SendWhichitBase[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(UserID);
        dest.writeString(Token);
        dest.writeString(Caption);
        // Also replaces the field on this instance, so after writing, a null array here has become
        // empty.
        Friends = Friends == null ? new String[0] : Friends;
        dest.writeStringArray(Friends);
        ContactsPhoneNumbers = ContactsPhoneNumbers == null ? new String[0] : ContactsPhoneNumbers;
        dest.writeStringArray(ContactsPhoneNumbers);
        dest.writeString(NetworksNames);
        dest.writeString(LocationName);
        // Latitude and Longitude may be null (no location) and come back null.
        dest.writeValue(Latitude);
        dest.writeValue(Longitude);
        // A null list is written with length -1, which createTypedArrayList turns back into null.
        dest.writeTypedList(FramesData);

    }
}
