/*
 * Binds profile cards for the online grid from a list that is diffed by profile id. Each bind
 * fills the display name, a last-online phrase from getDate, preference icons from bit flags and a
 * Glide thumbnail. Neighbouring entries with equal ids are drawn as one profile split over two
 * cells: the first shows the picture without the user details, the second hides the picture and
 * shows the bio with a larger name. submitList, and so addProfiles, copies the incoming list
 * before handing it to ListAdapter.
 */
package com.obroria.jelly.online;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.card.MaterialCardView;
import com.obroria.jelly.R;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.Functions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class OnlineAdapter extends ListAdapter<ProfileModel, OnlineAdapter.MyViewHolder> {
    /**
     * Both checks compare only ids, so two entries with the same id count as the same, unchanged
     * item.
     */
    public static final DiffUtil.ItemCallback<ProfileModel> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<ProfileModel>() {
                @Override
                public boolean areItemsTheSame(@NonNull ProfileModel oldItem, @NonNull ProfileModel newItem) {
                    return oldItem.getId().equals(newItem.getId());
                }

                @Override
                public boolean areContentsTheSame(@NonNull ProfileModel oldItem, @NonNull ProfileModel newItem) {
                    // NOTE: if you use equals, your object must properly override Object#equals()
                    // Incorrectly returning false here will result in too many animations.
                    return oldItem.getId().equals(newItem.getId());
                }
            };
    private Context context;

    /**
     * Each mask is a separate bit of the extra preference value; e.g. a value of 17 (1 + 16) shows
     * the children and smoking icons and hides pets and drinking.
     */
    private static final int CHILDREN = 1;
    private static final int PETS = 4;
    private static final int SMOKING = 16;
    private static final int DRINKING = 64;

    public OnlineAdapter(final Context context) {
        super(DIFF_CALLBACK);
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_online, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onViewRecycled(MyViewHolder holder) {

    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        ProfileModel pm = getItem(position);
        holder.cardViewContainer.setTag(pm);
        holder.name.setText(Functions.makeDisplayName(pm.getDisplayName(), pm.getFullName(), pm.getAge(), pm.getBirthDate()));
        // An empty string from getDate hides the whole date row instead of showing a blank.
        String d = getDate(pm);
        if (d.isEmpty()) {
            holder.onlineDateLayout.setVisibility(View.GONE);
        } else {
            holder.onlineDateLayout.setVisibility(View.VISIBLE);
            holder.date.setText(d);
        }

        holder.bio.setText(pm.getBio());
        // Bio and its label start hidden on every bind because holders are recycled; only the
        // second copy of a repeated profile turns them back on below.
        holder.bio.setVisibility(View.GONE);
        holder.bioLabel.setVisibility(View.GONE);

        // A null value hides all four icons; otherwise each icon is set both ways, so a recycled
        // holder never keeps an earlier profile's icons.
        if (pm.getExtraPreference() != null) {
            int n = pm.getExtraPreference().shortValue() & CHILDREN;
            if (n > 0) {
                holder.icChildren.setVisibility(View.VISIBLE);
            } else {
                holder.icChildren.setVisibility(View.GONE);
            }
            n = pm.getExtraPreference().shortValue() & PETS;
            if (n > 0) {
                holder.icPets.setVisibility(View.VISIBLE);
            } else {
                holder.icPets.setVisibility(View.GONE);
            }
            n = pm.getExtraPreference().shortValue() & SMOKING;
            if (n > 0) {
                holder.icSmoking.setVisibility(View.VISIBLE);
            } else {
                holder.icSmoking.setVisibility(View.GONE);
            }
            n = pm.getExtraPreference().shortValue() & DRINKING;
            if (n > 0) {
                holder.icDrinking.setVisibility(View.VISIBLE);
            } else {
                holder.icDrinking.setVisibility(View.GONE);
            }

        } else {
            holder.icChildren.setVisibility(View.GONE);
            holder.icPets.setVisibility(View.GONE);
            holder.icSmoking.setVisibility(View.GONE);
            holder.icDrinking.setVisibility(View.GONE);
        }

        // The thumbnail is fetched with no disk or memory caching, sized to 100 dp, center-cropped
        // and decoded as RGB_565, with a light grey placeholder while loading.
        if (pm.getMedia() != null && pm.getMedia().getUrls() != null && pm.getMedia().getUrls().getThumb() != null) {
            Glide.with(holder.thumbnail).load(pm.getMedia().getUrls().getThumb())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .placeholder(new ColorDrawable(Color.LTGRAY))
                    .override(dpToPx(100)).centerCrop().format(DecodeFormat.PREFER_RGB_565).into(holder.thumbnail);
        }
        //hide user details when the next item is the same profile
        if (((position + 1) < getItemCount()) && getCurrentList().get(position + 1).getId() == pm.getId()) {
            // The first of two adjacent cells for one id keeps only the picture; with ids [5, 5,
            // 9], position 0 hides its details while positions 1 and 2 show theirs.
            holder.userContent.setVisibility(View.GONE);
        } else {
            holder.userContent.setVisibility(View.VISIBLE);
        }
        //second copy of a subscribed profile
        if ((position - 1) >= 0 && getCurrentList().get(position - 1).getId() == pm.getId()) {
            // The second copy drops the picture and shows the bio and its label only when the bio
            // has non-blank text; with ids [5, 5, 9] this applies to position 1 alone.
            holder.thumbnail.setVisibility(View.GONE);
            holder.bio.setVisibility(pm.getBio() != null && pm.getBio().trim().length() > 0 ? View.VISIBLE : View.GONE);
            holder.bioLabel.setVisibility(pm.getBio() != null && pm.getBio().trim().length() > 0 ? View.VISIBLE : View.GONE);
            // The size is set in both branches so a recycled holder does not keep the 24 sp size
            // of an earlier second copy.
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        } else {
            holder.thumbnail.setVisibility(View.VISIBLE);
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
    }

    @Override
    public void submitList(@Nullable List<ProfileModel> list) {
        // Copying gives ListAdapter a new instance even when the caller keeps growing and
        // resubmitting the same list, since resubmitting the list it already holds is ignored.
        // Null passes through unchanged.
        super.submitList(list != null ? new ArrayList<>(list) : null);
    }

    public void addProfiles(List<ProfileModel> models) {
        submitList(models);
    }

    /**
     * Converts dp to whole pixels with this context's display density, used for the 100 dp
     * thumbnail size.
     */
    private int dpToPx(int dp) {
        Resources r = context.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Looks up each child view once when an item is inflated, so binding only sets values.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView date;
        public TextView bio;
        public TextView bioLabel;
        public ImageView thumbnail;
        public FrameLayout icChildren;
        public FrameLayout icPets;
        public FrameLayout icSmoking;
        public FrameLayout icDrinking;
        public LinearLayout userContent;
        private LinearLayout extraPrefs;
        private LinearLayout cardViewContainer;
        private MaterialCardView cardView;
        private LinearLayout onlineDateLayout;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            date = view.findViewById(R.id.date);
            bio = view.findViewById(R.id.bio);
            bioLabel = view.findViewById(R.id.bioLabel);
            thumbnail = view.findViewById(R.id.thumbnail);
            icChildren = view.findViewById(R.id.icChildren);
            icPets = view.findViewById(R.id.icPets);
            icSmoking = view.findViewById(R.id.icSmoking);
            icDrinking = view.findViewById(R.id.icDrinking);
            userContent = view.findViewById(R.id.userContent);
            extraPrefs = view.findViewById(R.id.extraPrefs);
            cardViewContainer = view.findViewById(R.id.card_view_container);
            cardView = view.findViewById(R.id.online_card_view);
            onlineDateLayout = view.findViewById(R.id.online_date_layout);
        }
    }

    private String getDate(ProfileModel pm) {
        String displayDate = "";
        // Only the epoch milliseconds of this calendar are used, so the UTC zone does not change
        // the difference.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long diff = 0;
        // A missing last-online date leaves diff at 0, which produces an empty string.
        if (pm.getLastOnlineDate() != null) {
            diff = calendar.getTimeInMillis() - pm.getLastOnlineDate().getTime();
        }
        // Zero or negative differences, such as a date in the future, also give an empty string.
        if (diff > 0) {
            long min = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
            // Minutes are truncated, so anything under two minutes, e.g. 90 seconds, reads as one
            // minute, and up to 59 minutes reads as a minute count.
            if (min < 2) {
                displayDate = "1 " + context.getResources().getString(R.string.minute);
            } else if (min < 60) {
                displayDate = min + " " + context.getResources().getString(R.string.minutes);
            } else {
                // From one hour up, truncated hours are used: 150 minutes gives 2 hours, and
                // anything from 24 up to 48 hours reads as yesterday.
                long hr = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
                if (hr < 2) {
                    displayDate = "1 " + context.getResources().getString(R.string.hour);
                } else if (hr < 24) {
                    displayDate = hr + " " + context.getResources().getString(R.string.hours);
                } else if (hr < 48) {
                    displayDate = context.getResources().getString(R.string.last_active_yesterday);
                } else {
                    long day = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                    // Up to 19 whole days read as a day count, e.g. 72 hours gives 3 days; from 20
                    // days the full date and time of the last visit is shown instead.
                    if (day < 20) {
                        displayDate = day + " " + context.getResources().getString(R.string.days);
                    } else {
                        displayDate = DateFormat.format("MMM dd, yyyy h:mm a", pm.getLastOnlineDate()).toString();
                    }
                }
            }
        }
        return displayDate;
    }

}
