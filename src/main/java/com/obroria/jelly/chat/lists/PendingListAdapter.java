/*
 * Binds pending-request rows. The base adapter fills the common profile views, and this one adds
 * how long ago the request was created and tags the accept and reject buttons with the row's
 * profile.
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

public class PendingListAdapter extends BaseListAdapter {

    public PendingListAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_pending_list, parent, false);

        return new BaseProfileViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BaseProfileViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        ProfileModel profile = getItem(position);
        holder.date.setText(getDate(profile));
        // Both buttons carry the row's profile, so either one can read back which request it
        // belongs to.
        holder.accept.setTag(profile);
        holder.reject.setTag(profile);
    }

    /**
     * Turns the age of the creation date into a short label, with each unit truncated. Under 2
     * minutes reads "1" plus the minute string, 45 minutes "45" plus minutes, 5 hours "5" plus
     * hours, and 30 hours gives the yesterday string. 5 days reads "5" plus days, and 20 days or
     * more shows the full date and time.
     */
    private String getDate(ProfileModel profile) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long time = 0;
        // A missing creation date leaves time at 0.
        if (profile.getCreationDate() != null) {
            time = now.getTimeInMillis() - profile.getCreationDate().getTime();
        }

        String pastDate = "";
        // A zero or negative age, from a missing or future date, yields an empty string.
        if (time > 0) {
            long minutes = TimeUnit.MINUTES.convert(time, TimeUnit.MILLISECONDS);
            if (minutes < 2) {
                pastDate = "1 " + context.getResources().getString(R.string.minute);
            } else if (minutes < 60) {
                pastDate = minutes + " " + context.getResources().getString(R.string.minutes);
            } else {
                long hours = TimeUnit.HOURS.convert(time, TimeUnit.MILLISECONDS);
                if (hours < 2) {
                    pastDate = "1 " + context.getResources().getString(R.string.hour);
                } else if (hours < 24) {
                    pastDate = hours + " " + context.getResources().getString(R.string.hours);
                } else if (hours < 48) {
                    pastDate = context.getResources().getString(R.string.last_active_yesterday);
                } else {
                    long days = TimeUnit.DAYS.convert(time, TimeUnit.MILLISECONDS);
                    if (days < 20) {
                        pastDate = days + " " + context.getResources().getString(R.string.days);
                    } else {
                        pastDate = DateFormat.format("MMM dd, yyyy h:mm a", profile.getCreationDate()).toString();
                    }
                }
            }
        }
        return pastDate;
    }
}
