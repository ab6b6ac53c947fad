/*
 * Walks the user through the permissions the app still lacks, as a pager holding only the missing
 * steps: overlay first, then usage access on Lollipop and later when that settings screen exists.
 * Swiping is turned off and tab touches are consumed, so the page changes from onRestart, which
 * rechecks the current page's permission when the user comes back and moves to the next page, or
 * to LauncherActivity after the last one. lastPageIndex is the page count minus one and drives
 * both the bullet dots and the step text.
 */
package com.galberia.applocker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galberia.applocker.pro.R;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {

    private TabLayout tabLayout;
    private CustomViewPager viewPager;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    String tag = IntroActivity.class.getName();

    /**
     * overlayPageIndex and usageAccessPageIndex stay -1 unless setupViewPager adds that page;
     * lastPageIndex ends as the number of pages minus one, so -1 means no page was added.
     */
    int accessibilityPageIndex = -1;
    int overlayPageIndex = -1;
    int usageAccessPageIndex = -1;
    int lastPageIndex = -1;
    IntroPagerAdapter pagerAdapter;
    TextView stepText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
        stepText = (TextView) findViewById(R.id.tv_step);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = (CustomViewPager) findViewById(R.id.pager);
        viewPager.setPagingEnabled(false);
        // This must run before setupWithViewPager and addBottomDots, since the tabs are built from
        // the adapter's titles and the dots and step text read lastPageIndex set here.
        setupViewPager(viewPager);
        viewPager.addOnPageChangeListener(pageChangeListener);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(this);
        disableTabTouch();
        addBottomDots(0);
        // With both pages added lastPageIndex is 1, so this shows step 1 of 2 using the localized
        // words.
        stepText.setText(getResources().getString(R.string.step) + " " + (viewPager.getCurrentItem() + 1) + " " + getResources().getString(R.string.of) + " " + (lastPageIndex + 1));
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {//Overriding these methods to handle event on tab selection
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    private void setupViewPager(ViewPager viewPager) {
        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        // The overlay page is checked first, so when needed it gets index 0 and the title "1";
        // titles are the index plus one.
        if (!PermissionUtils.canDrawOverlays(getApplicationContext())) {
            lastPageIndex++;
            pagerAdapter.addFragment(new OverlayPermissionFragment(), Integer.toString(lastPageIndex + 1));
            overlayPageIndex = lastPageIndex;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent usageAccessIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // Example: overlay already granted but usage access missing gives a single page, with
            // usageAccessPageIndex and lastPageIndex both 0.
            if (usageAccessIntent.resolveActivity(getPackageManager()) != null && !PermissionUtils.hasUsageAccess(getApplicationContext())) {
                lastPageIndex++;
                pagerAdapter.addFragment(new UsageAccessFragment(), Integer.toString(lastPageIndex + 1));
                usageAccessPageIndex = lastPageIndex;
                Log.d("TAG", "" + usageAccessPageIndex);
            }
        }
        viewPager.setAdapter(pagerAdapter);

        // No page means nothing is missing, so the intro is skipped; onCreate still goes on
        // afterwards, and addBottomDots copes with zero pages.
        if (lastPageIndex < 0)
            goToLauncher();
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Fires on every page change, including the programmatic moves in onRestart, so the
            // dots and step text follow the current page.
            addBottomDots(position);
            stepText.setText(getResources().getString(R.string.step) + " " + (viewPager.getCurrentItem() + 1) + " " + getResources().getString(R.string.of) + " " + (lastPageIndex + 1));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };


    /**
     * Runs when the activity comes back after being stopped, such as on return from a settings
     * screen, and only then checks whether the current step can be passed.
     */
    @Override
    protected void onRestart() {
        Log.d(tag, "onRestart: ");
        super.onRestart();
        int delayMs = 0;
        Handler handler = new Handler();

        // On Android O and later, the overlay check is delayed by 3000 ms and a wait dialog shows
        // for that time. Otherwise the delay stays 0.
        if (viewPager.getCurrentItem() == overlayPageIndex && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            delayMs = 3000;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.wait))
                    .setMessage(getString(R.string.wait) + " 3 seconds")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);
            // Kept in a field so the check below and onDestroy can dismiss it.
            waitDialog = builder.show();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitDialog.dismiss();
                }
            }, 3000);
        }


        // Even with delayMs 0 the check runs on a later turn of the main thread's message loop,
        // not inline in onRestart.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Only the current page's permission is checked: if granted, the pager jumps
                // without animation to the next page, or goes to the launcher from the last page;
                // if not, the user stays on the same step.
                if (viewPager.getCurrentItem() == overlayPageIndex) {
                    if (PermissionUtils.canDrawOverlays(IntroActivity.this)) {
                        if (viewPager.getCurrentItem() < lastPageIndex)
                            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, false);
                        else
                            goToLauncher();
                        if (waitDialog != null)
                            waitDialog.dismiss();
                    }
                } else if (viewPager.getCurrentItem() == accessibilityPageIndex) {
                    if (PermissionUtils.isAccessibilityServiceEnabled(IntroActivity.this)) {
                        if (viewPager.getCurrentItem() < lastPageIndex)
                            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, false);
                        else
                            goToLauncher();
                    }
                } else if (viewPager.getCurrentItem() == usageAccessPageIndex && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (PermissionUtils.hasUsageAccess(getApplicationContext())) {
                        if (viewPager.getCurrentItem() < lastPageIndex)
                            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, false);
                        else
                            goToLauncher();
                    } else
                        Log.d("usage", "onRestart: FALSE");
                }
            }
        }, delayMs);

    }

    /**
     * LauncherActivity checks settings and permissions again and routes on, while finish drops the
     * intro from the back stack.
     */
    void goToLauncher() {
        Intent mainIntent = new Intent(IntroActivity.this, LauncherActivity.class);
        startActivity(mainIntent);

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(tag, "onResume: ");
    }

    /**
     * The tab layout's first child holds one view per tab; each listener returns true and so
     * consumes every touch, and tapping a tab cannot change the page.
     */
    void disableTabTouch() {
        LinearLayout linearLayout = (LinearLayout) tabLayout.getChildAt(0);
        for (int i = 0; i < linearLayout.getChildCount(); i++)
            linearLayout.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
    }

    /**
     * Rebuilds the dots from scratch on each call: one bullet per page, the current one white and
     * the rest in the dark primary colour.
     */
    private void addBottomDots(int currentPage) {
        // lastPageIndex -1 gives an empty array, and the length check at the end then avoids
        // indexing into it.
        dots = new TextView[lastPageIndex + 1];

        Log.d("num", "addBottomDots: " + lastPageIndex);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            // The two-argument fromHtml exists only from Android N. "&#8226;" renders a bullet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dots[i].setText(Html.fromHtml("&#8226;",Html.FROM_HTML_MODE_LEGACY));
            } else {
                dots[i].setText(Html.fromHtml("&#8226;"));
            }

            dots[i].setTextSize(40);
            dots[i].setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));

            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0)
            dots[currentPage].setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorWhite, null));
    }

    /**
     * Keeps pages and titles in two parallel lists at the same index; setupViewPager adds every
     * page before the adapter is attached.
     */
    class IntroPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

    }

    /**
     * Set only on the overlay page on Android O and later, otherwise null; onDestroy dismisses it
     * so it does not outlive the activity.
     */
    AlertDialog waitDialog;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (waitDialog != null)
            waitDialog.dismiss();
    }
}
