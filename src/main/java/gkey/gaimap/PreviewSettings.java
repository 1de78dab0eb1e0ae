/*
 * Runs the three-slide introduction. onCreate wires the pager, buttons and dot row, and the inner
 * adapter inflates one page per entry of slideLayouts. The page-change listener keeps currentPage,
 * the dots and the button labels in step with the visible slide. Pressing Next on the last slide
 * marks the introduction as shown in the shared settings, saves them and restarts LoadingClass,
 * which then routes past this screen. Most steps catch any exception and only log it.
 */
package gkey.gaimap;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class PreviewSettings extends AppCompatActivity
        implements View.OnClickListener {

    private ViewPager viewPager;
    private SlidePagerAdapter pagerAdapter;
    private LinearLayout dotsLayout;
    private int[] slideLayouts;
    private TextView[] dotViews;

    private Button backButton, nextButton;
    private int currentPage;
    private String TAG = "PreviewSettings";

    //Install layout bottom dots
    private void addBottomDots(int position) {
        try{


        // The indicator is rebuilt from scratch on every call: one bullet per slide, all inactive,
        // then the one at position is made active. For example, with 3 slides and position 2,
        // three dots are drawn and the third is dark.
        dotViews = new TextView[slideLayouts.length];

        int activeColor = getResources().getColor(R.color.dot_dark);
        int inactiveColor = getResources().getColor(R.color.dot_light);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dotViews.length; i++) {
            dotViews[i] = new TextView(this);
            dotViews[i].setText(Html.fromHtml("&#8226;"));
            dotViews[i].setTextSize(35);
            dotViews[i].setTextColor(inactiveColor);
            dotsLayout.addView(dotViews[i]);
        }

        // The guard skips colouring when there are no slides. A position outside 0 to length-1
        // throws, and the exception is only logged.
        if (dotViews.length > 0)
            dotViews[position].setTextColor(activeColor);
        }catch (Exception e){
            Log.e(TAG,"addBottomDots: "+e.toString());
        }
    }


    /**
     * Returns the pager's current page plus the offset, or 0 if there is no pager. Back passes 0
     * and Next passes 1, so on page 1 Next yields 2.
     */
    private int getPagePosition(int plus){
        if(viewPager != null)
            return viewPager.getCurrentItem()+plus;
        return 0;
    }

    /**
     * Looks the text views up through the activity, so only views of pages the pager has already
     * attached are found. A missing view throws, and the exception is logged. After that, Back
     * shows on every page but the first, and Next reads start only on the last page.
     */
    private void updateSlideContent(int position){
        try {
            if (position == 0) {
                ((TextView) findViewById(R.id.title_slide1)).setText(getString(R.string.slide_1_title));
                ((TextView) findViewById(R.id.txt_slide1)).setText(getString(R.string.slide_1_desc));
            } else if (position == 1) {
                ((TextView) findViewById(R.id.title_slide2)).setText(getString(R.string.slide_2_title));
                ((TextView) findViewById(R.id.txt_slide2)).setText(getString(R.string.slide_2_desc));
            } else if (position == 2) {
                ((TextView) findViewById(R.id.title_slide4)).setText(getString(R.string.slide_4_title));
                ((TextView) findViewById(R.id.txt_slide4)).setText(getString(R.string.slide_4_desc));
            }

            if (position != 0)
                backButton.setVisibility(View.VISIBLE);
            else {
                nextButton.setText(getString(R.string.start));
                backButton.setVisibility(View.GONE);
            }

            if (position == slideLayouts.length - 1) {
                nextButton.setText(getString(R.string.start));
            } else {
                nextButton.setText(getString(R.string.next));
                backButton.setText(getString(R.string.btn_back));
            }
        }catch (Exception e){
            Log.e(TAG, "rebuild_lays: "+e.toString());
        }
    }

    //  Scrolling action
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public void onPageSelected(int position) {
            try {
            currentPage = position;
            addBottomDots(position);

            updateSlideContent(position);
            }catch (Exception e){
                Log.e(TAG,"onPageSelected: "+e.toString());
            }

        }
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    public void onBackPressed() {
        // Back on the introduction closes the app.
        Application.closeApp(this);
    }

    @Override
    public void onClick(View v) {
       try {
           switch (v.getId()) {
               case R.id.btn_back:
                   // On the first page Back does nothing. Otherwise it moves one page back.
                   int page = getPagePosition(0);
                   if (page != 0) {
                       viewPager.setCurrentItem(page - 1);
                   }

                   break;
               case R.id.btn_next:
                   // Next asks for the following page. Once that passes the last index (on page 2
                   // of 3 it gives 3), the introduction ends through launchHomeScreen.
                   page = getPagePosition(1);
                   if (page < slideLayouts.length)
                       viewPager.setCurrentItem(page);
                   else {
                       launchHomeScreen();
                   }
                   break;
           }
       }catch (Exception e){Log.e(TAG,"onClick: "+e.toString());}
    }


    @Override
    public void onResume(){
        super.onResume();
        try{
            if(getSupportActionBar() != null)
                getSupportActionBar().hide();

        // The fullscreen flag is set again on every resume, so it is restored after returning from
        // another screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }catch (Exception e){Log.e(TAG,"onResume: "+e.toString());}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            // These flags let content draw behind the status bar, which setFullScreenFlags then
            // makes transparent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }


            setContentView(R.layout.activity_welcome);
            viewPager = findViewById(R.id.view_pager);
            dotsLayout = findViewById(R.id.layoutDots);
            backButton = findViewById(R.id.btn_back);
            nextButton = findViewById(R.id.btn_next);

            backButton.setOnClickListener(this);
            nextButton.setOnClickListener(this);

            // The pager does not report its first page through onPageSelected, so the first-slide
            // state (Back hidden) has to be set here.
            backButton.setVisibility(View.GONE);

            // layouts of all welcome slides
            slideLayouts = new int[]{
                    R.layout.welcome_slide1,
                    R.layout.welcome_slide2,
                    R.layout.welcome_slide3
            };

            // slideLayouts must already be assigned here, because the number of dots comes from
            // its length.
            addBottomDots(0);

            setFullScreenFlags();
            pagerAdapter = new SlidePagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(pageChangeListener);
        }catch (Exception e){
            Log.e(TAG,"onCreate: "+e.toString());
        }
    }

    private void launchHomeScreen() {
       try {
           // The flag is saved before LoadingClass restarts, so the router sees the introduction
           // as done and does not send the user back here.
           Application.settings.setIntroductionShown(true);
           Application.settings.save(this);

           startActivity(new Intent(PreviewSettings.this, LoadingClass.class));
           finish();
       }catch (Exception e){
           Log.e(TAG,"launchHomeScreen: "+e.toString());
       }
    }

    /**
     * Makes the status bar transparent. This only runs on Lollipop and later, where
     * setStatusBarColor exists.
     */
    private void setFullScreenFlags() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window w = getWindow();
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.setStatusBarColor(Color.TRANSPARENT);
            }
        }catch (Exception e){Log.e(TAG,"changeStatusBarColor: "+e.toString());}
    }

    //  Adapter for ViewPager
    private class SlidePagerAdapter extends PagerAdapter {

        /**
         * The inflater is fetched again on every instantiateItem call and kept here.
         */
        private LayoutInflater inflater;

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the inflated view itself, so comparing by identity matches
            // a view to its page.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            try {
                 inflater = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                // The slide is inflated with attachToRoot false and added by hand, so the same
                // view can be returned as the page key. If anything fails, the method returns
                // null.
                view = inflater.inflate(slideLayouts[position], container, false);

                container.addView(view);
            }catch (Exception e){
                Log.e(TAG,"instantiateItem: "+e.toString());
            }
            return view;
        }

        @Override
        public int getCount() {
            // The count is 0 until slideLayouts is assigned in onCreate.
            return (slideLayouts != null)?slideLayouts.length:0;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
          try {
              // Removes exactly the view that instantiateItem added for this page.
              container.removeView((View) object);
          }catch (Exception e){
              Log.e(TAG,"destroyItem: "+e.toString());
          }
        }
    }
}
