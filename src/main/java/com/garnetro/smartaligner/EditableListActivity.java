/*
 * Provides a list screen base that switches among three button layouts driven by the shared
 * SelectableListAdapter: a default mode with report and edit buttons, an edit mode where selected
 * rows can be deleted, and a report mode where rows are selected for reporting. Subclasses supply
 * the adapter, the delete message and the deletion, and must call initialize before any click or
 * back press reaches the adapter. Each mode entry method sets the adapter's flags and the fixed
 * buttons, then updateDeleteButton or updateReportButton relabels buttons from the selection
 * count. refreshButtons picks the updater from the adapter's flags, and back or the home item
 * leaves either mode for the default one.
 */
package com.garnetro.smartaligner;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import antenna.list.SelectableListAdapter;

import app.report.AppUtils;

import lombok.Data;

@Data
public abstract class EditableListActivity extends Activity {
	protected TextView mBtnAnritsu, mBtnClearAll, mBtnDelete, mBtnEdit, mBtnReport, mBtnSelectAll;
	/**
	 * Read once in initialize; when true, report mode labels the report button with preview
	 * strings instead of report strings.
	 */
	protected boolean mPreviewReports;
	private SelectableListAdapter mListAdapter;

	/**
	 * Looks the buttons up in the current content view, so it works only after a layout holding
	 * these ids has been set; a missing id for a button that gets a listener makes the setup
	 * throw.
	 */
	private void bindViews() {
		mBtnAnritsu = (TextView) findViewById(R.id.list_anritsu_button);
		mBtnClearAll = (TextView) findViewById(R.id.list_clear_all_button);
		mBtnDelete = (TextView) findViewById(R.id.list_delete_button);
		mBtnEdit = (TextView) findViewById(R.id.list_edit_button);
		mBtnReport = (TextView) findViewById(R.id.list_report_button);
		mBtnSelectAll = (TextView) findViewById(R.id.list_select_all_button);

		mBtnClearAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearAllSelections();
			}
		});

		mBtnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDeleteConfirm();
			}
		});

		mBtnEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditMode();
			}
		});

		mBtnReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showReportMode();
			}
		});
		mBtnSelectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectAll();
			}
		});

	}

	/**
	 * Clears the adapter's selection, then refreshes the buttons of whichever mode is active.
	 */
	private void clearAllSelections() {
		mListAdapter.clearSelection();
		mListAdapter.notifyDataSetChanged();
		refreshButtons();

	}

	protected abstract SelectableListAdapter createListAdapter();

	protected abstract int getDeleteMessage();

	public SelectableListAdapter getListAdapter() {
		return mListAdapter;
	}

	/**
	 * The adapter is built before the views are bound, so every click handler finds mListAdapter
	 * set; call this after the content view is set.
	 */
	protected void initialize() {
		mListAdapter = createListAdapter();
		mPreviewReports = AppUtils.isReportPreviewEnabled(this);
		bindViews();
	}

	@Override
	public void onBackPressed() {
		// In edit or report mode, back returns to the default layout instead of closing the
		// activity.
		if (mListAdapter.isDeleteMode() || mListAdapter.isSelectMode())
			showDefaultMode();
		else
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is enabled only in default mode, and routing it through onBackPressed gives it the
		// same effect as the back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("NewApi")
	protected void showDefaultMode() {
		mBtnReport.setText(getResources().getString(R.string.op_report));
		mBtnReport.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.reflex_blue));
		mBtnReport.setVisibility(View.VISIBLE);
		mBtnDelete.setVisibility(View.GONE);
		mBtnSelectAll.setVisibility(View.GONE);
		mBtnClearAll.setVisibility(View.GONE);

		mBtnEdit.setVisibility(View.VISIBLE);

		// Both flags are cleared and the selection dropped, so a later entry into either mode
		// starts with nothing selected.
		mListAdapter.setDeleteMode(false);
		mListAdapter.setSelectMode(false);
		mListAdapter.clearSelection();
		mListAdapter.resetModes();
		mListAdapter.notifyDataSetChanged();

		final ActionBar actionbar = getActionBar();
		if (actionbar != null)
			actionbar.setDisplayHomeAsUpEnabled(true);

		// Has the options menu prepared again for the new mode.
		invalidateOptionsMenu();

	}

	protected void showDeleteConfirm() {
		new AlertDialog.Builder(this).setTitle(R.string.delete_surveys)
				.setMessage(getDeleteMessage()).setPositiveButton(R.string.op_delete, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The selection is still intact when deleteSelected runs; showDefaultMode
						// clears it only afterwards.
						deleteSelected();
						showDefaultMode();
					}
				}).setNegativeButton(R.string.op_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling also leaves edit mode and drops the selection, not only the
						// dialog.
						showDefaultMode();

					}
				}).create().show();
	}

	protected abstract void deleteSelected();

	@SuppressLint("NewApi")
	protected void showEditMode() {
		// Only the delete flag is set here; the select flag keeps whatever value it had.
		mListAdapter.setDeleteMode(true);
		mBtnReport.setVisibility(View.GONE);
		mBtnDelete.setVisibility(View.VISIBLE);
		mBtnEdit.setVisibility(View.GONE);
		mBtnSelectAll.setVisibility(View.VISIBLE);
		mBtnClearAll.setVisibility(View.GONE);

		mListAdapter.notifyDataSetChanged();

		final ActionBar actionbar = getActionBar();
		if (actionbar != null)
			actionbar.setDisplayHomeAsUpEnabled(false);

		// Relabels delete and select-all for the current selection; with nothing selected it shows
		// the grey plain delete label.
		updateDeleteButton();

		invalidateOptionsMenu();

	}

	/**
	 * The report button's listener calls this in both default and report mode, so a second press
	 * on it arrives here again.
	 */
	protected void showReportMode() {
		mListAdapter.setSelectMode(true);
		mBtnReport.setVisibility(View.VISIBLE);
		mBtnDelete.setVisibility(View.GONE);
		mBtnEdit.setVisibility(View.GONE);
		mBtnSelectAll.setVisibility(View.VISIBLE);
		mBtnClearAll.setVisibility(View.GONE);
		mListAdapter.notifyDataSetChanged();

		final ActionBar actionbar = getActionBar();
		if (actionbar != null)
			actionbar.setDisplayHomeAsUpEnabled(false);

		updateReportButton();
		invalidateOptionsMenu();

	}

	protected void selectAll() {
		mListAdapter.selectAll();
		mListAdapter.notifyDataSetChanged();

		refreshButtons();

		invalidateOptionsMenu();

	}

	@SuppressLint("NewApi")
	protected void updateDeleteButton() {
		// With 5 rows, 3 selected gives op_delete_count formatted with 3, select-all shown and
		// clear-all hidden; all 5 selected gives op_delete_all with clear-all shown instead; 0
		// gives the grey op_delete text.
		int selectedCount = mListAdapter.getSelectedCount();
		if (selectedCount > 0) {
			boolean selectAllEnabled = selectedCount == mListAdapter.getCount();

			if (selectAllEnabled)
				mBtnDelete.setText(getResources().getString(R.string.op_delete_all));
			else
				mBtnDelete.setText(
						String.format(getResources().getString(R.string.op_delete_count), selectedCount));

			mBtnDelete.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.holo_blue_dark));
			mBtnClearAll.setVisibility(selectAllEnabled ? View.VISIBLE : View.GONE);
			mBtnSelectAll.setVisibility(selectAllEnabled ? View.GONE : View.VISIBLE);

		} else {
			mBtnDelete.setText(getResources().getString(R.string.op_delete));
			mBtnDelete.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.darker_gray));
			boolean inEditMode = mListAdapter.isDeleteMode() || mListAdapter.isSelectMode();
			mBtnClearAll.setVisibility(View.GONE);
			mBtnSelectAll.setVisibility(inEditMode ? View.VISIBLE : View.GONE);
		}
		// Report is hidden in every branch, since this mode uses only the delete button.
		mBtnReport.setVisibility(View.GONE);

	}

	@SuppressLint("NewApi")
	protected void updateReportButton() {
		// Same count rules as updateDeleteButton, with mPreviewReports choosing the wording: 2 of
		// 4 selected with previews on gives op_preview_count formatted with 2.
		int selectedCount = mListAdapter.getSelectedCount();
		if (selectedCount > 0) {
			boolean selectAllEnabled = selectedCount == mListAdapter.getCount();

			mBtnClearAll.setVisibility(selectAllEnabled ? View.VISIBLE : View.GONE);
			mBtnSelectAll.setVisibility(selectAllEnabled ? View.GONE : View.VISIBLE);

			mBtnReport.setVisibility(View.VISIBLE);
			mBtnReport.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.holo_blue_dark));
			if (mPreviewReports) {
				if (selectAllEnabled)
					mBtnReport.setText(getResources().getString(R.string.op_preview_all));
				else
					mBtnReport.setText(
							String.format(getResources().getString(R.string.op_preview_count), selectedCount));
			} else if (selectAllEnabled)
				mBtnReport.setText(getResources().getString(R.string.op_report_all));
			else
				mBtnReport.setText(
						String.format(getResources().getString(R.string.op_report_count), selectedCount));
		} else {
			boolean inEditMode = mListAdapter.isDeleteMode() || mListAdapter.isSelectMode();
			mBtnClearAll.setVisibility(View.GONE);
			mBtnSelectAll.setVisibility(inEditMode ? View.VISIBLE : View.GONE);

			mBtnReport.setVisibility(View.VISIBLE);
			mBtnReport.setTextColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.darker_gray));
			mBtnReport.setText(getResources().getString(R.string.op_report));
		}
		// Delete stays hidden in report mode whatever the count.
		mBtnDelete.setVisibility(View.GONE);

	}

	protected void refreshButtons() {
		// The two checks are independent: in default mode neither updater runs, and with both
		// flags set the report updater runs last and leaves delete hidden.
		if (mListAdapter.isDeleteMode())
			updateDeleteButton();

		if (mListAdapter.isSelectMode())
			updateReportButton();
	}

}
