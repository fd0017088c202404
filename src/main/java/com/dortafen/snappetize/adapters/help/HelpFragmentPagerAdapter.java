/*
 * Supplies HelpFragment pages to a pager, in the order they were passed to addFragment; getItem
 * returns the fragment at that index and getCount the list size. addFragment makes no notify call,
 * so pages should be added before the adapter is attached. Saved state keeps the base bundle but
 * drops the per-page fragment states.
 */
package com.dortafen.snappetize.adapters.help;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dortafen.snappetize.fragments.help.HelpFragment;

import java.util.ArrayList;
import java.util.List;

public class HelpFragmentPagerAdapter extends FragmentStatePagerAdapter  {

    /**
     * Public and mutable, so callers can change the pages directly, again without notifying the
     * pager.
     */
    public List<HelpFragment> helpFragmentList;
    private List<String> tabs;
    private Context mContext;

    public HelpFragmentPagerAdapter(Context context, FragmentManager supportFragmentManager) {
        super(supportFragmentManager);
        this.mContext = context;
        helpFragmentList = new ArrayList<>();
        tabs = new ArrayList<>();
    }

    public HelpFragmentPagerAdapter(FragmentManager supportFragmentManager) {
        super(supportFragmentManager);
        helpFragmentList = new ArrayList<>();
        tabs = new ArrayList<>();
    }

    @Override
    public Fragment getItem(int position) {
        return helpFragmentList.get(position);
    }

    public int getCount() {
        return helpFragmentList.size();
    }

    @Override
    public Parcelable saveState() {
        // The base class may return null when it has nothing to save, hence the check before the
        // bundle is touched.
        Bundle bundle = (Bundle) super.saveState();
        if (bundle != null) {
            bundle.putParcelableArray("states", null); // Never maintain any states from the base class, just null it out
        }
        return bundle;
    }

    public void addFragment(HelpFragment fragment) {
        helpFragmentList.add(fragment);
    }
}
