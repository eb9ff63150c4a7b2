/*
 * Amazon build of the game activity: before the parent's onCreate it turns off notification
 * stacking, prepares MessageReceivingService's shared preferences and, if the ADM class can be
 * loaded, creates an ADM instance and starts ADMMessageHandler. registerPushToken then goes
 * through that instance.
 */
package net.talveren.mcn;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADM;

public class GameActivity_Amazon extends GameActivity {

	ADM _adm;
	boolean _hasADM = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		stackNotifications = false;
		
		Log.i("mcn", "finished load of library");
		MessageReceivingService.createSavedValues(this.getApplicationContext());
		
		try {
			// If the lookup throws, _hasADM stays false, so no handler is started and
			// registerPushToken does nothing.
			if (Class.forName("com.amazon.device.messaging.ADM") != null) {
				_adm = new ADM(this);
				_hasADM = true;
			}
		} catch (ClassNotFoundException e) {			
			Log.e("mcn", "ADM not found");
		}
		
		if (_hasADM) {
			startService(new Intent(this, ADMMessageHandler.class));
		}
		
		super.onCreate(savedInstanceState);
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
		if (_hasADM) {
			_adm.startRegister();
		}
	}

}
