// Stand-in for simplecropimage's CropImage activity (not served by any registry). Without a
// crop screen it crops at once: the largest centred area of the picture with the aspectX:aspectY
// ratio, scaled to outputX x outputY when "scale" is set and both are given. The picture comes
// from setImageForProcess under the "inline-pic" key, else from the file at "image-path". The
// answer is RESULT_OK with the cropped Bitmap in extra "data" ("return-data"), or RESULT_CANCELED
// when there is no picture.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class CropImage extends Activity {

    public static final String IMAGE_PATH = "image-path";
    public static final String INLINE_PIC = "inline-pic";
    public static final String SCALE = "scale";
    public static final String ASPECT_X = "aspectX";
    public static final String ASPECT_Y = "aspectY";
    public static final String OUTPUT_X = "outputX";
    public static final String OUTPUT_Y = "outputY";
    public static final String RETURN_DATA = "return-data";
    public static final String RETURN_DATA_AS_BITMAP = "data";

    private static final Map<String, Bitmap> imagesForProcess = new HashMap<>();

    /** Hands a picture to the crop screen that is started with extra "inline-pic" = key. */
    public static void setImageForProcess(Bitmap bitmap, String key) {
        synchronized (imagesForProcess) {
            imagesForProcess.put(key, bitmap);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bitmap source = null;
        String key = intent.getStringExtra(INLINE_PIC);
        if (key != null) {
            synchronized (imagesForProcess) {
                source = imagesForProcess.remove(key);
            }
        }
        String path = intent.getStringExtra(IMAGE_PATH);
        if (source == null && path != null && !path.isEmpty()) {
            source = BitmapFactory.decodeFile(path);
        }
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        int width = source.getWidth();
        int height = source.getHeight();
        int aspectX = intent.getIntExtra(ASPECT_X, 0);
        int aspectY = intent.getIntExtra(ASPECT_Y, 0);
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = height * aspectX / aspectY;
            } else {
                height = width * aspectY / aspectX;
            }
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
        int outputX = intent.getIntExtra(OUTPUT_X, 0);
        int outputY = intent.getIntExtra(OUTPUT_Y, 0);
        if (intent.getBooleanExtra(SCALE, false) && outputX > 0 && outputY > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
        }

        Intent result = new Intent();
        if (intent.getBooleanExtra(RETURN_DATA, false)) {
            result.putExtra(RETURN_DATA_AS_BITMAP, cropped);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
