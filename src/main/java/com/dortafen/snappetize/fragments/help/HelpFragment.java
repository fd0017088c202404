/*
 * Shows one help page whose title, text and image resource travel in the fragment's arguments:
 * newInstance packs them into a Bundle under the three ARG keys, and onCreateView reads them back
 * into the inflated layout.
 */
package com.dortafen.snappetize.fragments.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dortafen.snappetize.R;

/**
 * One page of the help guide: a title, a text and a picture.
 */
public class HelpFragment extends Fragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_TEXT = "text";
    private static final String ARG_IMAGE_RES = "image_res";

    public static HelpFragment newInstance(String title, String text, int imageRes) {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_TEXT, text);
        args.putInt(ARG_IMAGE_RES, imageRes);
        // Arguments set here are kept by the fragment manager, so the page's content survives the
        // fragment being recreated.
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        // Reads the Bundle that newInstance stored; the keys must match the ones used there.
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.textview_help_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.textview_help_text)).setText(args.getString(ARG_TEXT));
        ((ImageView) view.findViewById(R.id.image_view_help)).setImageResource(args.getInt(ARG_IMAGE_RES));
        return view;
    }
}
