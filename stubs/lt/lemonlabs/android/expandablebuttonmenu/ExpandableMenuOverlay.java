/*
 * Stand-in for the outside expandable button menu (stubs/): written here from its callers. A
 * transparent square button whose side is a fraction of the screen width (its layout parameters
 * are sized from it); a tap toggles the menu, which it lays over the bottom of the screen.
 * Fractions: the button's size, the menu buttons' size (of the width), the bottom margin, the
 * menu's lift (of the height), and two more that this stand-in keeps. Icons and labels come in the
 * order left, right, middle.
 */
package lt.lemonlabs.android.expandablebuttonmenu;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import lt.lemonlabs.android.expandablebuttonmenu.ExpandableButtonMenu.OnMenuButtonClick;

public class ExpandableMenuOverlay extends Button {

	private final ExpandableButtonMenu buttonMenu;

	private final int size;

	private final int lift;

	public ExpandableMenuOverlay(Context context, float mainButtonSize, float otherButtonSize, float bottomPadding,
			float buttonDistanceY, float buttonDistanceX, float extra, int leftIcon, int rightIcon, int midIcon,
			String leftText, String rightText, String midText) {
		super(context);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		size = (int) (mainButtonSize * metrics.widthPixels);
		lift = (int) ((bottomPadding + buttonDistanceY) * metrics.heightPixels);
		buttonMenu = new ExpandableButtonMenu(context, new int[] { leftIcon, midIcon, rightIcon },
				new String[] { leftText, midText, rightText }, (int) (otherButtonSize * metrics.widthPixels));
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				buttonMenu.toggle();
			}
		});
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		params.width = size;
		params.height = size;
		super.setLayoutParams(params);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (buttonMenu.getParent() == null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			params.bottomMargin = lift;
			((FrameLayout) ((Activity) getContext()).findViewById(android.R.id.content)).addView(buttonMenu, params);
		}
	}

	public ExpandableButtonMenu getButtonMenu() {
		return buttonMenu;
	}

	public void setOnMenuButtonClickListener(OnMenuButtonClick listener) {
		buttonMenu.listener = listener;
	}
}
