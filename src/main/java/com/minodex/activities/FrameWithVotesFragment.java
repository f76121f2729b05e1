/*
 * Keeps one list of frames for the adapter. The list is filled from the activity's stored votes at
 * creation, and refilled by any later FrameVotesUpdatedEvent whose filter matches this tab's
 * FILTER argument. The bus registration lasts from onCreate to onDestroy, so updates that arrive
 * before the view exists still fill the list.
 */
package com.minodex.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.minodex.R;
import com.minodex.Server.Recieve.FrameWithVotes;
import com.minodex.Server.Recieve.GetVotesResult;
import com.minodex.adapters.VotesFrameAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * One votes tab of VotesActivity: the frames with their votes for one filter (ALL, BOYS or
 * GIRLS), taken from the FrameVotesUpdatedEvent VotesActivity posts for that filter.
 */
public class FrameWithVotesFragment extends Fragment {

    private static final String FILTER = "FILTER";

    private ArrayList<FrameWithVotes> frames = new ArrayList<FrameWithVotes>();
    private VotesFrameAdapter adapter;

    /**
     * Only the filter is stored in the arguments; the second parameter is not kept.
     */
    public static FrameWithVotesFragment newInstance(String filter, String unused) {
        FrameWithVotesFragment fragment = new FrameWithVotesFragment();
        Bundle args = new Bundle();
        args.putString(FILTER, filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // Votes that came before this tab was made are taken from the activity.
        GetVotesResult votes = ((VotesActivity) getActivity()).dataFromServer;
        if (votes != null) {
            show(votes.VotesFilters.get(getArguments().getString(FILTER)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_frame_votes, container, false);
        // The adapter wraps the same frames list, so show only has to refill it and notify.
        adapter = new VotesFrameAdapter(getActivity(), R.layout.row_frame_votes, frames, null);
        ((ListView) view.findViewById(R.id.lv_frame_votes)).setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(FrameVotesUpdatedEvent event) {
        if (event.filter.equals(getArguments().getString(FILTER))) {
            show(event.frames);
        }
    }

    /**
     * A null list, such as one for a filter missing from VotesFilters, empties the tab.
     */
    private void show(ArrayList<FrameWithVotes> votes) {
        frames.clear();
        if (votes != null) {
            frames.addAll(votes);
        }
        // Before onCreateView the adapter is still null; the filled list appears once the adapter
        // is created.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
