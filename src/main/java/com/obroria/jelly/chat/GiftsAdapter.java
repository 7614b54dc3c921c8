/*
 * Shows gift images in a RecyclerView, one row per GiftModel in the list given to the constructor.
 * Each row's image URL is built by formatting Const.GIFTS_STATIC with the model's small value and
 * is loaded by Glide. A tap goes through the ViewHolder to the single GiftClickListener set with
 * setClickListener, which receives the tapped view and the model at the row's current adapter
 * position.
 */
package com.obroria.jelly.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obroria.jelly.R;
import com.obroria.jelly.model.GiftModel;
import com.obroria.jelly.utils.Const;

import java.util.List;

public class GiftsAdapter extends RecyclerView.Adapter<GiftsAdapter.ViewHolder> {

    /**
     * Held by reference and not copied, so getItemCount, binding and clicks all read the caller's
     * list directly; after changing it the caller must notify the adapter.
     */
    private List<GiftModel> giftsList ;
    private Context context;
    private GiftClickListener mClickListener;

    public GiftsAdapter(Context context, List<GiftModel> giftsList) {
        this.context = context;
        this.giftsList = giftsList;
    }

    @Override
    public GiftsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_gift, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final GiftsAdapter.ViewHolder holder, final int position) {

        Glide.with(context)
                .load(String.format(Const.GIFTS_STATIC, giftsList.get(position).getSmall()))
                .into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return giftsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView ;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_gift);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() is NO_POSITION (-1) while the list is changing; such a tap is
            // ignored.
            if (mClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) mClickListener.giftClicked(view, giftsList.get(getAdapterPosition()));
        }
    }

    /**
     * Only one listener is kept: a later call replaces the earlier one, and until one is set taps
     * do nothing.
     */
    public void setClickListener(GiftClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface GiftClickListener {
        void giftClicked(View view, GiftModel giftModel);
    }

}
