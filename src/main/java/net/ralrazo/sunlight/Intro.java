/*
 * Runs a paged intro whose images come from drawables named by page number. The launching intent's
 * extras pick a mode, and the mode sets the toolbar text and the page range: pages 1 to 6 by
 * default or from the overflow menu, 7 to 9 for shake, and 10 to 12 for touch. The Next button and
 * the back key move intropage up or down and swap in a new IntroFragment. That fragment reads the
 * activity's current intropage to choose its image, so intropage must be updated before each
 * transaction is committed.
 */
package net.ralrazo.sunlight;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class Intro extends ActionBarActivity {

    /**
     * These flags stay false unless the matching extra is present; the launch modes below are
     * tested in order, so overflow wins if more than one is set.
     */
    boolean fromOverflow = false;
    boolean fromShake = false;
    boolean fromTouch = false;
    /**
     * This is the page being shown. IntroFragment reads it when its view is created, and it runs
     * from firstpage up to pagecount.
     */
    Integer intropage = 1;

    Integer firstpage = 1;
    Integer pagecount = 6;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Typeface NORMAL_TYPEFACE = Typeface.createFromAsset(
                getAssets(), "fonts/Exo-Light.ttf");
        final Typeface BOLD_TYPEFACE = Typeface.createFromAsset(
                getAssets(), "fonts/Exo-SemiBold.ttf");

        setContentView(R.layout.intro_activity);

        // When the intent has no extras this is null, so each getBoolean below throws a
        // NullPointerException; it is caught and the flag keeps its false default.
        Bundle extras = getIntent().getExtras();

        try {
            fromOverflow = extras.getBoolean("from_overflow");
        } catch(NullPointerException e) {

        }

        try {
            fromShake = extras.getBoolean("from_shake");
        } catch(NullPointerException e) {

        }

        try {
            fromTouch = extras.getBoolean("from_touch");
        } catch(NullPointerException e) {

        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.myToolbar);
        final TextView skip = (TextView) findViewById(R.id.skip);

        Toolbar.LayoutParams layoutParams =  new Toolbar.LayoutParams
                (Toolbar.LayoutParams.WRAP_CONTENT,
                        Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        // Only a plain launch with no flags shows the welcome text; every other mode hides the
        // welcome image.
        if (!fromOverflow && !fromShake && !fromTouch) {
            final TextView welcomeText = (TextView) findViewById(R.id.welcome);
            welcomeText.setTypeface(BOLD_TYPEFACE);
            welcomeText.setText("");
        } else {
            final ImageView welcome = (ImageView) findViewById(R.id.imageView);
            welcome.setVisibility(View.GONE);
        }

        skip.setLayoutParams(layoutParams);

        skip.setTypeface(NORMAL_TYPEFACE);

        final TextView next = (TextView) findViewById(R.id.next);
        next.setTypeface(BOLD_TYPEFACE);

        setSupportActionBar(toolbar);

        if (fromOverflow) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setSubtitle("Help");
            skip.setText("");
        } else if (fromShake) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setSubtitle("Shake for Wind");
            skip.setText("");

            // Shake mode starts at page 7 and ends at page 9, so Next counts 7, 8, 9.
            intropage = 7;
            pagecount = 9;
        } else if (fromTouch) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setSubtitle("Touch for Wind");
            skip.setText("");

            intropage = 10;
            pagecount = 12;
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setTitle("");
            getSupportActionBar().setSubtitle("");

            // The value is converted from dp to pixels and rounded to the nearest pixel. For
            // example, at density 2.0, 32 × 2.0 + 0.5 = 64.5, which truncates to 64 px.
            int padding_in_dp = 32;
            final float scale = getResources().getDisplayMetrics().density;
            int padding_in_px = (int) (padding_in_dp * scale + 0.5f);

            toolbar.setPadding(padding_in_px, 0, 0, 0);
        }

        // This records where the current mode starts, so the back key can finish the activity on
        // that page.
        firstpage = intropage;


        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page, Next closes the intro. Otherwise the page is incremented, and
                // reaching pagecount relabels the button "start". In default mode, tapping on page
                // 5 goes to page 6 and shows "start"; the next tap finishes.
                if (intropage == pagecount) {
                    finish();
                } else {
                    intropage++;
                    if (intropage >= pagecount) {
                        next.setText("start");
                    }

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.enter,
                            R.anim.exit,
                            R.anim.pop_enter,
                            R.anim.pop_exit);

                    // Create new fragment and transaction
                    IntroFragment newFragment = new IntroFragment();


                    ft.replace(R.id.content_wrapper, newFragment);
                    ft.addToBackStack(null);

// Commit the transaction
                    ft.commit();
                }

            }
        });

        // The first fragment shows firstpage. It is not added to the back stack.
        final IntroFragment firstFragment = new IntroFragment();
        getFragmentManager().beginTransaction().replace(R.id.content_wrapper, firstFragment).commit();

    }

    @Override
    public void onBackPressed() {
        // Back on the mode's first page closes the activity. On any later page it steps back one
        // page, using the reversed animations.
        if (intropage == firstpage) {
            finish();
        } else {
            intropage--;

            // After a decrement the page is always below pagecount, so the label returns to
            // "next".
            if (intropage < pagecount) {
                TextView next = (TextView) findViewById(R.id.next);
                next.setText("next");
            }

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.pop_enter,
                    R.anim.pop_exit,
                    R.anim.enter,
                    R.anim.exit);

            // Create new fragment and transaction
            IntroFragment newFragment = new IntroFragment();

            ft.replace(R.id.content_wrapper, newFragment);
            ft.addToBackStack(null);

// Commit the transaction
            ft.commit();
        }
    }

    public static class IntroFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.intro_fragment, container, false);

            // Pages outside 1 to pagecount keep the layout's default image.
            if (((Intro)getActivity()).intropage > 0 && ((Intro)getActivity()).intropage <= ((Intro)getActivity()).pagecount) {
                // The image resource is looked up by name at runtime. For example, page 8 gives
                // "drawable/intro_8".
                String imagePath = "drawable/intro_"+((Intro)getActivity()).intropage.toString();
                Resources res = getResources();
                int imageID = res.getIdentifier(imagePath , "drawable", getActivity().getPackageName());
                ImageView image = (ImageView)rootView.findViewById(R.id.introImage);
                image.setImageResource(imageID);
            }

            return rootView;
        }
    }
}
