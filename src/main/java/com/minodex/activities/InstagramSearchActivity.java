/*
 * Searches posts by tag through `app`, shows them in a multi-select grid and fetches more pages as
 * the user scrolls to the end, with at most maxNumberOfImages picked at once. `initializeActivity`
 * builds the grid only after `app.auhtorize` succeeds; if authorization fails, the activity
 * closes. When the user chooses to crop, `doCrop` downloads each picked image on its own thread
 * and `buildAndStartIntent` queues one crop intent per image. `onActivityResult` then runs the
 * crops one after another. `intents` and `selectedImages` are pushed together and popped together,
 * so each crop result stays paired with its post. Each finished frame goes either to
 * `SendWhichitActivity.imagesStack` or back to the caller under "FRAMES".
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
import com.minodex.adapters.InstagramAdapter;
import com.minodex.instagram.InstagramApp;
import com.minodex.instagram.InstagramAuthCallback;
import com.minodex.instagram.objects.PostData;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

@SuppressLint("NewApi")
public class InstagramSearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener,
		AbsListView.OnScrollListener
{
	protected static final int IMAGE_SIZE = 400;
	private static final int CROP_IMAGE = 0;
	/**
	 * Backing list shared with the adapter, so it is changed only on the UI thread and each change
	 * is followed by notifyDataSetChanged.
	 */
	private ArrayList<PostData> imagesFromInstagram;

	/**
	 * Stack of crop intents still to run; pushed by the download threads and popped on the UI
	 * thread.
	 */
	private LinkedList<Intent> intents;
	/**
	 * Number of crop results handled so far in this batch; compared with countImage to decide when
	 * to finish.
	 */
	private int recivedPhotos;
	private SearchView searchView;
	private Context mContext;
	private GridViewCompat gridView;
	private InstagramAdapter adapter;
	private ProgressBar bar;
	private String searchQuery;
	private Picasso picasso;
	/**
	 * Posts pushed in step with intents, so a pop here gives the post whose crop result is being
	 * handled.
	 */
	private LinkedList<PostData> selectedImages;
	private InstagramApp app;
	private int countImage;
	private boolean returnDataToCaller;
	private ArrayList<InputFrame> framesToReturn;
	private ActionMode mSelectionActionBar;
	/**
	 * Set while a search or page request is running, so onScroll does not start a second request.
	 */
	private boolean isLoading = false;
	private int maxNumberOfImages;
	private boolean wasDataRecived;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		imagesFromInstagram = new ArrayList<PostData>();
		recivedPhotos = 0;
		mContext = this;
		super.onCreate(savedInstanceState);
		picasso = ((ApplicationHolder) getApplicationContext()).picasso;
		setContentView(R.layout.activity_web_search);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			maxNumberOfImages = extras.getInt("MAX_NUMBER_OF_IMAGES");
			returnDataToCaller = extras.getBoolean("RETURN_DATA", false);
			if (returnDataToCaller)
			{
				framesToReturn = new ArrayList<InputFrame>();
			}
		}
		// getInt returns 0 when the key is missing, so a missing extra, missing extras or an
		// explicit 0 all give a limit of 4.
		if (maxNumberOfImages == 0)
			maxNumberOfImages = 4;
			
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#25aae1")));
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setDisplayShowTitleEnabled(false);
		app = new InstagramApp();
		// The grid and its listeners exist only after this callback reports success; until then
		// bar and gridView are null.
		app.auhtorize(mContext, new InstagramAuthCallback()
		{

			@Override
			public void OnSuccess()
			{
				initializeActivity();
			}

			@Override
			public void OnFail()
			{
				InstagramSearchActivity.this.finish();
			}
		});
	}

	protected void initializeActivity()
	{
		gridView = (GridViewCompat) findViewById(R.id.gv_web);
		adapter = new InstagramAdapter(this, imagesFromInstagram);
		
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(this);
		bar = (ProgressBar) findViewById(R.id.progressBar);
		gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> view, View arg1, int pos, long id)
			{
				GridViewCompat gridView = (GridViewCompat) view;
				int selectedCount = gridView.getCheckedItemCount();
				// The count already includes the item just tapped, so with a limit of 4 the fifth
				// tap gives 5 and is unchecked again.
				if (selectedCount > maxNumberOfImages)
				{
					gridView.setItemChecked(pos, false);
					CharSequence text = "Max number of pic's selected";
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(mContext, text, duration);
					toast.show();
				}
				else if (selectedCount > 0)
				{
					if (mSelectionActionBar == null)
					{
						mSelectionActionBar = startSupportActionMode(callback);
					}
					String title;
					if (selectedCount == 1)
						title = "1 item selected";
					else
						title = selectedCount + " items selected";
					mSelectionActionBar.setTitle(title);
					
				}
				// Ending the action mode triggers onDestroyActionMode, which clears the reference
				// and every check.
				if (gridView.getCheckedItemCount()==0 && mSelectionActionBar!=null)
				{
					mSelectionActionBar.finish();
				}
				gridView.invalidateViews();
				// Only a newly checked item is prefetched into Picasso's cache, so the later
				// download in doCrop may be served from it.
				if (gridView.getCheckedItemPositions().get(pos))
				{
					String imageUrlString = imagesFromInstagram.get(pos).images.standard_resolution.url;
					picasso.load(imageUrlString).fetch();
				}
			}
		});
	}

	protected void doCrop()
	{

		// Starts a fresh batch: new stacks, and countImage is set before any download thread can
		// compare against it.
		adapter.cancelAllImageRequests();
		intents = new LinkedList<Intent>();
		selectedImages = new LinkedList<PostData>();
		if (SendWhichitActivity.imagesStack == null)
		{
			SendWhichitActivity.imagesStack = new ArrayList<InputFrame>();
		}
		int countImageTemp = 0;
		// Unchecked positions can stay in this array with a false value, so only true entries are
		// counted. For example, checking 2 and 5 and then unchecking 5 leaves {2:true, 5:false}
		// and gives countImage 1.
		SparseBooleanArray array = gridView.getCheckedItemPositions();
		for (int i = 0; i < array.size(); i++)
		{
			int pos = array.keyAt(i);
			if (array.get(pos))
			{
				countImageTemp++;
			}
		}
		countImage = countImageTemp;

		// Dropping the reference means a later item click starts a new action mode instead of
		// reusing this one.
		mSelectionActionBar = null;
		bar.setVisibility(View.VISIBLE);
		// The bar counts queued crop intents, from 0 up to countImage.
		bar.setMax(countImage);
		bar.setProgress(0);

		for (int i = 0; i < array.size(); i++)
		{
			int pos = array.keyAt(i);
			if (array.get(pos))
			{
				final PostData result = imagesFromInstagram.get(pos);
				final String url = result.images.standard_resolution.url;
				// One thread per picked image; the threads finish in any order, so the crop order
				// follows download completion, not grid order.
				new Thread(new Runnable()
				{

					@Override
					public void run()
					{
						try
						{
							// Picasso's get() blocks, which is why it runs on this worker thread.
							Bitmap bitmap = picasso.load(url).get();
							buildAndStartIntent(countImage, bitmap, result);
						}
						catch (IOException e)
						{
							// One retry after 100 ms. If it fails too, the picture is queued
							// without a bitmap, so its crop screen ends at once, as a cancelled
							// crop does, and intents.size() still reaches countImage.
							try
							{
								// Short pause before retrying the download once
								Thread.sleep(100);
								Bitmap bitmap = picasso.load(url).get();
								buildAndStartIntent(countImage, bitmap, result);
							}
							catch (IOException e1)
							{
								e1.printStackTrace();
								buildAndStartIntent(countImage, null, result);
							}
							catch (InterruptedException e1)
							{
								e1.printStackTrace();
							}
						}

					}
				}).start();
			}
		}
	}

	/**
	 * Synchronized because several download threads call it at once. Each push and the size check
	 * then see one consistent count, so only the call that queues the last intent starts the first
	 * crop. For example, with countImage 3, only the third call sees size 3 and pops.
	 */
	private synchronized void buildAndStartIntent(int countImage, Bitmap pic, PostData res)
	{
		String fullPath = "";
		Intent cropIntent = new Intent(mContext, CropImage.class);
		if (pic != null)
		{
			// The size before the push makes the keys 0, 1, 2 and so on, one per image in the
			// batch.
			String keyString = "img_from_share_" + intents.size();
			CropImage.setImageForProcess(pic, keyString);
			cropIntent.putExtra("inline-pic", keyString);
		}
		cropIntent.putExtra("image-path", fullPath);
		// With return-data set, the crop result carries a square 400 by 400 bitmap in its "data"
		// extra, which onActivityResult reads.
		cropIntent.putExtra("outputX", IMAGE_SIZE);
		cropIntent.putExtra("outputY", IMAGE_SIZE);
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra("scale", true);
		cropIntent.putExtra("return-data", true);

		// Both stacks are pushed inside this one synchronized call, which keeps their orders
		// identical for the later pops.
		selectedImages.push(res);
		intents.push(cropIntent);
		runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				bar.setProgress(intents.size());

			}
		});

		if (intents.size() == countImage)
		{
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					startActivityForResult(intents.pop(), CROP_IMAGE);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case CROP_IMAGE:
			// Counted for every crop result, even one without data, so the final countImage ==
			// recivedPhotos check can still be met. Its picture is popped either way, to keep the
			// next one paired with its crop.
			recivedPhotos++;
			PostData result = selectedImages.pop();
			if (data != null)
			{
				Bundle extras = data.getExtras();
				if (extras != null)
				{
					// Both the post data and the bitmap are optional. A frame is kept only when
					// the crop returned a bitmap.
					Bitmap pic = (Bitmap) extras.getParcelable("data");
					InputFrame frame = new InputFrame();
					if (result != null)
					{
						frame.data.SourceUrl = result.link;
						if (result.caption!=null)
							frame.data.Title = result.caption.text;
					}
					if (pic != null)
					{
						frame.data.FrameInputSource = 3;
						frame.picture = pic;
						// The frame goes to the shared stack unless the caller asked for data
						// back, in which case it goes to framesToReturn.
						if (!returnDataToCaller)
							SendWhichitActivity.imagesStack.add(frame);
						else
							framesToReturn.add(frame);
					}
				}
			}
			// Crops run one at a time: each result starts the next queued intent until the stack
			// is empty.
			if (!intents.isEmpty())
			{
				Intent intentToPeform = intents.pop();
				startActivityForResult(intentToPeform, CROP_IMAGE);
			}
			else
			{
				if (wasDataRecived)
				{
					startActivityForResult(new Intent(this, InputActivity.class), 1);
				}
				else
				{
					// All countImage crops have reported, so the collected frames are returned and
					// the activity closes.
					if (countImage == recivedPhotos)
					{
						setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("FRAMES", framesToReturn));
						finish();
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_activity_menu, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchItem.setIcon(getResources().getDrawable(R.drawable.action_bar_search));
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(this);
		// Not iconified and expanded, so the search field is open and ready for typing as soon as
		// the menu appears.
		searchView.setIconified(false);
		ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
		searchIcon.setImageResource(R.drawable.action_bar_search);
		// Any exception from restyling this button is ignored, so the rest of the menu setup still
		// runs.
		try
		{
			ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_button);
			searchButton.setImageResource(R.drawable.action_bar_search);
		}
		catch (Exception e)
		{
		}
		ImageView closeBtn = (ImageView) searchView.findViewById(R.id.search_close_btn);
		closeBtn.setImageResource(R.drawable.action_bar_cancel);
		MenuItemCompat.expandActionView(searchItem);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String arg0)
	{
		// Searches run only on submit; returning false leaves typing to the SearchView's default
		// handling.
		return false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Start);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		AnalyticTracking.getInstance().reportActivityStat(this, AnalyticTracking.ActivityStat.Stop);
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The bar's window token is used only to find the window whose keyboard should be hidden.
		imm.hideSoftInputFromWindow(bar.getWindowToken(), 0);
		searchQuery = query;
		// Each submit replaces the previous results, and their checks: ending the selection
		// clears them. isLoading keeps onScroll from paging while this search runs.
		if (mSelectionActionBar != null)
		{
			mSelectionActionBar.finish();
		}
		imagesFromInstagram.clear();
		isLoading = true;
		bar.setVisibility(View.VISIBLE);

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The network search runs off the UI thread; the results are applied back on it.
				final ArrayList<PostData> arrayList = app.searchImagesByTag(searchQuery);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (imagesFromInstagram == null)
						{
							imagesFromInstagram = new ArrayList<PostData>();
						}
						bar.setVisibility(View.GONE);
						isLoading = false;
						// A null result means the search failed. When the token check matches,
						// authorization runs again and, on success, the same query is submitted
						// again.
						if (arrayList != null)
						{
							try
							{
								imagesFromInstagram.addAll(arrayList);
								adapter.notifyDataSetChanged();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							if (app.authToken == "")
							{
								app.auhtorize(mContext, new InstagramAuthCallback()
								{
									@Override
									public void OnSuccess()
									{
										onQueryTextSubmit(searchQuery);

									}

									@Override
									public void OnFail()
									{

									}
								});
							}
						}
					}
				});
			}
		}).start();
		return true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// The end of the data is on screen. For example, first 10 plus 6 visible equals a total of
		// 16, so the next page is requested.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		// A non-null bar means initializeActivity has run; an empty result list means no search
		// has been made yet.
		if ((lastInScreen == totalItemCount) && (!isLoading) && (app != null) && (bar != null)
				&& imagesFromInstagram.size() > 0 && app.gotNext())
		{
			// The flag is set before the thread starts, so the many onScroll calls during one
			// fling start only one page request.
			isLoading = true;
			bar.setVisibility(View.VISIBLE);
			AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Load More Instagram Input", null);
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					final ArrayList<PostData> arrayList = app.getNext();
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								// The flag is cleared first, so even if adding the page throws, a
								// later scroll can try again.
								isLoading = false;
								imagesFromInstagram.addAll(arrayList);
								adapter.notifyDataSetChanged();
								bar.setVisibility(View.GONE);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					});
				}
			}).start();
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	/**
	 * Selection action mode opened by the first checked item. Its crop action starts doCrop, and
	 * closing it clears every check.
	 */
	@SuppressLint("NewApi")
	private ActionMode.Callback callback = new ActionMode.Callback()
	{

		@Override
		public boolean onPrepareActionMode(ActionMode arg0, Menu arg1)
		{
			// Returning false tells the action mode that nothing in the menu was changed.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode arg0)
		{
			cancelSelectionBar();
		}

		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
		{
			actionMode.getMenuInflater().inflate(R.menu.web_search_selection_menu, menu);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
		{
			switch (menuItem.getItemId())
			{
			case R.id.move_to_crop:
				doCrop();
				return true;
			default:
				return false;
			}
		}
	};

	/**
	 * Clears the selection state: forgets the action mode and unchecks every position in the
	 * results, then redraws the grid so the check marks disappear.
	 */
	private void cancelSelectionBar()
	{
		mSelectionActionBar = null;
		if (gridView != null)
		{
			for (int i = 0; i < imagesFromInstagram.size(); i++)
			{
				gridView.setItemChecked(i, false);
			}
			gridView.invalidateViews();
		}

	}
}
