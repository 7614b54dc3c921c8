/*
 * Shared base for RecyclerView adapters that list ProfileModel rows in a BaseProfileViewHolder;
 * being abstract, it leaves onCreateViewHolder and the row layout to subclasses. Lists arrive
 * through submitList, which copies them so ListAdapter's background diff always sees a new
 * instance, and DIFF_CALLBACK decides which rows are kept, moved or rebound. Binding fills the
 * name, the thumbnail and a presence-coloured image border, and attaches the row click only when a
 * listener is present.
 */
package com.obroria.jelly.chat.lists;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import com.bumptech.glide.Glide;
import com.obroria.jelly.R;
import com.obroria.jelly.model.PresenceModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.Functions;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter extends ListAdapter<ProfileModel, BaseProfileViewHolder> {
    protected Context context;
    private OnItemClickListener listener = null;

    public BaseListAdapter(Context context) {
        super(DIFF_CALLBACK);
        this.context = context;
    }

    public interface OnItemClickListener {
        void onItemClick(ProfileModel item);
    }

    /**
     * Rows are matched by profile id, so getId() must be non-null, since equals is called on it.
     */
    public static final DiffUtil.ItemCallback<ProfileModel> DIFF_CALLBACK = new DiffUtil.ItemCallback<ProfileModel>() {
        @Override
        public boolean areItemsTheSame(ProfileModel first, ProfileModel second) {
            return first.getId().equals(second.getId());
        }

        @Override
        public boolean areContentsTheSame(ProfileModel first, ProfileModel second) {
            // Presence is checked first and, when both rows have one, decides alone; lastViewed is
            // compared only when both presences are null. For example, both presences null with
            // lastViewed times 5000 and 5000 gives true, 5000 and 6000 gives false, and both
            // lastViewed null as well gives true.
            if (first.getPresence() != null && second.getPresence() == null)
                return false;
            else if (first.getPresence() == null && second.getPresence() != null)
                return false;
            else if (first.getPresence() != null && second.getPresence() != null)
                return first.getPresence().equals(second.getPresence());
            else if (first.getLastViewed() != null && second.getLastViewed() == null)
                return false;
            else if (first.getLastViewed() == null && second.getLastViewed() != null)
                return false;
            else if (first.getLastViewed() != null && second.getLastViewed() != null)
                return (first.getLastViewed().getTime() - second.getLastViewed().getTime()) == 0;
            else
                return true;

        }
    };

    /**
     * ListAdapter ignores a submission that is the same list instance as the current one, so
     * copying lets a caller change and resubmit its own list and still get a diff; null empties
     * the adapter.
     */
    public void submitList(List<ProfileModel> list) {
        super.submitList(list != null ? new ArrayList<ProfileModel>(list) : null);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseProfileViewHolder holder, int position) {
        ProfileModel profile = getItem(position);

        // findViewById returns null when the row layout has no view with that id, so rowContainer
        // is tagged only when present.
        if (holder.rowContainer != null)
            holder.rowContainer.setTag(profile);
        holder.fullName.setText(Functions.makeDisplayName(profile.getDisplayName(), profile.getFullName(), profile.getAge(), profile.getBirthDate()));
        // Without a thumb URL the previous load is cancelled and the placeholder shown, so a
        // recycled row never keeps the previous profile's image.
        if (profile.getMedia() != null && profile.getMedia().getUrls() != null && profile.getMedia().getUrls().getThumb() != null)
            Glide.with(context).load(profile.getMedia().getUrls().getThumb()).into(holder.profileImage);
        else {
            Glide.with(context).clear(holder.profileImage);
            holder.profileImage.setImageResource(R.drawable.ic_close_white);
        }
        if (listener != null) {
            holder.bind(profile, listener);
        }
        // Rows without presence get the default border colour.
        if (profile.getPresence()!= null) {

            PresenceModel presence = profile.getPresence();

            // set profile image border color
            if ("online".equals(presence.getCalculatedStatus())) {
                holder.profileImage.setBorderColor(ContextCompat.getColor(context, R.color.presence_online));
            } else if ("idle".equals(presence.getCalculatedStatus())) {
                holder.profileImage.setBorderColor(ContextCompat.getColor(context, R.color.presence_idle));
            } else if ("offline".equals(presence.getCalculatedStatus())) {
                holder.profileImage.setBorderColor(ContextCompat.getColor(context, R.color.presence_offline));
            } else {
                holder.profileImage.setBorderColor(ContextCompat.getColor(context, R.color.presence_default));
            }

        } else {
            holder.profileImage.setBorderColor(ContextCompat.getColor(context, R.color.presence_default));
        }
    }
}
