/*
 * Shows a two-column grid of online profiles that grows page by page as the user scrolls. Each
 * page is requested through a ProfileModel bound to the current activity, and the JSON answer
 * returns through onAPIResponse, which drops profiles lacking a name or media and ids already
 * seen. Subscribed profiles are appended twice so the adapter can spread them over two cells, and
 * the whole accumulated list goes to the adapter after every page.
 */
package com.obroria.jelly.online;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.billy.android.loading.Gloading;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obroria.jelly.R;
import com.obroria.jelly.TabActivity;
import com.obroria.jelly.model.OnlineModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.BaseFragment;
import com.obroria.jelly.utils.Const;
import com.obroria.jelly.utils.EndlessRecyclerViewScrollListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OnLineFragment extends BaseFragment {

    private List<ProfileModel> onlineList;
    /**
     * Ids already placed in onlineList, so a profile returned again on a later page is not added a
     * second time.
     */
    private Set<Integer> onlineCache;
    private RecyclerView recyclerView;
    private OnlineAdapter mAdapter;
    private Gloading.Holder holder;
    private Handler handler = new Handler();
    /**
     * Chooses which server call fetchOnlineItems makes; onCreateView clears it when the host is a
     * TabActivity.
     */
    private boolean isOnlineHome = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mCurrentActivity instanceof TabActivity) {
            isOnlineHome = false;
        }
        View v = inflater.inflate(R.layout.fragment_on_line, container, false);
        recyclerView = v.findViewById(R.id.recycler_view);
        holder = Gloading.getDefault().wrap(recyclerView);
        onlineList = new ArrayList<>();
        onlineCache = new HashSet<>();
        mAdapter = new OnlineAdapter(getContext());
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new GridSpacingOnlineItemDecoration(2, dpToPx(2), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        // Scrolling near the end asks for another page, and the page number the listener gives
        // goes straight to the server call.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                fetchOnlineItems(page);
            }
        });

        fetchOnlineItems(0);

        return v;
    }

    private void fetchOnlineItems(int page) {
        // The loading view appears only after 500 ms; onAPIResponse removes this pending callback,
        // so a quicker response never flashes it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.showLoading();
            }
        }, 500);

        ProfileModel model = new ProfileModel();
        model.setActivity(mCurrentActivity);
        if (isOnlineHome) {
            model.getOnlineHome(Const.REQUEST_ONLINE_HOME, page);
        } else {
            // Both calls use the same request code, so onAPIResponse treats either result the same
            // way.
            model.getOnline(Const.REQUEST_ONLINE_HOME, page);
        }
    }

    /**
     * Converts dp to whole pixels, e.g. 2 dp at density 2.0 gives 4 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), "screen_online", this.getClass().getSimpleName());
    }


    @Override
    public void onAPIResponse(int rCode, String result) {
        if (rCode == Const.REQUEST_ONLINE_HOME) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                OnlineModel model = mapper.readValue(result, OnlineModel.class);
                if (model.getResult().size() > 0) {
                    for (ProfileModel pm : model.getResult()) {
                        // If page 0 and page 1 both return id 7, the second copy is skipped here.
                        if (pm.getFullName() != null && pm.getMedia() != null && !onlineCache.contains(pm.getId())) {
                            onlineCache.add(pm.getId());
                            if (pm.getIsSubscribed()) {
                                onlineList.add(pm); //twice
                                onlineList.add(pm);
                            } else {
                                onlineList.add(pm);
                            }
                        }

                    }
                    // The same growing list is passed every time; the adapter copies it before
                    // diffing.
                    mAdapter.addProfiles(onlineList);
                }

            } catch (IOException e) {
                Log.e(TAG, "Error while converting response");
            }
            handler.removeCallbacksAndMessages(null);
            holder.showLoadSuccess();
        }
    }
}
