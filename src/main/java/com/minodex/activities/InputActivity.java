package com.minodex.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;
import com.minodex.R;
import com.minodex.Server.Send.InputFrame;
import com.minodex.Utils.ImageFileManager;

import java.io.File;
import java.util.ArrayList;

/**
 * The picture step of a new whichit. Pictures from the camera, the gallery, the web search and
 * Instagram are gathered, up to four, in SendWhichitActivity.imagesStack; next opens
 * SendWhichitActivity, whose result (uri, metadata, mimeType) is handed back to the caller. When
 * SendWhichitActivity asks to edit picture i, the next picture taken replaces that one.
 */
public class InputActivity extends Activity {

    private static final int MAX_IMAGES = 4;
    private static final int IMAGE_SIZE = 500;
    private static final int CAPTURE_IMAGE = 1, SELECT_FROM_WEB = 2, SELECT_FROM_INSTAGRAM = 3,
            SEND_WHICHIT = 4;

    /**
     * Set by SendWhichitActivity: true when it closed to have picture imageIndxEdit replaced.
     */
    private static boolean openInEdit = false;
    private static int imageIndxEdit = 0;

    private ImageView[] slots;
    private TextView tv_input_title;

    /**
     * The shared camera and crop file.
     */
    public static File getTempFile() {
        return getTempFile("input_temp.jpg");
    }

    public static File getTempFile(String name) {
        return ImageFileManager.getTempFile(name);
    }

    public static Uri getTempUri() {
        return Uri.fromFile(getTempFile());
    }

    public static void setOpenInEdit(boolean inEdit) {
        openInEdit = inEdit;
    }

    public static void setImageIndxEdit(int index) {
        imageIndxEdit = index;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);
        tv_input_title = (TextView) findViewById(R.id.tv_input_title);
        slots = new ImageView[]{(ImageView) findViewById(R.id.iv_input_image1), (ImageView) findViewById(R.id.iv_input_image2),
                (ImageView) findViewById(R.id.iv_input_image3), (ImageView) findViewById(R.id.iv_input_image4)};
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The search screens add their pictures to imagesStack themselves, so the slots are
        // redrawn on every return.
        ArrayList<InputFrame> stack = SendWhichitActivity.imagesStack;
        for (int i = 0; i < slots.length; i++) {
            slots[i].setImageBitmap(i < stack.size() ? stack.get(i).picture : null);
        }
        tv_input_title.setText(openInEdit ? "Replace picture " + (imageIndxEdit + 1)
                : stack.size() + " of " + MAX_IMAGES + " pictures");
    }

    public void onInputCamera(View v) {
        if (!isFull()) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
            startActivityForResult(takePictureIntent, CAPTURE_IMAGE);
        }
    }

    public void onInputGallery(View v) {
        if (!isFull()) {
            Crop.pickImage(this);
        }
    }

    public void onInputWeb(View v) {
        startSearch(WebSearchActivity.class, SELECT_FROM_WEB);
    }

    public void onInputInstagram(View v) {
        startSearch(InstagramSearchActivity.class, SELECT_FROM_INSTAGRAM);
    }

    public void onInputNext(View v) {
        openSend();
    }

    @Override
    public void onBackPressed() {
        if (openInEdit) {
            // Leaving a replacement keeps the old picture and goes back to the send screen.
            openInEdit = false;
            openSend();
        } else {
            // The pictures belong to this whichit, so the next one starts without them.
            SendWhichitActivity.imagesStack.clear();
            super.onBackPressed();
        }
    }

    private boolean isFull() {
        if (!openInEdit && SendWhichitActivity.imagesStack.size() >= MAX_IMAGES) {
            Toast.makeText(this, "A whichit has up to " + MAX_IMAGES + " pictures", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private void startSearch(Class<?> searchActivity, int requestCode) {
        if (!isFull()) {
            Intent intent = new Intent(this, searchActivity);
            intent.putExtra("MAX_NUMBER_OF_IMAGES", openInEdit ? 1 : MAX_IMAGES - SendWhichitActivity.imagesStack.size());
            // A replacement comes back under "FRAMES"; new pictures go straight into imagesStack.
            intent.putExtra("RETURN_DATA", openInEdit);
            startActivityForResult(intent, requestCode);
        }
    }

    private void openSend() {
        startActivityForResult(new Intent(this, SendWhichitActivity.class), SEND_WHICHIT);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * In edit mode the frame replaces picture imageIndxEdit (or is added when that slot was
     * empty) and the send screen opens again.
     */
    private void addFrame(InputFrame frame) {
        ArrayList<InputFrame> stack = SendWhichitActivity.imagesStack;
        if (openInEdit && imageIndxEdit < stack.size()) {
            stack.set(imageIndxEdit, frame);
        } else {
            stack.add(frame);
        }
        if (openInEdit) {
            openInEdit = false;
            openSend();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SEND_WHICHIT) {
            // A sent whichit goes back to the caller; back or an edit request stays here.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        } else if (resultCode == RESULT_OK) {
            if (requestCode == CAPTURE_IMAGE) {
                // The camera wrote the temp file, and the crop overwrites it.
                new Crop(getTempUri()).asSquare().withMaxSize(IMAGE_SIZE, IMAGE_SIZE).output(getTempUri()).start(this);
            } else if (requestCode == Crop.REQUEST_PICK) {
                new Crop(data.getData()).asSquare().withMaxSize(IMAGE_SIZE, IMAGE_SIZE).output(getTempUri()).start(this);
            } else if (requestCode == Crop.REQUEST_CROP) {
                InputFrame frame = new InputFrame();
                frame.data.FrameInputSource = 0;
                frame.picture = BitmapFactory.decodeFile(getTempFile().getAbsolutePath());
                addFrame(frame);
            } else if (requestCode == SELECT_FROM_WEB || requestCode == SELECT_FROM_INSTAGRAM) {
                ArrayList<InputFrame> frames = data.getParcelableArrayListExtra("FRAMES");
                if (frames != null && frames.size() > 0) {
                    addFrame(frames.get(0));
                }
            }
        }
    }
}
