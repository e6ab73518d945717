/*
 * Shows one list per site in which antenna records come first and imported measurement files come
 * after them; the store's countSurveys(siteName) marks where the records end. Tapping a record opens
 * its details. Tapping a parsable file builds a single-file PDF and opens it in a viewer, and a
 * long press offers duplicate or delete. In select mode the report action captures the chosen
 * positions, and GenerateReportTask builds a combined PDF off the main thread, then previews or
 * emails it. onActivityResult dispatches on codes 4001 (import), 5001 (single-file view) and 5002
 * (combined view), and it shares lastPdfFile and savedToStorage with the report methods.
 */
package com.garnetro.smartaligner;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.garnetro.smartaligner.views.CustomListView;

import antenna.list.AntennaListAdapter;
import antenna.list.SelectableListAdapter;

import app.navigation.AppNavigator;

import aligner.site.AnritsuFile;
import aligner.site.AnritsuModel;
import aligner.site.FileSurveyRepository;
import aligner.site.SiteRecord;
import aligner.site.SiteStore;

import app.report.AppUtils;
import app.report.PathCallback;
import app.report.PdfReportWriter2;
import app.report.ReportGenerator;

import app.pdf.PdfDocument;

import app.view.ShadowPopup;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class AntennasActivity extends EditableListActivity
{
	private ActionBar actionBar;

	private ShadowPopup itemMenuPopup;

	private CustomListView antennaListView;
	private SiteStore antennaStore;

	private String siteName;
	/**
	 * Set by createReport and openPdfViewer, and read back in onActivityResult, because the
	 * request code alone does not say which file the viewer showed.
	 */
	private File lastPdfFile;
	/**
	 * Positions captured in showReportMode just before GenerateReportTask starts; the task reads
	 * them on its background thread.
	 */
	private List selectedItems;
	private ProgressDialog progressDialog;
	/**
	 * Decides the fate of the single-file PDF when the viewer returns under 5001: it is scanned
	 * when true and deleted when false.
	 */
	private boolean savedToStorage;

	/**
	 * Leaves select mode through showDefaultMode first, so the colour set here is applied after
	 * whatever that call sets on the report button.
	 */
	private void tintEditButton()
	{
		showDefaultMode();
		mBtnReport.setTextColor(ContextCompat.getColor(this, R.color.reflex_blue));
	}

	/**
	 * Selects only the long-pressed row before the inherited confirmation runs, so the selection
	 * holds that row; the popup is dismissed first so it does not stay over the dialog.
	 */
	private void deleteItem(int position)
	{
		getListAdapter().selectItem(position);
		itemMenuPopup.dismiss();
		super.showDeleteConfirm();
	}


	/**
	 * The import screen gets the site's Anritsu directory as IMPORT_FILES_PATH; its result comes
	 * back under 4001.
	 */
	private void launchImport()
	{
		String antennaPath = FileSurveyRepository.getInstance(this).getAnritsuDir(this, siteName);

		Intent importIntent = new Intent(this, ImportFilesActivity.class);
		importIntent.putExtra("IMPORT_FILES_PATH", antennaPath);

		startActivityForResult(importIntent, 4001);
	}

	/**
	 * Only records are copied; a file row, at or past the record count, is left as it is. The copy
	 * made by SiteRecord's copy constructor is saved through the store, and notifyDataSetChanged
	 * makes the list show it.
	 */
	private void duplicateItem(int position)
	{
		itemMenuPopup.dismiss();
		if (position >= antennaStore.countSurveys(siteName)) {
			return;
		}
		SiteRecord source = (SiteRecord)getListAdapter().getItem(position);
		antennaStore.saveSurvey(new SiteRecord(source), this);
		getListAdapter().notifyDataSetChanged();
	}


	/**
	 * Records occupy the first positions and files follow them: with 3 records, position 3 is file
	 * 0 and position 5 is file 2.
	 */
	private void openItem(int position)
	{
		int siteFileCount = antennaStore.countSurveys(siteName);

		// if this is a file (import)...
		if (position >= siteFileCount) {
			AnritsuFile importFile = antennaStore.getAnritsuFile(siteName, position - siteFileCount);
			 // Only parsable files produce a report; any other file only shows a snackbar over the
			 // list.
			 if (importFile.isParsable()) {
				createReport(importFile);
			} else {
				Snackbar.make(findViewById(R.id.antenna_list), String.format("Filetype not supported."), Snackbar.LENGTH_LONG).show();
			}
		} else {
			 // otherwise, it's a site...
			AppNavigator.openAntennaDetails(this, (SiteRecord) getListAdapter().getItem(position), position);
		}
	}

	/**
	 * Used for combined reports; email is enabled in the viewer, and a RESULT_OK under 5002 sends
	 * lastPdfFile through emailFile.
	 */
	private void openPdfViewer(File pdfFile)
	{
		lastPdfFile = pdfFile;
		Intent pdfIntent = new Intent(this, PDFViewActivity.class);
		pdfIntent.putExtra("PDF_VIEW_FILE_NAME", pdfFile.getAbsolutePath());
		pdfIntent.putExtra("PDF_VIEW_ENABLE_EMAIL", true);
		startActivityForResult(pdfIntent, 5002);
	}

	/**
	 * Shares the file through a FileProvider content URI whose authority is the package name plus
	 * ".provider"; FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read it. The subject joins
	 * the email tag, the align subject and the file name.
	 */
	private void emailFile(File pdfFile)
	{
		String subject =
				getResources().getString(R.string.email_tag) + getResources().getString(R.string.email_subject_align)
				+ pdfFile.getName();

		Intent intent = new Intent(Intent.ACTION_SEND);
		Uri uri = FileProvider.getUriForFile(AntennasActivity.this,
				getApplicationContext().getPackageName() + ".provider",
				pdfFile);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (uri != null) {
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		intent.setType("application/octet-stream");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, "");
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.email_window_title)));
	}

	/**
	 * The popup is rebuilt on each long press and kept in itemMenuPopup so duplicateItem and
	 * deleteItem can dismiss it; both handlers capture the pressed position.
	 */
	private void showItemMenu(final int position) {
		View listItemMenuView = LayoutInflater.from(this).inflate(R.layout.view_antenna_list_item_menu, null, false);

		listItemMenuView.findViewById(R.id.antenna_list_item_duplicate_menu).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				duplicateItem(position);
			}
		});

		listItemMenuView.findViewById(R.id.antenna_list_item_delete_menu).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				deleteItem(position);
			}
		});

		// The width computes to 650 (500 × 1.3) and the height wraps its content.
		itemMenuPopup = new ShadowPopup(listItemMenuView,
                                        (int) (500 *1.3),
										ViewGroup.LayoutParams.WRAP_CONTENT, true);
		itemMenuPopup.showAtLocation(antennaListView, Gravity.CENTER, 0, 0);
	}

	private void generateReportForSelection()
	{
		// With nothing selected no task starts, so neither a progress dialog nor an empty report
		// appears.
		if (selectedItems.size() > 0) {
			new GenerateReportTask().execute();
		}
	}

	/**
	 * If the store resolves a non-empty working directory, the PDF goes there as the import's base
	 * name plus _SA.pdf. Otherwise it is named removeExtension of the import's own path plus
	 * _SA.pdf, next to the import. The same flag goes to loadMeasurement and stays in
	 * savedToStorage for onActivityResult. Any exception ends the method without starting the
	 * viewer.
	 */
	private void createReport(AnritsuFile importFile)
	{
		try {
			String pdfFilePath;
			String workdir = antennaStore.resolvePath(this, siteName);
			savedToStorage = !AppUtils.isNullOrEmpty(workdir);

			AnritsuModel ram = importFile.loadMeasurement(this, savedToStorage);

			if (savedToStorage) {
				pdfFilePath = workdir + File.separator + AppUtils.getBaseName(importFile.getName()) + "_SA.pdf";
			} else {
				pdfFilePath = AppUtils.removeExtension(importFile.getPath()) + "_SA.pdf";
			}

			File pdfFile = new File(pdfFilePath);
			BufferedOutputStream fileOutput = new BufferedOutputStream(new FileOutputStream(pdfFile));

			PdfDocument pdf = new PdfDocument(fileOutput);
			pdf.setProducer(AppUtils.getDeviceInfo());
			pdf.setCreator(AppUtils.getAppVersionInfo(this));

			new ReportGenerator(this, siteName, pdf, 1).addAnritsu(ram, 1, null, null, null, null);

			// Closed before the viewer starts, since the viewer reads the file by its path.
			pdf.close();

			lastPdfFile = pdfFile;
			Intent pdfIntent = new Intent(this, PDFViewActivity.class);
			pdfIntent.putExtra("PDF_VIEW_FILE_NAME", pdfFilePath);
			pdfIntent.putExtra("PDF_VIEW_ENABLE_EMAIL", false);
			// Email is off here; the 5001 result is used only to keep or remove the file.
			startActivityForResult(pdfIntent, 5001);
		} catch (Exception ex) {
		}
	}

	/**
	 * apply writes the false value in the background and does not wait for the disk.
	 */
	public void disableImportHelp()
	{
		SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(this).edit();
		spe.putBoolean(getString(R.string.pref_key_anritsu_show_import_help), false);
		spe.apply();
	}


	/**
	 * The import starts from the dialog's dismiss listener, so it runs however the dialog closes;
	 * the neutral button also switches the help off for later visits.
	 */
	protected void onImportRequested()
	{
		Toast.makeText(this, getResources().getString(R.string.import_files), Toast.LENGTH_SHORT).show();

		if (AppUtils.shouldShowImportHelp(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.perms_title));

			builder.setMessage(getResources().getString(R.string.import_files_help));

			builder.setNeutralButton(getResources().getString(R.string.import_files_no_help), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					disableImportHelp();
				}
			});

			builder.setPositiveButton(android.R.string.ok, null);
			builder.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					launchImport();
				}
			});
			builder.show();
		} else {
			launchImport();
		}
	}

	@Override
	protected SelectableListAdapter createListAdapter()
	{
		// Selection changes refresh the buttons, and the adapter's item clicks go through openItem
		// just like the list view's clicks.
		return new AntennaListAdapter(this, antennaStore, siteName, new SelectableListAdapter.SelectionListener()
		{
			@Override
			public void onSelectionChanged()
			{
				refreshButtons();
			}
		}, new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				openItem(position);
			}
		});
	}

	@Override
	protected int getDeleteMessage() { return R.string.are_you_sure_you_want_to_delete_items;}

	@Override
	protected void initialize()
	{
		// The base setup runs first, then the list is bound to the adapter from getListAdapter().
		super.initialize();
		antennaListView = (CustomListView) findViewById(R.id.antenna_list);
		mBtnAnritsu = (TextView)findViewById(R.id.list_anritsu_button);
		mBtnAnritsu.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onImportRequested();
			}
		});

		mBtnAnritsu.setVisibility(View.VISIBLE);

		antennaListView.setAdapter(getListAdapter());
		antennaListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				openItem(position);
			}
		});
		antennaListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				showItemMenu(position);
				// Returning true consumes the long press, so it does not also fire as a normal
				// click.
				return true;
			}
		});
	}

	/**
	 * The three codes are checked independently, and the list and options menu are refreshed after
	 * every result so that new files and mode changes show.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 5002) {
			if (resultCode == Activity.RESULT_OK) {
				if (lastPdfFile != null) {
					emailFile(lastPdfFile);
				}
			}
		}

		// Handled whatever the result code is, because the single-file viewer is only used to show
		// the file.
		if (requestCode == 5001) {
			if (savedToStorage) {
				MediaScannerConnection.scanFile(this, new String[]{ lastPdfFile.getAbsolutePath() }, null, null);
			} else {
				if (lastPdfFile != null && !lastPdfFile.getAbsolutePath().isEmpty()) {
					try {
						lastPdfFile.delete();
					} catch (Exception ignore) {
					}
				}
			}
		}

		if (requestCode == 4001) {
			if (resultCode == Activity.RESULT_OK) {
				// data is read only on RESULT_OK; a missing count reads as 0 and changes nothing.
				int importCount = data.getIntExtra("IMPORTED_FILE_COUNT", 0);

				// loadAnritsuFiles rescans the site's anritsu folder, so the imported files are listed.
				if (importCount > 0) {
					antennaStore.loadAnritsuFiles(this, siteName);
				}
			}

		}
		getListAdapter().notifyDataSetChanged();
		invalidateOptionsMenu();
	}

	@Override
	public void onBackPressed()
	{
		// In select mode, back only leaves the mode and keeps the screen open.
		if (getListAdapter().isSelectMode()) {
			tintEditButton();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// info.position is the row the context menu was opened on, and it uses the same
		// record-then-file numbering.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (item.getItemId() == R.id.action_antenna_item_duplicate) {
			duplicateItem(info.position);
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_antenna_list);

		// siteName and antennaStore are set before initialize because the adapter built in
		// createListAdapter takes both.
		siteName = getIntent().getStringExtra("SITE_NAME");

		actionBar = getActionBar();
		actionBar.setTitle(String.format(getResources().getString(R.string.site_antenna), siteName));
		actionBar.setDisplayHomeAsUpEnabled(true);

		antennaStore = FileSurveyRepository.getInstance(this);

		initialize();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.antenna_list_item_actions, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.antenna_list_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.action_add_antenna) {
			// A new record for this site is opened with position -1, unlike existing rows, which
			// pass their list position.
			AppNavigator.openAntennaDetails(this, new SiteRecord(siteName), -1);
			return true;
		} else if (itemId == R.id.action_cancel_edit_antenna_list) {
			// This branch has no return, so it falls through to the base class handler.
			if (getListAdapter().isSelectMode()) {
				tintEditButton();
			} else {
				showDefaultMode();
			}
		} else if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Exactly one of add and cancel-edit is visible: cancel in delete or select mode, add
		// otherwise.
		if (getListAdapter().isDeleteMode() || getListAdapter().isSelectMode()) {
			menu.findItem(R.id.action_add_antenna).setVisible(false);
			menu.findItem(R.id.action_cancel_edit_antenna_list).setVisible(true);
		} else {
			menu.findItem(R.id.action_add_antenna).setVisible(true);
			menu.findItem(R.id.action_cancel_edit_antenna_list).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Uses the same key as the launch extra, so a recreated screen keeps its site.
		siteName = savedInstanceState.getString("SITE_NAME");
	}

	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("SITE_NAME", siteName);
	}

	@Override
	protected void deleteSelected()
	{
		// archiveSelected archives the selected records and removes them and the selected files.
		antennaStore.archiveSelected(siteName, this);
	}

	/**
	 * In select mode the positions are captured before tintEditButton leaves the mode, and the
	 * report is built from them. Otherwise report mode starts and warns when the contractor info
	 * preference is blank.
	 */
	@Override
	protected void showReportMode()
	{
		if (getListAdapter().isSelectMode()) {
			selectedItems = getListAdapter().getSelectedPositions();
			tintEditButton();
			generateReportForSelection();
		} else {
			super.showReportMode();

			if (PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_key_contractor_info), "").isEmpty()) {
				Toast.makeText(this, R.string.contractor_info_blank, Toast.LENGTH_LONG).show();
			}
		}
		getListAdapter().notifyDataSetChanged();
	}

	/**
	 * onPreExecute creates the dialog and builder on the UI thread. doInBackground adds a table
	 * per record and a chart per file in selection order, then generate reports back through
	 * PathCallback. onPostExecute then shows or emails the result.
	 */
	private class GenerateReportTask extends AsyncTask<Void, Void, Long> {
		PdfReportWriter2 reportBuilder;

		File reportFile;


		/**
		 * Each message from onTextChosen is appended after a newline; any non-empty log shows the
		 * error toast even when a file was produced.
		 */
		private String errorLog = "";

		/**
		 * Copies the report under the same name into the public Documents folder, under antenna
		 * alignment/reports, creating both folders first.
		 */
		private void exportReportToDocuments(File srcReportFile)
		{
			File documentsFolder = new File(
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
					"antenna alignment");
			AppUtils.ensureDirectory(documentsFolder);

			File reportsFolder = new File(documentsFolder, "reports");
			AppUtils.ensureDirectory(reportsFolder);

			File dstReportFile = new File(reportsFolder, srcReportFile.getName());

			AppUtils.copyFile(srcReportFile.getAbsolutePath(), dstReportFile.getAbsolutePath());
		}
		private void appendLog(String log)
		{
			errorLog += "\n";
			errorLog += log;
		}

		/**
		 * The backup copy is made only when the preference allows it, and it runs on whichever
		 * thread invokes the callback.
		 */
		private void onReportFileReady(File theFile)
		{
			reportFile = theFile;


			if (AppUtils.isReportBackupEnabled(AntennasActivity.this)) {
				exportReportToDocuments(reportFile);
			}
		}

		@Override
		protected Long doInBackground(Void... params)
		{

			// Counted once before the loop; a selected position below this count is a record, and
			// any other is a file at position minus the count.
			int sitesCount = antennaStore.countSurveys(siteName);



 			for (Object o : selectedItems) {
				// The list is untyped, so each element is unboxed from Object to int.
				int itemIndex = (int) o;
				antennaStore.getEntry(siteName, itemIndex);

				if (itemIndex < sitesCount) {
					// Is site
					SiteRecord siteRecord = antennaStore.getSurvey(siteName, itemIndex);
					reportBuilder.addTable(siteRecord);
				} else {
					// Is file
					int fileIndex = itemIndex - sitesCount;
					AnritsuFile importFile = antennaStore.getAnritsuFile(siteName, fileIndex);
					reportBuilder.addChart(importFile);
				}
			}


			reportBuilder.generate(AntennasActivity.this, siteName, new PathCallback() {
				@Override
				public void onFileChosen(File theFile)
				{
					onReportFileReady(theFile);
				}

				@Override
				public void onTextChosen(String theText)
				{
					appendLog(theText);
				}
			});

			// The return value carries nothing; success is judged by reportFile and errorLog.
			return 0L;
		}


		/**
		 * The preview preference chooses between the viewer, which can still email under 5002, and
		 * emailing at once; the toast appears when no file arrived or any text was logged.
		 */
		protected void onReportComplete(Long result)
		{
			progressDialog.dismiss();
			if (reportFile != null) {
				if (AppUtils.isReportPreviewEnabled(AntennasActivity.this)) {
					openPdfViewer(reportFile);
				} else {
					emailFile(reportFile);
				}
			}

			if (reportFile == null || !errorLog.isEmpty()) {
				Toast.makeText(AntennasActivity.this,
								String.format("ERROR generating PDF report file:%s", errorLog),
								Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPostExecute(Long result)
		{
			onReportComplete(result);
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(AntennasActivity.this);
			progressDialog.setMessage(getResources().getString(R.string.generating_report));
			progressDialog.show();

			reportBuilder = new PdfReportWriter2(siteName, AntennasActivity.this);
		}
	}
}
