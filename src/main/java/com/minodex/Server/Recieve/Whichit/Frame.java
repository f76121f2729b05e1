/*
 * Serializable record of one picture choice in a whichit, with direct and CDN urls for large and
 * small sizes, a source url, title, input-source code and vote total. GetImageUrl picks a url by
 * size: for example, small with CdnSmallPictureUrl null and SmallPictureUrl set returns
 * SmallPictureUrl.
 */
package com.minodex.Server.Recieve.Whichit;

import com.minodex.Constant;

import java.io.Serializable;

public class Frame implements Serializable
{
    public String PictureUrl;
    public String CdnPictureUrl;
    public String SmallPictureUrl;
    public String SourceUrl;
    public String FrameID;
    public String Title;
    public int FrameInputSource;
    public double TotalVotesForFrame;
    public String CdnSmallPictureUrl;

    // Prefers the CDN url and falls back to the direct one
    public String GetImageUrl(Constant.ImageSize imageSize)
    {
        String ImageUrl = null;
        // A size other than small or large matches no case, so ImageUrl keeps its initial null and
        // the method returns null.
        switch (imageSize)
        {
            case small:
                ImageUrl = CdnSmallPictureUrl != null ? CdnSmallPictureUrl : SmallPictureUrl;
                break;
            case large:
                ImageUrl = CdnPictureUrl != null ? CdnPictureUrl : PictureUrl;
                break;
        }
        return ImageUrl;
    }
}
