package com.syvino.android.sororitylife;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DataCommTest {

	ActivityController<JSShell> launcher;
	JSShell shell;
	JSShell.Bridge page;
	ServerSocket server;

	@Before
	public void setUp() throws Exception {
		launcher = Robolectric.buildActivity(JSShell.class).setup();
		shell = Launch.shell(launcher);
		page = Launch.bridge(shell);
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout(10000);
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	static String readMessage(InputStream in) throws Exception {
		StringBuilder msg = new StringBuilder();
		int c;
		while ((c = in.read()) > 0) {
			msg.append((char) c);
		}
		return msg.toString();
	}

	@Test
	public void messagesBothWaysThenCloseByThePage() throws Exception {
		int handle = page.doConnect("localhost", server.getLocalPort());
		Socket peer = server.accept();
		assertEquals("javascript:SHELL.socketConnectedNotification(" + handle + ", true)",
				Launch.awaitUrl(shell, "javascript:SHELL.socketConnected"));
		OutputStream out = peer.getOutputStream();
		out.write("it's <b>\"100%\"</b>\n\0".getBytes());
		out.flush();
		assertEquals("javascript:SHELL.socketDataNotification(" + handle
				+ ",'it\\u0027s \\u003cb\\u003e\\u0022100\\u0025\\u0022\\u003c/b\\u003e\\u000a')",
				Launch.awaitUrl(shell, "javascript:SHELL.socketData"));
		page.doSend(handle, "hello");
		peer.setSoTimeout(10000);
		assertEquals("hello", readMessage(peer.getInputStream()));
		page.doClose(handle);
		assertEquals("javascript:SHELL.socketClosedNotification(" + handle + ", true)", Launch.lastUrl(shell));
		assertEquals(-1, peer.getInputStream().read());
		peer.close();
	}

	@Test
	public void leavingTheAppClosesAnOpenSocketOnce() throws Exception {
		int handle = page.doConnect("localhost", server.getLocalPort());
		Socket peer = server.accept();
		Launch.awaitUrl(shell, "javascript:SHELL.socketConnected");
		launcher.pause();
		String closed = "javascript:SHELL.socketClosedNotification(" + handle + ", true)";
		assertEquals(closed, Launch.lastUrl(shell));
		peer.setSoTimeout(10000);
		assertEquals(-1, peer.getInputStream().read());
		peer.close();
		// the socket's thread has ended before the app goes on to its destroy
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("jsshell-CommThread")) {
				t.join(10000);
			}
		}
		launcher.stop().destroy();
		assertEquals(closed, Launch.lastUrl(shell));
	}

	@Test
	public void aCloseOrAResetByTheServerIsReported() throws Exception {
		int handle = page.doConnect("localhost", server.getLocalPort());
		server.accept().close();
		assertEquals("javascript:SHELL.socketClosedNotification(" + handle + ", 'IO Failure: socked disconnected/closed')",
				Launch.awaitUrl(shell, "javascript:SHELL.socketClosed"));
		handle = page.doConnect("localhost", server.getLocalPort());
		Socket peer = server.accept();
		Launch.awaitUrl(shell, "javascript:SHELL.socketConnectedNotification(" + handle);
		peer.setSoLinger(true, 0);
		peer.close();
		assertEquals("javascript:SHELL.socketClosedNotification(" + handle + ", 'IO Failure: socked disconnected/closed')",
				Launch.awaitUrl(shell, "javascript:SHELL.socketClosedNotification(" + handle));
	}

	@Test
	public void aCloseBeforeTheConnectionOpensStillClosesIt() throws Exception {
		// a full accept queue holds the app's connect back until the server accepts
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort());
		List<Socket> waiting = new ArrayList<Socket>();
		try {
			while (true) {
				Socket s = new Socket();
				waiting.add(s);
				s.connect(address, 200);
			}
		} catch (SocketTimeoutException e) {
			waiting.remove(waiting.size() - 1).close();
		}
		int handle = page.doConnect("localhost", server.getLocalPort());
		page.doClose(handle);
		assertEquals("javascript:SHELL.socketClosedNotification(" + handle + ", true)", Launch.lastUrl(shell));
		for (Socket s : waiting) {
			server.accept().close();
			s.close();
		}
		Socket peer = server.accept();
		peer.setSoTimeout(10000);
		assertEquals(-1, peer.getInputStream().read());
		peer.close();
	}

	@Test
	public void aRefusedConnectionIsReported() throws Exception {
		int port = server.getLocalPort();
		server.close();
		int handle = page.doConnect("localhost", port);
		assertEquals("javascript:SHELL.socketConnectedNotification(" + handle + ", false)",
				Launch.awaitUrl(shell, "javascript:SHELL.socketConnected"));
	}
}
