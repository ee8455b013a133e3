/*
 * Connects the game to the Facebook SDK. It logs the player in, reads their profile and friend
 * list from the Graph API, saves 100x100 profile pictures to app storage, and reports login state
 * to native code through facebookOnLogin. A successful login chains getSelf, then getFriends, then
 * LoadFriends, which starts getPicture and a RetrieveBitmap task for each entry not yet marked as
 * loaded. Results are cached in the "fbFriends" preferences (selfJson, friendsJson,
 * invitableFriendsString, imageLoaded_<id>) so onCreate can rebuild the list without a network
 * call. onCreate must run before the other members, and the host activity must forward
 * onActivityResult here.
 */
package com.galsatix.mahjong3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.galsatix.mahjong3.google.free.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared helper. _activity is static and is set by every getFacebookHelper call, and every
 * method reads it.
 */
public class FacebookHelper {
	static Activity _activity;

	public static String TAG = "main";

	static boolean processing = false;

	/**
	 * Hands login and dialog results to the SDK. callbackManager is only assigned in onCreate, so
	 * this relies on onCreate having run first.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)  {
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private static FacebookHelper instance;

	private static Object lock = new Object();
	/**
     * Returns the shared FacebookHelper, creating it on first use.
     * @param c: the activity used by the helper
     */
    public static FacebookHelper getFacebookHelper( Activity c )
    {
    	synchronized (lock)
    	{
        // The helper is created once; each call hands it the caller's current activity.
        if ( instance == null )
        {
            instance = new FacebookHelper( c );
        }
        _activity = c;
        return instance;
    	}
    }
    
    private FacebookHelper( Activity c )
    {
    	_activity = c;
    }
    
	public void onCreate() {
		// Hash the app's signing certificates
		try {
			PackageInfo info = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}

		// The SDK is initialised with the application context and the app id from resources before
		// any SDK object below is created.
		FacebookSdk.sdkInitialize(_activity.getApplicationContext());
		FacebookSdk.setApplicationId(_activity.getResources().getString(R.string.facebook_app_id));

		// A new list is created on every onCreate; the field is static, so all callers share the
		// same list.
		friends = new ArrayList<UserData>();

		SharedPreferences sharedPreferences = _activity.getSharedPreferences("fbFriends", Context.MODE_PRIVATE);

		// The cached profile is loaded before the cached friends because LoadFriends appends the
		// player using the ID and Name that loadSelf sets.
		String loadstringSelf = sharedPreferences.getString("selfJson", null);
		if (loadstringSelf != null) {
			try {
				JSONObject result = new JSONObject(loadstringSelf);
				loadSelf(result);
                Log.d(TAG, "loadSelf");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String loadstring = sharedPreferences.getString("friendsJson", null);
		if (loadstring != null) {
			try {
				JSONObject result = new JSONObject(loadstring);
				LoadFriends(result);
                Log.d(TAG, "LoadFriends");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Falls back to an empty string when no invitable-friend list was ever saved.
		invitableFriendString = sharedPreferences.getString("invitableFriendsString", "");

		callbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				Log.i(TAG, "facebook onSuccess: " + loginResult);
				// getSelf reads the current token, so the token from the result is installed
				// first.
				AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
				getSelf();
			}

			@Override
			public void onCancel() {
				Log.i(TAG, "facebook onCancel");
				// A cancelled login still queries /me with whatever token is current, so a player
				// who was already logged in is reloaded.
				getSelf();
			}

			@Override
			public void onError(FacebookException exception) {
				Log.i(TAG, "facebook onError: " + exception);
			}
		});

		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				Log.i(TAG, "onCurrentAccessTokenChanged:" + currentAccessToken);
				AccessToken.setCurrentAccessToken(currentAccessToken);
				// Only a cleared token is reported here. A new token is reported later by
				// getFriends, after the profile and friends have loaded.
				if (currentAccessToken == null) {
					// Delivered on the GL thread, as the login callback is.
					Mahjong3.getActivity().runOnGLThread(new Runnable() {
						@Override
						public void run() {
							facebookOnLogin(false);
						}
					});
				}
			}
		};

		accessTokenTracker.startTracking();

		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		Log.i(TAG, "accessToken=" + accessToken + "," + AccessToken.getCurrentAccessToken());

		// A still-valid token from an earlier session starts the profile and friend reload with no
		// login prompt.
		if (accessToken != null && !accessToken.isExpired()) {
			getSelf();
		}

        requestDialog = new GameRequestDialog(_activity);
        requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
			public void onSuccess(GameRequestDialog.Result result) {
				String id = result.getRequestId();
			}

			public void onCancel() {
			}

