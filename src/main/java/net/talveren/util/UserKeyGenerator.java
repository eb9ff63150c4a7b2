/*
 * Returns a per-install key kept in two places: the "mcn" SharedPreferences under "udid", and a
 * one-line file on external storage. generateUserKey reads both, lets the preferences value win,
 * and copies whichever value exists to the other store. When neither store has a value, it makes a
 * new key from ANDROID_ID. Every file read and write first checks hasSdCard, so without mounted
 * storage only the preferences are used.
 */
package net.talveren.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.UUID;

public class UserKeyGenerator {
	private static final String TAG = UserKeyGenerator.class.getSimpleName();
	
	private static final String NAME_SHARED_PREFERENCE = "mcn";
	private static final String KEY_UDID = "udid";
	/**
	 * The path is fixed when the class loads.
	 */
	private static final String USER_KEY_FILE_FULL_PATH = Environment.getExternalStorageDirectory()+"/funzio/uuid";
	
	private UserKeyGenerator() {}
	
	public static String generateUserKey(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(NAME_SHARED_PREFERENCE, Context.MODE_PRIVATE);
		String udidFromPref = pref.getString(KEY_UDID, null);
		String udidFromFile = loadKeyFromDisk();
		
		String retval = null;
		
		// Suppose the preferences hold "k1" and the file holds "k2": the file is overwritten with
		// "k1" and "k1" is returned. Identical values skip the write.
		if (udidFromPref != null && !udidFromPref.isEmpty()) { // pref has data
			if (udidFromFile == null || !udidFromFile.equals(udidFromPref)) { // rewrite udid file only if it differs from pref or does not exist
				saveKeyToDisk(udidFromPref);
			}
			retval = udidFromPref;
		} else { // pref's data not found
			// readFile has already turned an empty first line into null, so this value is
			// non-empty.
			if (udidFromFile != null) {
				saveKeyToPreferences(udidFromFile, pref);
				retval = udidFromFile;
			} else {
				// generate new udid
				String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				retval = makeRandom(androidId);
				// If the disk write is skipped or fails, the key still lives in the preferences
				// and is returned.
				saveKeyToDisk(retval);
				saveKeyToPreferences(retval, pref);
			}
		}
		
		return retval;
	}
	
	// private
	private static String makeRandom(String androidId) {
		// Without writable storage, the key is the raw ANDROID_ID. Otherwise it is the
		// 32-character MD5 of ANDROID_ID plus a random UUID, salted with Md5Generator.SALT.
		String key = androidId;
		
		// use random UUID if sdcard att.
		if (hasSdCard()) {
			String randUuid = UUID.randomUUID().toString();
			key = androidId + randUuid;
			key = Md5Generator.generateMd5(key, Md5Generator.SALT);
		} else {
			Log.d(TAG, "NO SD card, using android id as udid");
		}
		
		return key;
	}
	
	private static boolean hasSdCard() {
		String sdCardState = Environment.getExternalStorageState();
		Log.d(TAG, "SD card state is: "+ sdCardState);
		boolean isMounted = sdCardState.equals(Environment.MEDIA_MOUNTED);
		// True only when the storage state equals MEDIA_MOUNTED.
		return isMounted && !sdCardState.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
	}
	
	private static boolean saveKeyToDisk(String key) {
		if (!hasSdCard()) return false;
		
		File file = new File(USER_KEY_FILE_FULL_PATH);

		boolean success = false;

		try {
			File parentDir = file.getParentFile();
			if (parentDir != null && !parentDir.exists()) {
				// If mkdirs fails, the FileWriter below throws an IOException, which the catch
				// handles.
				parentDir.mkdirs();
			}
			FileWriter writer = new FileWriter(file);
			try {
				writer.write(key);
			} finally {
				writer.close();
			}
			success = true;
			Log.d(TAG, "saveUserKeyToFile(): " + USER_KEY_FILE_FULL_PATH);
		} catch (IOException e) {
			// Removes any partly written file so that a later read does not return a truncated
			// key.
			file.delete();
			success = false;
			Log.e(TAG, "saveUserKeyToFile(): Error while saving: " + USER_KEY_FILE_FULL_PATH, e);
		}

		return success;
	}
	
	private static void saveKeyToPreferences(String key, SharedPreferences pref) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_UDID, key);
		// commit() writes synchronously, so the key is stored before generateUserKey returns.
		editor.commit();
	}
	
	private static String loadKeyFromDisk()
	{
		String key = null;
		
		if (hasSdCard()) {
			key = readFile(new File(USER_KEY_FILE_FULL_PATH));
		}
		
		return key;
	}
	
	private static String readFile(File file) {
		if (!file.exists() || !file.canRead()) {
			return null;
		}

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			// Only the first line is read. A missing or empty line returns null, which
			// generateUserKey treats as no file.
			String str = reader.readLine();
			str = ((str != null) && 0 < str.length()) ? str : null;
			return str;
		} catch (IOException e) {
			Log.e(TAG, "readFile failed for file: " + file.getAbsolutePath(), e);
			return null;
		} finally {
			close(reader);
		}
	}
	
	private static void close(Reader reader) {
		try {
			// IOException on close is swallowed so it cannot replace readFile's return value.
			if (reader != null) reader.close();
		} catch (IOException e) {
			// ignore;
		}
	}
}
