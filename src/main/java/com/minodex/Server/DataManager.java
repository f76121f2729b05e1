/*
 * Serves data requests that arrive as EventBus events, answering from a cache of server replies
 * kept in memory and saved as JSON in SharedPreferences. The constructor loads that cache and then
 * registers with EventBus, which calls each onEventAsync handler on a background thread. Every
 * cached handler wraps its server call in an IAccessToServer and passes it to handleEvent.
 * handleEvent posts any cached DataRecivedEvent at once and, depending on the event's prefetch
 * mode, starts getDataFromServerRunnable on a new thread. That runnable stores non-null replies
 * under the event's requestID and posts them. The cache is written back to SharedPreferences only
 * from finalize.
 */
package com.minodex.Server;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.minodex.Server.Events.BaseEvent;
import com.minodex.Server.Events.DataRecivedEvent;
import com.minodex.Server.Events.GetCouponsForUserEvent;
import com.minodex.Server.Events.GetCouponsForWhichitEvent;
import com.minodex.Server.Events.GetFriendsAndRecentsEvent;
import com.minodex.Server.Events.GetUserInfoEvent;
import com.minodex.Server.Events.GetVotesEvent;
import com.minodex.Server.Send.CouponActionRequest;
import com.minodex.Server.Send.DefaultSend;
import com.minodex.Server.Send.GetUserHashTags;
import com.minodex.Server.Send.GetUsersListByType;
import com.minodex.Server.Send.PreVoteUserDetails;
import com.minodex.Utils.ApplicationHolder;
import com.minodex.Utils.LruLinkedHashMap;
import com.minodex.activities.UpdateUserDetailsEvent;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.HashMap;

public class DataManager {

	/**
	 * Capacity given to the LruLinkedHashMap when no saved cache can be loaded.
	 */
	private static final int maxQueueSize = 50;

	// this is a cache of responses from the server (LRU implementation queue)
	LruLinkedHashMap<String, DataRecivedEvent> requestsQueue;

	// this is a list of all requests that are open for specific event
	HashMap<String, DataRecivedEvent> requests = new HashMap<String, DataRecivedEvent>();

	/**
	 * Used for SharedPreferences access; handleEvent casts it straight to ApplicationHolder, so it
	 * must be that application object itself.
	 */
	private Context context;

	/**
	 * Saves the cache to SharedPreferences when the collector finalizes this object; finalization
	 * happens only if and when the object is reclaimed.
	 */
	@Override
	protected void finalize() throws Throwable {
		writeToFile();
		super.finalize();
	}

	public DataManager(Context context) {
		this.context = context;
		// The cache must exist before registering, because an event delivered right after
		// registration reads requestsQueue.
		initRequestsQueueFromFile();
		// register to EventBus so the activity can send event and this class
		// will handle event
		EventBus.getDefault().register(this);
	}

	// trying to load requests queue from SharedPrefrences (request - response
	// Event)
	private void initRequestsQueueFromFile() {
		// Reads the JSON saved by writeToFile under the same preferences file and key.
		Gson gson = new Gson();
		String data = "";
		SharedPreferences sp = context.getSharedPreferences("com.whichit",
				Context.MODE_PRIVATE);
		if (sp != null) {
			data = sp.getString("com.whichit.requestQueue", "");
		}

		// A stored string of two characters or fewer, such as an empty JSON object, is treated as
		// no saved cache and a new empty LRU map is created.
		if (data.length() > 2) {
			Type objType = new TypeToken<LruLinkedHashMap<String, DataRecivedEvent>>() {
			}.getType();
			requestsQueue = gson.fromJson(data, objType);
			Log.d("data manager", "data : " + data);
			Log.d("data manager", "" + requestsQueue.size());
		} else {
			requestsQueue = new LruLinkedHashMap<String, DataRecivedEvent>(
					maxQueueSize);
		}
	
	}

	// writes the current requests queue to file
	private void writeToFile() {
		if (requestsQueue != null) {
			Gson gson = new Gson();
			Type objType = new TypeToken<LruLinkedHashMap<String, DataRecivedEvent>>() {
			}.getType();
			String data = gson.toJson(requestsQueue, objType);
			SharedPreferences sp = this.context.getSharedPreferences(
					"com.whichit", Context.MODE_PRIVATE);
			sp.edit().putString("com.whichit.requestQueue", data).commit();
		}
	
	}

