/*
 * Shows one image page per profile in a pager. instantiateItem inflates the page layout and tags
 * the image's parent view with the page index. It loads the profile's medium-size image URL
 * through Glide, adds the page to the container and returns that page as the pager's key object.
 * isViewFromObject and destroyItem both rely on the returned page being that key.
 */
package com.obroria.jelly.swipe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.obroria.jelly.R;
import com.obroria.jelly.model.ProfileModel;

import java.util.List;

public class SwipeAdapter extends PagerAdapter {

    private Context mContext;
    private List<ProfileModel> profiles;

    public SwipeAdapter(Context context, List<ProfileModel> profilesList) {
        mContext = context;
        profiles = profilesList;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object returned by instantiateItem is the page view itself, so identity of view
        // and key is the whole test.
        return view.equals(object);
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(mContext)
                .inflate(R.layout.item_image_browse, container, false);

        ImageView imageSlide = view.findViewById(R.id.imageSlide);
        ((View)imageSlide.getParent()).setTag(position);

        // Each link of media, urls and medium must be non-null before loading; otherwise the image
        // keeps whatever the layout gives it.
        if (profiles.get(position).getMedia() != null && profiles.get(position).getMedia().getUrls() != null && profiles.get(position).getMedia().getUrls().getMedium() != null) {
            Glide.with(mContext)
                    .load(profiles.get(position).getMedia().getUrls().getMedium())
                    .into(imageSlide);
        }

        // The page is added here and removed again in destroyItem with the same object returned
        // below.
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
