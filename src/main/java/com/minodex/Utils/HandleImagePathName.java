/*
 * Builds image paths in a "Whichit" folder at the external storage root and saves bitmaps there as
 * PNG. getImagePathName creates the folder and, when no name is given, makes one from the current
 * time and an index. saveIamge writes to that path, and isFileExistInWhichitPath looks a name up
 * in the same folder without creating it.
 */
package com.minodex.Utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class HandleImagePathName {

    /**
     * Reassigned on each call, so it carries nothing between calls.
     */
    private static String device_root;

    public static String getImagePathName(int index, String fileName) {
        device_root = Environment.getExternalStorageDirectory().toString();
        File my_dir = new File(device_root + "/Whichit/");
        my_dir.mkdirs(); //build the Whichit folder

        // A generated name is this timestamp text followed directly by the index, then ".png".
        CharSequence date_string = DateFormat.format("yyMMdd_hhmmss", new Date().getTime());
        if(fileName==null)
        fileName = date_string.toString() + index + ".png";
        return (my_dir.getPath() + "/" + fileName);

    }

    /**
     * Errors are only logged, and the File is returned either way, so it may be missing or partly
     * written. With override false an existing file is kept as it is.
     */
    public static File saveIamge(Bitmap finalBitmap, int index, String fileName, boolean override) {

        File file =  new File(getImagePathName(index, fileName));
        if(file.exists() && override)
            file.delete();
        else if(file.exists())
            return file;

        FileOutputStream out = null;
        try {

            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect.
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
            // The stream is closed only if it was opened, and close errors are ignored.
            try {
                if (out != null)
                    out.close();
            } catch (Exception ignored) {
            }
        }
        return file;
    }

    public static File isFileExistInWhichitPath(String fileName){
        File checkFile;
        device_root = Environment.getExternalStorageDirectory().toString();
        File my_dir = new File(device_root + "/Whichit/");
        String filePath = (my_dir.getPath() + "/" + fileName);
        checkFile = new File(filePath);

        // Returns null when nothing is found, so callers must check for null.
        if(!checkFile.exists())
            checkFile = null;

        return checkFile;
    }
}
