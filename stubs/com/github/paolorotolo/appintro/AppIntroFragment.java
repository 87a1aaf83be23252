package com.github.paolorotolo.appintro;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the intro-slides library's slide: a title, an image and a description on a
 * coloured background.
 */
public class AppIntroFragment extends Fragment {
    private static final String TITLE = "title", TITLE_TYPEFACE = "titleTypeface", DESCRIPTION = "description",
            DESCRIPTION_TYPEFACE = "descriptionTypeface", IMAGE = "image", BACKGROUND = "background",
            TITLE_COLOR = "titleColor", DESCRIPTION_COLOR = "descriptionColor";

    public static AppIntroFragment newInstance(CharSequence title, String titleTypeface, CharSequence description,
                                               String descTypeface, int imageDrawable, int bgColor,
                                               int titleColor, int descColor) {
        Bundle args = new Bundle();
        args.putCharSequence(TITLE, title);
        args.putString(TITLE_TYPEFACE, titleTypeface);
        args.putCharSequence(DESCRIPTION, description);
        args.putString(DESCRIPTION_TYPEFACE, descTypeface);
        args.putInt(IMAGE, imageDrawable);
        args.putInt(BACKGROUND, bgColor);
        args.putInt(TITLE_COLOR, titleColor);
        args.putInt(DESCRIPTION_COLOR, descColor);
        AppIntroFragment slide = new AppIntroFragment();
        slide.setArguments(args);
        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Views are built in code here with fixed pixel sizes, while the library's slide inflates
        // its own layout resource.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(32, 32, 32, 32);
        layout.setBackgroundColor(args.getInt(BACKGROUND));
        layout.addView(text(args.getCharSequence(TITLE), args.getString(TITLE_TYPEFACE), args.getInt(TITLE_COLOR), 24));
        ImageView image = new ImageView(getContext());
        image.setImageResource(args.getInt(IMAGE));
        layout.addView(image, new LinearLayout.LayoutParams(192, 192));
        layout.addView(text(args.getCharSequence(DESCRIPTION), args.getString(DESCRIPTION_TYPEFACE), args.getInt(DESCRIPTION_COLOR), 16));
        return layout;
    }

    private TextView text(CharSequence value, String typeface, int color, int size) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        if (typeface != null) {
            view.setTypeface(Typeface.createFromAsset(getContext().getAssets(), typeface));
        }
        return view;
    }
}
