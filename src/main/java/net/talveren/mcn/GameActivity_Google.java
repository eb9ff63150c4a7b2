/*
 * Google build of the game activity: it installs BillingServiceGoogle before the parent's onCreate
 * and a GameServiceGoogle after it, tears billing down on destroy, and registers push tokens
 * through MessageReceivingService.
 */
package net.talveren.mcn;

import android.os.Bundle;
import android.util.Log;

import net.talveren.mcn.google.GameServiceGoogle;

public class GameActivity_Google extends GameActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		_billingService = new BillingServiceGoogle();
		_billingService.init(this);
		super.onCreate(savedInstanceState);
		
		_gamesService = new GameServiceGoogle();
		_gamesService.init(this);

	}
	
	@Override
	protected void onDestroy() {
		if (_billingService != null)
		{
			_billingService.destroy();
			_billingService = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void registerPushToken() {
		Log.d("mcn", "registerPushToken");
		// Attempt 0 runs with no delay; if the service has not been created yet, the request is
		// held until its onCreate.
		MessageReceivingService.register(0);
	}
	
	@Override
	public String analyticsId()
	{
		com.google.android.gms.a.a.a_2.a_3 info = null;
		try
		{
			info = com.google.android.gms.a.a.a_2.b(getApplicationContext());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// If the lookup threw, info stays null and the parent's id is returned; the parent's id is
		// also used when info.b() is true.
		if (info != null && !info.b())
		{
			Log.i("mcn", "returning GAID");
			return info.a();
		}
		else
		{
			return super.analyticsId();
		}
	}

}
