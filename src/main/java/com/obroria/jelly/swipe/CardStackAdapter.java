/*
 * Binds each Spot of a list to an inflated card and loads its images with Glide. The adapter keeps
 * the list it is given rather than a copy, and setSpots only swaps that reference without
 * notifying, so whoever replaces the list has to notify the adapter or apply a diff.
 */
package com.obroria.jelly.swipe;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obroria.jelly.R;
import com.obroria.jelly.model.Spot;

import java.util.List;

/**
 * Cards of the swipe stack: one profile image per spot, the thumbnail shown while the medium image
 * loads.
 */
public class CardStackAdapter extends RecyclerView.Adapter<CardStackAdapter.ViewHolder> {

    private List<Spot> spots;

    public CardStackAdapter(List<Spot> spots) {
        this.spots = spots;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_image_browse, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position comes from RecyclerView and must still be a valid index into spots.
        Spot spot = spots.get(position);
        // The parent carries the position, as in SwipeAdapter
        ((View) holder.image.getParent()).setTag(position);

        // The thumbnail is loaded alongside the medium image and shown until that is ready; into()
        // on a recycled view replaces the load that view had before.
        Glide.with(holder.image)
                .load(spot.getUrl())
                .thumbnail(Glide.with(holder.image).load(spot.getThumbUrl()))
                .into(holder.image);
    }

    @Override
    public int getItemCount() {
        return spots.size();
    }

    /**
     * Returns the adapter's own list, so changes to it change what is shown.
     */
    public List<Spot> getSpots() {
        return spots;
    }

    public void setSpots(List<Spot> spots) {
        this.spots = spots;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        ViewHolder(View view) {
            super(view);
            // The item_image_browse layout must contain imageSlide, or image is null here.
            image = view.findViewById(R.id.imageSlide);
        }
    }
}
