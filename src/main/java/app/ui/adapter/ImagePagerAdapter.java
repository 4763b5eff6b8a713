/*
 * Supplies a ViewPager with one page per drawable resource id. Each page is a Fresco view created
 * on demand and removed when the pager drops it.
 */
package app.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;

public final class ImagePagerAdapter extends androidx.viewpager.widget.PagerAdapter {
    private final Integer[] imageResIds;

    public ImagePagerAdapter(Integer[] imageResIds) {
        super();

        this.imageResIds = imageResIds;
    }

    @Override
    public int getCount() {
        return imageResIds.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SimpleDraweeView view = new SimpleDraweeView(container.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Margins are in pixels and leave a 32-pixel border around each image; FIT_CENTER below
        // scales the whole image inside that border without cropping.
        params.setMargins(32, 32, 32, 32);
        view.setLayoutParams(params);
        int resId = this.imageResIds[position];
        GenericDraweeHierarchy hierarchy = view.getHierarchy();
        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        view.setActualImageResource(resId);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * The page key returned by instantiateItem is the view itself, so the pager matches pages by
     * identity, and destroyItem can cast the key back to a View.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
