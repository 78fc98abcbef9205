/*
 * Drives the heartbeat path against a local server that accepts connections and records their
 * bytes but never writes back. After connecting, ping must send the 00012 heartbeat, and the
 * missing answer must reach connectionBroken. A second accept together with isConnected shows the
 * reconnect. A default instance left unconnected with its packet listeners cleared must see no
 * break. Counting threads in selectBlocking shows exactly one extra select loop while connected
 * and none after disconnect.
 */
package com.meldavex.mobile.asyncsocket;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talrora.host.App;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A heartbeat the server reads but never answers: the connection's listeners get connectionBroken
 * and the reconnection manager connects again, leaving one select thread, and none after disconnect.
 * A default instance that was dropped does not take the "reconnect" that the heartbeat posts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AsyncPingManagerTest {

	@Test
	public void unansweredHeartbeatBreaksAndReconnects() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		final AtomicInteger accepted = new AtomicInteger();
		// StringBuffer, since every per-socket reader thread appends while the test thread reads
		// it.
		final StringBuffer received = new StringBuffer();
		new Thread(() -> {
			try {
				// Accepts until server.close makes accept throw, which ends this thread.
				while (true) {
					final Socket s = server.accept();
					// Counts each socket opened by the client; a count of 2 proves one
					// reconnection.
					accepted.incrementAndGet();
					new Thread(() -> {
						try (InputStream in = s.getInputStream()) {
							byte[] buf = new byte[1024];
							int n;
							while ((n = in.read(buf)) > 0) received.append(new String(buf, 0, n, StandardCharsets.UTF_8));
						} catch (Exception e) {
						}
					}).start();
				}
			} catch (Exception e) {
			}
		}).start();

		// Select threads already running before this test, so later checks count only the ones it
		// adds.
		final long selecting = selectThreads();
		final List<Exception> droppedBroken = new CopyOnWriteArrayList<Exception>();
		AsyncConnection dropped = AsyncConnection.getDefaultInstance(RuntimeEnvironment.getApplication());
		dropped.addConnectionListener(recorder(droppedBroken));
		// This default instance is never connected; droppedBroken must still be empty once the
		// heartbeat has broken and reconnected the other connection.
		dropped.clearPacketListener();

		final AsyncConnection connection = new AsyncConnection(RuntimeEnvironment.getApplication());
		connection.setConnectionConfiguration(new AsyncConnectionConfiguration("localhost", server.getLocalPort()));
		final List<Exception> broken = new CopyOnWriteArrayList<Exception>();
		connection.addConnectionListener(recorder(broken));
		connection.connect();
		assertTrue("not connected", App.idleUntil(connection::isConnected, 5000));

		connection.ping();
		assertTrue("no connectionBroken", App.idleUntil(() -> !broken.isEmpty(), 10000));
		assertTrue("heartbeat not sent: " + received, received.toString().contains("{\"CmdId\":\"00012\"}"));
		assertTrue("no reconnect", App.idleUntil(() -> accepted.get() == 2 && connection.isConnected(), 10000));
		assertTrue("the dropped instance reacted: " + droppedBroken, droppedBroken.isEmpty());
		// Exactly one more select thread than the baseline: the reconnect replaced the old loop
		// instead of adding a second one.
		assertTrue("select threads: " + selectThreads(), App.idleUntil(() -> selectThreads() == selecting + 1, 3000));

		// Reconnection is switched off first so that disconnect leaves no new connection and the
		// count can fall back to the baseline.
		connection.getConnectionConfiguration().setReconnectionAllowed(false);
		connection.disconnect();
		assertTrue("select threads: " + selectThreads(), App.idleUntil(() -> selectThreads() == selecting, 3000));
		server.close();
	}

	private static AsyncConnectionListener recorder(final List<Exception> broken) {
		return new AsyncConnectionListener() {
			@Override
			public void connectionOpened() {
			}

			@Override
			public void connectionBroken(Exception e) {
				// Null causes are not recorded, so only a break carrying an exception counts.
				if (e != null) broken.add(e);
			}
		};
	}

	/** Threads in (or waiting for) NIOService.selectBlocking. */
	private static long selectThreads() {
		// Counts threads whose stack has any frame named selectBlocking, in any class.
		return Thread.getAllStackTraces().values().stream()
				.filter(stack -> Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("selectBlocking"))).count();
	}
}
