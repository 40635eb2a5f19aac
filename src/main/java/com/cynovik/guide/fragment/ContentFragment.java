/*
 * Builds a scrolling column for one tour location from the arguments set in newInstance: an
 * optional 4:3 image, a page counter, an optional large title and the subtitle text. Keeping the
 * values in the arguments bundle lets a recreated fragment show the same content.
 */
package com.cynovik.guide.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynovik.guide.util.Utils;

import java.util.Locale;

/**
 * One location page of a tour: image, title, text and its place among the tour's pages. The audio
 * is played by the hosting screen.
 */
public class ContentFragment extends Fragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_SUBTITLE = "subtitle";
    private static final String ARG_IMAGE_URL = "image_url";
    private static final String ARG_INDEX = "index";
    private static final String ARG_COUNT = "count";

    /**
     * @param imageRes not used: the only caller passes 0
     * @param audioUrl not used: the hosting screen plays the audio
     */
    public static ContentFragment newInstance(String title, String subtitle, int imageRes, String imageUrl,
                                              int index, String audioUrl, int count) {
        ContentFragment frag = new ContentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SUBTITLE, subtitle);
        args.putString(ARG_IMAGE_URL, imageUrl);
        args.putInt(ARG_INDEX, index);
        args.putInt(ARG_COUNT, count);
        frag.setArguments(args);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // requireArguments throws when the fragment was created without arguments, as newInstance
        // always sets them.
        Bundle args = requireArguments();
        int padding = Utils.getPixelFromDp(getResources(), 16);
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        if (args.getString(ARG_IMAGE_URL) != null) {
            SimpleDraweeView image = new SimpleDraweeView(requireContext());
            // Height follows from the full width at 4:3, e.g. 360 px wide gives 270 px high, since
            // WRAP_CONTENT alone gives the drawee view no size.
            image.setAspectRatio(4f / 3f);
            image.setImageURI(args.getString(ARG_IMAGE_URL));
            layout.addView(image, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        TextView page = new TextView(requireContext());
        // The index is zero-based, so index 2 of 5 shows "3/5"; Locale.US keeps the digits Western
        // in any device locale.
        page.setText(String.format(Locale.US, "%d/%d", args.getInt(ARG_INDEX) + 1, args.getInt(ARG_COUNT)));
        // No bottom padding, so the title sits right under the counter.
        page.setPadding(padding, padding, padding, 0);
        layout.addView(page);

        if (args.getString(ARG_TITLE) != null) {
            TextView title = new TextView(requireContext());
            TextViewCompat.setTextAppearance(title, android.R.style.TextAppearance_Large);
            title.setText(args.getString(ARG_TITLE));
            title.setPadding(padding, 0, padding, 0);
            layout.addView(title);
        }

        TextView subtitle = new TextView(requireContext());
        subtitle.setText(Utils.getTextOrHtml(args.getString(ARG_SUBTITLE)));
        subtitle.setPadding(padding, padding, padding, padding);
        layout.addView(subtitle);

        // The ScrollView takes this column as its single child, so long text scrolls.
        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.addView(layout);
        return scrollView;
    }
}
