/*
 * Performs one HTTP/1.1 request over a plain socket when run() is executed, reporting the response
 * and connection state as events tagged with this loader's id. The constructor fixes the URL,
 * timeouts and headers. run() connects, sends the request head, starts a WriteHandler thread, and
 * reads until cancellation, error or end of stream. Incoming bytes are cut at an end sequence, the
 * blank line for the head and CRLF afterwards, and each unit goes to processReadData. write()
 * frames caller bytes as chunks into a queue that the write thread drains; the _canceled flag
 * stops both the read loop and the write loop.
 */
package net.talveren.mcn;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamingLoader implements Runnable {
	public final static String SL_EVENT_CONNECT = "sl-connect";
	public final static String SL_EVENT_RECEIVED_DATA = "sl-data";
	public final static String SL_EVENT_DISCONNECT = "sl-disconnect";
	public final static String SL_EVENT_RESPONSE_ERROR = "sl-response-error";
	public final static String SL_EVENT_RESPONSE_HDRS = "sl-reponse-hdrs";
	
	private Socket _socket = null;

	private OutputStream _outStream = null;
	
	private volatile boolean _canceled = false;
	
	/**
	 * Current delimiter the read loop matches against: the header end token until the first unit
	 * is processed, then CRLF.
	 */
	private byte[] _endSeq = null;
	
	private boolean _recievedHeaders = false;
	
	private boolean _chunkedTransfer = false;
	
	/**
	 * In chunked mode, true means the next unit is a chunk-size line, so units alternate size,
	 * data, size, data.
	 */
	private boolean _chunkPart = false;
	
	/**
	 * Keys are lower-cased, so a repeated header keeps only its last value here.
	 */
	private Map<String, String> _responseHeaders = null;
	
	/**
	 * Counts every byte read, including the response head and chunk framing, not just body data.
	 */
	private long _downloadedSize = 0;
	
	private Thread _writeThread = null;
	
	private LinkedList<byte[]> outQueue = new LinkedList<byte[]>();
	
	
	private int _connectTimeout;
	private long _readTimeout;
	private URL _url;
	private String _httpMethod;
	private Map<String, String> _headers;
	private int _id;

	private final static String kHTTPVersion = "HTTP/1.1";
	private final static String kChunkedTransfer = "chunked";
	private final static String kSuccess = "200";
	private final static String kHeaderEndToken = "\r\n\r\n";
	private final static String kChunkEndToken = "\r\n";
	private final static String kConnection = "Connection";
	private final static String kTransferEncoding = "Transfer-Encoding";
	
	final private static String[] kDefaultHeaderKeys = { kConnection, kTransferEncoding };
	final private static String[] kDefaultHeaderVals = { "keep-alive", kChunkedTransfer };
	
	private void sendEvent(String event) {
		StreamedLoader.sendNativeEvent(_id, event, null);
	}
	
	private void sendEvent(String event, byte[] data) {
		StreamedLoader.sendNativeEvent(_id, event, data);
	}
	
	/**
	 * The string is sent as UTF-8 bytes; if encoding fails, no event is sent.
	 */
	private void sendEvent(String event, String data) {
		try {
			StreamedLoader.sendNativeEvent(_id, event, data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Negative connect timeouts become 0, which Socket.connect treats as waiting indefinitely; a
	 * negative value would make it throw. Default headers are put into the caller's own map when
	 * one is given, so that map gains Connection and Transfer-Encoding entries unless it already
	 * has them.
	 */
	public StreamingLoader(String urlStr, String proxy, String method, int connectTimeout, int timeout, int id, Map<String,String> headers) throws MalformedURLException {
		_url = new URL(urlStr);
		_httpMethod = method;
		_connectTimeout = connectTimeout;
		if (_connectTimeout < 0) {
			_connectTimeout = 0;
		}
		_readTimeout = timeout;
		_id = id;
		_headers = headers;
		if (_headers == null) {
			_headers = new LinkedHashMap<String, String>();
		}
		
		for (int i = 0; i < kDefaultHeaderKeys.length; i++) {
			if (!_headers.containsKey(kDefaultHeaderKeys[i])) {
				_headers.put(kDefaultHeaderKeys[i], kDefaultHeaderVals[i]);
			}
		}
	}

	
	/**
	 * Only sets the flag; a read already blocked in run() sees it once that read returns.
	 */
	public void cancel(boolean force) {
		_canceled = true;
	}

	public int getId() {
		return _id;
	}
	
	public long getDownloadedSize() {
		return _downloadedSize;
	}

	/**
	 * Produces, for example, "GET /a?b=1 HTTP/1.1\r\nHost: h\r\n", then each header in the map's
	 * iteration order, ending with an empty line. The Host value carries no port.
	 */
	private String buildConnectString() {
		StringBuilder hdrBuilder = new StringBuilder();
		hdrBuilder.append(_httpMethod).append(" ").append(_url.getPath());
		if (_url.getQuery() != null) {
			hdrBuilder.append("?" + _url.getQuery());
		}
		hdrBuilder.append(" ").append(kHTTPVersion).append("\r\n");
		hdrBuilder.append("Host: ").append(_url.getHost()).append("\r\n");
		
		for (Map.Entry<String, String> entry : _headers.entrySet()) {
			hdrBuilder.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
		}
		hdrBuilder.append("\r\n");
		
		return hdrBuilder.toString();
	}
	
	/**
	 * The first call receives the response head with its last header's CRLF still attached, so
	 * splitting on CRLF yields the status line first and then one header per piece. Later calls
	 * receive single CRLF-delimited units. On a rejected status line, this returns before the head
	 * is marked as received, so the end sequence is not changed.
	 */
	private void processReadData(byte[] bytes) {	
		if (!_recievedHeaders) {
			String fullHeaderStr = new String(bytes);
			String[] parts = fullHeaderStr.split(kChunkEndToken);
			
			if (parts.length > 1) {
				String headerStr = parts[0];
				
				int index = headerStr.indexOf(' ');
				if (index < 0) {
					sendEvent(SL_EVENT_RESPONSE_ERROR, "invalid return body from server - " + headerStr);
					return;
				}
				// Accepts only a status line such as "HTTP/1.1 200 OK": version compared
				// case-insensitively, then the code up to the second space, then the rest as the
				// message.
				if (!headerStr.substring(0,index).equalsIgnoreCase(kHTTPVersion)) {
					sendEvent(SL_EVENT_RESPONSE_ERROR, "invalid return body from server (unsupported HTTP mode) - " + headerStr);
					_closeConnection();
					return;
				}
				int index2 = headerStr.indexOf(' ', index+1);
				if (index2 < 0) {
					sendEvent(SL_EVENT_RESPONSE_ERROR, "invalid return body from server - " + headerStr);
					_closeConnection();
					return;
				}
				
				String statusCode = headerStr.substring(index+1, index2);
				String statusMsg = headerStr.substring(index2+1);
				
				if (!statusCode.equals(kSuccess)) {
					sendEvent(SL_EVENT_RESPONSE_ERROR, "invalid status code from server " + statusCode + " - " + statusMsg);
					_closeConnection();
					return;
				}
				
				_responseHeaders = new LinkedHashMap<String, String>();
			
				// Original key casing and order are kept in these lists for the event, alongside
				// the lower-cased map.
				List<String> headerKeys = new LinkedList<String>();
				List<String> headerValues = new LinkedList<String>();
				
				for (int i = 1; i < parts.length; i++) {
					String hdrLine = parts[i];
					int separatorIndex = hdrLine.indexOf(':');
					if (separatorIndex > 0) {
						String key = hdrLine.substring(0,separatorIndex);
						String val = hdrLine.substring(separatorIndex+1).trim();
						_responseHeaders.put(key.toLowerCase(), val);
						headerKeys.add(key);
						headerValues.add(val);
					}
					
				}
	
				String t = _responseHeaders.get(kTransferEncoding.toLowerCase());
				if (t != null && t.equalsIgnoreCase(kChunkedTransfer)) {
					_chunkedTransfer = true;
				}
	
				// notify 
				JSONObject headerObj = new JSONObject();
				try {
					headerObj.put("headers", new JSONObject(_responseHeaders));
					headerObj.put("headerKeys", new JSONArray(headerKeys));
					headerObj.put("headerVals", new JSONArray(headerValues));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendEvent(SL_EVENT_RESPONSE_HDRS, headerObj.toString());
			}
		
			// Set even when the head had no header lines, so the next unit is treated as body.
			_recievedHeaders = true;
			_chunkPart = true;
		} else {		
			if (_chunkedTransfer) {
				// The size line's value is not parsed; it only flips the alternation.
				if (_chunkPart) { // size part of chunk
					_chunkPart = false;
				} else {
					// chunk data
					_chunkPart = true;
					
					// if last data of chunk is empty chunk we are stopping connection
					if (bytes.length == 0) {
						_closeConnection();
					} else {
						sendEvent(SL_EVENT_RECEIVED_DATA, bytes);
					}
				}
			} else {
				sendEvent(SL_EVENT_RECEIVED_DATA, bytes); // send data along to callback
			}
		}
		
		_endSeq = kChunkEndToken.getBytes();
		
	}

	/**
	 * Setting _canceled also ends the read loop and the write thread, and stops run() from sending
	 * a second disconnect.
	 */
	private void _closeConnection() {
		_canceled = true;
		sendEvent(SL_EVENT_DISCONNECT);
	}
	
	private void _closeConnection(String msg) {
		_canceled = true;
		sendEvent(SL_EVENT_DISCONNECT,msg);
	}
	
	public void run() {
		BufferedInputStream inStream = null;
		ByteArrayOutputStream byteBuffer = null;

		try {
			Log.d("Orc", "starting load on - " + Thread.currentThread().getId());
			
            InetAddress inetAddress = Inet4Address.getByName(_url.getHost());	

            int portNumber = _url.getPort();
            // URL.getPort() returns -1 when the URL names no port.
            if (portNumber <= 0) {
                portNumber =  80;
            }

			_socket =  new Socket();
			_socket.setKeepAlive(false);
			
			SocketAddress sockaddr = new InetSocketAddress(inetAddress, portNumber);

			// Blocks for up to _connectTimeout ms; failure arrives as an IOException and is
			// reported as a disconnect.
			_socket.connect(sockaddr, _connectTimeout);
			
			if (_socket.isConnected()) {
				_outStream = _socket.getOutputStream();
				_outStream.write(buildConnectString().getBytes());
				_outStream.flush();
				
				_writeThread = new Thread(new WriteHandler());
				Log.d("Orc", "starting write thread on - " + _writeThread.getId());
				_writeThread.start();
				sendEvent(SL_EVENT_CONNECT);
	 
				// The write thread is started before the response is read, so write() calls can
				// stream a request body while the head is still awaited.
				_endSeq = kHeaderEndToken.getBytes();
				
				byte[] buff = new byte[4096];
				
				_downloadedSize = 0;
				// Kept across reads so that an end sequence split between two reads is still
				// matched.
				int endIndex = 0;
				inStream = new BufferedInputStream(_socket.getInputStream());
				byteBuffer = new ByteArrayOutputStream();
				long lastRecv = System.currentTimeMillis();
							
				while (!_canceled && _socket.isConnected() && !_socket.isInputShutdown()){	
					
					int count = inStream.read(buff);
					// A destroyed loader reports nothing of what still arrives. At the end of the
					// stream the loop ends, and the disconnect below is sent.
					if (_canceled || count < 0) {
						break;
					}
					if (count > 0) {
						
						int startIndex = 0;
						for (int i = 0; i < count; i++) {
							// A mismatching byte restarts matching from the first byte of the end
							// sequence.
							if (buff[i] == _endSeq[endIndex]) {
								endIndex++;
								if (endIndex >= _endSeq.length) {
									// The unit ends just before the end sequence's last two bytes.
									// With "\r\n" and startIndex 0, "ab\r\n" puts '\n' at i=3, so
									// length=2 keeps "ab". With the "\r\n\r\n" header token, the
									// last header line's "\r\n" stays in, and split then drops the
									// trailing empty piece. An end sequence split across reads leaves
									// its first bytes buffered, and a negative length drops them.
									int length = i - startIndex - 1;
									
									if (length > 0) {
									
										byteBuffer.write(buff, startIndex, length);
									}
									
									byte[] unit = byteBuffer.toByteArray();
									processReadData(length < 0 ? Arrays.copyOf(unit, unit.length + length) : unit);
									
									byteBuffer.reset();
									
									// Bytes after the delimiter start the next unit.
									startIndex = i+1;
									endIndex = 0;
								} 
							} else {
								endIndex = 0;
							}
						}
						
						// Any unfinished unit is buffered until a later read completes it.
						if ((count-startIndex) > 0) {
							byteBuffer.write(buff, startIndex, count-startIndex);
						}		
						_downloadedSize += count;	
						lastRecv = System.currentTimeMillis();

					} else {					
						// For example, with _readTimeout 5000 and lastRecv at 1000, a zero-byte
						// read after time 6000 closes the connection.
						if (_readTimeout > 0 && System.currentTimeMillis() > lastRecv+_readTimeout) {
							_closeConnection("read timeout for connection");
						}
					}
				}
			}	
		} catch (UnknownHostException e) {
			_closeConnection(e.getMessage());
		} catch (MalformedURLException e) {
			_closeConnection(e.getMessage());
		} catch (IOException e) {
			_closeConnection(e.getMessage());		
		} finally {
			try {			
				if (byteBuffer != null) {
					byteBuffer.close();
				}
				if (inStream != null) {
					inStream.close();
				}
				if (_socket != null) {
					// Closing under the lock the write thread holds while writing keeps the close
					// from landing mid-write.
					synchronized (_socket) {
						_socket.close();
					}
				}				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Sends the disconnect only if nothing earlier set _canceled; setting it also tells the
		// write thread to stop.
		if (!_canceled) {
			_canceled = true;
			sendEvent(SL_EVENT_DISCONNECT);
		}
		
		// Block until the writing is complete, giving up after a short timeout
		long time = System.currentTimeMillis();	
		// Polls every 100 ms and gives up once more than 500 ms have passed, so this can take
		// about 600 ms. An interrupt is logged and the wait continues.
		while (_writeThread != null && _writeThread.isAlive()) {
			try {
				Thread.sleep(100);
				if (time + 500 < System.currentTimeMillis()) {
					Log.e("mcn", "timeout on write thread before close operation completed -" + _writeThread.getId());

					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Drains outQueue in FIFO order while _canceled is false, writing each buffer under the
	 * _socket lock and flushing once per drained batch. A write failure ends the loader with a
	 * disconnect carrying the error message.
	 */
	private class WriteHandler implements Runnable {
		@Override
		public void run() {
			try {
				boolean flush = false;
				while (!_canceled) {
					byte[] writeOp = null;
					while (outQueue.size() > 0) {
						writeOp = null;
						synchronized (outQueue) {
							// The size is checked again under the lock because it was first read
							// outside it.
							if (outQueue.size() > 0) {
								writeOp = outQueue.removeFirst();
							}
						}
						
						if (writeOp != null) {
							synchronized (_socket) {
								_outStream.write(writeOp);
								flush = true;
							}
						}
					}
					if (flush) {
						_outStream.flush();
						flush = false;
					}
				} 

			} catch (IOException e) {
				_closeConnection(e.getMessage());
			}
		}
	}
	
	/**
	 * Queue access is guarded by the outQueue lock on both the producer side and the consumer
	 * side.
	 */
	private void appendWriteOp(byte[] bytes) {
		synchronized (outQueue) {
			outQueue.add(bytes);
		}
	}
	
	/**
	 * Frames the bytes as one HTTP chunk. For example, 26 bytes become "1a\r\n", the data and
	 * "\r\n": 26 + 2 + 2·2 = 32 bytes. Calls made before run() has opened the output stream are
	 * dropped.
	 */
	public void write(byte[] bytes) {
		if (_outStream != null && _socket.isConnected()) {
			byte[] size = Integer.toHexString(bytes.length).getBytes();
			byte[] endToken = kChunkEndToken.getBytes();
			
			byte[] fullSendBuff = new byte[bytes.length + size.length + endToken.length*2];
			
			int i = 0;
			System.arraycopy(size, 0, fullSendBuff, 0, size.length);
			i += size.length;
			System.arraycopy(endToken, 0, fullSendBuff, i, endToken.length);
			i += endToken.length;
			System.arraycopy(bytes, 0, fullSendBuff, i, bytes.length);
			i += bytes.length;
			System.arraycopy(endToken, 0, fullSendBuff, i, endToken.length);
	
			appendWriteOp(fullSendBuff);
		}
		
	}
}
