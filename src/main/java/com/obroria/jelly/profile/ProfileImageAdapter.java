/*
 * Supplies pages for a ViewPager, one for each media item. Each page is inflated from a layout
 * that must contain an imageSlide ImageView. Glide fills that view with the item's large URL,
 * showing a light gray placeholder first and then the thumbnail URL. The inflated layout is both
 * the page view and the key object returned to the pager, so isViewFromObject compares the two by
 * equality and destroyItem removes that same view. The list is kept as passed, not copied, so the
 * page count follows the caller's list.
 */
package com.obroria.jelly.profile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.obroria.jelly.R;
import com.obroria.jelly.model.MediaModel;

import java.util.List;

public class ProfileImageAdapter extends PagerAdapter {

    private List<MediaModel> mImages;
    private Context mContext;
    private int itemLayout;

    /**
     * Uses the default item_image_slide layout for every page.
     */
    public ProfileImageAdapter(Context context, List<MediaModel> imagesList){
        mContext = context;
        mImages = imagesList;
        itemLayout =  R.layout.item_image_slide;
    }

    /**
     * A layout passed here must also contain a view with id imageSlide, because instantiateItem
     * looks it up and uses it without a null check.
     */
    public ProfileImageAdapter(Context context, List<MediaModel> imagesList, int layout){
        mContext = context;
        mImages = imagesList;
        itemLayout = layout;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewGroup layout = (ViewGroup)inflater.inflate(itemLayout, container, false);

        final ImageView imageView = layout.findViewById(R.id.imageSlide);

        //get the parent who holds current item and the position
        View parent = (View) imageView.getParent();
        // Stores the page position as an Integer tag on the image's parent, so a click handler can
        // read back which page was touched from the parent of the image.
        parent.setTag(position);

        //load the item image
        Glide.with(mContext)
                .load(mImages.get(position).getUrls().getLarge())
                .diskCacheStrategy(DiskCacheStrategy.NONE) // no disk cache
                .skipMemoryCache(true) // no memory cache
                .placeholder(new ColorDrawable(Color.LTGRAY))
                .thumbnail(Glide.with(mContext).load(mImages.get(position).getUrls().getThumb())) // load the small thumbnail before the big one
                .centerCrop()
                .into(new SimpleTarget<Drawable>() { // use a target to get the callbacks to paint
                    // Painting happens by hand in these callbacks: first the placeholder, then
                    // each resource Glide delivers, which can be the thumbnail before the large
                    // image.
                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) { // set image before loading
                        imageView.setImageDrawable(placeholder);
                    }

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        imageView.setImageDrawable(resource);
                    }
                });
        // The page has to be attached to the container before it is returned, because the pager
        // only receives the key object.
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // This comparison holds because instantiateItem returns the inflated layout itself as the
        // key.
        return view.equals(object);
    }
}
