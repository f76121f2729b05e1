/*
 * Runs web image searches and lets the user pick images from the results, crop each one, and hand
 * the crops on. A submitted query is sent to Azure Search on a background thread, and the results
 * are appended on the UI thread to imagesFromWeb, the list the grid adapter shows; scrolling to
 * the end fetches the next page. Checked grid items drive a contextual action bar whose crop
 * action downloads each selected image with Picasso and queues one CropImage intent per image. The
 * crop screens run one after another, and each result becomes an InputFrame that goes either to
 * SendWhichitActivity.imagesStack or back to the caller under "FRAMES".
 */
package com.minodex.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wellenex.android.lib.support.v4.widget.GridViewCompat;
import com.squareup.picasso.Picasso;
import com.minodex.R;
import com.minodex.Server.Send.InputFrame;
import com.minodex.Utils.AnalyticTracking;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.WhichitAzureSearchImageResult;
import com.minodex.adapters.WebAdapter;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import net.billylieurance.azuresearch.AzureSearchImageQuery;
import net.billylieurance.azuresearch.AzureSearchImageResult;
import net.billylieurance.azuresearch.AzureSearchResultSet;

@SuppressLint("NewApi")
public class WebSearchActivity extends AppCompatActivity
		implements SearchView.OnQueryTextListener, AbsListView.OnScrollListener {
	/**
	 * Query object of the current search; it stays null until the first submit, which keeps
	 * onScroll from paging before any search has run.
	 */
	private AzureSearchImageQuery aq;
	private WebAdapter adapter;
	/**
	 * Number of images checked when the crop action started; buildAndStartIntent waits for this
	 * many intents, and onActivityResult finishes once this many crops have returned.
	 */
	private int countImage;
	private ArrayList<InputFrame> framesToReturn;
	private GridViewCompat gridView;
	/**
	 * Stack of crop intents still to run, pushed in the same order as selectedImages so that each
	 * pop of one matches a pop of the other.
	 */
	private LinkedList<Intent> intents;
	/**
	 * Shared monitor that makes the download threads started by doCrop run one at a time.
	 */
	private final Object lock = new Object();
	private Context mContext;
	private ActionMode mSelectionActionBar;
	/**
	 * Most items that may be checked at once; a missing or zero extra becomes 4 in onCreate.
	 */
	private int maxNumberOfImages;
	private Picasso picasso;
	private boolean returnDataToCaller;
	private String searchQuery;
	private SearchView searchView;
	private LinkedList<AzureSearchImageResult> selectedImages;
	private boolean wasDataRecived;
	protected static final int IMAGE_SIZE = 500;
	private static final int CROP_IMAGE = 0;
	/**
	 * Page size; a page that comes back full is taken to mean more results may follow.
	 */
	private int imagesPerPage = 20;
	private int currentPage = 1;
	private boolean morePhotosExist = true;
	private boolean isLoading = false;
	private final String largeImageQuery = " filterui:imagesize-large";
	private String applicationId = "YOUR_AZURE_APP_ID";
	/**
	 * Backing list of the adapter, so index i here is grid position i; it is only changed on the
	 * UI thread.
	 */
	private ArrayList<WhichitAzureSearchImageResult> imagesFromWeb = new ArrayList<>();
	private ProgressBar bar;
	/**
	 * Count of crop screens that have returned, whether or not they returned data.
	 */
	private int recivedPhotos = 0;

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
	}

	/**
	 * Contextual action bar for the current selection; its only action starts doCrop, and closing
	 * it clears every check.
	 */
	@SuppressLint("NewApi")
	private ActionMode.Callback callback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.web_search_selection_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu needs no update.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.move_to_crop:
				WebSearchActivity.this.doCrop();
				return true;
			default:
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			WebSearchActivity.this.cancelSelectionBar();
		}
	};

	public WebSearchActivity() {
	}

	/**
	 * Drops the action mode reference and unchecks every position in the current result list, then
	 * redraws so the selection highlight disappears.
	 */
	private void cancelSelectionBar() {
		this.mSelectionActionBar = null;
		if (this.gridView != null) {
			int i = 0;
			while (i < this.imagesFromWeb.size()) {
				this.gridView.setItemChecked(i, false);
				i++;
			}
			this.gridView.invalidateViews();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so that later callbacks, such as the toast in the click
		// listener, have a context.
		this.mContext = this;
		super.onCreate(savedInstanceState);
		this.picasso = ((ApplicationHolder) getApplicationContext()).picasso;
		setContentView(R.layout.activity_web_search);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			this.returnDataToCaller = extras.getBoolean("RETURN_DATA", false);
			// getInt returns 0 when the key is absent, and the check below replaces 0 with 4.
			this.maxNumberOfImages = extras.getInt("MAX_NUMBER_OF_IMAGES");
			if (this.returnDataToCaller) {
				this.framesToReturn = new ArrayList<>();
			}
		}
		if (this.maxNumberOfImages == 0) {
			this.maxNumberOfImages = 4;
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#25aae1")));
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setDisplayShowTitleEnabled(false);
		this.gridView = (GridViewCompat) findViewById(R.id.gv_web);
		this.adapter = new WebAdapter(this, this.imagesFromWeb);
		this.gridView.setAdapter(this.adapter);
		this.gridView.setOnScrollListener(this);
		this.bar = (ProgressBar) findViewById(R.id.progressBar);
		// Several images can be checked at once.
		this.gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View arg1, int pos, long arg3) {
				GridViewCompat grid = (GridViewCompat) adapterView;
				int checkedNum = grid.getCheckedItemCount();
				// The count already includes the click just made; with a maximum of 4, the fifth
				// check gives 5, so that item is unchecked again and a toast is shown.
				if (checkedNum <= WebSearchActivity.this.maxNumberOfImages) {
					if (checkedNum > 0) {
						if (WebSearchActivity.this.mSelectionActionBar == null) {
							WebSearchActivity.this.mSelectionActionBar = WebSearchActivity.this.startSupportActionMode(WebSearchActivity.this.callback);
						}
						// For example, 1 gives "1 item selected" and 3 gives "3 items selected".
						String title = checkedNum == 1 ? "1 item selected" : checkedNum + " items selected";
						WebSearchActivity.this.mSelectionActionBar.setTitle(title);
					}
				} else {
					grid.setItemChecked(pos, false);
					Context context = WebSearchActivity.this.mContext;
					CharSequence text = "Max number of pic's selected";
					Toast toastMsg = Toast.makeText(context, text, Toast.LENGTH_SHORT);
					toastMsg.show();
				}
				// Unchecking the last item ends the action mode, and onDestroyActionMode then runs
				// cancelSelectionBar.
				if (grid.getCheckedItemCount() == 0 && WebSearchActivity.this.mSelectionActionBar != null) {
					WebSearchActivity.this.mSelectionActionBar.finish();
				}
				grid.invalidateViews();
				// Prefetch the full-size image of a newly selected item
				if (grid.getCheckedItemPositions().get(pos)) {
					WebSearchActivity.this.picasso.load(WebSearchActivity.this.imagesFromWeb.get(pos).inneResult.getMediaUrl()).fetch();
				}
			}
		});
	}

	/**
	 * Downloads every checked image and queues a crop intent for each. It cancels the grid's
	 * pending thumbnail loads first, resets both stacks, and sizes the progress bar to the number
	 * of checked items.
	 */
	protected void doCrop() {
		this.adapter.cancelAllImageRequests();
		this.intents = new LinkedList<>();
		this.selectedImages = new LinkedList<>();
		if (SendWhichitActivity.imagesStack == null) {
			SendWhichitActivity.imagesStack = new ArrayList<>();
		}
		SparseBooleanArray checked = this.gridView.getCheckedItemPositions();
		int selectetdCount = 0;
		// getCheckedItemPositions can keep entries whose value is false for items that were
		// unchecked, so only true values are counted.
		for (int i = 0; i < checked.size(); i++) {
			if (checked.get(checked.keyAt(i))) {
				selectetdCount++;
			}
		}
		this.countImage = selectetdCount;
		this.mSelectionActionBar = null;
		this.bar.setVisibility(View.VISIBLE);
		this.bar.setMax(this.countImage);
		this.bar.setProgress(0);
		int index = 0;
		while (index < checked.size()) {
			int keyPosition = checked.keyAt(index);
			if (checked.get(keyPosition)) {
				final WhichitAzureSearchImageResult azureResult = this.imagesFromWeb.get(keyPosition);
				final String url = azureResult.inneResult.getMediaUrl();
				// One thread runs per selected image. The shared lock makes the downloads run in
				// turn, and Picasso's blocking get() is kept off the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						synchronized (WebSearchActivity.this.lock) {
							try {
								WebSearchActivity.this.buildAndStartIntent(WebSearchActivity.this.countImage,
										WebSearchActivity.this.picasso.load(url).get(), azureResult);
							} catch (IOException e) {
								// Retry the download once before giving up; a picture that
								// still fails is queued without one, so its crop screen ends
								// at once, as a cancelled crop does.
								try {
									WebSearchActivity.this.buildAndStartIntent(WebSearchActivity.this.countImage,
											WebSearchActivity.this.picasso.load(url).get(), azureResult);
								} catch (IOException e1) {
									e1.printStackTrace();
									WebSearchActivity.this.buildAndStartIntent(WebSearchActivity.this.countImage, null, azureResult);
								}
							}
						}
					}
				}).start();
			}
			index++;
		}
	}

	/**
	 * Records one downloaded image as a crop intent. The method is synchronized on the activity,
	 * so concurrent callers cannot interleave the pushes to the two stacks. When the stack size
	 * reaches countImage, the last intent is started on the UI thread.
	 */
	private synchronized void buildAndStartIntent(int countImage, Bitmap pic, WhichitAzureSearchImageResult res) {
		String fullPath = "";
		Intent intent = new Intent(this.mContext, CropImage.class);
		if (pic != null) {
			// Each key includes the current stack size, so three images get the suffixes 0, 1 and
			// 2, and each bitmap is stored under its own key.
			String key = "img_from_share_" + this.intents.size();
			CropImage.setImageForProcess(pic, key);
			intent.putExtra("inline-pic", key);
		}
		intent.putExtra("image-path", fullPath);
		// An IMAGE_SIZE by IMAGE_SIZE output with a 1:1 aspect gives a square crop.
		intent.putExtra("outputX", IMAGE_SIZE);
		intent.putExtra("outputY", IMAGE_SIZE);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		// push adds at the front and pop removes from the front, so intents run last-in first-out;
		// the matching result is pushed at the same moment so the two pops stay paired.
		this.selectedImages.push(res.inneResult);
		this.intents.push(intent);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With three selected images, the progress reads 1, 2 and then 3 of 3 as each
				// download finishes.
				WebSearchActivity.this.bar.setProgress(WebSearchActivity.this.intents.size());
			}
		});
		// Start cropping once every selected image has been downloaded
		if (this.intents.size() == countImage) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only the first crop is started here; onActivityResult starts each following
					// one.
					WebSearchActivity.this.startActivityForResult(WebSearchActivity.this.intents.pop(), CROP_IMAGE);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resoultCode, Intent data) {
		super.onActivityResult(requestCode, resoultCode, data);
		if (requestCode == CROP_IMAGE) {
			// Every return counts, even when the crop was cancelled and no data came back, so the
			// count can still reach countImage; its image is popped either way, to keep the next
			// one paired with its crop.
			this.recivedPhotos++;
			AzureSearchImageResult res = this.selectedImages.pop();
			if (!(data == null || data.getExtras() == null)) {
				Bundle extras = data.getExtras();
				Bitmap pic = (Bitmap) extras.getParcelable("data");
				InputFrame frameAdded = new InputFrame();
				frameAdded.data.SourceUrl = res.getSourceUrl();
				frameAdded.data.Title = res.getTitle();
				frameAdded.data.FrameInputSource = 2;
				frameAdded.picture = pic;
				if (!this.returnDataToCaller) {
					SendWhichitActivity.imagesStack.add(frameAdded);
				} else {
					this.framesToReturn.add(frameAdded);
				}
			}
			// Crops are chained one at a time: while intents remain, the next one is popped and
			// started, and the other branches run only after the stack is empty.
			if (!this.intents.isEmpty()) {
				startActivityForResult(this.intents.pop(), CROP_IMAGE);
			} else if (this.wasDataRecived) {
				startActivityForResult(new Intent(this, InputActivity.class), 1);
			} else if (this.countImage == this.recivedPhotos) {
				// The caller gets the cropped frames under "FRAMES" only after every crop screen
				// has returned.
				setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("FRAMES", this.framesToReturn));
				finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_activity_menu, menu);
		MenuItem item = menu.findItem(R.id.action_search);
		item.setIcon(getResources().getDrawable(R.drawable.action_bar_search));
		this.searchView = (SearchView) MenuItemCompat.getActionView(item);
		this.searchView.setOnQueryTextListener(this);
		this.searchView.setIconified(false);
		((ImageView) this.searchView.findViewById(R.id.search_mag_icon)).setImageResource(R.drawable.action_bar_search);
		// Any exception while setting the search button icon is ignored, so the close icon and the
		// expansion below are still set.
		try {
			((ImageView) this.searchView.findViewById(R.id.search_button)).setImageResource(R.drawable.action_bar_search);
		} catch (Exception e) {
		}
		((ImageView) this.searchView.findViewById(R.id.search_close_btn)).setImageResource(R.drawable.action_bar_cancel);
		MenuItemCompat.expandActionView(item);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String arg0) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.bar.getWindowToken(), 0);
		// For example, "cats" becomes "cats filterui:imagesize-large".
		this.searchQuery = query + this.largeImageQuery;
		// The checks belong to the old results: ending the selection clears them.
		if (this.mSelectionActionBar != null) {
			this.mSelectionActionBar.finish();
		}
		this.imagesFromWeb.clear();
		this.adapter.notifyDataSetChanged();
		// Set before the thread starts so that onScroll cannot begin a page load while the first
		// page is pending.
		this.isLoading = true;
		this.bar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A new query object is built for each search and starts at currentPage with
				// imagesPerPage results per page.
				WebSearchActivity.this.aq = new AzureSearchImageQuery();
				WebSearchActivity.this.aq.setAppid(WebSearchActivity.this.applicationId);
				WebSearchActivity.this.aq.setPage(WebSearchActivity.this.currentPage);
				WebSearchActivity.this.aq.setPerPage(WebSearchActivity.this.imagesPerPage);
				WebSearchActivity.this.aq.setQuery(WebSearchActivity.this.searchQuery);
				WebSearchActivity.this.aq.doQuery();
				final AzureSearchResultSet<AzureSearchImageResult> ars = WebSearchActivity.this.aq.getQueryResult();
				if (ars != null && ars.getAsrs() != null) {
					// With 20 per page, a page of 20 keeps paging on, and a page of 13 turns it
					// off.
					WebSearchActivity.this.morePhotosExist = ars.getAsrs().size() == WebSearchActivity.this.imagesPerPage;
					WebSearchActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							WebSearchActivity.this.isLoading = false;
							Iterator<AzureSearchImageResult> it = ars.getAsrs().iterator();
							while (it.hasNext()) {
								WebSearchActivity.this.imagesFromWeb.add(new WhichitAzureSearchImageResult(it.next()));
							}
							WebSearchActivity.this.adapter.notifyDataSetChanged();
							WebSearchActivity.this.bar.setVisibility(View.GONE);
						}
					});
				}
			}
		}).start();
		return true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// For example, if the first visible item is 10, 10 are visible and there are 20 in total,
		// lastInScreen is 20, which equals the total and triggers a load.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		// Load the next page when the end of the grid is reached
		if (lastInScreen == totalItemCount && !this.isLoading && this.aq != null && this.morePhotosExist) {
			this.isLoading = true;
			this.bar.setVisibility(View.VISIBLE);
			AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Load More Web Input", null);
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (WebSearchActivity.this.aq != null) {
						// nextPage advances the stored query, so each load asks for the page after
						// the last one fetched.
						WebSearchActivity.this.aq.nextPage();
						WebSearchActivity.this.aq.doQuery();
						final AzureSearchResultSet<AzureSearchImageResult> ars = WebSearchActivity.this.aq.getQueryResult();
						WebSearchActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								WebSearchActivity.this.isLoading = false;
								// A failed query gives no result set: nothing is added, and the
								// next scroll to the end asks again.
								if (ars == null || ars.getAsrs() == null) {
									WebSearchActivity.this.bar.setVisibility(View.GONE);
									return;
								}
								WebSearchActivity.this.morePhotosExist = ars.getAsrs().size() == WebSearchActivity.this.imagesPerPage;
								Iterator<AzureSearchImageResult> it = ars.getAsrs().iterator();
								while (it.hasNext()) {
									WebSearchActivity.this.imagesFromWeb.add(new WhichitAzureSearchImageResult(it.next()));
								}
								WebSearchActivity.this.adapter.notifyDataSetChanged();
								WebSearchActivity.this.bar.setVisibility(View.GONE);
							}
						});
					}
				}
			}).start();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
