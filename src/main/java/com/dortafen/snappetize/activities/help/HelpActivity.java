/*
 * Shows the help screen: a pager of four help pages with a row of indicator circles, links that
 * open the privacy policy and terms of use in a custom tab, and two icons shown only when a
 * Firebase user is signed in. The account icon opens a logout confirmation dialog, and the
 * notifications icon opens NotificationsActivity. The page change listener keeps the circles in
 * step with the current page. The dialog reports back through onPositivePressed and
 * onNegativePressed.
 */
package com.dortafen.snappetize.activities.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.dortafen.snappetize.NegativeCustomDialog;
import com.dortafen.snappetize.R;
import com.dortafen.snappetize.SnappetizeApp;
import com.dortafen.snappetize.adapters.help.HelpFragmentPagerAdapter;
import com.dortafen.snappetize.fragments.help.HelpFragment;
import com.dortafen.snappetize.utils.CustomChromeTabUtils;
import com.dortafen.snappetize.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends AppCompatActivity implements NegativeCustomDialog.NegativeCustomDialogCallbacks {
    /* UI Variables */
    private TextView textViewPrivacyPolicy;
    private TextView textViewTermsOfUse;
    /**
     * A new dialog is built on each onCreate. After a rotation it is replaced by the instance the
     * fragment manager restored, so the callbacks act on the dialog actually shown.
     */
    private NegativeCustomDialog mExitAppDialog;
    private ImageView imageViewAccount;
    private ImageView imageViewNotifications;
    /**
     * Indicator circles in pager order. List index n is the circle for page n.
     */
    private List<ImageView> imageViewCircleList;
    private TextView textViewBuildNumber;

    private HelpFragmentPagerAdapter helpFragmentPagerAdapter;
    private ViewPager viewPager;
    private CustomChromeTabUtils chromeTabUtils;

    /* Global Variables */
    private Context mContext;
    /**
     * The same manager holds the restored dialog and backs the pager adapter.
     */
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        /* Initialize variables */
        mContext = this;
        chromeTabUtils = new CustomChromeTabUtils(mContext);
        fragmentManager = getSupportFragmentManager();
        mExitAppDialog = NegativeCustomDialog.newInstance("Exit", "Are you sure you want to log-out", "No", "Yes");
        // After a rotation the dialog on screen is the one the fragment manager restored.
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof NegativeCustomDialog) {
                mExitAppDialog = (NegativeCustomDialog) fragment;
            }
        }
        UiUtils.setUpToolbar(mContext, "Help", R.drawable.ic_help, findViewById(R.id.layout_main));

        setUi();
        setUiListeners();
        setViewPager();
    }

    private void setUi() {
        /* Bind UI */
        textViewPrivacyPolicy = findViewById(R.id.textview_privacy_policy);
        textViewTermsOfUse = findViewById(R.id.textview_terms_of_use);
        imageViewAccount = findViewById(R.id.image_view_account);
        imageViewNotifications = findViewById(R.id.image_view_notification);
        imageViewCircleList = new ArrayList<>();
        textViewBuildNumber = findViewById(R.id.textview_build_number);

        textViewBuildNumber.setText("Build Code: " + 55 + " Version: " + "1.1.18");

        imageViewCircleList.add(findViewById(R.id.image_view_circle_one));
        imageViewCircleList.add(findViewById(R.id.image_view_circle_two));
        imageViewCircleList.add(findViewById(R.id.image_view_circle_three));
        imageViewCircleList.add(findViewById(R.id.image_view_circle_four));
        imageViewCircleList.add(findViewById(R.id.image_view_circle_five));

        // Checked once at creation. Signing in or out elsewhere only changes the icons after the
        // activity is recreated.
        if (FirebaseAuth.getInstance().getCurrentUser() != null)
        {
            imageViewNotifications.setVisibility(View.VISIBLE);
            imageViewAccount.setVisibility(View.VISIBLE);
        }
        else
        {
            imageViewAccount.setVisibility(View.GONE);
            imageViewNotifications.setVisibility(View.GONE);
        }
    }

    private void setUiListeners() {
        textViewPrivacyPolicy.setOnClickListener(v -> {
            chromeTabUtils.startCustomTab(CustomChromeTabUtils.PRIVACY_POLICY);
        });

        textViewTermsOfUse.setOnClickListener(v -> {
            chromeTabUtils.startCustomTab(CustomChromeTabUtils.TERMS_CONDITIONS_URL);
        });
        imageViewAccount.setOnClickListener(v -> {
            // The isAdded check stops a second tap from adding the same dialog fragment again
            // while it is already showing.
            if (mExitAppDialog != null && !mExitAppDialog.isAdded()) {
                mExitAppDialog.show(getSupportFragmentManager(), mExitAppDialog.getTag());
            }
        });

        imageViewNotifications.setOnClickListener(v -> {
            // The notification settings screen reads and writes the record of the signed-in user,
            // which is the only case where this icon is visible.
            startActivity(new Intent(mContext, NotificationsActivity.class));
        });
    }

    private void setViewPager() {
        viewPager = findViewById(R.id.viewpager);
        helpFragmentPagerAdapter = new HelpFragmentPagerAdapter(mContext, fragmentManager);

        helpFragmentPagerAdapter.addFragment(HelpFragment.newInstance("Crop Photos", "Lorem Ipsum Urgot Nos", R.drawable.img_steps_guides));
        helpFragmentPagerAdapter.addFragment(HelpFragment.newInstance("Choose Filter", "Lorem Ipsum Urgot Nos", R.drawable.img_steps_filter));
        helpFragmentPagerAdapter.addFragment(HelpFragment.newInstance("Add Stickers", "Lorem Ipsum Urgot Nos", R.drawable.img_steps_sticker));
        helpFragmentPagerAdapter.addFragment(HelpFragment.newInstance("Edit Contrast", "Lorem Ipsum Urgot Nos", R.drawable.img_steps_share));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Clearing every circle before filling one leaves exactly one selected. For
                // example, swiping from page 0 to page 1 resets all five circles and fills the
                // second.
                clearAllCircles();
                highlightCircle(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The pager starts on page 0, and onPageSelected is not called for that first page, so the
        // first circle is filled by hand.
        highlightCircle(0);

        viewPager.setAdapter(helpFragmentPagerAdapter);
    }

    private void clearAllCircles() {
        for (ImageView imageView : imageViewCircleList) {
            imageView.setImageResource(R.drawable.shape_help_circle);
        }
    }

    private void highlightCircle(int position) {
        // position indexes imageViewCircleList, so it must be below that list's size of five.
        imageViewCircleList.get(position).setImageResource(R.drawable.shape_help_circle_selected);
    }

    @Override
    public void onPositivePressed() {
        // Logs out only while the dialog is attached. A positive callback after the dialog has
        // gone does nothing.
        if (mExitAppDialog.isAdded()) {
            SnappetizeApp.getInstance().logout(mContext);
        }
    }

    /**
     * Choosing the negative button keeps the user signed in, and no other action is taken.
     */
    @Override
    public void onNegativePressed() {

    }
}
