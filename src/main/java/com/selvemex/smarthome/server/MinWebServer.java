/*
 * Runs a small HTTP server on its own thread that streams files from the recording folder as
 * video/mp4. One selector loop accepts connections and reads each request. For each request, the
 * path is taken from the request line and an optional starting offset from a Range header, and the
 * file is written back as a 200 or 206 response. Any path outside the recording folder, and any
 * failure while opening or sending, gets an empty chunked 200 instead. All connections share one
 * 1024-byte read buffer, which is used only on this thread and cleared after each read event.
 */
package com.selvemex.smarthome.server;

import android.util.Log;

import com.selvemex.smarthomemobile.js.WebJS;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class MinWebServer extends Thread {
	/**
	 * Read only when the listener binds inside the started thread, so a new value must be set
	 * before the constructor runs.
	 */
	public static int port = 8999;
	private Selector selector;
	private ByteBuffer clientBuffer = ByteBuffer.allocate(1024);

	public MinWebServer() {
		// Starting the thread here means creating an instance is enough to begin listening.
		start();
	}

	public void run() {
		try {
			setListener();
		} catch (Exception e) {
			// A setup failure, such as the port already being bound, prints the trace and ends the
			// thread without retrying.
			e.printStackTrace();
		}
	}

	private void setListener() throws Exception {
		selector = Selector.open();
		ServerSocketChannel server = ServerSocketChannel.open();
		server.socket().bind(new InetSocketAddress(port));
		server.configureBlocking(false);
		server.register(selector, SelectionKey.OP_ACCEPT);
		while (true) {
			selector.select();
			Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
			while (iter.hasNext()) {
				SelectionKey key = iter.next();
				// The key must leave the selected set by hand, or the selector would return it
				// again on the next pass.
				iter.remove();
				process(key);
			}
		}
	}

	private void process(SelectionKey key) {
		try {
			if (key.isAcceptable()) {
				ServerSocketChannel server = (ServerSocketChannel) key.channel();
				SocketChannel channel = server.accept();
				// Only non-blocking channels can be registered with a selector.
				channel.configureBlocking(false);
				channel.register(selector, SelectionKey.OP_READ);
			} else if (key.isReadable()) {
				// read the http request and serve the requested file
				SocketChannel channel = (SocketChannel) key.channel();
				// A result of 0 or -1 (peer closed) falls to the else branch, which closes the
				// channel.
				int count = channel.read(clientBuffer);
				if (count > 0) {
					clientBuffer.flip();
					String request = new String(clientBuffer.array(), 0, clientBuffer.limit(), "UTF-8");

					// For "GET /rec/a.mp4 HTTP/1.1", start is 3 and end is 13, so the text between
					// them trims to "/rec/a.mp4".
					int start = request.indexOf(" ");
					int end = request.indexOf(" ", start + 1);
					if (start < 0 || end < 0) {
						clientBuffer.clear();
						channel.close();
						return;
					}
					// The path is used as a file system path as it stands, with no decoding.
					String r_url = request.substring(start, end).trim();
					Log.i("MinWebServer", "process(): r_url = " + r_url);
					int range = 0;
					try {
						// Only the start offset is read: for "Range: bytes=500-" the text between
						// the prefix and '-' is "500". A parse failure leaves range at 0, so the
						// full file is sent.
						int m = request.indexOf("Range: bytes=");
						if (m > 0) {
							int n = request.indexOf("-", m + "Range: bytes=".length());
							if (n > m) {
								String rangeText = request.substring(m + "Range: bytes=".length(), n).trim();
								range = Integer.parseInt(rangeText);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					InputStream fileIn = null;
					BufferedInputStream in = null;
					try {
						// Only recordings are served: a path outside the record folder fails like a missing file.
						File file = new File(r_url);
						if (!WebJS.isInRecDir(file)) {
							throw new FileNotFoundException(r_url);
						}
						fileIn = new FileInputStream(file);
						in = new BufferedInputStream(fileIn);
						// This count is used as the file length in both header sets.
						int available = in.available();
						Log.i("MinWebServer", "process(): range = " + range + ", available = " + available);

						String string = "HTTP/1.1 200 OK\r\n";
						string += "Content-Type: video/mp4\r\n";
						string += "Content-Length: " + available + "\r\n";
						string += "\r\n";
						// With available 1000 and range 400, the reply is 206 with "bytes
						// 400-999/1000" and Content-Length 600, and 400 bytes are skipped. A range
						// of 0, or one at or past the end, keeps the full 200.
						if (range > 0 && range < available) {
							string = "HTTP/1.1 206 Partial Content\r\n";
							string += String.format("Content-Range: bytes %d-%d/%d\r\n", range, available - 1, available);
							string += "Content-Type: video/mp4\r\n";
							string += "Content-Length: " + (available - range) + "\r\n";
							string += "\r\n";
							in.skip(range);
						}
						// writeFully is needed because a non-blocking write can take only part of
						// a buffer.
						writeFully(channel, ByteBuffer.wrap(string.getBytes()));
						byte[] bytes = new byte[1024];
						int temp = 0;
						while ((temp = in.read(bytes)) != -1) {
							writeFully(channel, ByteBuffer.wrap(bytes, 0, temp));
						}
						in.close();
						fileIn.close();
					} catch (Exception e) {
						// Closing the buffered stream also closes the file stream under it, so
						// only one of the two is closed.
						if (in != null) {
							in.close();
						} else if (fileIn != null) {
							fileIn.close();
						}
						String string = "HTTP/1.1 200 OK\r\n";
						string += "Content-Type: video/mp4\r\n";
						string += "Transfer-Encoding: chunked" + "\r\n";
						string += "\r\n";
						// A single zero-size chunk ends the body, so the client gets a well-formed
						// empty reply.
						string += "0" + "\r\n" + "\r\n";
						channel.write(ByteBuffer.wrap(string.getBytes()));
					}
				} else {
					channel.close();
				}
				// Resets position and limit so the next read event fills the buffer from index 0.
				clientBuffer.clear();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("MinWebServer", "process(): ", e);
		}
	}

	/**
	 * Repeats write until every byte of the buffer has been sent.
	 */
	private void writeFully(SocketChannel channel, ByteBuffer buffer) throws IOException {
		while (buffer.hasRemaining()) {
			channel.write(buffer);
		}
	}
}
