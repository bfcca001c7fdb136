/*
 * Runs a one-shot loopback server that reads the request headers up to the blank line, then
 * answers HTTP/1.0 200 with the body written in two chunks 200 ms apart. HttpClientBySocket.get
 * must map that status to code 0 and return both chunks joined, so it cannot stop after its first
 * read.
 */
package com.selvemex.smarthome.http;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gateway's replies as the socket client reads them. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientBySocketTest {

	@Test
	public void anHttp10ReplyWhoseBodyComesInTwoPartsIsReadWhole() throws Exception {
		final String first = "{\"code\":", second = "\"428613\"}";
		// Port 0 picks a free port; backlog 1 suffices for the single request.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread gateway = new Thread(() -> {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				// Draining to the blank line keeps the reply from being sent before the request is
				// in.
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				}
				OutputStream out = s.getOutputStream();
				// Content-Length covers both parts: 8 + 9 = 17 ASCII characters, equal to the byte
				// count.
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
						+ (first.length() + second.length()) + "\r\n\r\n" + first).getBytes("UTF-8"));
				out.flush();
				Thread.sleep(200);
				out.write(second.getBytes("UTF-8"));
				out.flush();
			} catch (Exception ignored) {
			}
		});
		gateway.start();
		try {
			HTTPResponseData reply = HttpClientBySocket.get("http://127.0.0.1:" + server.getLocalPort() + "/home/accounts/gwcode");
			assertEquals("an HTTP/1.0 200 is a success", 0, reply.code);
			assertEquals(first + second, reply.message);
		} finally {
			// Closing the server unblocks accept if no client connected; join is bounded at 5000
			// ms.
			server.close();
			gateway.join(5000);
		}
	}
}
