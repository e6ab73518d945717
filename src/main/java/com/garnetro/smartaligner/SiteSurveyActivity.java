/*
 * Site list screen built on EditableListActivity, with sites held in FileSurveyRepository and
 * shown through SiteListAdapter. A tap opens a site through AppNavigator. The report action first
 * enters select mode, and a second press exports every marked site to CSV and offers the files
 * through a chooser. Adding a site goes through the dialog, which calls back into
 * onSiteNameEntered, and this activity, as SiteNameListener, first rejects invalid names and then
 * names already used.
 */
package com.garnetro.smartaligner;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import aligner.site.AntennaSite;
import aligner.site.FileSurveyRepository;
import antenna.list.SelectableListAdapter;
import antenna.list.SiteListAdapter;
import app.navigation.AppNavigator;
import app.report.SiteNameListener;

import java.io.File;
import java.util.ArrayList;

/**
 * The list of sites: opens a site's antennas, adds sites, deletes the selected ones, and exports
 * the selected ones to CSV and shares them.
 */
public class SiteSurveyActivity extends EditableListActivity implements SiteNameListener {
	private FileSurveyRepository repository;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_site_survey);

		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.site_survey);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Set before initialize(), since createListAdapter passes repository to the adapter.
		repository = FileSurveyRepository.getInstance(this);
		initialize();

		ListView list = findViewById(R.id.site_list);
		list.setAdapter(getListAdapter());
		// The clicked position is used directly as the repository index, so the adapter's rows
		// must keep the repository's order.
		list.setOnItemClickListener((parent, view, position, id) ->
				AppNavigator.openAntennas(this, repository.getSite(position)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the antenna counts change while a site is open
		getListAdapter().notifyDataSetChanged();
	}

	@Override
	protected SelectableListAdapter createListAdapter() {
		// The adapter calls refreshButtons when the selection changes.
		return new SiteListAdapter(this, repository, this::refreshButtons);
	}

	@Override
	protected int getDeleteMessage() {
		return R.string.are_you_sure_you_want_to_delete_sites;
	}

	@Override
	protected void deleteSelected() {
		repository.removeMarkedSites(this);
	}

	/**
	 * The first press selects sites; the second exports each selected site to CSV and shares the
	 * files.
	 */
	@Override
	protected void showReportMode() {
		// The first press only switches to select mode through the base class.
		if (!getListAdapter().isSelectMode()) {
			super.showReportMode();
			return;
		}
		ArrayList<Uri> files = new ArrayList<>();
		for (int i = 0; i < repository.getSiteCount(); i++) {
			// Selected sites are recognised by their pendingRemoval mark.
			if (repository.getSite(i).pendingRemoval) {
				File csv = new File(repository.exportSite(i, this));
				// The authority must match the FileProvider declared for the app, or getUriForFile
				// throws.
				files.add(FileProvider.getUriForFile(this, getPackageName() + ".provider", csv));
			}
		}
		// showDefaultMode runs only after the loop has read every site's mark.
		showDefaultMode();
		if (!files.isEmpty()) {
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("text/csv");
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
			// The grant lets the receiving app read the content URIs without storage permission.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(intent, getString(R.string.export_sites)));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.site_survey_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Add is hidden while deleting or selecting, and cancel is shown in its place.
		boolean editing = getListAdapter().isDeleteMode() || getListAdapter().isSelectMode();
		menu.findItem(R.id.action_add_site).setVisible(!editing);
		menu.findItem(R.id.action_cancel_edit_site_list).setVisible(editing);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_add_site) {
			AppNavigator.showAddSiteDialog(this, this);
			return true;
		} else if (item.getItemId() == R.id.action_cancel_edit_site_list) {
			showDefaultMode();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean isBlocked(String name) {
		return repository.hasSite(name);
	}

	@Override
	public boolean accepts(String name) {
		return AppNavigator.isValidSiteName(name);
	}

	@Override
	public void onSiteNameEntered(String name) {
		// Validity is checked before duplicates, so an invalid name that already exists gets the
		// invalid message.
		if (!accepts(name)) {
			Toast.makeText(this, R.string.site_name_invalid, Toast.LENGTH_LONG).show();
		} else if (isBlocked(name)) {
			Toast.makeText(this, R.string.site_name_exists, Toast.LENGTH_LONG).show();
		} else {
			repository.addSite(new AntennaSite(name), this);
			// The adapter is notified after the site is added so the new row appears.
			getListAdapter().notifyDataSetChanged();
		}
	}
}
