/*
 * Feeds a local server's byte stream to an AsyncConnection and records every packet that reaches a
 * listener accepting all of them. The server thread writes chunk by chunk, flushing and pausing
 * after each one. The test thread takes packets from a blocking queue in arrival order and
 * compares their CmdId and packet id against an expected list. It then checks fields of the split
 * and nested objects.
 */
package com.meldavex.mobile.asyncsocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.meldavex.mobile.asyncsocket.packet.AsyncJSONPacket;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The reader over a real socket: objects split across writes (one inside a UTF-8 character) and
 * several in one write each reach a registered packet listener, in order, past one that does not
 * parse.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AsyncJSONPacketReaderTest {

	@Test
	public void deliversEveryObjectOfTheStream() throws Exception {
		// Port 0 lets the system choose a free port, read back with getLocalPort.
		final ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = server.accept()) {
				OutputStream out = s.getOutputStream();
				byte[] named = "{\"CmdId\":\"10018\",\"stb_name\":\"车一\"}".getBytes(StandardCharsets.UTF_8);
				write(out, "{\"CmdId\":\"10001\",\"res\":\"1\"".getBytes(StandardCharsets.UTF_8));
				write(out, ",\"id\":\"7\"}".getBytes(StandardCharsets.UTF_8));
				// The first 29 bytes run up to the opening quote of the name, so byte 30 is the
				// first of the three UTF-8 bytes of 车, and the character is split across two
				// writes.
				write(out, Arrays.copyOfRange(named, 0, 30));
				write(out, Arrays.copyOfRange(named, 30, named.length));
				// Five objects in one write; the 10020 object has no comma between its members, so
				// it fails to parse.
				write(out, ("{\"CmdId\":\"10016\",\"list\":[{\"stb_id\":\"1\"}]}{\"CmdId\":\"10012\"}"
						+ "{\"CmdId\":\"10020\" \"res\":\"1\"}{\"res\":\"0\"}{\"CmdId\":\"10063\",\"version\":3}")
						.getBytes(StandardCharsets.UTF_8));
				// Keeps the socket open while the client reads, before the try block closes it.
				Thread.sleep(3000);
			} catch (Exception e) {
			}
		}).start();

		AsyncConnection connection = new AsyncConnection(RuntimeEnvironment.getApplication());
		AsyncConnectionConfiguration configuration = new AsyncConnectionConfiguration("localhost", server.getLocalPort());
		// Reconnection is off so the server's final close does not set off new connection
		// attempts.
		configuration.setReconnectionAllowed(false);
		connection.setConnectionConfiguration(configuration);
		final BlockingQueue<AsyncJSONPacket> got = new LinkedBlockingQueue<AsyncJSONPacket>();
		connection.addPacketListener(packet -> got.add((AsyncJSONPacket) packet), packet -> true);
		connection.connect();

		// the object that does not parse is dropped; the one without a CmdId is delivered
		String[] cmdIds = { "10001", "10018", "10016", "10012", "", "10063" };
		JSONObject[] objects = new JSONObject[cmdIds.length];
		for (int i = 0; i < cmdIds.length; i++) {
			// Waits up to 5 s per object; a null means that object never arrived.
			AsyncJSONPacket packet = got.poll(5, TimeUnit.SECONDS);
			assertNotNull("no packet for " + cmdIds[i], packet);
			objects[i] = packet.getJsonObject();
			assertEquals(cmdIds[i], objects[i].optString("CmdId"));
			// Only the 10012 object keeps its CmdId as packet id; every other delivered object,
			// including the one without a CmdId, carries 99999.
			assertEquals(cmdIds[i].equals("10012") ? "10012" : "99999", packet.getPacketId());
		}
		assertEquals("7", objects[0].getString("id"));
		assertEquals("车一", objects[1].getString("stb_name"));
		assertEquals("1", objects[2].getJSONArray("list").getJSONObject(0).getString("stb_id"));
		connection.disconnect();
		server.close();
	}

	private static void write(OutputStream out, byte[] bytes) throws Exception {
		out.write(bytes);
		out.flush();
		// The pause makes it likely that each write reaches the client as a separate read.
		Thread.sleep(100);
	}
}
