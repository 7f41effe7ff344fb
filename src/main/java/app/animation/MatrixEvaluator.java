/*
 * Blends two matrices entry by entry so property animations can move between them.
 */
package app.animation;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

public class MatrixEvaluator implements TypeEvaluator<Matrix> {
    private final float[] startValues = new float[9];
    private final float[] interpolatedValues = new float[9];
    private final Matrix resultMatrix = new Matrix();

    @Override
    public Matrix evaluate(float fraction, Matrix startValue, Matrix endValue) {
        startValue.getValues(startValues);
        endValue.getValues(interpolatedValues);
        for (int i = 0; i < 9; ++i) {
            // Each entry moves linearly toward the end value: start 1, end 3 and fraction 0.25
            // give 1 + 2 × 0.25 = 1.5.
            interpolatedValues[i] = startValues[i] + (interpolatedValues[i] - startValues[i]) * fraction;
        }
        resultMatrix.setValues(interpolatedValues);
        // The same Matrix instance is refilled and returned on every call, so a caller that keeps
        // a result must copy it.
        return resultMatrix;
    }
}