	// called by Eventbus - when there is an event of type GetFriendsAndRecentsEvent
	// it is called on a different thread than the ui thread
	public void onEventAsync(GetFriendsAndRecentsEvent event) {
		// Sends only the user ID and token; the event carries no extra parameters.
		IAccessToServer connector = new IAccessToServer() {

			@Override
			public Object getDataFromServer(Object event, String userID,
					String userToken) {
				DefaultSend ds = new DefaultSend();
				ds.Token = userToken;
				ds.UserID = userID;
				return ServerAPI.getInstance().getFriendsAndRecents(ds);
			}
		};
		handleEvent(event, connector);
	}

	public void onEventAsync(GetCouponsForWhichitEvent event) {
		IAccessToServer connector = new IAccessToServer() {

			@Override
			public Object getDataFromServer(Object event, String userID,
					String userToken) {
				DefaultSend ds = new DefaultSend();
				ds.Token = userToken;
				ds.UserID = userID;
				// The event arrives as Object through IAccessToServer, so it is cast back to read
				// the whichit ID.
				ds.WhichitID = ((GetCouponsForWhichitEvent) event).whichitID;
				Object value = null;
				// Any exception leaves value null; run then caches nothing but still posts a
				// DataRecivedEvent with a null result.
				try {
					value = ServerAPI.getInstance().whichitService
							.getCouponsForWhichit(ds);
				} catch (Exception e) {
				}
				return value;
			}
		};
		handleEvent(event, connector);
	}

	/**
	 * Skips the cache entirely: the user's birthday and gender go straight to the server, the
	 * reply is discarded and no event is posted.
	 */
	public void onEventAsync(final UpdateUserDetailsEvent event) {
		final PreVoteUserDetails request = new PreVoteUserDetails();
		// Token and user ID come from the application context here, whereas handleEvent casts the
		// stored context directly.
		request.Token = ((ApplicationHolder) context.getApplicationContext())
				.getUserToken();
		request.UserID = ((ApplicationHolder) context.getApplicationContext())
				.getUserID();
		request.Birthday = event.date;
		request.Gender = event.gender;

		new Thread(new Runnable() {
			@Override
			public void run() {
				ServerAPI.getInstance().whichitService
						.updateUserDetailsPreVote(request);
			}
		}).start();
	}

	public void onEventAsync(GetUserInfoEvent event) {
		IAccessToServer connector = new IAccessToServer() {

			@Override
			public Object getDataFromServer(Object event, String userID,
					String userToken) {

				// Picks the request type from the event's list kind; see getUserListFromServer.
				return getUserListFromServer((GetUserInfoEvent) event, userID, userToken);
			}
		};
		handleEvent(event, connector);
	}

	public void onEventAsync(GetCouponsForUserEvent event) {
		IAccessToServer connector = new IAccessToServer() {
			@Override
			public Object getDataFromServer(Object event, String userID,
					String userToken) {
				// Coupon requests use CouponActionRequest rather than DefaultSend so that the
				// coupon ID can be sent.
				CouponActionRequest request = new CouponActionRequest();
				request.UserID = userID;
				request.Token = userToken;
				request.CouponID = ((GetCouponsForUserEvent) event).CouponID;
				Object value = null;
				try {
					value = ServerAPI.getInstance().whichitService
							.getCouponsForUser(request);
				} catch (Exception e) {
				}
				return value;
			}
		};
		handleEvent(event, connector);
	}

	// checkes if there is already such a query in the current requests queue
	// (cache) and posts the cached data if found

	private boolean tryGetDataFromCache(BaseEvent event) {
		// Returns true only when an entry exists for event.requestID; a cache hit also posts that
		// entry to EventBus.
		boolean wasDataFoundInList = false;
		// check if there is info in is cache (requestsQueue)
		if (requestsQueue == null) {
			// Reloads the cache if it has not been created yet, so the lookup below has a map to
			// read.
			Log.d("data manager", "requesut queue null");
			initRequestsQueueFromFile();
			Log.d("data manager", "queue size is " + requestsQueue.size());
		}

		// The stored entry is the object put in by run, whose update flag may be true; it is reset
		// so listeners see the cached copy as first delivery.
		DataRecivedEvent cachedData = this.requestsQueue.get(event.requestID);
		if (cachedData != null) {
			cachedData.isUpdateToData = false;
			EventBus.getDefault().post(cachedData);
			wasDataFoundInList = true;
		}
		return wasDataFoundInList;
	}

