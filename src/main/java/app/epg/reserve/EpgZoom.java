/*
 * Computes the guide's pixel sizes from cached dimension resources, combining two independent
 * settings. The first is a label read from the application (SMALL, MEDIUM or LARGE), which picks
 * text size, service width and a row-height factor. The second is a scale index into four fixed
 * multipliers. Row height uses both settings; line height and button padding use only the label.
 * Any other label falls back to the medium values.
 */
package app.epg.reserve;

import android.app.Activity;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import java.util.ArrayList;

public class EpgZoom {

    private Activity activity;
    private String label;
    private float density;
    private float smallScale;
    private float mediumScale;
    private float largeScale;
    private float smallTextSize;
    private float mediumTextSize;
    private float largeTextSize;
    private float lineSize;
    private float smallWidth;
    private float mediumWidth;
    private float largeWidth;
    private float scaleNormal;
    private float scaleMedium;
    private float scaleLarge;
    private float scaleXLarge;

    /**
     * Index into scales. It must stay between 0 and getScaleCount() - 1, or currentScale throws.
     */
    private int scaleIndex = 0;
    private ArrayList<Float> scales = new ArrayList<>();

    /**
     * Extra or reduced row height in density-independent units, turned into pixels by multiplying
     * by density.
     */
    private int padding = 2;

    public EpgZoom(Activity activity) {
        this.activity = activity;

        // cache screen density
        MOJApplication app = (MOJApplication) this.activity.getApplicationContext();
        density = app.getScreenDensity();

        // cache dimensions
        smallTextSize   = this.activity.getResources().getDimension(R.dimen.epg_small_text_size);
        mediumTextSize  = this.activity.getResources().getDimension(R.dimen.epg_medium_text_size);
        largeTextSize   = this.activity.getResources().getDimension(R.dimen.epg_large_text_size);
        lineSize        = this.activity.getResources().getDimension(R.dimen.epg_line_default_size);
        smallWidth      = this.activity.getResources().getDimension(R.dimen.epg_service_scroll_small_width);
        mediumWidth     = this.activity.getResources().getDimension(R.dimen.epg_service_scroll_medium_width);
        largeWidth      = this.activity.getResources().getDimension(R.dimen.epg_service_scroll_large_width);

        // computes scroll zoom factors
        computeScaleFactors();
        initScales();
        fillScales();
        loadLabel();
    }

    private void initScales() {

        this.scaleNormal = 1.0F;
        this.scaleMedium = 1.3333334F;
        this.scaleLarge = 1.6666666F;
        this.scaleXLarge = 2.0F;

    }

    private void computeScaleFactors() {

        // For example, lineSize 60 and density 2 give 56/60 ≈ 0.933 for small and 64/60 ≈ 1.067
        // for large, which makes rows 4 px shorter or taller.
        smallScale = (lineSize - padding * density)/lineSize;
        mediumScale = 1;
        largeScale = (lineSize + padding * density)/lineSize;

    }

    private float currentScale() {
        return scales.get(scaleIndex);
    }

    private float currentScaleFactor() {

        switch (label) {
            case "SMALL":
                return smallScale;
            case "MEDIUM":
                return mediumScale;
            case "LARGE":
                return largeScale;
        }
        return mediumScale;
    }

    private void loadLabel() {

        MOJApplication app = (MOJApplication) activity.getApplicationContext();
        label =  app.getEpgTextSize();
        scaleIndex = 0;
    }

    private void fillScales() {

        scales.clear();
        scales.add(scaleNormal);
        scales.add(scaleMedium);
        scales.add(scaleLarge);
        scales.add(scaleXLarge);

    }

    public int getRowHeight() {
        float scale = currentScale();
        float zoom = currentScaleFactor();

        // Multiplies the base line size by the zoom step and the label factor, then truncates. For
        // example, 60 × 1.3333334 × 1.067 ≈ 85.3 gives 85.
        return (int) (lineSize * scale * zoom);
    }

    public int getScaleCount() {
        return scales.size();
    }

    /**
     * Scales the padding resource by the label factor only. The zoom step does not affect it.
     */
    public int getReserveButtonPadding() {
        float zoom = currentScaleFactor();
        float width = activity.getResources().getDimension(R.dimen.epg_reserve_button_padding);

        return (int) (width * zoom);
    }

    /**
     * Picks one of three cached width resources by label. It does not depend on the scale index.
     */
    public float getServiceWidth() {
        switch (label) {
            case "SMALL":
                return smallWidth;
            case "MEDIUM":
                return mediumWidth;
            case "LARGE":
                return largeWidth;
        }
        return mediumWidth;
    }

    public int getLineHeight() {

        // Like getRowHeight, but without the zoom step.
        return (int)(lineSize * currentScaleFactor());
    }

    public float getTextSize() {

        switch (label) {
            case "SMALL":
                return smallTextSize;
            case "MEDIUM":
                return mediumTextSize;
            case "LARGE":
                return largeTextSize;
        }
        return mediumTextSize;
    }

    public void resetScaleIndex() {
        scaleIndex = 0;
    }

    /**
     * The value is not checked here. An index outside the list fails later, in currentScale.
     */
    public void setScaleIndex(int index) {
        scaleIndex = index;
    }

    /**
     * Unlike loadLabel, this keeps the current scale index.
     */
    public void reloadLabel() {

        MOJApplication app = (MOJApplication) activity.getApplicationContext();
        label = app.getEpgTextSize();
    }
}
