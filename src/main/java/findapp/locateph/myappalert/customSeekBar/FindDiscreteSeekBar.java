/*
 * A SeekBar that installs its own change listener at construction and forwards each event to an
 * optional OnProgressChangeListener. On a change, the raw progress first goes through the optional
 * NumericTransformer. A listener therefore sees the transformed value, while getProgress still
 * returns the raw step. For example, with a transformer that multiplies by 100, step 3 reaches the
 * listener as 300.
 */
package findapp.locateph.myappalert.customSeekBar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar whose steps run from 0 to the layout's android:max. A NumericTransformer turns the
 * progress into the value that the OnProgressChangeListener receives.
 */
public class FindDiscreteSeekBar extends SeekBar {
    private OnProgressChangeListener onProgressChangeListener;
    private NumericTransformer numericTransformer;

    public FindDiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered once, here. SeekBar keeps a single change listener, so a later
        // setOnSeekBarChangeListener call on this bar would replace it and stop forwarding to the
        // OnProgressChangeListener.
        super.setOnSeekBarChangeListener(new SeekBarChangeListener());
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        onProgressChangeListener = listener;
    }

    /**
     * The transformer runs at once on the current progress, and again on every change.
     */
    public void setNumericTransformer(NumericTransformer transformer) {
        numericTransformer = transformer;
        // The result of this immediate call is discarded; it only lets the transformer see the
        // starting progress. A null transformer throws here, even though onProgressChanged allows
        // null.
        transformer.transform(getProgress());
    }

    public interface OnProgressChangeListener {
        void onProgressChanged(FindDiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(FindDiscreteSeekBar seekBar);

        void onStopTrackingTouch(FindDiscreteSeekBar seekBar);
    }

    public static abstract class NumericTransformer {
        public abstract int transform(int value);
    }

    class SeekBarChangeListener implements OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // With no transformer set, the raw progress passes through unchanged.
            int value = numericTransformer != null ? numericTransformer.transform(progress) : progress;
            // Events that arrive before a listener is set are dropped.
            if (onProgressChangeListener != null) {
                onProgressChangeListener.onProgressChanged(FindDiscreteSeekBar.this, value, fromUser);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (onProgressChangeListener != null) {
                onProgressChangeListener.onStartTrackingTouch(FindDiscreteSeekBar.this);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (onProgressChangeListener != null) {
                onProgressChangeListener.onStopTrackingTouch(FindDiscreteSeekBar.this);
            }
        }
    }
}
