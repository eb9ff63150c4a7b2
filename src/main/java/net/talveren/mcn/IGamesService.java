/*
 * Contract for a game-service backend such as GameServiceGoogle, which GameActivity_Google creates
 * and initialises with the activity: sign-in through login, authenticate and disconnect, friend
 * lookup, achievement reporting, forwarding of activity results and onStop, plus four event-name
 * strings.
 */
package net.talveren.mcn;

import android.app.Activity;
import android.content.Intent;

public interface IGamesService {

	static String kEventConnect  = "kGameServiceConnect";
	static String kEventConnectFail  = "kGameServiceConnectFail";
	static String kGameServiceSignedOut = "kGameServiceSignedOut";
	static String kGameServiceFriendsResult = "kGameServiceFriendsResult";
	

	void init(Activity activity);

	void login();
	
	void authenticate();
	 
	void disconnect();
	
	void retrieveFriends();
	
	void reportAchievement( String achievementName, float pct );
	void reportAchievementsComplete(String[] achievementKeys, String[] achievementNames, int[] achievementLevels);
	
	void onActivityResult(int requestCode, int resultCode, Intent data);
	
	void onStop();
	void showAchievements( Activity a );
	boolean isConnected();
}
