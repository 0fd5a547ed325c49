/*
 * Restyles a framework SearchView by finding its internal child views through "android:id/..."
 * names resolved at runtime, then setting icons, hint, font and colours. Each setter stores its
 * argument in a field, and when given a non-null view it refreshes mResources from that view's
 * context before any lookup, because getIdentifier reads that field. A resource id of 0 means
 * leave unchanged, and for the search icon -1 means hide it instead. The hint text resource is
 * read only when setSearchIconResource runs with the icon inside, so setHintTextResource has to be
 * called first.
 */
package com.ixretec.android.utils;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

public class SearchViewFormatter {
    protected int mSearchIconResource = 0;
    protected boolean mSearchIconInside = false;
    protected boolean mSearchIconOutside = false;
    protected int mSearchVoiceIconResource = 0;
    protected int mSearchTextColorResource = 0;
    protected int mSearchHintColorResource = 0;
    protected String mSearchHintText = "";
    protected int mSearchHintTextResource = 0;
    protected String mFontFileName = null;

    /**
     * Null until some setter receives a non-null view; getIdentifier dereferences it.
     */
    protected Resources mResources;

    public void setSearchIconResource(SearchView searchView, int searchIconResource, boolean inside, boolean outside) {
        mSearchIconResource = searchIconResource;
        mSearchIconInside = inside;
        mSearchIconOutside = outside;
        if (searchView != null) {
            mResources = searchView.getContext().getResources();
            int id = getIdentifier("search_src_text");
            TextView searchText = (TextView) searchView.findViewById(id);

            if (mSearchIconResource != 0) {
                ImageView v = (ImageView) searchView.findViewById(getIdentifier("search_mag_icon"));
                if (mSearchIconInside) {
                    // The hint resource is read at this moment, so a resource set afterwards has
                    // no effect until this method runs again.
                    if (mSearchHintTextResource != 0) {
                        mSearchHintText = mResources.getString(mSearchHintTextResource);
                    }

                    // The leading space is the placeholder that the icon span covers at index 0,
                    // which puts the icon before the hint text.
                    SpannableStringBuilder ssb = new SpannableStringBuilder(" ");
                    ssb.append(mSearchHintText);

                    if (mSearchIconResource != -1) {
                        Drawable searchIcon = mResources.getDrawable(mSearchIconResource, null);
                        // The icon is a square 1.3 times the text size, e.g. 20px text gives a
                        // 26px icon, aligned to the bottom of the text line.
                        int drawableSize = (int) (searchText.getTextSize() * 1.3f);
                        if (searchIcon != null) {
                            searchIcon.setBounds(0, 0, drawableSize, drawableSize);
                        }
                        ssb.setSpan(new ImageSpan(searchIcon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    searchText.setHint(ssb);
                    // Zero-size layout params collapse the separate magnifier view, so the icon
                    // shows only inside the hint.
                    v.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                }
                if (mSearchIconOutside) {
                    int imgId = getIdentifier("search_button");
                    ImageView searchImg = (ImageView) searchView.findViewById(imgId);
                    // With -1 the button is removed from layout; any other non-zero id replaces
                    // its image.
                    if (mSearchIconResource == -1) {
                        searchImg.setVisibility(View.GONE);
                    } else {
                        searchImg.setImageResource(mSearchIconResource);
                    }
                }

            }
        }
    }

    public void setVoiceIconResource(SearchView searchView, int searchVoiceIconResource) {
        mSearchVoiceIconResource = searchVoiceIconResource;
        if (searchView != null) {
            mResources = searchView.getContext().getResources();
            if (mSearchVoiceIconResource != 0) {
                int id = getIdentifier("search_voice_btn");
                ImageView btnView = (ImageView) searchView.findViewById(id);
                // The 3-pixel padding, bottom-centre gravity and WRAP_CONTENT height size the
                // button to its image and pin it to the bottom.
                btnView.setPadding(3, 3, 3, 3);
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) btnView.getLayoutParams();
                linearParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                linearParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                btnView.setLayoutParams(linearParams);
                btnView.setImageResource(mSearchVoiceIconResource);
            }
        }
    }

    public void setFont(SearchView searchView, String fontFileName) {
        mFontFileName = fontFileName;
        if (searchView != null) {
            mResources = searchView.getContext().getResources();
            int id = getIdentifier("search_src_text");
            TextView searchText = (TextView) searchView.findViewById(id);

            if (mFontFileName != null) {
                // The font file is looked up under the assets folder "fonts/"; a null name leaves
                // the current typeface.
                Typeface font = Typeface.createFromAsset(searchText.getContext().getAssets(), "fonts/" + mFontFileName);
                searchText.setTypeface(font);
            }
        }
    }

    public void setTextColorResource(SearchView searchView, int searchTextColorResource) {
        mSearchTextColorResource = searchTextColorResource;
        if (searchView != null) {
            mResources = searchView.getContext().getResources();
            int id = getIdentifier("search_src_text");
            TextView searchText = (TextView) searchView.findViewById(id);

            if (mSearchTextColorResource != 0) {
                searchText.setTextColor(mResources.getColor(mSearchTextColorResource));
            }
        }
    }

    public void setHintColorResource(SearchView searchView, int searchHintColorResource) {
        mSearchHintColorResource = searchHintColorResource;
        if (searchView != null) {
            mResources = searchView.getContext().getResources();
            int id = getIdentifier("search_src_text");
            TextView searchText = (TextView) searchView.findViewById(id);

            if (mSearchHintColorResource != 0) {
                searchText.setHintTextColor(mResources.getColor(mSearchHintColorResource));
            }
        }
    }

    public void setHintTextResource(SearchView searchView, int searchHintText) {
        // Only stores the id and resources; the hint itself is applied later by
        // setSearchIconResource when the icon is inside.
        mSearchHintTextResource = searchHintText;
        if (searchView != null) {
            mResources = searchView.getContext().getResources();
        }
    }

    protected int getIdentifier(String literalId) {
        // Resolves a framework view id by name; the result is 0 when no such id exists.
        return mResources.getIdentifier(String.format("android:id/%s", literalId), null, null);
    }
}
