// Stand-in for the game's asset CDN, which cannot be had here: a static file server on 127.0.0.1 that
// serves the files of one folder by the last part of the asked path (real Content-Length, 404 for
// what the folder lacks), 8 KiB every 10 ms, as over a network. It sets the JVM's http.proxyHost / http.proxyPort to itself, so that the
// pack URL (BASE_URL + the pack name) reaches it and no request leaves this machine.
package com.tencent.tmgp.QuestRush.host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AssetCdn {
	/** The paths asked for, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer m_oServer;

	public AssetCdn(final File i_oFolder) throws IOException {
		m_oServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_oServer.createContext("/", oExchange -> {
			String szPath = oExchange.getRequestURI().getPath();
			requests.add(szPath);
			File oFile = new File(i_oFolder, new File(szPath).getName());
			if (oFile.isFile()) {
				byte[] abContent = Files.readAllBytes(oFile.toPath());
				oExchange.sendResponseHeaders(200, abContent.length);
				try (OutputStream oBody = oExchange.getResponseBody()) {
					for (int i = 0; i < abContent.length; i += 8192) {
						oBody.write(abContent, i, Math.min(8192, abContent.length - i));
						oBody.flush();
						Thread.sleep(10);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			} else {
				oExchange.sendResponseHeaders(404, -1);
			}
			oExchange.close();
		});
		m_oServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(m_oServer.getAddress().getPort()));
	}

	public void stop() {
		m_oServer.stop(0);
	}
}
