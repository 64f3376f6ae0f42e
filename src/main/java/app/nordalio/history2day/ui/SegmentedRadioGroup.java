package app.nordalio.history2day.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.nordalio.history2day.R;

/**
 * Horizontal {@link RadioGroup} whose buttons show as joined segments; the checked one is filled.
 */
@SuppressWarnings("deprecation")
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int blue = getResources().getColor(R.color.h2dBlue);
		int white = getResources().getColor(R.color.h2dWhite);
		for (int i = 0; i < getChildCount(); i++) {
			// Filled blue when checked, white with a blue border otherwise
			GradientDrawable checked = new GradientDrawable();
			checked.setColor(blue);
			GradientDrawable unchecked = new GradientDrawable();
			unchecked.setColor(white);
			unchecked.setStroke(2, blue);
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_checked }, checked);
			background.addState(new int[0], unchecked);

			RadioButton rb = (RadioButton) getChildAt(i);
			rb.setBackgroundDrawable(background);
			rb.setButtonDrawable(null);
			rb.setGravity(Gravity.CENTER);
		}
	}
}
