/*
 * Drives collapsible panels that share one list: each panel holds base, retract and expand groups
 * of layouts and toggles their visibility. A click on a panel's button runs actionPopup over the
 * shared list. If the clicked panel was in base position, it expands and the others hide.
 * Otherwise every panel retracts and the soft keyboard closes. current() records a separate
 * show/hide request that retract() later honours.
 */
package net.melrilor.scrabblet;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class Popup {
	public static final int POPUP_HEADER = 0;
	public static final int POPUP_MM = 1;
	public static final int POPUP_FRIENDS = 2;
	public static final int POPUP_NEWS = 3;
	public static final int POPUP_GAMEINFOS = 4;
	public static final int POPUP_BOARD = 5;

	public static final int POPUP_ACTUAL_BASE = 1;
	public static final int POPUP_ACTUAL_EXPANDED = 2;
	public static final int POPUP_ACTUAL_HIDDEN = 3;

	public static final int POPUP_SHOWN = 1;
	public static final int POPUP_HIDDEN = 2;

	private Scrabblet base;
	private int type = POPUP_HEADER;
	private boolean fullscreen = false;
	private Button actionButton;
	private Button actionButton2;

	/**
	 * Shared with every other panel; actionPopup walks it so one click updates all of them.
	 */
	private List<Popup> popups = new ArrayList<Popup>();
	private List<RelativeLayout> baseLayout = new ArrayList<RelativeLayout>();
	private List<RelativeLayout> retractLayout = new ArrayList<RelativeLayout>();
	private List<RelativeLayout> expandLayout = new ArrayList<RelativeLayout>();

	/**
	 * Changed only by expand(), hide() and retract(); the click listener reads it at click time,
	 * not when it is wired.
	 */
	private int actualPosition = POPUP_ACTUAL_BASE;
	private int actualVisibility = POPUP_SHOWN;

	public Popup() {
	}

	public Popup(Scrabblet b, int t, List<Popup> popups) {
		base = b;
		type = t;
		this.popups = popups;
		this.fullscreen = false;
	}

	public Popup(Scrabblet b, int t, List<Popup> popups, boolean full) {
		base = b;
		type = t;
		this.popups = popups;
		this.fullscreen = full;
	}

	public int type() {
		return type;
	}

	public void base(RelativeLayout bloc) {
		baseLayout.add(bloc);
	}

	/**
	 * SHOWN shows base blocks unless another panel's expansion hid this one. HIDDEN hides them
	 * unless this panel is expanded. The request is kept for retract().
	 */
	public void current(int visibility) {
		actualVisibility = visibility;

		switch (visibility) {
		case POPUP_SHOWN:
			if (actualPosition != POPUP_ACTUAL_HIDDEN) {
				for (int i = 0; i < baseLayout.size(); i++) {
					baseLayout.get(i).setVisibility(RelativeLayout.VISIBLE);
				}
			}
			break;
		case POPUP_HIDDEN:
			if (actualPosition != POPUP_ACTUAL_EXPANDED) {
				for (int i = 0; i < baseLayout.size(); i++) {
					baseLayout.get(i).setVisibility(RelativeLayout.GONE);
				}
			}
			break;
		}
	}

	private void hide() {
		actualPosition = POPUP_ACTUAL_HIDDEN;

		int i;

		for (i = 0; i < baseLayout.size(); i++) {
			baseLayout.get(i).setVisibility(RelativeLayout.GONE);
		}

		for (i = 0; i < retractLayout.size(); i++) {
			retractLayout.get(i).setVisibility(RelativeLayout.GONE);
		}
	}

	public void expand(RelativeLayout bloc) {
		expandLayout.add(bloc);
	}

	private void expand() {
		actualPosition = POPUP_ACTUAL_EXPANDED;

		int i;
		for (i = 0; i < baseLayout.size(); i++) {
			baseLayout.get(i).setVisibility(RelativeLayout.VISIBLE);
		}

		for (i = 0; i < retractLayout.size(); i++) {
			retractLayout.get(i).setVisibility(RelativeLayout.GONE);
		}

		for (i = 0; i < expandLayout.size(); i++) {
			expandLayout.get(i).setVisibility(RelativeLayout.VISIBLE);
		}
	}

	public void retract(RelativeLayout bloc) {
		retractLayout.add(bloc);
	}

	private void retract() {
		actualPosition = POPUP_ACTUAL_BASE;

		int i;
		for (i = 0; i < expandLayout.size(); i++) {
			expandLayout.get(i).setVisibility(RelativeLayout.GONE);
		}

		for (i = 0; i < retractLayout.size(); i++) {
			retractLayout.get(i).setVisibility(RelativeLayout.VISIBLE);
		}

		if (actualVisibility == POPUP_HIDDEN) {
			for (i = 0; i < baseLayout.size(); i++) {
				baseLayout.get(i).setVisibility(RelativeLayout.GONE);
			}
		} else {
			for (i = 0; i < baseLayout.size(); i++) {
				baseLayout.get(i).setVisibility(RelativeLayout.VISIBLE);
			}
		}
	}

	public void action(final Button b1, final Button b2) {
		action(true, b1, b2);
	}

	public void action(final boolean hide, final Button b1, final Button b2) {
		action(hide, b1, b2, false);

	}

	public void action(final Button b1, final Button b2, final boolean retour) {
		action(true, b1, b2, retour);
	}

	/**
	 * Wires two buttons that swap on each click. The first call sets the listener on b1, then
	 * recurses with the buttons swapped and retour=true, so the listener goes on b2. With
	 * hide=true, b2 starts hidden. A click on b1 hides b1 and shows b2, and a click on b2 does the
	 * reverse.
	 */
	public void action(final boolean hide, final Button b1, final Button b2, final boolean retour) {
		if (!retour) {
			actionButton = b1;
		}

		actionButton2 = b1;

		View.OnClickListener listen = new View.OnClickListener() {
			public void onClick(View v) {
				actionPopup(base, v, type, actualPosition, popups, fullscreen);
				if (hide == true) {
					b1.setVisibility(View.GONE);
					b2.setVisibility(View.VISIBLE);
				}
			}
		};

		if (!retour)
			actionButton.setOnClickListener(listen);
		else
			actionButton2.setOnClickListener(listen);

		if (!retour) {
			action(hide, b2, b1, true);
		} else if (hide == true)
			b1.setVisibility(View.GONE);
	}

	public void action(final View v) {
		actionPopup(base, v, type, actualPosition, popups, fullscreen);
	}

	/**
	 * Header panels are skipped unless the clicked panel is fullscreen.
	 */
	protected static final void actionPopup(Scrabblet base, View view, int type, int actual,
		List<Popup> popups, boolean fullscreen)
	{
		for (int i = 0; i < popups.size(); i++) {
			if (fullscreen == true || popups.get(i).type() != Popup.POPUP_HEADER) {
				if (actual == Popup.POPUP_ACTUAL_BASE) {
					if (popups.get(i).type() == type) {
						popups.get(i).expand();
					} else {
						popups.get(i).hide();
					}
				} else {
					popups.get(i).retract();

					InputMethodManager imm = (InputMethodManager) base.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Uses the clicked view's window token; this runs once for each panel
					// retracted.
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		}
	}

	/**
	 * An unknown type yields a new Popup with type HEADER and empty layout lists rather than null.
	 */
	protected static final Popup getPopup(int popup, List<Popup> popups) {
		for (int i = 0; i < popups.size(); i++) {
			if (popups.get(i).type() == popup) {
				return popups.get(i);
			}
		}

		return new Popup();
	}

	public int actual() {
		return actualPosition;
	}
}
