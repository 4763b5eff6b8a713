/*
 * Walks the user through three instruction images in a pager, with a dot indicator and a button
 * that reads next until the last page, where it reads finish. Pressing finish records in the app
 * preferences that the tutorial was shown. An intent extra can mark the tutorial as required. When
 * it is, Up navigation is hidden and back only shows a toast, so finishing the pages is the only
 * way out. Views come from an id-to-view cache that is filled on first use.
 */
package com.privera.khmereradio.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.jsmedia.android.eradio.privera.R;
import com.rd.PageIndicatorView;
import com.rd.animation.type.AnimationType;
import com.privera.khmereradio.app.AppPrefs;

import app.radio.core.ViewIds;
import app.ui.adapter.ImagePagerAdapter;

import java.util.HashMap;

public final class InstructionActivity extends BaseActivity {

    private boolean isRequired;
    private ImagePagerAdapter pagerAdapter;
    private HashMap viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_instruction);

        // Defaults to false, so without the extra the tutorial can be left with back or Up.
        isRequired = getIntent().getBooleanExtra("__item", false);

        setSupportActionBar((Toolbar) findCachedView(ViewIds.toolbar));

        if (!isRequired) {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        Integer[] imageResIds = new Integer[]{
                R.drawable.img_instruction_1,
                R.drawable.img_instruction_2,
                R.drawable.img_instruction_3
        };
        // The indicator count follows the array length, so adding an image only needs a new entry
        // in the array above.
        PageIndicatorView pageIndicatorView = (PageIndicatorView) findCachedView(ViewIds.pageIndicatorView);
        pageIndicatorView.setAnimationType(AnimationType.DROP);
        pageIndicatorView.setCount(imageResIds.length);
        pageIndicatorView.setSelection(0);

        pagerAdapter = new ImagePagerAdapter(imageResIds);
        ViewPager viewPager = (ViewPager) findCachedView(ViewIds.viewPager);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            // Keeps the indicator on the given position. Positions below getCount() - 1 label the button
            // next; the rest label it finish.
            @Override
            public void onPageSelected(int position) {
                PageIndicatorView pageIndicatorView = (PageIndicatorView) findCachedView(ViewIds.pageIndicatorView);
                pageIndicatorView.setSelection(position);

                int textButton = position < pagerAdapter.getCount() - 1 ? R.string.next : R.string.finish;
                TextView btnNext = (TextView) findCachedView(ViewIds.btnNext);
                btnNext.setText(getText(textButton));
            }
        });
    }


    /**
     * Moves forward one page, with animation, until the last page. There (position 2 of 3), it
     * marks the tutorial as shown and closes the screen. Only this path sets the flag; leaving
     * with back or Up does not.
     */
    public final void onNextClick(View view) {
        ViewPager viewPager = (ViewPager) findCachedView(ViewIds.viewPager);
        int currentPosition = viewPager.getCurrentItem();
        if (currentPosition < pagerAdapter.getCount() - 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        } else {
            AppPrefs pref = getAppHelper();
            pref.setTutorialShown(true);
            finish();
        }
    }

    /**
     * A null lookup is stored but reads as a miss, so that id is searched again on the next call.
     */
    public View findCachedView(int i) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(i);
        if (view == null) {
            view = findViewById(i);
            viewCache.put(i, view);
        }
        return view;
    }

    @Override
    public void onBackPressed() {
        if (!isRequired) {
            super.onBackPressed();
        } else {
            showToastRes(R.string.msg_finish_instruction);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen directly; it is only shown when the tutorial is not required.
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
