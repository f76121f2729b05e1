/*
 * Fragment version of the user's coupon screen. It fetches the coupons through the EventBus, shows
 * them in a grid wrapped in swipe-dismiss, fade-in and scale-in adapters, and keeps a coupon count
 * in shared preferences. onCreateView registers, posts the request tagged with a per-user key and
 * sets the action bar title from the TITLE argument. onEvent then builds the adapter chain or the
 * empty state on the UI thread. Card actions arrive as CouponResponse objects: display and share
 * go to CouponActions, and delete removes the coupon at once, updates the count and rolls back on
 * failure.
 */
package com.minodex.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.ScaleInAnimationAdapter;
import com.minodex.R;
import com.minodex.Server.Events.CouponCountChangedEvent;
import com.minodex.Server.Events.DataRecivedEvent;
import com.minodex.Server.Events.GetCouponsForUserEvent;
import com.minodex.Server.Recieve.CouponResponse;
import com.minodex.Server.Recieve.CouponsForEntity;
import com.minodex.Server.Recieve.DefaultResult;
import com.minodex.Server.Send.CouponActionRequest;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.CouponActions;
import com.minodex.Utils.WhBaseFragment;
import com.minodex.adapters.CouponsGridAdapter;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CouponsForUserFragment extends WhBaseFragment implements AdapterView.OnItemClickListener, OnDismissCallback {

    private GridView couponsGridView;

    private CouponsForEntity couponsData;
    private Context context;
    private CouponsGridAdapter adapter;
    private String requestKey;
    private CouponActionRequest deleteCouponRequest;
    /**
     * Root of the inflated layout; the empty-state views are looked up in it rather than in the
     * activity.
     */
    private View view;
    /**
     * Holds this fragment so the anonymous Runnable in onEvent can pass it to the coupon adapter
     * and the swipe adapter.
     */
    private CouponsForUserFragment fragment;
    private String title;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragment = this;

        context = getActivity();
        view = inflater.inflate(R.layout.activity_coupons_for_user, container, false);

        couponsGridView = (GridView) view.findViewById(R.id.couponsGridView);
        couponsGridView.setOnItemClickListener(this);

        // Registered while the view lives (onDestroyView unregisters), so a new view registers again.
        EventBus.getDefault().register(this);
        GetCouponsForUserEvent event = new GetCouponsForUserEvent();
        // Example: user id 42 gives "coupons_user_42". onEvent compares each reply's requestID
        // with this same String by reference.
        event.requestID = requestKey = "coupons_user_" + currentUserID;
        EventBus.getDefault().post(event);

        deleteCouponRequest = new CouponActionRequest();
        deleteCouponRequest.Token = currentUserToken;
        // Token and user id are set once here; OnCouponDelete changes only CouponID on this shared
        // request.
        deleteCouponRequest.UserID = currentUserID;

        // getArguments() is dereferenced, so the fragment must be created with an arguments
        // bundle; the title cast also requires the host to be an AppCompatActivity.
        title = getArguments().getString("TITLE");
        if (title != null && title.length() > 0) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    public  void onEvent(final DataRecivedEvent event) {
        if (requestKey == event.requestID) {
            // View changes run on the host activity's UI thread, because the reply may arrive off
            // the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    couponsData = (CouponsForEntity)event.data;

                    if (couponsData != null && couponsData.Coupons != null && couponsData.Coupons.size() > 0) {
                        adapter = new CouponsGridAdapter(context, fragment, couponsData.Coupons);
                        adapter.setLimit(1);

                        // Wrapping order: SwipeDismissAdapter goes around the coupon adapter, then
                        // alpha-in, then scale-in outermost. Only the outermost adapter is given
                        // the grid and set on it, and swipe dismissals report to this fragment's
                        // onDismiss.
                        SwipeDismissAdapter swipeAdapter = new SwipeDismissAdapter(adapter, fragment);
                        AlphaInAnimationAdapter alphaInAnimationAdapter = new AlphaInAnimationAdapter(swipeAdapter);
                        ScaleInAnimationAdapter scaleInAnimationAdapter = new ScaleInAnimationAdapter(alphaInAnimationAdapter);
                        scaleInAnimationAdapter.setAbsListView(couponsGridView);

                        couponsGridView.setAdapter(scaleInAnimationAdapter);

                        // Both the inner adapter and the swipe wrapper are notified after the
                        // whole chain is set on the grid.
                        adapter.notifyDataSetChanged();
                        swipeAdapter.notifyDataSetChanged();

                        // The grid is shown again in case an earlier showEmptyState hid it.
                        couponsGridView.setVisibility(View.VISIBLE);
                        // The stored count follows every load that returns coupons.
                        saveNumberOfCoupons(couponsData.Coupons.size());
                    } else {
                        showEmptyState();
                    }
                }
            });
        }
    }

    /**
     * Swaps the grid for the no-coupons image and text. It is used both when a load brings no
     * coupons and when a delete empties the grid.
     */
    private void showEmptyState() {
        view.findViewById(R.id.ivNoCoupons).setVisibility(View.VISIBLE);
        view.findViewById(R.id.tvNoCoupons).setVisibility(View.VISIBLE);
        couponsGridView.setVisibility(View.GONE);
    }

    private void saveNumberOfCoupons(int size) {
        // commit() writes the count synchronously before the change event is posted, so a listener
        // that reads numOfCoupons on that event sees the new value.
        SharedPreferences sp = getActivity().getSharedPreferences("com.whichit", Context.MODE_PRIVATE);
        sp.edit().putInt("numOfCoupons", size).commit();
        EventBus.getDefault().post(new CouponCountChangedEvent());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onDismiss(AbsListView absListView, int[] ints) {

    }

    public void OnCouponDisplay(CouponResponse coupon) {
        CouponActions.DisplayCoupon(context, coupon);
    }

    public void OnCouponShare(CouponResponse coupon) {
        CouponActions.ShareCoupon(context, coupon);
    }

    /**
     * The grid and stored count are updated before the server replies; a failed delete puts the
     * coupon back at its place, counts it again and shows the network error.
     */
    public void OnCouponDelete(final CouponResponse coupon) {
        // The index is taken before removal so that a failed delete can reinsert the coupon where
        // it was.
        final int position = adapter.indexOf(coupon);
        adapter.remove(coupon);
        adapter.notifyDataSetChanged();

        // The shared request now carries this coupon's id, replacing the id from any earlier
        // delete.
        deleteCouponRequest.CouponID = coupon.CouponID;

        ServerAPI.getInstance().whichitService.removeCouponFromUser(deleteCouponRequest, new Callback<DefaultResult>() {
            @Override
            public void success(DefaultResult defaultResult, Response response) {
                // A missing reply, or any Result other than "Success", is rolled back just like a
                // network error.
                if (defaultResult == null || !"Success".equals(defaultResult.Result)) {
                    failure(null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                adapter.add(position, coupon);
                // Undoes any showEmptyState the delete triggered, since the reinserted coupon
                // makes the grid non-empty again.
                view.findViewById(R.id.ivNoCoupons).setVisibility(View.GONE);
                view.findViewById(R.id.tvNoCoupons).setVisibility(View.GONE);
                couponsGridView.setVisibility(View.VISIBLE);
                // Stores the restored count. Example: with 3 coupons, the delete saves 2, and this
                // failure path puts 3 back.
                saveNumberOfCoupons(adapter.getCount());
                Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        });

        // These lines run right after the request is queued, so the count and the empty state
        // reflect the removal before any reply arrives. Deleting the last coupon saves 0 and shows
        // the empty state.
        int couponCount = adapter.getCount();
        saveNumberOfCoupons(couponCount);
        if (couponCount == 0) {
            showEmptyState();
        }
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
