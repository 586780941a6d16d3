/*
 * Stand-in for the outside expandable button menu (stubs/): written here from its callers. A row
 * of up to three labelled buttons (left, middle, right) that toggle() shows and hides; a button
 * with neither icon nor label is left out.
 */
package lt.lemonlabs.android.expandablebuttonmenu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ExpandableButtonMenu extends LinearLayout {

	public enum MenuButton {
		LEFT, MID, RIGHT
	}

	public interface OnMenuButtonClick {

		void onClick(MenuButton button);
	}

	OnMenuButtonClick listener;

	ExpandableButtonMenu(Context context, int[] icons, String[] labels, int buttonSize) {
		super(context);
		setGravity(Gravity.CENTER);
		setVisibility(GONE);
		for (final MenuButton which : new MenuButton[] { MenuButton.LEFT, MenuButton.MID, MenuButton.RIGHT }) {
			int icon = icons[which.ordinal()];
			String label = labels[which.ordinal()];
			if (icon == 0 && label.length() == 0) {
				continue;
			}
			Button button = new Button(context);
			button.setText(label);
			button.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(which);
					}
				}
			});
			addView(button, new LayoutParams(buttonSize, LayoutParams.WRAP_CONTENT));
		}
	}

	public void toggle() {
		setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
	}
}
