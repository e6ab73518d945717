/*
 * Extends a list preference into a logo picker whose row shows the chosen logo as an icon: index 0
 * means no logo, index 1 loads a custom image from an external file, and higher indexes use
 * drawables from an icon array. The dialog lists entries through a LogoChoiceAdapter; a tap
 * records selectedIndex and closes the dialog as a positive click. onDialogClosed then applies
 * indexes 0 and 1 at once, while a new index of 2 or more waits for a confirmation dialog.
 * setValueIndex stores values and redraws the icon, and the binding flag keeps its redraw requests
 * from re-entering onBindView.
 */
package com.garnetro.smartaligner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import antenna.list.LogoChoiceAdapter;

import app.report.AppUtils;

import java.io.IOException;
import java.io.InputStream;

public class imgListPreference
		extends ListPreference  {
	private final Context context;
	private String[] logoNames;
	private int[] iconResIds;
	/**
	 * selectedIndex holds the last tapped or applied index and is null until either happens;
	 * savedIndex is the persisted value's index, refilled each time the dialog is prepared and -1
	 * when it matches no entry value.
	 */
	private Integer selectedIndex, savedIndex;
	private Drawable currentDrawable;
	private ImageView iconView;
	private LogoChoiceAdapter imageAdapter = null;
	// Set while a bind reapplies the value, so the redraw it asks for does not bind again.
	private boolean binding = false;

	public imgListPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public imgListPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);

		setLayoutResource(R.layout.preference_img);

		this.context = context;

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.imgListPreference);
		logoNames = context.getResources().getStringArray(R.array.logoName);
		// iconResIds starts as zeros, sized by the string array whose id sits at the last
		// attribute position; when attribute 0 names an array, setIconResources replaces it.
		int size = context.getResources().getStringArray(a.getResourceId(a.getIndexCount() - 1, -1)).length;
		iconResIds = new int[size];
		int iconsResId = a.getResourceId(0, -1);
		if (iconsResId != -1) {
			setIconResources(iconsResId);
		}
		a.recycle();
	}

	private void showLogoConfirmDialog() {
		String message = logoNames[selectedIndex];

		// The dialog appears only for a built-in logo that differs from the saved one; otherwise
		// nothing happens.
		if (selectedIndex >= 2 && !selectedIndex.equals(savedIndex)) {
			AlertDialog alertDialog = new AlertDialog.Builder(context)
					.setTitle(context.getResources().getString(R.string.logo_confirm_title))
					.setMessage(String.format(context.getResources().getString(R.string.logo_confirm_message), message))
					.setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
					.setPositiveButton(context.getResources().getString(R.string.op_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The value changes only on Yes; Cancel leaves the saved logo, because
							// onDialogClosed has already closed the base dialog without storing.
							setValueIndex(selectedIndex);
							callChangeListener(getValue());
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			// The message view exists only once show has built the dialog, so the styling follows
			// show.
			TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(Color.RED);
			textView.setTypeface(null, Typeface.BOLD);
		}
	}

	private int findCurrentIndex() {
		return findIndexOfValue(getValue());
	}

	public void setIconDrawable(Drawable icon) {
		if (icon != null) {
			icon.toString();
		}
		// Without a bound row nothing is drawn or notified; onBindView reapplies the value once
		// the row exists.
		if (iconView != null) {
			if (icon != null) {
				iconView.setImageDrawable(icon);
				iconView.setVisibility(View.VISIBLE);
			} else {
				// Resource 0 clears the image.
				iconView.setImageResource(0);
			}

			iconView.invalidate();
			if (!binding) {
				notifyChanged();
			}
		}
	}

	public void setIconResources(int iconsArrayId) {
		TypedArray iconsArray = context.getResources().obtainTypedArray(iconsArrayId);

		// Entries without a drawable become -1, which setValueIndex treats as no icon.
		int[] iconResIds = new int[iconsArray.length()];
		for (int i = 0; i < iconsArray.length(); i++) {
			iconResIds[i] = iconsArray.getResourceId(i, -1);
		}
		// setIconIds reapplies the current value, so the row's icon follows the new array at once.
		setIconIds(iconResIds);
		iconsArray.recycle();
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);

		int currentIndex = findCurrentIndex();

		// The icon view is captured before the value is reapplied, since setValueIndex draws into
		// it.
		iconView = (ImageView) view.findViewById(android.R.id.icon);

		// A value that matches no entry leaves the icon as it was.
		if (currentIndex > -1) {
			binding = true;
			setValueIndex(currentIndex);
			binding = false;
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Null means no row was tapped and no value applied yet; it is treated as the no-logo
		// choice.
		if (selectedIndex == null) {
			selectedIndex = 0;
		}
		if (selectedIndex < 2) {
			// Index 1 is applied even on a negative close: with a current value of 1 and the
			// dialog dismissed, selectedIndex is still 1, so the custom image file is read again.
			if (positiveResult || selectedIndex == 1) {
				setValueIndex(selectedIndex);
				callChangeListener(getValue());
			}
		} else if (!positiveResult || selectedIndex.equals(savedIndex)) {
			// The saved entry stays as it is: the base class never learns which row was tapped,
			// so a positive result would store its first entry.
			super.onDialogClosed(false);
		} else {
			// The confirmation opens after this close, and only its Yes button stores the choice.
			showLogoConfirmDialog();
			super.onDialogClosed(false);
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entries = getEntries();
		// A null icon array skips the length check.
		if (iconResIds != null && entries.length != iconResIds.length) {
			throw new IllegalStateException("imgListPreference requires the icons entries array be the same length as entries or null");
		}
		SharedPreferences preferences = getSharedPreferences();
		// An unset preference reads as "0"; if no entry has that value, savedIndex is -1 and the
		// single-choice list checks no row.
		String savedValue = preferences.getString(getKey(), "0");

		savedIndex = findIndexOfValue(savedValue);

		imageAdapter = new LogoChoiceAdapter(getContext(), R.layout.image_list_item, getEntries(), iconResIds, savedIndex);
		builder.setAdapter(imageAdapter, this);
		builder.setSingleChoiceItems(entries, savedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedIndex = which;
				// Forwarding a positive click lets the base record that button, so the dismiss
				// that follows reaches onDialogClosed with a positive result.
				imgListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});
		// No OK button: a row tap is the only way to choose.
		builder.setPositiveButton(null, null);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);

		// Reapplies the restored value so selectedIndex and the icon match it.
		int currentIndex = findCurrentIndex();
		if (currentIndex > -1) {
			setValueIndex(currentIndex);
		}
	}

	/**
	 * Set the drawable resource IDs for each option.
	 * @param iconResIds The drawable resource IDs, one per option.
	 *                   The size of the icons array must match the entries array provided in setEntries()
	 */

	public void setIconIds(int[] iconResIds) {
		this.iconResIds = iconResIds;
		int currentIndex = findCurrentIndex();
		if (currentIndex > -1) {
			setValueIndex(currentIndex);
		}
	}

	@Override
	public void setValueIndex(int index) {
		super.setValueIndex(index);

		// The base call has already stored the value; the rest updates the drawn icon.
		if (index == 0) {
			currentDrawable = null;
			if (iconView != null) {
				setIconDrawable(null);
				iconView.setVisibility(View.VISIBLE);
			}
		} else if (index == 1) {
			// The preference's context must be an Activity or this cast throws; a missing file
			// leaves no icon.
			InputStream in = AppUtils.openExternalFile((Activity) this.getContext(), "custom_logo.png");
			if (in != null) {
				currentDrawable = Drawable.createFromStream(in, "custom_logo.png");
				try {
					in.close();
				} catch (IOException ignored) {
				}
			} else currentDrawable = null;
			if (iconView != null) {
				setIconDrawable(currentDrawable);
			}
		} else {
			if (iconResIds != null) {
				// index must lie within iconResIds or this throws; -1 means no drawable, and 0 is
				// drawn as null_drawable.
				int iconId = iconResIds[index];
				if (iconId == -1) {
					if (iconView != null) {
						setIconDrawable(null);
					}
				} else {
					int resToUse = iconId == 0 ? R.drawable.null_drawable : iconId;
					Drawable drawable = androidx.core.content.res.ResourcesCompat.getDrawable(this.getContext().getResources(), resToUse, null);
					if (iconView != null) {
						setIconDrawable(drawable);
					}
				}
			}
		}
		// Keeps selectedIndex in step with the stored value, which onDialogClosed and the confirm
		// dialog read.
		selectedIndex = index;
		if (!binding) {
			notifyChanged();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		AlertDialog dialog = (AlertDialog) this.getDialog();
		ListView lv = dialog.getListView();

		// imageAdapter is created in onPrepareDialogBuilder, which the base runs while building
		// the dialog.
		if (imageAdapter != null) {
			imageAdapter.setListView(lv);
		}

		// Set list scroll position to the current selection
		int currentIndex = this.findCurrentIndex();
		// -1 means the value matches no entry, so no row is checked or scrolled to.
		if (currentIndex != -1) {
			lv.setItemChecked(currentIndex, true);
			lv.setSelection(currentIndex);
		}
	}
}
