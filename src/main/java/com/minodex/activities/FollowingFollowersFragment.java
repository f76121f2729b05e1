package com.minodex.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.minodex.R;
import com.minodex.Server.Events.DataRecivedEvent;
import com.minodex.Server.Events.GetUserInfoEvent;
import com.minodex.Server.Recieve.HashTagWithRelStatus;
import com.minodex.Server.Recieve.UserBasicInfo;
import com.minodex.Server.Recieve.UserHashTags;
import com.minodex.Server.Recieve.UsersListResult;
import com.minodex.adapters.FollowAdapter;
import com.minodex.adapters.SearchHashTagAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One page of UserListsActivity: the following, followers (rows as in FollowActivity) or
 * hashtags of a user, asked from DataManager with GetUserInfoEvent. Each answer reports its
 * count with UserListsItemCountChanged.
 */
public class FollowingFollowersFragment extends Fragment implements UserListsActivity.IListFragment {

    private static final String LIST_TYPE = "LIST_TYPE";
    private static final String USER_ID = "USER_ID";

    private ArrayList<UserBasicInfo> users = new ArrayList<UserBasicInfo>();
    private ArrayList<HashTagWithRelStatus> hashTags = new ArrayList<HashTagWithRelStatus>();
    private ArrayAdapter<?> adapter;

    /**
     * type is a GetUserInfoEvent.UserInfoType ordinal.
     */
    public static FollowingFollowersFragment newInstance(int type, String userId) {
        FollowingFollowersFragment fragment = new FollowingFollowersFragment();
        Bundle args = new Bundle();
        args.putInt(LIST_TYPE, type);
        args.putString(USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    private GetUserInfoEvent.UserInfoType getListType() {
        return GetUserInfoEvent.UserInfoType.values()[getArguments().getInt(LIST_TYPE)];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // A cached answer (such as UserActivity's hashtags prefetch) comes first, then the
        // server's.
        EventBus.getDefault().post(new GetUserInfoEvent(' ', getID(), getArguments().getString(USER_ID), getListType()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_following_followers, container, false);
        if (getListType() == GetUserInfoEvent.UserInfoType.HashTags) {
            adapter = new SearchHashTagAdapter(getActivity(), R.layout.row_hashtag_listview, hashTags);
        } else {
            adapter = new FollowAdapter(getActivity(), R.layout.row_follow_listview, users);
        }
        ((ListView) view.findViewById(R.id.lv_user_list)).setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Answers read back from the stored cache are not of these types and are skipped.
     */
    public void onEventMainThread(DataRecivedEvent event) {
        if (!getID().equals(event.requestID)) {
            return;
        }
        if (event.data instanceof UsersListResult && ((UsersListResult) event.data).UsersInfo != null) {
            users.clear();
            users.addAll(Arrays.asList(((UsersListResult) event.data).UsersInfo));
        } else if (event.data instanceof UserHashTags && ((UserHashTags) event.data).HashTags != null) {
            hashTags.clear();
            hashTags.addAll(((UserHashTags) event.data).HashTags);
        } else {
            return;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        EventBus.getDefault().post(new UserListsItemCountChanged(getItemCount(), this));
    }

    @Override
    public int getItemCount() {
        // Only the list of this page's type is ever filled.
        return users.size() + hashTags.size();
    }

    /**
     * Also the request id, e.g. "followers_<userId>"; the hashtags one is the key UserActivity
     * prefetches under.
     */
    @Override
    public String getID() {
        return getListType().name().toLowerCase() + "_" + getArguments().getString(USER_ID);
    }
}