			public void onError(FacebookException error) {
				Log.i("main", "error:" + error.getMessage());
			}
		});
	}

	GameRequestDialog requestDialog;
	
	/**
	 * Implemented in native code. It receives true after the friend list loads and false when the
	 * access token is cleared.
	 */
	static public native void facebookOnLogin(boolean status);

	private LoginButtonProperties properties = new LoginButtonProperties();
	private LoginManager loginManager;
	private CallbackManager callbackManager;

	String ID;
	String Name;

	static ArrayList<UserData> friends;

	String invitableFriendString;

	/**
	 * One friend entry. imageLoaded mirrors the imageLoaded_<ID> preference and shows whether
	 * fbImage_<ID>.png has been written.
	 */
	class UserData {
		public String ID = "";
		public String Name = "";
		public boolean imageLoaded;
		public long imageSaveTime = 0;
	}

	AccessTokenTracker accessTokenTracker;

	public void login() {
		Log.i(TAG, "login");
		processing = true;
		LoginManager manager = getLoginManager();
		DefaultAudience audience = this.getDefaultAudience();

		manager.setDefaultAudience(audience);
		manager.setLoginBehavior(getLoginBehavior());

		// Requests public_profile and user_friends. The outcome comes back through
		// onActivityResult to the login callback registered in onCreate.
		manager.logInWithReadPermissions(Mahjong3.getActivity(), properties.getPermissions());
		Log.i(TAG, "login end");
	}

	
	public void logout() {
		Log.i(TAG, "logout");
		// Logging out clears the current token, which the tracker reports as
		// facebookOnLogin(false).
		getLoginManager().logOut();
	}

	/**
	 * Returns an empty string when no token exists, for example before login.
	 */
	public String getFacebookId() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			Log.i(TAG, "getFacebookId: " + accessToken.getUserId());
			return accessToken.getUserId();
		}
		return "";
	}

	/**
	 * Joins the friend IDs with commas in list order. For friends A and B plus the player S
	 * appended by LoadFriends, it returns "A,B,S". An empty list gives "".
	 */
	public String getFacebookFriends() {
		Log.i(TAG, "getFacebookFriends");

		if (!friends.isEmpty()) {
			String str = "" + friends.get(0).ID;
			int i = 1;
			while (i < friends.size()) {
				str += "," + friends.get(i).ID;
				i++;
				continue;
			}
			Log.i(TAG, "getFacebookFriends:" + str);
			return str;
		} else {
			return "";
		}
	}

	
	/**
	 * Cached after the first call, so login and logout use the same SDK instance.
	 */
	LoginManager getLoginManager() {
		if (loginManager == null) {
			loginManager = LoginManager.getInstance();
		}
		return loginManager;
	}

	
	public DefaultAudience getDefaultAudience() {
		return properties.getDefaultAudience();
	}

	
	public LoginBehavior getLoginBehavior() {
		return properties.getLoginBehavior();
	}

	
	/**
	 * The request is started from the UI thread whatever thread calls this.
	 */
	void makeGraphRequest(final GraphRequest request) {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				request.executeAsync();
			}
		});
	}

	/**
	 * Login settings: friends audience, profile and friends read permissions, and native login
	 * with fallback.
	 */
	static class LoginButtonProperties {
		private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;
		private List<String> permissions = Arrays.asList("public_profile", "user_friends");
		private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

		public void setDefaultAudience(DefaultAudience defaultAudience) {
			this.defaultAudience = defaultAudience;
		}

		public DefaultAudience getDefaultAudience() {
			return defaultAudience;
		}

		List<String> getPermissions() {
			return permissions;
		}

		public void clearPermissions() {
			permissions = null;
		}

		public void setLoginBehavior(LoginBehavior loginBehavior) {
			this.loginBehavior = loginBehavior;
		}

		public LoginBehavior getLoginBehavior() {
			return loginBehavior;
		}
	}

	
	/**
	 * Replaces the friend list with the entries under "data", adds the player at the end, and
	 * starts a picture download for every entry not yet marked as loaded.
	 */
	void LoadFriends(JSONObject obj)
	{
		friends.clear();

		try {
			UserData user;
			JSONArray arr = obj.getJSONArray("data");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj2 = arr.getJSONObject(i);
				user = new UserData();
					user.ID = obj2.getString("id");	
					user.Name = obj2.getString("name");
					SharedPreferences sharedPreferences = _activity.getSharedPreferences("fbFriends", Context.MODE_PRIVATE);
					user.imageLoaded = sharedPreferences.getBoolean("imageLoaded_" + user.ID, false); // false default, theoretically if not contains this file, the boolean value dose not exist
					friends.add(user);
					Log.i(TAG, "Friend Added:" + user.ID + ", " + user.Name + ", " + ", " + user.imageLoaded );
			}
			// The player is added as the last entry, so their picture is fetched and their ID is
			// included in getFacebookFriends.
			user = new UserData();
			user.ID = ID;
			user.Name = Name;
			SharedPreferences sharedPreferences = _activity.getSharedPreferences("fbFriends", Context.MODE_PRIVATE);
			user.imageLoaded = sharedPreferences.getBoolean("imageLoaded_" + user.ID, false); // false default, theoretically if not contains this file, the boolean value dose not exist
			friends.add(user);
			
            for (int i = 0; i < friends.size(); i++) {
				if (!friends.get(i).imageLoaded)
					getPicture(friends.get(i).ID);
		   }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * If "id" is present but "name" is missing, ID is updated and Name keeps its old value.
	 */
	void loadSelf(JSONObject obj) {
		try {
			ID = obj.getString("id");
			Name = obj.getString("name");
		} catch (Exception e) {
		}
	}
	
	/**
	 * Asks the Graph API for the picture URL of one user, then hands the URL to RetrieveBitmap to
	 * download and save.
	 */
	void getPicture(String ID) {
		Log.d(TAG, "get picture for " + ID );
		Log.d(TAG, "My id " + this.ID );
		Bundle params = new Bundle();
		// With redirect false, the response is JSON whose data.url holds the image address rather
		// than the image itself.
		params.putBoolean("redirect", false);
		params.putString("height", "100");
		params.putString("type", "normal");
		params.putString("width", "100");
		// The id is copied into a final local so the callback can pass it on to RetrieveBitmap.
		final String myId = ID;
		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + ID + "/picture", params, HttpMethod.GET, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (response.getError() != null) {
					Log.i(TAG, "getPicture error:" + response.getError().toString());
				} else {
					try {
						Log.i(TAG, "getFriendsPicture.get.oncomplete: " + myId);
						Log.i(TAG, response.getJSONObject().toString());
						JSONObject data = response.getJSONObject().getJSONObject("data");
						URL url = new URL(data.getString("url"));
						RetrieveBitmap bm = new RetrieveBitmap();
						bm.execute(url.toString(), myId);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, e.toString());
					}
				}
			}
		});
		this.makeGraphRequest(request);
	}
	
	void getSelf()
	{
		Log.i(TAG, "getSelf");
		// Fetches the player's own profile. On success it caches the JSON, sets ID and Name, and
		// then calls getFriends.
		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/", null, HttpMethod.GET, new GraphRequest.Callback()
		{
			@Override
			public void onCompleted(GraphResponse response)
			{
				if (response.getError() != null)
					Log.i(TAG, "getSelf error:" + response.getError().toString());
				else
				{
	                Log.d(TAG, "getSelf() onCompleted");
					JSONObject obj = response.getJSONObject();
					SharedPreferences sharedPreferences = _activity.getSharedPreferences("fbFriends", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = sharedPreferences.edit();
					// commit writes synchronously, so the cache is on disk before the friend
					// request starts.
					edit.putString("selfJson", obj.toString());
					edit.commit();
					loadSelf(obj);
					Log.d(TAG, "invoke getFriends()");
					getFriends();
				}
			}
		});
		
		this.makeGraphRequest(request);
	}

	void getFriends() {
		Log.i(TAG, "getFriends");

		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// Reads the player's friends. On success it caches the JSON for onCreate, rebuilds the
		// list, and tells native code the login finished.
		GraphRequest request = new GraphRequest(accessToken, "/me/friends", null, HttpMethod.GET, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (response.getError() != null) {
					Log.i(TAG, "getFriends error:" + response.getError().toString());
				} else {
					Log.i(TAG, "getFriends.get.oncomplete");
					JSONObject obj = response.getJSONObject();
					
					Log.i(TAG, obj.toString());
					SharedPreferences sharedPreferences = _activity.getSharedPreferences("fbFriends", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = sharedPreferences.edit();
					edit.putString("friendsJson", obj.toString());
					edit.commit();

					LoadFriends(obj);
					
					Log.d(TAG, "getFriends end");
					// The native callback is posted to the GL thread, the same thread the
					// token-cleared path uses.
					Mahjong3.getActivity().runOnGLThread(new Runnable() {
						@Override
						public void run() {
							facebookOnLogin(true);
						}
					});
				}
			}
		});
		
		this.makeGraphRequest(request);
	}

	void getInvitableFriends() {
		Log.i(TAG, "getInvitableFriends");

		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// Builds a comma-separated string of invitable friend IDs and stores it under
		// invitableFriendsString.
		GraphRequest request = new GraphRequest(accessToken, "/me/invitable_friends", null, HttpMethod.GET, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (response.getError() != null) {
					Log.i(TAG, response.getError().toString());
				} else {
					Log.i(TAG, "getInvitableFriends.get.oncomplete");
					JSONObject obj = response.getJSONObject();
					Log.i(TAG, obj.toString());
					JSONObject obj2;
					JSONArray arr;
					try {
						arr = obj.getJSONArray("data");
						invitableFriendString = "";
						// An empty data array makes this call throw. The exception is caught, so
						// an empty string is stored.
						obj2 = arr.getJSONObject(0);
						invitableFriendString += obj2.getString("id");
						for (int i = 1; i < arr.length(); i++) {
							obj2 = arr.getJSONObject(i);
							invitableFriendString += "," + obj2.getString("id");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					SharedPreferences sharedPreferences = _activity.getSharedPreferences("fbFriends", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = sharedPreferences.edit();
					edit.putString("invitableFriendsString", invitableFriendString);
					edit.commit();
				}
			}
		});
		
		this.makeGraphRequest(request);
	}
	
	/**
	 * Linear search by exact ID match. Returns "" when the ID is not in the list.
	 */
	String getFriendName(String ID)
	{
		Log.i(TAG, "getFriendName");
		
		String param = ID;
		
		Log.i(TAG, "getFriendname = " + param);
		int i = 0;
		while (i < friends.size()) {
			if (friends.get(i).ID.compareTo(param) == 0) {
				Log.i(TAG, "getFriendName:" + friends.get(i).Name);
				return friends.get(i).Name;
			}
			i++;
		}
		return "";
	}

	/**
	 * Linear search by exact ID match. Returns false for an unknown ID.
	 */
	boolean friendImageLoaded(String ID)
	{
		Log.i(TAG, "friendImageLoaded");
		int i = 0;
		String param = ID;
		while (i < friends.size()) {
			if (friends.get(i).ID.compareTo(param) == 0) {
                Log.d(TAG, "friendImageLoaded status " + friends.get(i).imageLoaded);
				return friends.get(i).imageLoaded;
			}
			i++;
		}
		return false;
	}

	
	/**
	 * Takes the URL and the user ID as its two parameters, and downloads and saves the image off
	 * the UI thread.
	 */
	class RetrieveBitmap extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				URL url = new URL(params[0]);
				String ID = params[1];
				Log.i(TAG, "createbitmap: " + ID);

				Bitmap decodedBitmap;
				try (InputStream in = url.openConnection().getInputStream()) {
					decodedBitmap = BitmapFactory.decodeStream(in);
				}

				// The file is written as fbImage_<ID>.png in private app storage (mode 0). PNG
				// ignores the quality value of 100.
				try (FileOutputStream f = _activity.openFileOutput("fbImage_" + ID + ".png", 0)) {
					decodedBitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
				}

				return ID;
			} catch (Exception e) {
				return "";
			}
		}

		@Override
		protected void onPostExecute(String ID) {
			if(!ID.equals("")) {
			    Log.i(TAG, "write_to_share_preferences: " + ID);
			    SharedPreferences sharedPreferences = _activity.getSharedPreferences("fbFriends", Context.MODE_PRIVATE);
			    SharedPreferences.Editor edit = sharedPreferences.edit();
					// Saving the flag lets the next LoadFriends skip this download.
					edit.putBoolean("imageLoaded_" + ID, true);
					edit.commit();
					
					Log.i(TAG, "download picture complete for " + ID + " with status " + true);
			}
			// Also updates the in-memory entry, so friendImageLoaded answers true without
			// reloading the list.
			for (int i = 0; i < friends.size(); i++) {
				if (friends.get(i).ID.compareTo(ID) == 0) {
                    Log.d(TAG, "friendImageLoaded status " + friends.get(i).imageLoaded);
					friends.get(i).imageLoaded = true;
				}
			}
		}
	}


	/**
	 * Shows the app invite dialog if the installed SDK can show it; otherwise it only logs.
	 */
	void inviteFriends() {
		FacebookCallback<AppInviteDialog.Result> t = new FacebookCallback<AppInviteDialog.Result>() {
			@Override
			public void onSuccess(AppInviteDialog.Result result) {
				Log.i(TAG, "inviteFriends, InviteCallback - SUCCESS!");
			}

			@Override
			public void onCancel() {
				Log.i(TAG, "inviteFriends, InviteCallback - CANCEL!");
			}

			@Override
			public void onError(FacebookException e) {
				Log.e(TAG, "inviteFriends, InviteCallback - ERROR! "+e.getMessage());
			}
		};

		AppInviteDialog appInviteDialog = new AppInviteDialog(_activity);
		if (AppInviteDialog.canShow()) {
			AppInviteContent.Builder builder = new AppInviteContent.Builder();
			builder.setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID");
			AppInviteContent content = builder.build();
			// The result callback is registered before the dialog is shown so the outcome reaches
			// the logs.
			appInviteDialog.registerCallback(callbackManager, t);
	
			AppInviteDialog.show(_activity, content);
		} else {
			Log.i(TAG, "can't show dialog");
		}
	}

}
