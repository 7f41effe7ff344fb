package app.ui.attr;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class ThemeResourceHelper {

    /**
     * Prefers the ContextCompat lookup of a referenced resource. Falls back to the TypedArray when
     * the attribute holds a literal value (resource id 0) or the lookup returns null.
     */
    public static ColorStateList getColorStateList(Context context, TypedArray array, int index) {
        if (array.hasValue(index)) {
            int resid = array.getResourceId(index, 0);
            if (resid != 0) {
                ColorStateList csl = ContextCompat.getColorStateList(context, resid);
                if (csl != null) {
                    return csl;
                }
            }
        }

        return array.getColorStateList(index);
    }

    /**
     * Same lookup order as getColorStateList: the ContextCompat drawable first, then the TypedArray's own
     * value.
     */
    public static Drawable getDrawable(Context context, TypedArray array, int index) {
        if (array.hasValue(index)) {
            int resid = array.getResourceId(index, 0);
            if (resid != 0) {
                Drawable d = ContextCompat.getDrawable(context, resid);
                if (d != null) {
                    return d;
                }
            }
        }

        return array.getDrawable(index);
    }
}
