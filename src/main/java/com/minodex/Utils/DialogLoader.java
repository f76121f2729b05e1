/*
 * Shows a full-screen translucent dialog that plays a frame animation, and hides it again.
 * showLoader creates the dialog and the animation and keeps them in fields, which hideLoader later
 * stops and dismisses, so hideLoader only has an effect after showLoader.
 */
package com.minodex.Utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import com.minodex.R;

public class DialogLoader {

    private AnimationDrawable animation;
    Context context;
    private Dialog dialog ;
    public DialogLoader  (Context context){
        this.context = context;
    }


    public void showLoader() {
        try {
            //show the loader
            dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            // With cancelable off, the back key does not cancel the dialog through the default
            // path; the key listener below dismisses it instead, and only on key release.
            dialog.setCancelable(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_loader);
            try {
                System.gc();
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            final ImageView iv_small_splash = (ImageView)dialog.findViewById(R.id.iv_dialog_loader);
            iv_small_splash.setBackgroundResource(R.anim.small_splash_bili);
            animation = (AnimationDrawable) iv_small_splash.getBackground();
            animation.start();

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
                        dialog.dismiss();
                        return true;
                    }
                    return false;

                }
            });
        }
        catch (Exception e){

        }
    }

    /**
     * Any failure is swallowed, such as a call made before showLoader while both fields are still
     * null.
     */
    public void hideLoader() {
        try {
            animation.stop();
            dialog.dismiss();
        }
        catch (Exception e){ }

    }
}
