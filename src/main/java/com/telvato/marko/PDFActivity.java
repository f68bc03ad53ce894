/*
 * Shows a PDF with the MuPDF reader inside a fragment, with a toolbar search box that passes
 * queries to that fragment. In demo mode the app record comes from a bundled JSON asset and the
 * PDF path is built under the app's files directory. Otherwise the record comes from shared
 * preferences, and the PDF is downloaded by DownloadTask unless the intent extra is already an
 * absolute path. Once the file is local, loadPDF opens it and adds the reader view plus a row of
 * page dots, which are recolored on each page change. It also creates the search task. Searches
 * and page changes are sent as analytics events.
 */
package com.telvato.marko;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.artifex.mupdfdemo.SearchTask;
import com.artifex.mupdfdemo.SearchTaskResult;
import com.gc.materialdesign.views.ProgressBarDeterminate;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telvato.marko.classes.Apps;
import com.telvato.marko.classes.ServerResponse;
import com.telvato.marko.utils.GenericSharedPreferences;
import com.telvato.marko.utils.JSONSharedPreferences;
import com.telvato.marko.utils.TypefaceSpan;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PDFActivity extends ActionBarActivity {

	/**
	 * Set here only in demo mode; the fragment reads it through the activity instead of loading it
	 * from preferences.
	 */
	public Apps app;
	public boolean demoMode;
	private PDFFragment fragment;
	private Toolbar actionBar;

	private Tracker mTracker;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_root_actionbar);

		actionBar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(actionBar);
		setThemedTitle(getTitle());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		C3ClientApplication application = (C3ClientApplication) getApplication();
		mTracker = application.getTracker(C3ClientApplication.TrackerName.APP_TRACKER);
		
		// Defaults to false when the intent carries no "demo_mode" extra.
		demoMode = getIntent().getBooleanExtra("demo_mode", false);
		if(demoMode){
			try {
				app = new Apps(new JSONObject(loadJSONFromAsset()));
			} catch (JSONException e) {
				// A parse failure is only logged, so app stays null.
				e.printStackTrace();
			}
		}

		// The fragment is added only on first creation. After recreation the fragment manager
		// restores it, and this field is pointed at it.
		if (savedInstanceState == null) {
			fragment = new PDFFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment).commit();
		} else {
			fragment = (PDFFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_pdf, menu);
		
		SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		// The action view of the search item must be a SearchView, or this cast fails.
		SearchView searchView = (SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		
		OnQueryTextListener textChangeListener = new OnQueryTextListener() { 
	         
	        @Override 
	        public boolean onQueryTextChange(String newText) { 
	        	return true;
	        } 
	         
	        @Override 
	        public boolean onQueryTextSubmit(String query) {         
	              // Direction 1 is passed for every submitted query; typing alone
	              // (onQueryTextChange) starts no search.
	              fragment.search(1,query); 
	              mTracker.send(new HitBuilders.EventBuilder()
	  			  .setCategory("button")
	  			  .setAction("click")
	  			  .setLabel("search")
	  			  .build());
	  			
	              return true; 
	        } 
	    }; 
		
	    searchView.setOnQueryTextListener(textChangeListener);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Reads the whole asset in one call, sizing the buffer from available(), and decodes it as
	 * UTF-8; returns null if the asset can't be opened or read.
	 */
	public String loadJSONFromAsset() {
        String json = null;
        try {

            InputStream is = getAssets().open("demo_offline.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

	/**
	 * Applies the Lato typeface span across the full title, from 0 to its length.
	 */
	public void setThemedTitle(CharSequence title) {
		SpannableString s = new SpannableString(title);
		s.setSpan(new TypefaceSpan(this, "Lato-Regular.ttf"), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(s);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up button closes this activity rather than navigating to a parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * The hosting activity must be a PDFActivity, since onCreateView casts to it; onAttach stores
	 * it before onCreateView uses it.
	 */
	public static class PDFFragment extends Fragment {
		private Activity activity;

		private MuPDFReaderView mDocView;
		private ProgressBarDeterminate mProgressBar;
		private SearchTask mSearchTask;
		private LinearLayout indicators;
		private String fileName;

		private boolean minimapEnabled = false;

		private int currentPage = 0;

		private int pageInd;

		/**
		 * Shared by openFile, loadPDF and the reader view's page-change override, which returns
		 * early while it is null.
		 */
		private MuPDFCore core;

		private RelativeLayout rootView;

		private Apps app;

		private Tracker mTracker;
		
		private LinearLayout dotsLayout;
		/**
		 * One dot per page, indexed by page number; built in loadPDF and recolored in
		 * onMoveToChild.
		 */
		private TextView[] mDotsText;
		
		public PDFFragment() {

		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		public void search(int i, String query) {
			if (mDocView == null) {
				return; // no document open: still downloading, or it failed to open
			}
			// The search starts from the page now on screen. The fourth argument is the page of
			// the last stored result, or -1 when none is stored yet.
			int current = mDocView.getDisplayedViewIndex();
			SearchTaskResult r = SearchTaskResult.get();
			int dir=-1;
			if (r != null) {
				dir = r.pageNumber;
			}
			mSearchTask.go(query, i, current, dir);
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			rootView = (RelativeLayout) inflater.inflate(
					R.layout.fragment_pdf, container, false);
			
			C3ClientApplication application = (C3ClientApplication) activity.getApplication();
			mTracker = application.getTracker(C3ClientApplication.TrackerName.APP_TRACKER);
			
			dotsLayout = (LinearLayout) rootView.findViewById(R.id.dotsLayout);
			
			mProgressBar = (ProgressBarDeterminate) rootView
					.findViewById(R.id.progressDeterminate);

			if(!((PDFActivity)activity).demoMode){
				try {
					ServerResponse response = new ServerResponse(
							JSONSharedPreferences.loadJSONObject(activity,
								"wearc3_shared_preferences", "response"));
					app = response.getApps().get(
						GenericSharedPreferences.loadInt(activity,
							"wearc3_shared_preferences", "app"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				// In demo mode the record parsed by the activity is reused.
				app = ((PDFActivity)activity).app;
			}
			
			// In demo mode the extra is appended to "app_<id>", so it should begin with "/". For
			// example, id 7 and "/guide.pdf" give ".../files/app_7/guide.pdf".
			fileName = activity.getIntent().getStringExtra("url_pdf");
			if(((PDFActivity)activity).demoMode){
				fileName = activity.getFilesDir()+"/app_"+app.getId()+fileName;
				loadPDF();
			}else{
				// A non-demo extra not starting with "/" is treated as a URL and fetched into
				// files/app_<id>; otherwise it is opened directly as a local path.
				if(!fileName.startsWith("/")){
					new DownloadTask(new File(activity.getFilesDir(), "app_"+app.getId()), fileName).execute();
				}else{
					loadPDF();
				}
			}
			
			return rootView;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			this.activity = activity;
		}

		@Override
		public void onDetach() {
			super.onDetach();
		}

		/**
		 * Stores the result in core as well as returning it; any exception from MuPDFCore yields
		 * null.
		 */
		private MuPDFCore openFile(String path) {
			try {
				core = new MuPDFCore(activity, path);
			} catch (Exception e) {
				Log.e("pdf", e.getMessage());
				return null;
			}
			return core;
		}

		private class DownloadTask extends AsyncTask<Void, Integer, Void> {
			private File dir;
			private String name;
			
			public DownloadTask(File dir, String name) {
				super();
				this.dir = dir;
				this.name = name;
			}

			/**
			 * Runs off the UI thread, rewriting fileName to the local path before onPostExecute
			 * reads it in loadPDF.
			 */
			@Override
			protected Void doInBackground(Void... voids) {
				
				// The name keeps everything from the last '/' on. For example, ".../docs/a.pdf"
				// gives "/a.pdf", so the file becomes dir/a.pdf.
				File file = new File(dir,name.substring(name.lastIndexOf('/')));
				fileName = file.getAbsolutePath();
				Log.d("file",file.getAbsolutePath());
				try {
					URL u = new URL(name);
					URLConnection conexion = u.openConnection();
					conexion.connect();
					int lenghtOfFile = conexion.getContentLength();
					// Skips the download when a local file already has the same length as the
					// reported Content-Length.
					if (!file.exists() || file.length() != lenghtOfFile) {
					    try (InputStream input = new BufferedInputStream(u.openStream());
					         OutputStream output = new FileOutputStream(file)) {

					        byte data[] = new byte[1024];
					        long total = 0;
					        int count;
					        while ((count = input.read(data)) != -1) {
					            total += count;
					            // Progress is a percentage of the reported length. For example,
					            // 512 of 2048 bytes gives 25.
					            publishProgress((int) ((total / (float) lenghtOfFile) * 100));
					            output.write(data, 0, count);
					        }
					        output.flush();
					    }
					}
				}catch(Exception e) {
					Log.d("errore", e.toString());
					// On failure onPostExecute still calls loadPDF, which tries whatever file is
					// at fileName.
					publishProgress(-1);
				}
				return null;
			}

			protected void onPostExecute(Void voids) {
				loadPDF();
			}
			
			@Override
			public void onProgressUpdate(Integer... value) {
				// -1 marks a failed download
				if(value[0] != -1){
					mProgressBar.setProgress(value[0]);
				}
			}
		}
		
		/**
		 * The isAdded check covers a download finishing after the fragment has left its activity.
		 */
		private void loadPDF() {
			if(isAdded()){
				mProgressBar.setVisibility(View.GONE);
				// Uri.decode turns percent-escapes in the stored path back into characters before
				// opening.
				core = openFile(Uri.decode(fileName));
	
				// A document with no pages is handled like one that failed to open: no reader view
				// or dots are created.
				if (core != null && core.countPages() == 0) {
					core = null;
				}
	
				if (core == null || core.countPages() == 0
						|| core.countPages() == -1) {
					Log.e("pdf", "Document Not Opening");
				}
	
				if (core != null) {
					mDocView = new MuPDFReaderView(activity) {
						@Override
						protected void onMoveToChild(int i) {
							
							if (core == null) {
								return;
							}
							
							// Every dot is reset to grey before the current page's dot gets the
							// theme color.
							for(int x=0; x<core.countPages(); x++){
								mDotsText[x].setTextColor(Color.parseColor("#dddddd"));
							}
							
							mDotsText[i].setTextColor(getResources().getColor(R.color.apptheme_color));
							
							// The page index is sent as the event value.
							mTracker.send(new HitBuilders.EventBuilder()
				  			  .setCategory("pdf")
				  			  .setAction("load")
				  			  .setLabel("page")
				  			  .setValue(i)
				  			  .build());
							
							super.onMoveToChild(i);
						}
					};
					mDocView.setAdapter(new MuPDFPageAdapter(activity, core));
	
					rootView.addView(mDocView);
					
					// The reader view is added after the dots layout, so the dots are raised to
					// stay drawn above it.
					dotsLayout.bringToFront();
					mDotsText = new TextView[core.countPages()];
					
					for (int i = 0; i < core.countPages(); i++) {
						mDotsText[i] = new TextView(activity);
						mDotsText[i].setText(".");
						mDotsText[i].setTextSize(30);
						mDotsText[i].setShadowLayer(4, 1, 1, Color.GRAY);
						mDotsText[i].setTypeface(null, Typeface.BOLD);
						// Only the first page's dot starts in the theme color, matching the page
						// first shown.
						mDotsText[i].setTextColor(i != 0 ? Color.parseColor("#dddddd") 
								: getResources().getColor(R.color.apptheme_color));
						
						dotsLayout.addView(mDotsText[i]);
					}
				}
				
				// Created even when core is null; search returns early in that case because
				// mDocView was never set.
				mSearchTask = new SearchTask(activity, core) {
					@Override
					protected void onTextFound(SearchTaskResult result) {
						// Storing the result lets the next search read its page number and
						// continue from there.
						SearchTaskResult.set(result);
						mDocView.setDisplayedViewIndex(result.pageNumber);
						// Refreshes the page views after jumping, so the reader draws the pages
						// again for the found hit.
						mDocView.resetupChildren();
					}
				};
			}
		}
	}
}
