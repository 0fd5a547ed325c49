/*
 * Stand-in for Calligraphy: wraps a context so that every TextView its inflater creates gets the
 * default font from the app's assets.
 */
package uk.co.chrisjenx.calligraphy;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class CalligraphyContextWrapper extends ContextWrapper {
    private LayoutInflater inflater;

    private CalligraphyContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context base) {
        return new CalligraphyContextWrapper(base);
    }

    @Override
    public Object getSystemService(String name) {
        if (!LAYOUT_INFLATER_SERVICE.equals(name)) {
            return super.getSystemService(name);
        }
        if (inflater == null) {
            inflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
            final String fontPath = CalligraphyConfig.get().fontPath;
            inflater.setFactory2(new LayoutInflater.Factory2() {
                @Override
                public View onCreateView(View parent, String tag, Context context, AttributeSet attrs) {
                    return onCreateView(tag, context, attrs);
                }

                @Override
                public View onCreateView(String tag, Context context, AttributeSet attrs) {
                    // Only tags that are exactly TextView get the font in this stub, and the
                    // configured font attribute is ignored; Calligraphy itself also styles
                    // TextView subclasses such as Button and reads per-view font attributes.
                    if (fontPath == null || !"TextView".equals(tag)) {
                        return null;
                    }
                    TextView view = new TextView(context, attrs);
                    view.setTypeface(Typeface.createFromAsset(getAssets(), fontPath));
                    return view;
                }
            });
        }
        return inflater;
    }
}
