/*
 * Runs SoLibUtil against a local HTTP server under Robolectric. The first download is cut off
 * partway and must give null. A retry must store the whole library in the app's data folder, and a
 * later call must make no request. A second test passes releaseSoFile a file that is not a zip and
 * expects false.
 */
package com.alnovio.cooperationyoda.container.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoLibUtilTest {

    @Test
    public void downloadSoFetchesTheAbisLibraryFromTheSoServerOnceItArrivesWhole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] library = "ELF stand-in bytes".getBytes("UTF-8");
        List<String> requests = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below to build the server
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Only the path for the device's ABI serves the library; any other path gets 404, so a
            // request for another ABI would fail the test.
            boolean found = path.equals("/so/" + Build.CPU_ABI + "/libzegoliveroom.so");
            if (requests.size() == 1) { // the connection drops halfway through the first download
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(library, 0, 5);
                exchange.getResponseBody().flush();
                // A length of 0 means a chunked response, and throwing after five bytes drops the
                // exchange, so the client sees a stream that ends early.
                throw new IOException("connection lost");
            }
            // A length of -1 sends no body, as the 404 needs.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? library.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(library);
            }
        });
        server.start();
        try {
            // soServer is a static field, so this address stays set for the rest of the test run.
            SoLibUtil.soServer = "http://127.0.0.1:" + server.getAddress().getPort();
            // Null here shows that a partially received file is not accepted as the library.
            assertNull(SoLibUtil.downloadSo(app));

            File so = SoLibUtil.downloadSo(app);

            assertEquals(new File(app.getApplicationInfo().dataDir, "so/libzegoliveroom.so"), so);
            assertArrayEquals(library, Files.readAllBytes(so.toPath()));
            // The third call gives null, and the request count of two shows it made no request, so
            // a library already on disk is not fetched again.
            assertNull(SoLibUtil.downloadSo(app));
            assertEquals(2, requests.size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anApkThatIsNoArchiveReleasesNothingAndSaysSo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "broken.apk");
        Files.write(apk.toPath(), "not a zip".getBytes("UTF-8"));

        // The cache folder plus "/lib" is the target, and nothing is written there because the
        // archive cannot be read.
        assertFalse(SoLibUtil.releaseSoFile(app, apk, app.getCacheDir() + "/lib"));
    }
}
