package com.minodex.Server.Recieve.Whichit;

import android.graphics.Bitmap;

/**
 * When Author data is received over the network within a whichit 
 *
 */
public class Author
{
    /**
     * Unlike Creator, this type is not Serializable and keeps Bitmap fields beside the URL fields.
     */
    public String UserID;
    public String PhoneNumber;
    public String FullName;
    public String UserName;
    public String ProfilePictureUrl;
    public String SmallProfilePictureUrl;
    public Bitmap ProfilePicture;
    public Bitmap SmallProfilePicture;
}
