/*
 * Shows the signed-in user's coupons in a grid and lets the user open or delete them. onCreate
 * registers on the EventBus and posts a coupon request tagged with a per-user key. onEvent takes
 * the matching reply, keeps it in couponsData and builds either the adapter or the empty state on
 * the UI thread. The card-button handlers find a coupon by the id in the clicked view's tag, so
 * couponsData must already hold a reply. Every delete reuses one request object whose token and
 * user id are set once in onCreate.
 */
package com.minodex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.minodex.R;
import com.minodex.Server.Events.DataRecivedEvent;
import com.minodex.Server.Events.GetCouponsForUserEvent;
import com.minodex.Server.Recieve.CouponResponse;
import com.minodex.Server.Recieve.CouponsForEntity;
import com.minodex.Server.Recieve.DefaultResult;
import com.minodex.Server.Send.CouponActionRequest;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.WhBaseActivity;
import com.minodex.adapters.CouponsGridAdapter;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CouponsForUserActivity extends WhBaseActivity implements AdapterView.OnItemClickListener, OnDismissCallback {

    private GridView couponsGridView;

    /**
     * Holds the last reply to the coupon request; both button handlers search its Coupons list by
     * id.
     */
    private CouponsForEntity couponsData;
    private Context context;
    private CouponsGridAdapter adapter;
    /**
     * Key the request was posted under. onEvent compares it with each reply's requestID by
     * reference (==), so a reply is handled only when it carries this same String object.
     */
    private String requestKey;
    /**
     * Shared by every delete: token and user id are fixed in onCreate, and OnCouponDelete
     * overwrites only CouponID before each call.
     */
    private CouponActionRequest deleteCouponRequest;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_coupons_for_user);

        couponsGridView = (GridView) findViewById(R.id.couponsGridView);
        couponsGridView.setOnItemClickListener(this);

        // Registration comes before the post, so a reply posted while this post runs can still
        // reach onEvent.
        EventBus.getDefault().register(this);
        GetCouponsForUserEvent event = new GetCouponsForUserEvent();
        // Example: user id 42 gives the key "coupons_user_42", and the same String is kept in
        // requestKey for the match in onEvent.
        event.requestID = requestKey = "coupons_user_" + currentUserID;
        EventBus.getDefault().post(event);

        deleteCouponRequest = new CouponActionRequest();
        deleteCouponRequest.Token = currentUserToken;
        deleteCouponRequest.UserID = currentUserID;
    }

    public  void onEvent(final DataRecivedEvent event) {
        if (requestKey == event.requestID) {
            // The reply may arrive off the main thread, so every view change is wrapped in
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    couponsData = (CouponsForEntity) event.data;

                    // As in CouponsForUserFragment: no coupons (or no reply) shows the empty state.
                    // Without a fragment the card buttons come to OnCouponDisplay and
                    // OnCouponDelete below, the coupon's id in their tag.
                    if (couponsData != null && couponsData.Coupons != null && couponsData.Coupons.size() > 0) {
                        adapter = new CouponsGridAdapter(context, null, couponsData.Coupons);
                        adapter.setAbsListView(couponsGridView);
                        couponsGridView.setAdapter(adapter);
                    } else {
                        findViewById(R.id.ivNoCoupons).setVisibility(View.VISIBLE);
                        findViewById(R.id.tvNoCoupons).setVisibility(View.VISIBLE);
                        couponsGridView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onDismiss(AbsListView absListView, int[] ints) {

    }

    public void OnCouponDisplay(View v) {
        // Linear search for the coupon whose CouponID equals the tag; the position == -1 test
        // stops the loop at the first match. Example: ids [a, b, c] and tag b set position to 1 at
        // i = 1 and end the loop, while an unknown tag leaves -1 and nothing opens.
        int position = -1;
        String couponId = (String)v.getTag();
        for (int i = 0; i < couponsData.Coupons.size() && position == -1; i++) {
            if (couponsData.Coupons.get(i).CouponID.equals(couponId)) {
                position = i;
            } else {
                position = -1;
            }
        }
        if (position != -1) {
            CouponResponse couponToDisplay = couponsData.Coupons.get(position);
            // The display intent is built from the coupon object itself, not from its grid
            // position.
            Intent displayIntent = CouponDisplayActvity.buildFromCoupon(context, couponToDisplay);
            startActivity(displayIntent);
        }
    }

    public void OnCouponDelete(View v) {
        int position = -1;
        String couponId = (String)v.getTag();
        for (int i = 0; i < couponsData.Coupons.size() && position == -1; i++) {
            if (couponsData.Coupons.get(i).CouponID.equals(couponId)) {
                position = i;
            } else {
                position = -1;
            }
        }
        // The coupon leaves the grid before the server replies; a failed delete puts it back at its
        // place and shows the network error.
        if (position != -1) {
            // The copy is needed because position is reassigned in the loop and so cannot be
            // captured by the anonymous callback; tempPosition is never reassigned and can be.
            int tempPosition = position;
            CouponResponse couponToDelete = couponsData.Coupons.get(tempPosition);
            adapter.remove(couponToDelete);
            adapter.notifyDataSetChanged();

            // The shared request now carries this coupon's id, replacing the id from any earlier
            // delete.
            deleteCouponRequest.CouponID = couponToDelete.CouponID;

            ServerAPI.getInstance().whichitService.removeCouponFromUser(deleteCouponRequest, new Callback<DefaultResult>() {
                @Override
                public void success(DefaultResult defaultResult, Response response) {
                    // A missing reply, or any Result other than "Success", goes through the same
                    // rollback as a network failure.
                    if (defaultResult == null || !"Success".equals(defaultResult.Result)) {
                        failure(null);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Puts the coupon back at the index it had before it was removed.
                    adapter.add(tempPosition, couponToDelete);
                    Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.coupons_for_user, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action; every other item goes to the base
            // class.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
