/*
 * Builds the list of profile viewers. onCreateView wires the adapter, the list, the loading
 * wrapper and an endless scroll listener, then asks for page 0; each later page is asked for by
 * the scroll listener through loadProfiles. Replies come back in onAPIResponse under
 * REQUEST_FETCH_VIEWS. They are parsed with Jackson into a BrowseModel and merged into a map keyed
 * by profile id, and the map's full contents are handed to the adapter again. Before each request
 * a delayed spinner is posted, and handling any reply cancels it.
 */
package com.obroria.jelly.chat.lists;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.billy.android.loading.Gloading;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obroria.jelly.R;
import com.obroria.jelly.model.BrowseModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.BaseFragment;
import com.obroria.jelly.utils.Const;
import com.obroria.jelly.utils.EndlessRecyclerViewScrollListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Who viewed my profile (the viewers perk), loaded page by page in the order the server returns
 * them. Kept by profile id, so a viewer listed again on a later page keeps one row.
 */
public class ViewsFragment extends BaseFragment {

    private ViewsListAdapter adapter;
    /**
     * A LinkedHashMap keeps first-insertion order: a put for an id already present replaces the
     * profile but leaves its row where it was first added.
     */
    private Map<Integer, ProfileModel> profiles;
    private Gloading.Holder loadingHolder;
    private RecyclerView recyclerView;
    /**
     * Bound to the looper of the thread that constructs the fragment. It carries only the delayed
     * showLoading posts, which onAPIResponse clears.
     */
    private Handler loadingHandler = new Handler();

    public ViewsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_chat_list, container, false);

        // A new map each time the view is created, so a recreated view starts again from page 0
        // with no rows.
        profiles = new LinkedHashMap<>();

        adapter = new ViewsListAdapter(mCurrentActivity);
        recyclerView = root.findViewById(R.id.chats_list);
        loadingHolder = Gloading.getDefault().wrap(recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The scroll listener calls this near the end of the list with the page it counts;
                // the first page is requested directly below instead.
                loadProfiles(page);
            }
        });

        loadProfiles(0);

        return root;
    }

    private void loadProfiles(int page) {
        // The spinner appears only if the reply takes longer than 500 ms
        loadingHandler.postDelayed(new Runnable() {
            public void run() {
                loadingHolder.showLoading();
            }
        }, 500);
        ProfileModel profile = new ProfileModel();
        profile.setActivity(mCurrentActivity);
        // The reply arrives through onAPIResponse with this request code; a new ProfileModel is
        // built for every request.
        profile.fetchViews(Const.REQUEST_FETCH_VIEWS, page);
    }

    @Override
    public void onAPIResponse(int requestCode, String response) {
        if (requestCode == Const.REQUEST_FETCH_VIEWS) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                BrowseModel profileList = mapper.readValue(response, BrowseModel.class);
                for (ProfileModel profile : profileList.getResult()) {
                    // Merges a page. For example, ids 5 and 7 on one page and 7 and 9 on the next
                    // give rows 5, 7, 9, with 7 holding the newer copy.
                    profiles.put(profile.getId(), profile);
                }
                // The adapter gets a copy of the map's values, so later puts do not change the
                // list it already holds.
                adapter.submitList(new ArrayList<>(profiles.values()));
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            // Passing null clears every pending post on this handler, so a reply within 500 ms
            // never shows the spinner. This also runs after a parse failure.
            loadingHandler.removeCallbacksAndMessages(null);
            loadingHolder.showLoadSuccess();
        }
    }

    /**
     * Rows of the friends list layout, dated with the last time each viewer saw my profile.
     */
    static class ViewsListAdapter extends BaseListAdapter {

        ViewsListAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_friends_list, parent, false);
            return new BaseProfileViewHolder(v);
        }

        @Override
        public void onBindViewHolder(BaseProfileViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            ProfileModel profile = getItem(position);
            // Stays empty when the viewer has no last-viewed date.
            String date = "";
            if (profile.getLastViewed() != null) {
                // Views within the last year omit the year
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // Counts whole days, truncated. For example, 365 days and 23 hours gives 365, so
                // the year is still left out; 366 days shows it.
                long days = TimeUnit.DAYS.convert(now.getTimeInMillis() - profile.getLastViewed().getTime(), TimeUnit.MILLISECONDS);
                String format = days <= 365 ? "MMM dd" : "MMM dd, yyyy";
                date = DateFormat.format(format, profile.getLastViewed()).toString();
            }
            holder.date.setText(date);

            // The profile travels on the image container's tag for code that reads it back from
            // the view.
            holder.imageContainer.setTag(profile);
        }
    }
}
