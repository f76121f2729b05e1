/*
 * Builds and shows a title-less options dialog for one whichit as soon as it is constructed, and
 * logs an analytics event. The creator, matched against the user id stored in the "com.whichit"
 * preferences, gets a delete button and everyone else gets a report button. A user whose stored
 * type matches Admin also gets a hide-from-explore button. Each button dismisses the dialog and
 * then sends its request through ServerAPI. Delete and report build their payload in sendWhichitID
 * and show a toast based on the server's answer.
 */
package com.minodex.views;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.minodex.Constant;
import com.minodex.R;
import com.minodex.Server.Recieve.DefaultResult;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Server.Send.DefaultSend;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.AnalyticTracking;
import com.minodex.Utils.ApplicationHolder;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WhichitOptionsDialog {

    /**
     * Supplies the stored user id, token and user type read below and in sendWhichitID.
     */
    private final SharedPreferences prefs;
    private Context context;
    /**
     * sendWhichitID may replace this with the application's current whichit when it is null.
     */
    private Whichit whichit;

    public WhichitOptionsDialog(final Whichit whichit_in, Context in_context) {

        AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Whichit Options" , null);
        context = in_context;
        whichit = whichit_in;
        prefs = context.getSharedPreferences("com.whichit", Context.MODE_PRIVATE);

        final Dialog options_dialog = new Dialog(in_context);
        options_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        options_dialog.setContentView(R.layout.dialog_whichit_options);

        options_dialog.show();

        if(whichit_in.Creator.UserID.equals(prefs.getString("com.whichit.UserID",""))){

            Button bt_delete = (Button) options_dialog.findViewById(R.id.bt_delete);
            bt_delete.setVisibility(View.VISIBLE);
            bt_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {



                    // The dialog closes before the request is sent. A toast tells when the server
                    // answers "Success", and another when the request fails.
                    options_dialog.dismiss();
                    ServerAPI.getInstance().whichitService.deleteWhichit(sendWhichitID(), new Callback<DefaultResult>() {
                        @Override
                        public void success(DefaultResult defaultResult, Response response) {
                            if(defaultResult != null){
                                // Only an exact "Success" result shows the toast; any other result
                                // shows nothing.
                                if(defaultResult.Result.equals("Success")){
                                    Toast.makeText(context.getApplicationContext(), context.getString(R.string.whichit_deleted), Toast.LENGTH_LONG).show();
                                }}}

                        @Override
                        public void failure(RetrofitError error) {
                            Toast.makeText(context.getApplicationContext(), context.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        }
                    });
                    ((ApplicationHolder)context.getApplicationContext()).refresh_profile = true;
                }
            });


        } else {

            Button bt_report = (Button) options_dialog.findViewById(R.id.bt_report);
            bt_report.setVisibility(View.VISIBLE);
            bt_report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    options_dialog.dismiss();

                    ServerAPI.getInstance().whichitService.reportWhichit(sendWhichitID(), new Callback<DefaultResult>() {
                        @Override
                        public void success(DefaultResult defaultResult, Response response) {
                            if(defaultResult != null){
                                if(defaultResult.Result.equals("Success")){
                                    Toast.makeText(context.getApplicationContext(), context.getString(R.string.review), Toast.LENGTH_LONG).show();
                                }}}

                        @Override
                        public void failure(RetrofitError error) {
                            Toast.makeText(context.getApplicationContext(), context.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }

        // only admins get the button that hides a whichit from explore
        int int_user_type = prefs.getInt("com.whichit.user.TypeOfUser",0);

        // The stored int is compared with the enum's ordinal, so the match depends on UserType's
        // declaration order; with no stored type the default is 0.
        if(int_user_type == Constant.UserType.Admin.ordinal()){
            Button bt_hide = (Button) options_dialog.findViewById(R.id.bt_hide_explore);
            bt_hide.setVisibility(View.VISIBLE);
            bt_hide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    options_dialog.dismiss();

                    // This payload takes its token and user id from ApplicationHolder's getters,
                    // not from the preferences that sendWhichitID reads.
                    ApplicationHolder appData = (ApplicationHolder) context.getApplicationContext();
                    DefaultSend dataNetwork = new DefaultSend();
                    dataNetwork.Token = appData.getUserToken();
                    dataNetwork.UserID = appData.getUserID();
                    dataNetwork.WhichitID = whichit_in.WhichitID;

                    ServerAPI.getInstance().whichitService.removeWhichitFromExplore(dataNetwork, new Callback<DefaultResult>() {
                        @Override
                        public void success(DefaultResult defaultResult, Response response) {

                            // Any success callback shows this toast, whatever the result says; a
                            // failure shows nothing.
                            Toast.makeText(context,"Whichit removed from explore", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });

                }
            });
        }

    }

    /**
     * Builds the id payload for delete and report. If the field is null it first falls back to
     * appData.currentWhichit. Token and user id come from the preferences, with an empty string
     * for any key that is missing.
     */
    private DefaultSend sendWhichitID() {

        if(whichit == null){
            whichit = ((ApplicationHolder)context.getApplicationContext()).appData.currentWhichit;

            Log.d("wh", "whichit is null");

            if (whichit == null)
                Log.d("wh", "still null");
        }

        DefaultSend send_whichit_id = new DefaultSend();
        send_whichit_id.Token = prefs.getString("com.whichit.Token", "");
        send_whichit_id.UserID = prefs.getString("com.whichit.UserID", "");
        send_whichit_id.WhichitID = whichit.WhichitID;
        return send_whichit_id;
    }
}