	// handles an event from the Activity layer of the app
	// recives an event (BaseEvent + specific request) and uses a look up
	// function to retrive related info
	// which is called on the IAccessToServer instance
	private void handleEvent(BaseEvent event, IAccessToServer accessToServer) {
		// Requires the stored context to be an ApplicationHolder, otherwise the cast throws
		// ClassCastException.
		String userID = ((ApplicationHolder) this.context).getUserID();
		String userToken = ((ApplicationHolder) this.context).getUserToken();
		boolean wasDataFoundInList = tryGetDataFromCache(event);

		// Three cases: no cached entry means fetch; a cached entry with any mode other than
		// PREFETCH_GET means fetch again and post as an update (isUpdate true); a cached entry
		// with PREFETCH_GET means serve only the cache.
		if (!wasDataFoundInList || (event.prefetchMode != BaseEvent.PREFETCH_GET)) {
			new Thread(new getDataFromServerRunnable(wasDataFoundInList, event,
					userID, userToken, accessToServer)).start();
		} else {
			Log.d("data manager", "no server needed , data prefetched");
		}
	}

	// handle the action of getting votes for whichit
	// called by EventBus
	public void onEventAsync(GetVotesEvent event) {
		IAccessToServer connector = new IAccessToServer() {
			@Override
			public Object getDataFromServer(Object event, String userID,
					String userToken) {
				// Goes through DataManager.this so that a subclass overriding getVotesFromServer
				// changes what is fetched.
				return DataManager.this.getVotesFromServer((GetVotesEvent)event, userID, userToken);
			}
		};
		handleEvent(event, connector);
	}

	// asks the server for votes (DEFAULT)
	protected Object getVotesFromServer(GetVotesEvent event, String userID, String userToken) {

			// Builds the default request with the whichit ID from the event; on failure the stack
			// trace is printed and null returned, so nothing is cached.
			DefaultSend req = new DefaultSend();
			req.Token = userToken;
			req.UserID = userID;
			req.WhichitID = event.whichitID;
		
			Object votes = null;
			try {
				votes = ServerAPI.getInstance().whichitService
						.getVotesForWhichit(req);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return votes;
		}

	private Object getUserListFromServer(GetUserInfoEvent event, String userID, String userToken) {
		Object result = null;
		try {
			// Followers and Following share one request type and differ only in TypeOfList.
			switch (event.evenType) {
			case Followers:
			case Following:
				GetUsersListByType requestList = new GetUsersListByType();
				requestList.UserID = userID;
				requestList.Token = userToken;
				requestList.UserIDToPerformActionOn = event.userId;
				// Sends the enum's ordinal, so reordering the event type enum changes the number
				// the server receives.
				requestList.TypeOfList = event.evenType.ordinal();
				result = ServerAPI.getInstance().getUsersListByType(requestList);
				break;

			case HashTags:
				GetUserHashTags requestHashtags = new GetUserHashTags();
				requestHashtags.Token = userToken;
				requestHashtags.UserID = userID;
				requestHashtags.UserIDToPerformActionOn = event.userId;
				result = ServerAPI.getInstance().whichitService
						.getHashTagsForUser(requestHashtags);
				break;
			// Any other list type yields null, which run posts but does not cache.
			default:
					result = null;
				break;
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Callback that performs one server call; the event is passed as Object and each
	 * implementation casts it to its own event type.
	 */
	interface IAccessToServer {
		Object getDataFromServer(Object event, String userID, String userToken);
	}

	// runs on background thread
	private class getDataFromServerRunnable implements Runnable {
		/**
		 * True when a cached copy was already posted, marking this result as an update to that
		 * data.
		 */
		private boolean isUpdate;
		private BaseEvent event;
		private String userID;
		private String userToken;
		private IAccessToServer connector;

		public getDataFromServerRunnable(boolean isUpdate, BaseEvent event,
				String userID, String userToken, IAccessToServer connector) {
			this.isUpdate = isUpdate;
			this.event = event;
			this.userID = userID;
			this.userToken = userToken;
			this.connector = connector;
		}

		@Override
		public void run() {
			// Runs on the thread started by handleEvent; a connector that swallows errors hands
			// back null here.
			Object result = connector.getDataFromServer(event, userID,
					userToken);
			DataRecivedEvent returnEvent = new DataRecivedEvent(result,
					event.requestID, isUpdate);
			// A failed request (null) is not cached, so a later request asks the server again.
			if (result != null)
				DataManager.this.requestsQueue.put(event.requestID, returnEvent);

			// PREFETCH_PUT only fills the cache so a later request can be answered from it; every
			// other mode also posts the result.
			if (event.prefetchMode != BaseEvent.PREFETCH_PUT) {
				EventBus.getDefault().post(returnEvent);
			} else {
				Log.d("data manager", "data prefetched");
			}
		}

	}

}
