/*
 * Connects a game-services client to Unity and reports each outcome as a JSON message {"event":
 * ..., "data": {...}} sent to the Unity object "MessageBridge" through "onReceive". init builds
 * the client and registers this object as both of its callback listeners, so connection results
 * arrive in onConnected, onConnectionFailed and onConnectionSuspended. A failure that offers a
 * resolution is launched only after login() has set mAllowLogin; before that, mPendingAuth records
 * it so that login() can retry. The resolution's result comes back through onActivityResult, which
 * either reconnects or reports failure.
 */
package net.talveren.mcn.google;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.c_2;
import com.google.android.gms.games.b_2;
import com.unity3d.player.UnityPlayer;

import net.talveren.mcn.GameActivity;
import net.talveren.mcn.IGamesService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServiceGoogle implements IGamesService, c_2.b_2, c_2.c_3  {
	
	 /**
	  * Request code for the achievements screen; onActivityResult uses it to pick out resultCode
	  * 10001 from that screen.
	  */
	 private static final int REQUEST_ACHIEVEMENTS=100;
	 /**
	  * Request code for the resolution started in onConnectionFailed; when its result arrives,
	  * mResolvingError is cleared.
	  */
	 private static final int REQUEST_RESOLVE_ERROR = 10002;
	
	c_2 mGoogleApiClient;
	
	/**
	 * Stays true while a resolution activity is outstanding, so repeated onConnectionFailed
	 * callbacks do not launch a second one.
	 */
	private boolean mResolvingError;
	/**
	 * False until login() runs; while it is false, a resolvable failure only sets mPendingAuth.
	 */
	private boolean mAllowLogin;
	private boolean mPendingAuth;
	
	@Override
	public void init(Activity activity) 
	{
		mAllowLogin=false;
		mPendingAuth=false;
		// init must run before onStop, login or onConnectionSuspended, because they call the
		// client without a null check.
		mGoogleApiClient=new c_2.a_2(activity)
        .a((c_2.b_2) this)
        .a((c_2.c_3) this)
        .a(b_2.c)
        .a(b_2.b)
        .b();
	}

	@Override
	public void onStop() 
	{
		if (mGoogleApiClient.i())
		{
			mGoogleApiClient.g();
		}
	}
	
	@Override
	public void authenticate() 
	{
		if (mGoogleApiClient!=null)
		{
			// e() is called only when neither i() nor j() holds, so a second start is not issued;
			// when i() already holds, the connect event goes to Unity at once.
			if (!mGoogleApiClient.i())
			{
				if (!mGoogleApiClient.j())
				{
					mGoogleApiClient.e();
				}
			}
			else
			{
				sendConnected();
			}
		}
		
	}
	@Override
	public void login() 
	{
		// If an earlier failure was deferred, this retries e() so that onConnectionFailed can now
		// launch the resolution.
		mAllowLogin=true;
		if (mPendingAuth)
		{
			mPendingAuth=false;
			if (!mGoogleApiClient.i())
			{
				mGoogleApiClient.e();
			}
		}
	}

	@Override
	public void disconnect() 
	{
		if (mGoogleApiClient!=null && mGoogleApiClient.i())
		{
			// The b_2.b call is wrapped so that g() below still runs if it throws.
			try
			{
				b_2.b(mGoogleApiClient);
			}
			catch(Exception e)
			{
				Log.e("GameService", "failed to loggout");
				e.printStackTrace();
			}
			mGoogleApiClient.g();
		}	
	}
	@Override
	public void reportAchievement(String id, float progress) 
	{
		if (mGoogleApiClient!=null && mGoogleApiClient.i())
		{
			// The cast truncates toward zero: 2.7 sends 2, and 0.9 becomes 0, which is skipped.
			int progressInt=(int)progress;
			if (progressInt>0)
			{
				b_2.g.a(mGoogleApiClient, id, progressInt);	
			}
		}
	}

	@Override
	public void reportAchievementsComplete(String[] completeAchievements,
			String[] achievements, int[] progress) 
	{
		// progress is read in parallel with achievements and needs at least achievements.length
		// entries. A null array skips its loop.
		if (mGoogleApiClient!=null && mGoogleApiClient.i())
		{
			if (completeAchievements!=null)
			{
				for (int i=0;i<completeAchievements.length;i++)
				{
					Log.d("GameService","unlock for: "+completeAchievements[i]);
					b_2.g.a(mGoogleApiClient, completeAchievements[i]);
				}
			}
			
			
			if (achievements!=null)
			{
				for (int i=0;i<achievements.length;i++)
				{
					Log.d("GameService","set steps for: "+achievements[i]+" with: "+progress[i]);
					b_2.g.a(mGoogleApiClient, achievements[i],progress[i]);
				}
			}
		}
		
	}
	@Override
	public void showAchievements(Activity activity) {
		if (mGoogleApiClient!=null && mGoogleApiClient.i())
		{
			activity.startActivityForResult(b_2.g.a(mGoogleApiClient), REQUEST_ACHIEVEMENTS);
		}
		
		
	}
	@Override
	public void retrieveFriends() {
		if (mGoogleApiClient!=null && mGoogleApiClient.i())
		{
			try
			{
				JSONObject jobjMsg = new JSONObject();
				// The kGameService* and kEvent* keys come from IGamesService. The message is
				// {"event":kGameServiceFriendsResult,"data":{"friends":[...]}}.
				jobjMsg.put("event", kGameServiceFriendsResult);
				JSONObject data=new JSONObject();
				data.put("friends", new JSONArray(b_2.o.b(mGoogleApiClient)));
				jobjMsg.put("data", data);
				UnityPlayer.UnitySendMessage("MessageBridge", "onReceive", jobjMsg.toString());
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) 
	{
		Log.d("GameService","connection failed to service"+result);
		if (mResolvingError)
		{
			Log.d("GameService","already resolving");
		}
		else
		{
			// Only a result whose a() is true reaches the resolution branch; any other result is
			// reported to Unity as a connect failure.
			if (result.a())
			{
				try
				{
					if (mAllowLogin)
					{
						Log.d("GameService","starting resolution");
						mResolvingError=true;
						// The resolution runs on GameActivity.sharedActivity, so its result must
						// be passed back to onActivityResult from that activity.
						result.a(GameActivity.sharedActivity, REQUEST_RESOLVE_ERROR);
					}
					else
					{
						Log.d("GameService","pending auth");
						mPendingAuth=true;
					}
				}
				catch (IntentSender.SendIntentException e)
				{
					Log.d("GameService","send intent exception connecing again");
					mGoogleApiClient.e();
				}
			}
			else
			{
				sendConnectFail();
			}
		}
		
	}
	private void sendConnectFail()
	{
		try
		{
			Log.d("GameService","failed to connect");
			JSONObject jobjMsg = new JSONObject();
			jobjMsg.put("event", kEventConnectFail);
			jobjMsg.put("data", new JSONObject());			
			UnityPlayer.UnitySendMessage("MessageBridge", "onReceive", jobjMsg.toString());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean isConnected() 
	{
		return (mGoogleApiClient!=null && mGoogleApiClient.i());
	}

	/**
	 * Also called from onActivityResult after the client has been stopped.
	 */
	public void onSignedOut()
	{
		try
		{
			JSONObject jobjMsg = new JSONObject();
			jobjMsg.put("event", kGameServiceSignedOut);
			jobjMsg.put("data", new JSONObject());			
			UnityPlayer.UnitySendMessage("MessageBridge", "onReceive", jobjMsg.toString());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d("GameService","request code: "+requestCode);
		Log.d("GameService","result code: "+resultCode);
		
		if (requestCode == REQUEST_ACHIEVEMENTS )
		{
			//signed out
			if (resultCode==10001)
			{
				// The client is stopped with g() before Unity is told, so later isConnected checks
				// return false.
				if (mGoogleApiClient!=null && mGoogleApiClient.i())
				{
					mGoogleApiClient.g();
				}
				onSignedOut();
			}
		}
		
		else if (requestCode == REQUEST_RESOLVE_ERROR) 
		{
			// Cleared before the result is checked, so any later failure can launch a new
			// resolution.
			mResolvingError=false;
			if (resultCode == Activity.RESULT_OK) 
			{
				// Reconnects only when neither j() nor i() holds; a cancelled or failed resolution
				// goes to Unity as a connect failure.
				if (!mGoogleApiClient.j() && (!mGoogleApiClient.i())) 
				{
					mGoogleApiClient.e();
				}
			}
			else
			{
				sendConnectFail();
			}
		}
	}
	
	@Override
	public void onConnected(Bundle arg0) 
	{
		Log.d("GameService","connected to game service");
		sendConnected();
	}
	public void sendConnected()
	{
		String playerId=b_2.o.a(mGoogleApiClient);
		// A null or empty id from b_2.o.a counts as a failure. The id "abc" yields
		// {"event":kEventConnect,"data":{"id":"abc"}}.
		if (playerId==null || playerId.length()==0)
		{
			sendConnectFail();
		}
		else
		{
			Log.d("mcn", "profileId found: "+playerId);

			try
			{
				JSONObject jobjMsg = new JSONObject();
				jobjMsg.put("event", kEventConnect);
				
				JSONObject data=new JSONObject();		
				data.put("id", playerId);
						
				jobjMsg.put("data", data);

				UnityPlayer.UnitySendMessage("MessageBridge", "onReceive", jobjMsg.toString());

			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onConnectionSuspended(int arg0) 
	{
		Log.d("GameService","client suspended");
		// Reconnects at once, without a state check.
		mGoogleApiClient.e();	
	}

}
