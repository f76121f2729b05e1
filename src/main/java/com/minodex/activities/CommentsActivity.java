/*
 * Shows one post's pictures, caption and creator with its comment list, and lets the user add a
 * comment made of text, a picture or both. onCreate either fetches the post by id, from the intent
 * or from saved state, or uses the one already held in the static WhichitActivity.whichit, then
 * calls updateActivityWithData. updateActivityWithData fills the header, wires the list, sets the
 * crop size and starts a comment fetch. Comments are fetched on a plain thread and handed to the
 * UI thread through myHandler and WhichitDetailsRunnable. A send goes through
 * AsyncCommentOnWhichit, which fetches the list again on success. Camera and gallery pictures pass
 * through Crop before landing in comment_picture. Most helpers read WhichitActivity.whichit, not
 * currentWhichit, so it must be set before updateActivityWithData runs.
 */
package com.minodex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;
import com.minodex.R;
import com.minodex.Server.Recieve.DefaultResult;
import com.minodex.Server.Recieve.Whichit.Comment;
import com.minodex.Server.Recieve.Whichit.Whichit;
import com.minodex.Server.Recieve.Whichit.WhichitDetails;
import com.minodex.Server.Send.AddCommentToWhichit;
import com.minodex.Server.Send.DefaultSend;
import com.minodex.Server.Send.InputFrame;
import com.minodex.Server.ServerAPI;
import com.minodex.Utils.AnalyticTracking;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.FillUserHeader;
import com.minodex.Utils.PullToRefreshListView;
import com.minodex.Utils.TheardWorkEndEventListener;
import com.minodex.Utils.UrlToView;
import com.minodex.adapters.CommentsAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class CommentsActivity extends Activity {
	private TextView tv_comment_comment, tv_question, tv_username;
	/**
	 * Four header slots for the post's pictures; fillImagesFromWhichit fills them from the right
	 * end.
	 */
	private ImageView comment_user_image, image_view[];
	private ImageButton ib_comment_image;
	private UrlToView url_to_view;
	private Whichit currentWhichit;
	private CommentsAdapter comment_adapter;
	private ServerAPI server;
	private ArrayList<Comment> comments_array_list;
	private Bitmap comment_picture;
	private PullToRefreshListView lv_comments;
	private SharedPreferences prefs;
	/**
	 * Request codes that onActivityResult answers by sending the pending comment or by opening
	 * IconActivity.
	 */
	private int ICON_CONNECT_RESPONSE = 11;
	private int COMMENT_CONNECT_RESPONSE = 12;
	/**
	 * Handled in onActivityResult exactly like Crop.REQUEST_PICK.
	 */
	private final int SELECT_PICTURE_FROM_GALLERY_RC = 16;

	private static final int CROP_AFTER_GALLERY = 13;
	protected static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 14;
	private static final int CROP_IMAGE_AFTER_PICK = 15;
	private static final int SELECT_PICTURE_FROM_INSTAGRAM = 17;
	private static final int SELECT_PICTURE_FROM_WEB = 18;

	/**
	 * Crop and camera sizing, set by setImagePropeties; outputX and outputY also serve as Crop's
	 * maximum size.
	 */
	private int outputX, outputY, aspectX, aspectY;
	/**
	 * inPicTake, stepInPic and gotImage survive recreation through onSaveInstanceState.
	 * commentSent stops threadGetComments from resetting the list to empty once a comment was
	 * sent.
	 */
	private boolean scale, return_data, gotImage, inPicTake, commentSent = false;
	private int stepInPic;
	/**
	 * The id asked of the server while currentWhichit is still null, so onSaveInstanceState has
	 * something to save.
	 */
	private String requestedWhichitId;
	private static final String FROM_GALLERY = "FROM_GALLERY", GOT_PIC = "gotPic", STEP_IN_PIC = "stepInPic", WH_ID_KEY = "WH_ID";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);
		getViewsByIds();
		url_to_view = new UrlToView(this);
		server = new ServerAPI();
		prefs = getSharedPreferences("com.whichit", Context.MODE_PRIVATE);

		String wh_id = getIntent().getStringExtra("WHICHIT_ID");
		if (savedInstanceState != null) {
			// get the status of proccess before destroyed
			inPicTake = savedInstanceState.getBoolean(FROM_GALLERY);
			stepInPic = savedInstanceState.getInt(STEP_IN_PIC);
			gotImage = savedInstanceState.getBoolean(GOT_PIC);
			Log.d("comments", "step in pic " + stepInPic + ",got image ? " + gotImage + ",in pic take ? " + inPicTake);
			// When the activity was recreated while the camera was open (stepInPic 1), the camera's
			// result is delivered to this new instance after onCreate, and its capture branch
			// crops the photo then; a cancelled camera crops nothing.
			if (inPicTake && stepInPic == 1) {
				// continue after taking pic
				Log.d("comments", "capture image after crop");
			}
			else if (inPicTake && !gotImage) {
				Log.d("comments", "after gallery");
			}
			// A saved id takes priority over the intent's. If neither is present the shared post
			// is used instead.
			wh_id = savedInstanceState.getString(WH_ID_KEY);
		}// end if restoring

		// check if got data or whichit id request
		if (wh_id != null && !wh_id.isEmpty()) {
			getIntent().removeExtra("WHICHIT_ID"); // remove whichit id
			requestedWhichitId = wh_id;
			String mCurrentUserId = getSharedPreferences("com.whichit", Context.MODE_PRIVATE).getString("com.whichit.UserID", "");
			String mCurrentToken = getSharedPreferences("com.whichit", Context.MODE_PRIVATE).getString("com.whichit.Token", "");
			// The callback may run off the UI thread, so it switches to it before touching views.
			// A fetched post is stored in the static as well, because the helpers read
			// WhichitActivity.whichit. A null result closes the screen.
			Whichit.getWhichitFromServer(wh_id, mCurrentToken, mCurrentUserId, new TheardWorkEndEventListener() {

				@Override
				public void OnWorkEnd(final Object obj) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (obj != null) {
								currentWhichit = WhichitActivity.whichit = (Whichit) obj;
								updateActivityWithData();
							}
							else {
								CommentsActivity.this.finish();
							}
						}
					});
				}
			}, true, this);
		}
		else {
			try {
				currentWhichit = WhichitActivity.whichit;
			}
			catch (Exception e) {
			}
			updateActivityWithData();
		}

	}// end on create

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
	 * Header errors are swallowed so the list listeners and the first comment fetch still run.
	 * Crop sizes are set before any picture flow can start.
	 */
	private void updateActivityWithData() {
		try {
			fillImagesFromWhichit();
		}
		catch (Exception e) {
		}
		handleListView();
		setImagePropeties();
		threadGetComments(sendWhichitID());
	}

	/**
	 * Gives a square crop of at most 300 by 300 pixels, applied to camera extras and to every Crop
	 * call.
	 */
	private void setImagePropeties() {
		aspectX = 1;
		aspectY = 1;
		outputX = 300;
		outputY = 300;
		scale = true;
		return_data = false;

	}// end set image properties for camera

	/**
	 * Token and user id default to empty strings when the preferences hold none. The post id comes
	 * from the shared static.
	 */
	private DefaultSend sendWhichitID() {
		DefaultSend send_whichit_id = new DefaultSend();
		send_whichit_id.Token = prefs.getString("com.whichit.Token", "");
		send_whichit_id.UserID = prefs.getString("com.whichit.UserID", "");
		send_whichit_id.WhichitID = WhichitActivity.whichit.WhichitID;
		return send_whichit_id;
	}

	/**
	 * An empty array shows the "first comment" hint. Each call builds a fresh list and adapter.
	 * The item click listener indexes that list by row position, so the two must stay in step.
	 */
	private void handleComments(Comment[] comments) {
		TextView tv_comment_first = (TextView) findViewById(R.id.tv_comment_first);
		if (comments.length == 0) {
			tv_comment_first.setVisibility(View.VISIBLE);
		}
		else {
			tv_comment_first.setVisibility(View.GONE);
		}
		comments_array_list = new ArrayList<Comment>(Arrays.asList(comments));
		comment_adapter = new CommentsAdapter(this, R.layout.row_comments_listview, comments_array_list);
		lv_comments.setAdapter(comment_adapter);
		comment_adapter.notifyDataSetChanged();
	}

	private void getViewsByIds() {
		tv_comment_comment = (TextView) findViewById(R.id.tv_comment_comment);
		image_view = new ImageView[4];
		image_view[0] = (ImageView) findViewById(R.id.comment_whichit_image1);
		image_view[1] = (ImageView) findViewById(R.id.comment_whichit_image2);
		image_view[2] = (ImageView) findViewById(R.id.comment_whichit_image3);
		image_view[3] = (ImageView) findViewById(R.id.comment_whichit_image4);

		tv_question = (TextView) findViewById(R.id.tv_question);
		tv_username = (TextView) findViewById(R.id.tv_username);
		ib_comment_image = (ImageButton) findViewById(R.id.ib_comment_image);
		lv_comments = (PullToRefreshListView) findViewById(R.id.lv_comments_list);
		comment_user_image = (ImageView) findViewById(R.id.comment_user_image);

	}

	private void fillImagesFromWhichit() {
		// Pictures are right-aligned. With 2 frames, view_position starts at 2, filling slots 2
		// and 3 and leaving 0 and 1 untouched.
		int view_position = 4 - WhichitActivity.whichit.Frames.length;
		for (int i = 0; i < WhichitActivity.whichit.Frames.length; i++) {
			// Prefers the CDN small-picture URL and falls back to the plain one when it is null.
			String s = WhichitActivity.whichit.Frames[i].CdnSmallPictureUrl != null ? WhichitActivity.whichit.Frames[i].CdnSmallPictureUrl
					: WhichitActivity.whichit.Frames[i].SmallPictureUrl;
			((ApplicationHolder) getApplicationContext()).picasso.load(s).into(image_view[view_position]);
			view_position++;
		}
		url_to_view.setImageOnImageView(WhichitActivity.whichit.Creator.SmallProfilePictureUrl, comment_user_image, true);

		comment_user_image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent_user = new Intent(CommentsActivity.this, UserActivity.class);
				intent_user.putExtra("UserID", WhichitActivity.whichit.Creator.UserID);
				new FillUserHeader(WhichitActivity.whichit.Creator);
				startActivity(intent_user);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

		tv_question.setText(WhichitActivity.whichit.Caption);
		tv_username.setText("@" + WhichitActivity.whichit.Creator.UserName);

	}

	private void handleListView() {
		lv_comments.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The delete icon toggles only for the post's creator or the comment's author,
					// both compared with the stored user id. Any exception, such as a bad index,
					// is printed and ignored.
					if (WhichitActivity.whichit.Creator.UserID.equals(prefs.getString("com.whichit.UserID", ""))
							|| comments_array_list.get(position).Author.UserID.equals(prefs.getString("com.whichit.UserID", ""))) {
						ImageView iv_comment_delete = (ImageView) view.findViewById(R.id.iv_comment_delete);
						if (!iv_comment_delete.isShown()) {
							iv_comment_delete.setVisibility(View.VISIBLE);
						}
						else {
							iv_comment_delete.setVisibility(View.GONE);
						}
					}
				}// end try catch
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// A pull-to-refresh runs the same fetch as the first load.
		lv_comments.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				threadGetComments(sendWhichitID());
			}

		});

	}

	/**
	 * Text and picture are copied into the request before the inputs are cleared. commentSent
	 * keeps the next fetch from showing an empty list. TotalComments is raised at once, without
	 * waiting for the server.
	 */
	private void sendComment() {
		AddCommentToWhichit addComment = new AddCommentToWhichit();
		addComment.CommentText = tv_comment_comment.getText().toString();
		addComment.Picture = comment_picture;
		addComment.Token = prefs.getString("com.whichit.Token", "");
		addComment.UserID = prefs.getString("com.whichit.UserID", "");
		addComment.WhichitID = WhichitActivity.whichit.WhichitID;
		new AsyncCommentOnWhichit().execute(addComment);
		comment_picture = null;
		commentSent = true;
		ib_comment_image.setImageBitmap(null);
		ib_comment_image.setVisibility(View.GONE);
		tv_comment_comment.setText("");
		lv_comments.setRefreshing();
		WhichitActivity.whichit.TotalComments++;
	}

	private void SwitchToIcon() {
		Intent iconActivity = new Intent(CommentsActivity.this, IconActivity.class);
		startActivity(iconActivity);
	}

	/**
	 * Does nothing unless the connected preference is true.
	 */
	public void onSwitchToIcon(View v) {
		if (prefs.getBoolean("com.whichit.connected", false)) {
			SwitchToIcon();
		}
	}// end activity switch

	public void onCommentBack(View v) {
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}// end onBackPress

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

	}

	/**
	 * Needs text or a picture. When not connected the tap is silently ignored. On send the
	 * keyboard is hidden and an analytics event is logged.
	 */
	public void onCommentSend(View v) {
		if (tv_comment_comment.getText().toString().isEmpty() && comment_picture == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.add_comment_or_picture), Toast.LENGTH_LONG).show();
		}
		else {
			if (prefs.getBoolean("com.whichit.connected", false)) {
				sendComment();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				AnalyticTracking.getInstance().sendEvent("ui_action", "bt_click", "Send Comment", null);
			}
		}
	}

	/**
	 * Opens a picker dialog with camera, gallery, Instagram, web search and remove-image choices.
	 * Each choice dismisses the dialog after starting its flow.
	 */
	public void onCommentCamera(View v) {
		final Dialog dialog_choose_input = new Dialog(this);
		dialog_choose_input.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_choose_input.setContentView(R.layout.dialog_camera_gallery);
		dialog_choose_input.show();
		final Button bt_choose_camera = (Button) dialog_choose_input.findViewById(R.id.bt_choose_camera);
		bt_choose_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// stepInPic 1 marks that the camera is open. onSaveInstanceState stores it; after
				// a recreation the camera's result comes to the new instance, which crops it.
				inPicTake = true;
				// The camera is given the temp URI as EXTRA_OUTPUT, so the photo is written to the
				// temp file. The capture branch of onActivityResult then crops that file.
				stepInPic = 1;
				gotImage = false;
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				takePictureIntent.putExtra("aspectX", aspectX);
				takePictureIntent.putExtra("aspectY", aspectY);
				takePictureIntent.putExtra("outputX", outputX);
				takePictureIntent.putExtra("outputY", outputY);
				takePictureIntent.putExtra("scale", scale);
				takePictureIntent.putExtra("return-data", return_data);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, InputActivity.getTempUri());
				takePictureIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
				startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
				dialog_choose_input.dismiss();
			}
		});

		final Activity activity = this;
		Button bt_choose_gallery = (Button) dialog_choose_input.findViewById(R.id.bt_choose_gallery);
		bt_choose_gallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inPicTake = true;
				// stepInPic 0 marks the gallery flow. The gallery result comes back under
				// Crop.REQUEST_PICK.
				stepInPic = 0;
				gotImage = false;
				Crop.pickImage(activity);
				dialog_choose_input.dismiss();

			}
		});

		Button bt_insta = (Button) dialog_choose_input.findViewById(R.id.bt_choose_insta);
		bt_insta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent select_from_web = new Intent(activity, InstagramSearchActivity.class);
				// Asks for one image returned as data. onActivityResult accepts only a FRAMES list
				// of exactly one.
				select_from_web.putExtra("MAX_NUMBER_OF_IMAGES", 1);
				select_from_web.putExtra("RETURN_DATA", true);
				startActivityForResult(select_from_web, SELECT_PICTURE_FROM_INSTAGRAM);
				dialog_choose_input.dismiss();
			}

		});

		Button bt_web = (Button) dialog_choose_input.findViewById(R.id.bt_web_search);
		bt_web.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent select_from_web = new Intent(activity, WebSearchActivity.class);
				select_from_web.putExtra("MAX_NUMBER_OF_IMAGES", 1);
				select_from_web.putExtra("RETURN_DATA", true);
				startActivityForResult(select_from_web, SELECT_PICTURE_FROM_WEB);
				dialog_choose_input.dismiss();
			}

		});

		Button bt_remove_image = (Button) dialog_choose_input.findViewById(R.id.bt_remove_image);
		// Removing is offered only while a preview picture is shown.
		if (ib_comment_image.isShown()) {
			bt_remove_image.setVisibility(View.VISIBLE);
		}
		else {
			bt_remove_image.setVisibility(View.GONE);
		}
		bt_remove_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ib_comment_image.setImageDrawable(null);
				ib_comment_image.setVisibility(View.GONE);
				comment_picture = null;
				dialog_choose_input.dismiss();
			}
		});

	}// end on comment camera

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(FROM_GALLERY, inPicTake);
		outState.putBoolean(GOT_PIC, gotImage);
		outState.putInt(STEP_IN_PIC, stepInPic);
		// Only the id is saved; the whichit itself is fetched again on restore. Before the fetch
		// has answered, that is the id it asked for.
		outState.putString(WH_ID_KEY, currentWhichit != null ? currentWhichit.WhichitID : requestedWhichitId);
	}

	// **** on Activity result - comes from Camera and Gallery ****
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; a cancelled picker, camera or crop leaves the fields as they
		// were.
		if (resultCode == RESULT_OK) {
			// From Select Picture From Gallery
			if (requestCode == SELECT_PICTURE_FROM_GALLERY_RC || requestCode == Crop.REQUEST_PICK) { // camera roll
				try {
					inPicTake = false;
					gotImage = true;

					final Uri selected_image_uri = data.getData();
					// A null URI, or the temp file's own, is taken to mean the picture is already
					// in the temp file. It is decoded there and the file is then deleted.
					if (selected_image_uri == null || selected_image_uri.equals(InputActivity.getTempUri())) { // then cached uri
						File file_output = InputActivity.getTempFile();
						comment_picture = BitmapFactory.decodeFile(file_output.getAbsolutePath());
						Log.d("comments", "is comment pic null ?" + (comment_picture != null ? false : true) + ",pic + " + comment_picture);
						file_output.delete();
						ib_comment_image.setImageBitmap(comment_picture);
						ib_comment_image.setVisibility(View.VISIBLE);
					}
					else {
						// Any other URI is cropped into the temp file, and that result arrives
						// under Crop.REQUEST_CROP.
						Uri output = Uri.fromFile(InputActivity.getTempFile());
						new Crop(selected_image_uri).asSquare().withMaxSize(outputX, outputY).output(output).start(this);
					}

				}
				catch (Exception e) {
					e.printStackTrace();
				}

			}// end pick from gallery

			// After capture image
			else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
				// The camera wrote to the temp file, so Crop reads and writes that same file in
				// place.
				inPicTake = true;
				Uri output = Uri.fromFile(InputActivity.getTempFile());
				new Crop(output).asSquare().withMaxSize(outputX, outputY).output(output).start(this);
			}// end after capture image

			// after crop
			else if (requestCode == Crop.REQUEST_CROP) {
				// The cropped file is shown through its URI. comment_picture is then read back as
				// a bitmap from the drawable the button built.
				ib_comment_image.setImageURI(Crop.getOutput(data));
				ib_comment_image.setVisibility(View.VISIBLE);
				comment_picture = ((BitmapDrawable) ib_comment_image.getDrawable()).getBitmap();
			}// end on crop

			// ***comment
			else if (requestCode == COMMENT_CONNECT_RESPONSE) {
				sendComment();
			}// end response

			// ***go to icon
			else if (requestCode == ICON_CONNECT_RESPONSE) {
				SwitchToIcon();

			}// end response
			else if (requestCode == SELECT_PICTURE_FROM_INSTAGRAM || requestCode == SELECT_PICTURE_FROM_WEB) {
				// Only a reply with exactly one frame sets the picture; any other count leaves the
				// old one.
				ArrayList<InputFrame> frames = data.getExtras().getParcelableArrayList("FRAMES");
				if (frames != null && frames.size() == 1) {
					comment_picture = frames.get(0).picture;
					ib_comment_image.setImageBitmap(comment_picture);
					ib_comment_image.setVisibility(View.VISIBLE);
				}
			}
		}// end result ok
	}// end result

	/**
	 * Runs on the UI thread. Before anything was loaded or sent, it shows an empty list and the
	 * hint at once, then starts the spinner for the real fetch.
	 */
	private void threadGetComments(final DefaultSend default_send) {
		// fetch comments on a background thread
		if (!commentSent && comments_array_list == null) { // when no comments yet.
			commentSent = false;
			Comment[] emptyComments = new Comment[0];
			handleComments(emptyComments);
		}
		lv_comments.setRefreshing();

		// The blocking server call runs on a new thread. Its result, null included, is posted back
		// through myHandler.
		Thread thread = new Thread() {
			public void run() {
				WhichitDetails result = server.getComments(default_send);
				myHandler.post(new WhichitDetailsRunnable(result));
			}
		};
		thread.start();
	}
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there
	 * and may touch views.
	 */
	Handler myHandler = new Handler();

	/**
	 * Carries one fetch result to the UI thread and applies it to the list.
	 */
	class WhichitDetailsRunnable implements Runnable {
		private WhichitDetails comments_recieved;

		public WhichitDetailsRunnable(WhichitDetails comments_recieved) {
			this.comments_recieved = comments_recieved;
		}

		@Override
		public void run() {

			// A null reply or any non-"Success" result ends the refresh; the list keeps what it showed.
			if (comments_recieved != null) {
				if (comments_recieved.Result.equals("Success")) {
					lv_comments.onRefreshComplete();
					// The old adapter is emptied before handleComments replaces it with one built
					// from the new array.
					if (comment_adapter != null)
						comment_adapter.clear();
					handleComments(comments_recieved.WhichitComments);
				}
				else {
					lv_comments.onRefreshComplete();
				}
			}// end got comments
			else {
				lv_comments.onRefreshComplete();
			}
		}// end run
	}// end run on ui-thread for getting comments

	/**
	 * Sends one comment off the UI thread. Only a "Success" result triggers a fresh fetch; any
	 * other result, or null, leaves the list as it was.
	 */
	private class AsyncCommentOnWhichit extends AsyncTask<AddCommentToWhichit, Void, DefaultResult> {

		@Override
		protected DefaultResult doInBackground(AddCommentToWhichit... params) {
			return server.sendComment(params[0]);
		}// end do back

		@Override
		protected void onPostExecute(DefaultResult result) {
			if (result != null && result.Result.equals("Success")) {
				threadGetComments(sendWhichitID());
			}
		}

	}// end async comment on whichit

}// end activity
