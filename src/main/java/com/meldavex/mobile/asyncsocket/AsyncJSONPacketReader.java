/*
 * Rebuilds JSON objects from raw socket bytes and passes each one to the connection's packet
 * collectors and listeners. The socket library hands nextPacket each chunk of bytes, and those
 * bytes pile up in dataReads until a span running from one brace to another brace parses. That
 * span is then cut from the buffer and delivered through processPacket. Collectors receive each
 * packet on the calling thread, while listeners are notified in turn on a single background
 * executor. Shutdown stops that executor, so init must run again before the reader is reused.
 */
package com.meldavex.mobile.asyncsocket;

import android.util.Log;

import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;
import com.meldavex.mobile.asyncsocket.packet.AsyncPacket;
import com.meldavex.mobile.asyncsocket.packet.AsyncPacketCollector;
import com.meldavex.mobile.asyncsocket.packet.AsyncPacketFilter;
import com.meldavex.mobile.asyncsocket.packet.AsyncPacketListener;
import com.talrora.base.GObject;
import com.talrora.base.Globle;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import naga.PacketReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AsyncJSONPacketReader implements PacketReader {

	public static final String TAG = AsyncJSONPacketReader.class.getName();

	private AsyncConnection mAsyncConnection;

	private volatile boolean mDone;
	private String mJSONString = "";
	
	private ExecutorService mListenerExecutor;

	/**
	 * Bytes received but not yet consumed as a complete object; init resets it to null.
	 */
	private byte[] dataReads;

	public AsyncJSONPacketReader(AsyncConnection connection) {
		this.mAsyncConnection = connection;
		this.init();
	}

	public void init() {
		mDone = false;
		dataReads = null;
		// A new executor is needed on each init, because one that has been shut down cannot be
		// restarted.
		mListenerExecutor = Executors.newSingleThreadExecutor();
	}

	public void shutdown() {
		// Notify connection listeners that the connection was closed.
		if (!mDone) {
			// Listeners hear connectionBroken(null) only on the first shutdown after init, since
			// mDone blocks repeats; an exception from one listener does not skip the rest.
			for (AsyncConnectionListener listener : mAsyncConnection.getConnectionListeners()) {
				try {
					listener.connectionBroken(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		mDone = true;

		mJSONString = "";
		// Notifications already queued still run, but the executor accepts no new ones.
		mListenerExecutor.shutdown();
	}

	public void cleanup() {
		// Clean up all packet collectors.
		mAsyncConnection.getPacketCollectors().clear();
		// Clean up all packet listeners.
		mAsyncConnection.getPacketListeners().clear();
	}

	@Override
	public byte[] nextPacket(ByteBuffer packet) {

		Log.v(TAG, "packet reader");

		int LenRead = packet.limit();

		byte[] tempReads = new byte[LenRead];

		packet.get(tempReads, 0, LenRead);
		if (LenRead != 0) {
			dataReads = GObject.arraycat(dataReads, tempReads);
			
			//获得json包起始位置
			int startIndex = Globle.Search(dataReads, 0, "{".getBytes());
			
			//获得json包结束位置
			int endIndex = Globle.Search(dataReads, startIndex,"}".getBytes());

			// endIndex is -1 when no closing brace is found, which leaves the remaining bytes
			// buffered for the next chunk.
			while (endIndex > -1 && endIndex >= startIndex) {
				String str;
				JSONTokener tokener = null;
				try {
					str = new String(dataReads, startIndex, (endIndex - startIndex + 1), "UTF8");
					Log.v("str", str);
					
					tokener = new JSONTokener(str);
					JSONObject jsonObject = new JSONObject(tokener);

					// Only command 10012 keeps its own id; every other object, one without a CmdId
					// too, is delivered tagged "99999".
					if (jsonObject.optString("CmdId").equals("10012")) {
						processPacket(new AsyncJSONPacket(jsonObject.getString("CmdId"),jsonObject));
					} else {
						processPacket(new AsyncJSONPacket("99999",jsonObject));
					}

					dataReads = Globle.byteArrayRight(dataReads, endIndex + 1);

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse that fails with input still unread means a malformed object. One
					// that fails only at the end means the candidate stopped at an inner brace:
					// for {"a":{"b":1}}, the first candidate {"a":{"b":1} fails at its end, so the
					// next brace is tried and the full object parses.
					if (tokener.more()) {
						// The error lies before the candidate's end: a whole object that does not
						// parse. Drop it, so the packets after it are still delivered.
						dataReads = Globle.byteArrayRight(dataReads, endIndex + 1);
					} else {
						// Incomplete object: extend the candidate to the next closing brace.
						endIndex = Globle.Search(dataReads, endIndex + 1,"}".getBytes());
						continue;
					}
				}

				// Searching starts again from the start of the trimmed buffer.
				startIndex = Globle.Search(dataReads, 0, "{".getBytes());
				//获得json包结束位置
				endIndex = Globle.Search(dataReads, startIndex,"}".getBytes());
			}
		}

		// Returns null on every path, because packets are delivered through processPacket rather
		// than through the return value.
		return null;
	}

	private void processPacket(AsyncPacket packet) {

		if (packet == null) {
			return;
		}

		// Loop through all collectors and notify the appropriate ones.
		for (AsyncPacketCollector l : mAsyncConnection.getPacketCollectors()) {
			// Collectors run before the listener task is queued, so each collector sees a packet
			// before any listener does.
			l.processPacket(packet);
		}

		// Deliver the packet listener
		mListenerExecutor.submit(new ListenerNotification(packet));

	}

	private class ListenerNotification implements Runnable {

		private AsyncPacket packet;

		public ListenerNotification(AsyncPacket packet) {
			this.packet = packet;
		}

		@Override
		public void run() {
			Iterator<Map.Entry<AsyncPacketListener, AsyncPacketFilter>> iterator = AsyncJSONPacketReader.this.mAsyncConnection
					.getPacketListeners().entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry<AsyncPacketListener, AsyncPacketFilter> entry = iterator.next();
				AsyncPacketFilter packetFilter = entry.getValue();
				// A listener is called only if the filter it was registered with accepts the
				// packet.
				if (packetFilter.accept(packet)) {
					AsyncPacketListener packetListener = entry.getKey();
					packetListener.processPacket(packet);
				}
			}

		}

	}

}
