/*
 * Shows a first-run introduction as a five-page ViewPager with previous and next arrows, a page
 * indicator and a close text. createItems builds the page data and TopPagerAdapter inflates each
 * page from it. A page-change listener keeps the indicator and the arrow images in step with the
 * selected page. Tapping the close text, or the image on the last page, starts EULAActivity and
 * finishes this one. onStart calls connectAndReport and onStop calls registerSessionListener, both
 * inherited from PairingActivity.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.TopViewPagerIndicator;
import com.zennolor.avc.diga.moj.R;


import java.util.ArrayList;
import java.util.List;

public class MOJTopActivity extends PairingActivity implements View.OnClickListener {

    /**
     * Holds this activity so that the inner adapter can pass it to getImage.
     */
    private Activity activity;
    private TopViewPagerIndicator indicator;
    private ImageView nextButton;
    /**
     * Page data. Its size sets both the adapter's count and the indicator's dot count.
     */
    private List<TopPageItem> items;
    private ViewPager pager;
    private ImageView previewButton;
    private TextView closeText;
    private ConstraintLayout topLayout;

    public MOJTopActivity() {
        this.activity = this;
    }

    /**
     * Finishing removes the introduction from the back stack, so Back from the EULA does not
     * return here.
     */
    private void openEula() {
        startActivity(new Intent(this, EULAActivity.class));
        finish();
    }

    /**
     * Each item holds a top string id, an image and a bottom string id. The fifth item has no top
     * text, so the adapter must not call getTopText().intValue() at position 4, because unboxing
     * the null would throw.
     */
    public List<TopPageItem> createItems(Context context) {
        List<TopPageItem> items = new ArrayList<>();
        items.add(new TopPageItem(Integer.valueOf(R.string.first_top_view_top), Integer.valueOf(R.drawable.img_firsttop), Integer.valueOf(R.string.first_top_view_bottom)));
        items.add(new TopPageItem(Integer.valueOf(R.string.second_top_view_top), Integer.valueOf(R.drawable.img_secondtop), Integer.valueOf(R.string.second_top_view_bottom)));
        items.add(new TopPageItem(Integer.valueOf(R.string.third_top_view_top), Integer.valueOf(R.drawable.img_thirdtop), Integer.valueOf(R.string.third_top_view_bottom)));
        items.add(new TopPageItem(Integer.valueOf(R.string.fourth_top_view_top), Integer.valueOf(R.drawable.img_fourthtop), Integer.valueOf(R.string.fourth_top_view_bottom)));
        items.add(new TopPageItem(null, Integer.valueOf(R.drawable.img_welcome_media_access), Integer.valueOf(R.string.fifth_top_view_bottom)));
        return items;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_text:
                openEula();
                return;

            case R.id.next_pager:
                // ViewPager clamps an out-of-range index. Next on the last page and previous on
                // the first therefore change nothing, even though the arrows are only restyled and
                // not disabled.
                this.pager.setCurrentItem(this.pager.getCurrentItem()+ 1);
                return;

            case R.id.preview_pager:
                this.pager.setCurrentItem(this.pager.getCurrentItem()-1);
                return;

            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(1);
        setContentView(R.layout.activity_mojtop);
        if (((MOJApplication) getApplication()).isTablet()) {
            setRequestedOrientation(2);
        } else {
            setRequestedOrientation(1);
        }
        this.previewButton = (ImageView) findViewById(R.id.preview_pager);
        this.previewButton.setOnClickListener(this);
        this.nextButton = (ImageView) findViewById(R.id.next_pager);
        this.nextButton.setOnClickListener(this);
        this.closeText = (TextView) findViewById(R.id.close_text);
        this.closeText.setOnClickListener(this);
        // The items must exist before the adapter is built, because the adapter keeps this list
        // and reads its size and entries.
        this.items = createItems(this);
        TopPagerAdapter adapter = new TopPagerAdapter(this, this.items);
        this.pager = new ViewPager(this);
        this.pager = (ViewPager) findViewById(R.id.pager);
        this.pager.setAdapter(adapter);
        // This listener fires only on page changes, so the arrow images keep their layout defaults
        // until the first change.
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // indicator is read when a page is selected, and by then onCreate has already
                // assigned it below.
                indicator.setCurrentPosition(position);
                // The first page has no previous page and the last one (index 4) no next page
                if (position == 0) {
                    previewButton.setImageResource(R.drawable.btn_back_disable);
                    nextButton.setImageResource(R.drawable.btn_next_enable);
                } else if (position == 4) {
                    previewButton.setImageResource(R.drawable.btn_back_enable);
                    nextButton.setImageResource(R.drawable.btn_next_disable);
                } else {
                    previewButton.setImageResource(R.drawable.btn_back_enable);
                    nextButton.setImageResource(R.drawable.btn_next_enable);
                }
            }
        });
        this.indicator = (TopViewPagerIndicator) findViewById(R.id.indicator);
        // The dot count comes from the adapter. The listener and the adapter both test for the
        // last page with the literal index 4, which matches the five items that createItems
        // returns.
        this.indicator.setCount(adapter.getCount());

        this.previewButton = (ImageView) findViewById(R.id.preview_pager);
        this.previewButton.setOnClickListener(this);

        this.nextButton = (ImageView) findViewById(R.id.next_pager);
        this.nextButton.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        connectAndReport(null);
    }

    @Override
    public void onStop() {
        registerSessionListener();
        super.onStop();
    }

    /**
     * Builds one page view per item on demand. Its view fields, and the activity's topLayout,
     * always refer to the most recently instantiated page only.
     */
    public class TopPagerAdapter extends PagerAdapter {
        LayoutInflater inflater = null;
        private TextView stringTop;
        private TextView welcomeText;
        private TextView stringBottom;
        private ImageView imageWelcome;
        private List<TopPageItem> items;

        public TopPagerAdapter(Context context, List<TopPageItem> items) {
            // The string is the LAYOUT_INFLATER_SERVICE name.
            this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
            this.items = items;
        }

        @Override
        public void destroyItem(ViewGroup pager, int position, Object view) {
            // Detaches the page view from the pager. Of the cached references, only the image
            // reference is cleared.
            imageWelcome = null;
            pager.removeView((View) view);

        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup pager, int position) {

            // Inflated without a parent and added to the pager below. The same view is returned as
            // the page key and later matched in isViewFromObject.
            View view = (ConstraintLayout) this.inflater.inflate(R.layout.top_view, null);
            topLayout = view.findViewById(R.id.top_view_framelayout);

            this.welcomeText = view.findViewById(R.id.welcome_text_top);
            this.welcomeText.setText(R.string.welcome_text_top);

            this.stringTop = view.findViewById(R.id.string_top);

            this.stringBottom = view.findViewById(R.id.string_bottom);
            // getBottomText is unboxed with intValue, so every item needs a bottom text id.
            this.stringBottom.setText(this.items.get(position).getBottomText().intValue());

            this.imageWelcome = (ImageView) view.findViewById(R.id.image_welcome);
            imageWelcome.setImageBitmap(this.items.get(position).getImage(activity));

            if(position != 4) {
                this.stringTop.setText(this.items.get(position).getTopText().intValue());
            }else {
                // The last page's item has no top text id, so the text is cleared instead.
                this.stringTop.setText(null);

                // Only here is the image a button, so only here its word shows.
                view.findViewById(R.id.image_welcome_label).setVisibility(View.VISIBLE);
                // On the last page, tapping the image leads on to the EULA
                imageWelcome.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openEula();
                    }
                });
            }

            // The page has to be in the container before it is returned, because the view itself
            // serves as the key object.
            pager.addView(view);

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their own view, so a view matches only the object it was returned
            // as.
            if (view == ((ConstraintLayout) object)) {
                return true;
            }
            return false;
        }

    }
}
