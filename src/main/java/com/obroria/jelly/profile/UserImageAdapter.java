/*
 * Shows a grid of media thumbnails and runs a selection mode over them. A long press on any
 * thumbnail flips one editionMode flag shared by the whole adapter and sets that item's selected
 * value to match. It then tells the hosting ImageManagerActivity, so the activity can update its
 * profile-image editing state and extra options. On each bind, the check frame is shown or hidden
 * by the flag, and the selection marker by the item's own selected value. The context must be an
 * ImageManagerActivity, because the long-press handler casts it.
 */
package com.obroria.jelly.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obroria.jelly.R;
import com.obroria.jelly.model.MediaModel;

import java.util.List;

public class UserImageAdapter extends RecyclerView.Adapter<UserImageAdapter.MyViewHolder> {

    private boolean editionMode = false;
    private Context context;
    private List<MediaModel> mediaItemList;

    /**
     * Holds the thumbnail, the check frame shown in edition mode, and the marker shown for a
     * selected item.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public FrameLayout imageCheck;
        public ImageView selected;

        public MyViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            imageCheck = view.findViewById(R.id.imageCheck);
            selected = view.findViewById(R.id.selected);
        }
    }

    public UserImageAdapter(Context context, List<MediaModel> mediaItemList) {
        this.context = context;
        this.mediaItemList = mediaItemList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_image, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        final MediaModel mediaItem = mediaItemList.get(position);
        //call load images
        Glide.with(context)
                .load(mediaItem.getUrls().getThumb())
                .into(holder.thumbnail);

        holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The flag belongs to the adapter, not the row, so a long press on any item
                // switches the mode for the whole grid.
                editionMode = !editionMode;
                ((ImageManagerActivity)context).setImageProfileEditable();
                // Leaving the mode deselects only the pressed item; every other item keeps its
                // selected value.
                mediaItem.setSelected(editionMode);
                // Rebinds every row so each one shows or hides its check frame under the new mode.
                notifyDataSetChanged();
                int arrayItems = mediaItemList.size();
                // Adds one when the activity's current page is the profile type, to count the
                // default profile image that the fragment shows outside this list; four listed
                // items on that page pass 5.
                if(((ImageManagerActivity)context).getUserImages()
                        [((ImageManagerActivity)context).getCurrentPage()].getImageType().equals("profile"))
                    arrayItems++;
                ((ImageManagerActivity)context).enableAdditionalOptions(editionMode, arrayItems,  1);
                return true;
            }
        });

        //get the parent who holds current item and the position
        View parent = (View) holder.thumbnail.getParent();
        // Rows are recycled, so the position tag on the thumbnail's parent is written again on
        // every bind.
        parent.setTag(position);

        if (editionMode)
            holder.imageCheck.setVisibility(View.VISIBLE);
        else
            holder.imageCheck.setVisibility(View.INVISIBLE);

        if(mediaItem.getSelected())
            holder.selected.setVisibility(View.VISIBLE);
        else
            holder.selected.setVisibility(View.INVISIBLE);

    }

    @Override
    public int getItemCount() {
        return mediaItemList.size();
    }

    public boolean isEditionMode() {
        return editionMode;
    }

    /**
     * Rebinds all rows so the check frames follow the new mode; the selected flags on items are
     * left as they are.
     */
    public void setEditionMode(boolean editionMode) {
        this.editionMode = editionMode;
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes to it show after the adapter
     * is notified.
     */
    public List<MediaModel> getItems(){
        return mediaItemList;
    }
}
