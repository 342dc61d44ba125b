/*
 * A compact overlay that shows a speed value and a unit letter: init inflates the overlay layout
 * into a fixed 65 by 20 dp box, and setSpeedValue picks the precision and unit from a KB value.
 */
package internet.speed.meter.on.status.bar;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SpeedometerView extends RelativeLayout {

    private TextView mSpeedValueTextView;
    private TextView mSpeedUnitTextView;

    public SpeedometerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SpeedometerView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // Pixel size of 1 dp on this display, used to scale the fixed box size below.
        float dipUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        View mainView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.speed_overlay_layout, null);
        addView(mainView, new LayoutParams((int) (65 * dipUnit), (int) (20 * dipUnit)));
        mSpeedValueTextView = (TextView) mainView.findViewById(R.id.overlay_speed_value_text_view);
        mSpeedUnitTextView = (TextView) mainView.findViewById(R.id.speed_unit_text_view);
    }

    /**
     * Uses two decimals below 10 K, one decimal below 100 K, a truncated integer below 1000 K, and
     * megabytes from 1000 up: 5.123 shows 5.12 K, 512.9 shows 512 K, and 2048 shows 2.0 M.
     * String.format uses the default locale, so the decimal separator may differ.
     */
    public void setSpeedValue(float kbValue) {
        String valueString;
        if (kbValue < 10) {
            valueString = String.format("%.2f", kbValue);
            mSpeedUnitTextView.setText("K");
        } else if (kbValue < 100) {
            valueString = String.format("%.1f", kbValue);
            mSpeedUnitTextView.setText("K");
        } else if (kbValue < 1000) {
            valueString = "" + (int) kbValue;
            mSpeedUnitTextView.setText("K");
        } else {
            valueString = String.format("%.1f", (kbValue / 1024f));
            mSpeedUnitTextView.setText("M");
        }

        mSpeedValueTextView.setText(valueString);
    }

}
