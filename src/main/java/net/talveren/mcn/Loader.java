/*
 * Runs HTTP requests for Unity on executors and reports each outcome with UnitySendMessage to the
 * "singletons" object. createInternalLoader numbers a request, keeps its DownloadTask in
 * _downloaders and starts it on the foreground or background executor. When the task ends,
 * onPostExecute on the main thread calls onLoaderComplete or onLoaderFailed, which send
 * didComplete or didReceiveError with the id. Completed tasks stay in the map so getLoaderBytes
 * can fetch the body until destroyInternalLoader cancels and removes them; failed tasks are
 * removed at once. onCreate or setThreadCounts must run before the first request so the executors
 * are set.
 */
package net.talveren.mcn;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Loader
{
	private static int _currentLoaderId = 0;
	/**
	 * Every access to this map and to _currentLoaderId happens inside synchronized(_downloaders).
	 */
	private static Map<Integer, DownloadTask> _downloaders = new LinkedHashMap<Integer, DownloadTask>();
	private final static String kUnityMessageReceiver = "singletons"; 

	private static Executor _foregroundExecutor;
	private static Executor _backgroundExecutor;
	
	
	public static void onCreate(Context c){
		// Default executors: foreground requests may run in parallel on the shared pool, while
		// background requests run one after another.
		_foregroundExecutor = AsyncTask.THREAD_POOL_EXECUTOR;
		_backgroundExecutor = AsyncTask.SERIAL_EXECUTOR;
	}
	
	//Throttling
	public static void setThreadCounts(int foregroundCount, int backgroundCount){
		// Replaces both executors for later requests only; tasks already queued stay on the old
		// ones. Counts must be positive, since Executors rejects a pool size below 1.
		_foregroundExecutor = Executors.newFixedThreadPool(foregroundCount);
		if (backgroundCount==1){
			_backgroundExecutor = Executors.newSingleThreadExecutor();
		}else{
			_backgroundExecutor = Executors.newFixedThreadPool(backgroundCount);
		}
		
		Log.i("loader",String.format("foreground = %d background = %d", foregroundCount, backgroundCount ));
	}
	
	public static int createInternalLoader(String url, byte[] data, String[] header_keys, String[] header_vals, float timeOut, String requestType, String saveDir, boolean _serializeOnly, boolean runInBackground) {
		synchronized(_downloaders)
		{
			// Pre-increment, so ids start at 1 and a returned id is never 0.
			++_currentLoaderId;
			int ret = _currentLoaderId;
			// timeOut is in seconds and becomes the connect timeout in milliseconds; for example,
			// 2.5 gives 2500.
			DownloadTask newTask = new DownloadTask(url, saveDir, requestType, (int) (1000 * timeOut),  ret, data, header_keys, header_vals, _serializeOnly);
			// The task is stored before it starts, while the lock is still held, so the completion
			// callbacks, which take the same lock, always find it in the map.
			_downloaders.put(ret, newTask);
			if (runInBackground){
				newTask.executeOnExecutor(_backgroundExecutor);
				Log.i("loader",String.format("loading on background %s", url));
			}else{
				newTask.executeOnExecutor(_foregroundExecutor);
				Log.i("loader",String.format("loading on foreground %s", url));
			}
			return ret;
		}
	}
	
	public static boolean destroyInternalLoader(int id) {
		boolean ret = false;
		synchronized(_downloaders)
		{
			DownloadTask d = _downloaders.get(id);
			if (d != null)
			{
				// cancel(true) may interrupt the worker thread, and AsyncTask then calls
				// onCancelled instead of onPostExecute, so no event reaches Unity.
				d.cancel(true);
				_downloaders.remove(id);
				ret = true;
			}
		}
		return ret;
	}
	
    public static byte[] getLoaderBytes(int id)
    {
    	byte[] ret = null;
    	synchronized(_downloaders)
		{
    		DownloadTask d = _downloaders.get(id);
    		if (d != null)
    		{
    			// Null until the in-memory download path has finished; it stays null for
    			// _serializeOnly downloads, which go straight to disk, and for unknown or removed
    			// ids.
    			ret = d.result;
    		}
    	}
    	return ret;
    }
    
	public static void onLoaderComplete(DownloadTask d)
	{
		synchronized(_downloaders)
		{
			int id = d.getId();
			
			JSONObject data = new JSONObject();
			try {
				data.put("id", id);
				data.put("complete", "true");
				// For plain responses size is the number of bytes read; for gzip responses it is
				// the Content-Length header, which counts compressed bytes and is -1 when the
				// header is absent.
				data.put("size", d.downloadedSize);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try
			{
				// UnsatisfiedLinkError is swallowed so a missing Unity native library does not
				// crash the callback; the event is then lost.
				UnityPlayer.UnitySendMessage(kUnityMessageReceiver, "didComplete", data.toString());
			}
			catch(UnsatisfiedLinkError e)
			{
				
			}
		}
	}
	
	public static void onLoaderFailed(DownloadTask d, String err) {
		synchronized(_downloaders)
		{
			int id = d.getId();
			_downloaders.remove(id);
			JSONObject data = new JSONObject();
			try {
				data.put("id", id);
				// err is null when a non-200 response had no error stream; org.json then leaves
				// out the error key instead of storing null.
				data.put("error", err);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try
			{
				UnityPlayer.UnitySendMessage(kUnityMessageReceiver, "didReceiveError", data.toString());
				}
			catch(UnsatisfiedLinkError e)
			{
				
			}
		}
	}
	
	public static class DownloadTask extends AsyncTask<Void, Void, String> {
		
		/**
		 * onPostExecute compares results with these two constants by identity, so only the exact
		 * objects returned from doInBackground count as success or cancel. Any other string, even
		 * a body reading "200", is reported as an error.
		 */
		private final static String kSuccess = "200";
		private final static String kCancelled = "Cancelled";
		
		private String _url;
		private String _saveDir;
		private String _httpMethod;
		private int _timeOut;
		private int _id;
		private byte[] _postData;
		private String[] _headerKeys;
		private String[] _headerVals;
		private boolean _serializeOnly = false;
		public int downloadedSize = 0;
		
		private byte[] result;
		
		public int getId() {
			return _id;
		}
		
		public DownloadTask(String url, String saveDir, String httpMethod, int timeOut, int id, byte[] postData, String[] header_keys, String[] header_vals, boolean _serializeOnly) {
			_url = url;
			_saveDir = saveDir;
			_httpMethod = httpMethod;
			_timeOut = timeOut;
			_postData = postData;
			_headerKeys = header_keys;
			_headerVals = header_vals;
			_id = id;
			this._serializeOnly = _serializeOnly;
		}
		
		@Override
		public String doInBackground(Void... voids) {
			String errorInfo = null;
			HttpURLConnection c = null;
			try {
				URL u = new URL(_url);
				c = (HttpURLConnection) u.openConnection();
				
				if (_headerKeys != null) {
					// Keys and values pair by index up to the shorter array, and extra entries are
					// ignored; _headerVals must be non-null whenever _headerKeys is.
					for (int i = 0; i < _headerKeys.length && i < _headerVals.length; i++) {
						c.addRequestProperty(_headerKeys[i], _headerVals[i]);
					}
				}
				
				c.setRequestMethod(_httpMethod);
				
				// Only the connect phase has a timeout; reads can block for as long as the server
				// keeps the connection open.
				c.setConnectTimeout(_timeOut);
				
				if (_postData != null) {
					c.setDoOutput(true);
					OutputStream os = c.getOutputStream();
					os.write(_postData);
					os.flush();
					os.close();
				}
			
				c.connect();
				int response = c.getResponseCode();
				// Any status other than 200, including other 2xx codes, is treated as failure, and
				// the text of the error body becomes the error string.
				if (response != 200) {
					InputStream e = c.getErrorStream();
					if (e != null) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						int count = 0;
						byte[] buffer = new byte[4096];
						downloadedSize = 0;
						while ((count = e.read(buffer)) > 0 && !isCancelled()) {
							baos.write(buffer, 0, count);
						}
						errorInfo = baos.toString();
						baos.close();
						e.close();
					}
					c.disconnect();
					if (isCancelled())
					{
						return kCancelled;
					}
					
					// errorInfo stays null when there was no error stream, and onPostExecute
					// reports that as a failure with a null message.
					return errorInfo;
				}
				//serializes less redundantly.
				if (_saveDir != null && _serializeOnly){
					File file = new File(_saveDir);
					// The temp file sits in the target's directory so the rename stays on one
					// filesystem, and the target only appears once the whole body has been
					// written.
					File _tmpPath = File.createTempFile("temp", ".tmp", new File(file.getParent()));
					FileOutputStream stream = new FileOutputStream(_tmpPath);
					InputStream s = c.getInputStream();
					byte[] buffer = new byte[ 4096 ];
					int count;
					// Decompress the response if the server sent it gzip-encoded
					String contentEncoding = c.getHeaderField("Content-Encoding");
					if (contentEncoding!=null && contentEncoding.compareToIgnoreCase("gzip")==0){
						GZIPInputStream gzipInputStream = new GZIPInputStream(s);
						while ((count = gzipInputStream.read( buffer )) > 0 && !isCancelled()) {
							stream.write(buffer, 0, count);
						}
						downloadedSize = c.getContentLength();
						stream.close();
					}else{
						downloadedSize = 0;
						while ((count = s.read(buffer)) > 0 && !isCancelled()) {
						
							stream.write(buffer, 0, count);
							downloadedSize += count;
						}
						stream.close();
					}
					
					if (isCancelled()){
						return kCancelled;
					}
					
					// renameTo reports failure by returning false rather than by throwing, so the
					// result has to be checked here.
					boolean success = _tmpPath.renameTo(file);
					if (!success){
						c.disconnect();
						return "error on saving file to directory";
					}
					
				}else{
				
					InputStream s = c.getInputStream();
					byte[] buffer = new byte[ 4096 ];
					int count;
					
					String contentEncoding = c.getHeaderField("Content-Encoding");
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					if (contentEncoding!=null && contentEncoding.compareToIgnoreCase("gzip")==0){
						GZIPInputStream gzipInputStream = new GZIPInputStream(s);
						while ((count = gzipInputStream.read( buffer )) > 0 && !isCancelled()) {
							stream.write(buffer, 0, count);
						}
						downloadedSize = c.getContentLength();
					} else{
						downloadedSize = 0;
						while ((count = s.read( buffer )) > 0 && !isCancelled()) {
							stream.write(buffer, 0, count);
							downloadedSize += count;
						}
					}
					
					if (isCancelled()){
						return kCancelled;
					}
					
					// Kept for getLoaderBytes. When _saveDir is also set, the same bytes are
					// written straight to that file without a temp file.
					result = stream.toByteArray();
					stream.close();
					
					if (_saveDir != null) {
						File file = new File(_saveDir);
						file.createNewFile();
						FileOutputStream fileOutputStream = new FileOutputStream(file);
						try {
							fileOutputStream.write(result);
						} finally {
							fileOutputStream.close();
						}
					}
					
				}
				c.disconnect();
				return kSuccess;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				if (c != null) {
					c.disconnect();
				}
				return e.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
				if (c != null) {
					c.disconnect();
				}
				return e.getMessage();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				if (c != null) {
					c.disconnect();
				}
				return e.getMessage();
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread, so the Unity callbacks are issued from there.
			if (result == kSuccess) {
				onLoaderComplete(DownloadTask.this);
			} else if (result != kCancelled) {
				onLoaderFailed(DownloadTask.this, result);
			}
		}
	}
}
