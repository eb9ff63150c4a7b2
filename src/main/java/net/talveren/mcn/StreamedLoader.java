/*
 * Manages StreamingLoader instances for Unity. init builds one for a URL, stores it in _loaders
 * under a new id and runs it on its own thread. writeBytes passes data to it, and destroy cancels
 * it and drops it from the map. sendNativeEvent reports loader events to the "singletons" object
 * as slEvent JSON.
 */
package net.talveren.mcn;

import com.unity3d.player.UnityPlayer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamedLoader
{
// native streams
		private static int _currentLoaderId = 0;
		private static Map<Integer, StreamingLoader> _loaders = new LinkedHashMap<Integer, StreamingLoader>();
		private final static String kUnityMessageReceiver = "singletons";
		
		public static void sendNativeEvent(int id, String type, byte[] data)
		{
			JSONObject event = new JSONObject();
			try {
				event.put("loader", id);
				event.put("event", type);
				// data is turned into text with the platform default charset before it goes into
				// the JSON.
				if (data!=null)
					event.put("data", new String(data));
			} catch (JSONException e) {
				
			}
			try {
				
				UnityPlayer.UnitySendMessage(kUnityMessageReceiver, "slEvent", event.toString());
				
			} catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
			}
		}
		
		static int init(String url, String[] headerKeys, String[] headerValues, int method, float timeout, float connectionTimeout, Object id)
		{
			try
			{


				if (!url.startsWith("http"))
				{
					url = "http://" + url;
				}

				Map<String, String> headers = null;
				if (headerKeys != null) {
					headers = new LinkedHashMap<String, String>();
					for (int i = 0; i < headerKeys.length && i < headerValues.length; i++) {
						headers.put(headerKeys[i], headerValues[i]);
					}
				}
				StreamingLoader l = new StreamingLoader(url, null, "POST", (int)(connectionTimeout * 1000), (int)(timeout * 1000), _currentLoaderId, headers);

				synchronized(_loaders)
				{
					
					_loaders.put(_currentLoaderId, l);
					(new Thread(l)).start();
					
					// Ids start at 0 and advance only after the loader has been stored and
					// started.
					++_currentLoaderId;
				}
				return l.getId();
			}
			catch (Exception e)
			{
			}

			// -1 can never be a loader id, so callers can use it to detect failure; any exception
			// is swallowed here.
			return -1;
		}

		static void destroy(int id)
		{
			synchronized(_loaders)
			{
				StreamingLoader l = _loaders.get(id);

				if (l != null)
				{
					// Unknown ids are harmless: nothing is cancelled and the remove has no effect.
					l.cancel(true);
				}

				_loaders.remove(id);
			}
		}


		static void writeBytes(int id, byte[] bytes, int length)
		{
			synchronized(_loaders)
			{
				StreamingLoader l = _loaders.get(id);

				if (l != null)
				{
					l.write(bytes);
				}
			}
		}

}
