/*
 * Binds friend rows: the base adapter fills the shared profile views, and this adapter adds the
 * match date and tags the image container with the row's profile.
 */
package com.obroria.jelly.chat.lists;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obroria.jelly.R;
import com.obroria.jelly.model.ProfileModel;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class FriendListAdapter extends BaseListAdapter {

    public FriendListAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_friends_list, parent, false);

        return new BaseProfileViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BaseProfileViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        ProfileModel profile = getItem(position);
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        now.setTimeInMillis(System.currentTimeMillis());

        // Counts whole days since the match, truncated. Both values are epoch milliseconds, so the
        // UTC zone of now does not change the result.
        long days = TimeUnit.DAYS.convert(now.getTimeInMillis() - profile.getMatchDate().getTime(), TimeUnit.MILLISECONDS);
        String format;
        // Matches up to 365 days old show only month and day; from 366 days on, the year is added.
        if (days <= 365) {
            format = "MMM dd";
        } else {
            format = "MMM dd, yyyy";
        }
        String date = DateFormat.format(format, profile.getMatchDate()).toString();
        holder.date.setText(date);

        // Lets code holding the image container read back the profile bound to this row.
        holder.imageContainer.setTag(profile);
    }
}
