/*
 * Holds references to every view a profile or chat row might use, looked up once when the holder
 * is created so binding does not search the view tree again. Views absent from a given layout stay
 * null, because findViewById returns null for an unknown id, so adapters must check any field
 * their layout may lack. bind attaches the row click that forwards the bound profile to the
 * adapter's listener.
 */
package com.obroria.jelly.chat.lists;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obroria.jelly.R;
import com.obroria.jelly.model.ProfileModel;

import de.hdodenhof.circleimageview.CircleImageView;

public class BaseProfileViewHolder extends RecyclerView.ViewHolder {

    public CircleImageView profileImage;
    public TextView fullName;
    public TextView lastMessage;
    public TextView unread;
    public LinearLayout rowContainer;
    public FrameLayout imageContainer;
    public TextView date;
    public ImageView statusMessage;
    public ImageView iconMessage;
    public FloatingActionButton reject;
    public FloatingActionButton accept;
    public TextView timesView;

    public BaseProfileViewHolder(View v) {
        super(v);
        fullName = v.findViewById(R.id.name);
        lastMessage = v.findViewById(R.id.last_message);
        date = v.findViewById(R.id.date);
        unread = v.findViewById(R.id.unread);
        timesView = v.findViewById(R.id.timesView);
        profileImage = v.findViewById(R.id.profile_image);
        statusMessage = v.findViewById(R.id.status_message);
        iconMessage = v.findViewById(R.id.icon_message);
        rowContainer = v.findViewById(R.id.rowContainer);
        reject = v.findViewById(R.id.reject);
        accept = v.findViewById(R.id.accept);
        imageContainer = v.findViewById(R.id.imageContainer);
    }

    /**
     * The click captures this item, so setting a fresh listener on each bind keeps a recycled row
     * from reporting the profile it showed before.
     */
    public void bind(final ProfileModel item, final BaseListAdapter.OnItemClickListener listener) {
        // every time you bind(), the old click listener is replaced with a new one
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });

    }
}
