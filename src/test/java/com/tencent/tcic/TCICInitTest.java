/*
 * Checks process start-up and the X5 core path against a local HTTP server. setUp runs
 * TCICInitProvider as a content provider, initialises the manager and registers listener. The
 * server then answers any path ending in .txt with the lowercase MD5 of core and every other path
 * with core itself. Download and install finish asynchronously, so await pumps the main looper
 * until the expected event appears in events. The checksum is written before a test changes core,
 * which is how the mismatch test gets a checksum that no longer fits.
 */
package com.tencent.tcic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tencent.tcic.tbs.listener.TbsInstallListener;
import com.tencent.tcic.util.FileUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Process-start setup, manager init, X5 init and the X5 core download and install. */
@RunWith(RobolectricTestRunner.class)
public class TCICInitTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Turns each install callback into a string in events; progress is ignored, so only outcomes
     * are compared.
     */
    private final TbsInstallListener listener = new TbsInstallListener() {
        @Override
        public void onDownloadFinish() {
            events.add("downloaded");
        }

        @Override
        public void onError(int code, String message) {
            events.add("error " + code + " " + message);
        }

        @Override
        public void onInstallFinish() {
            events.add("installed");
        }

        @Override
        public void onProgress(int progress, int max) {
        }
    };
    private HttpServer server;
    /**
     * Each test gets a fresh copy; setUp hashes it, and the server keeps serving this same array,
     * so changing it later makes the body disagree with the checksum.
     */
    private final byte[] core = "x5 core bytes".getBytes();

    @Before
    public void setUp() throws Exception {
        // Robolectric creates the provider and runs its onCreate, which sets
        // TCICInitProvider.context and deviceType before the manager is initialised.
        Robolectric.setupContentProvider(TCICInitProvider.class, "com.syvonix.lib.applet.tcicinitprovider");
        TCICManager.getInstance().init(app);
        TCICManager.getInstance().addX5Listener(listener);
        // Port 0 lets the system pick a free loopback port, and url() reads it back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        File md5 = new File(app.getCacheDir(), "core.txt");
        // The checksum file holds the lowercase hex MD5 of core; write() also leaves a copy of
        // core in expected.tbs.
        Files.write(md5.toPath(), FileUtils.getFileMd5ToString(write(core).getPath()).toLowerCase().getBytes());
        server.createContext("/", exchange -> {
            // Only the path suffix decides the body, so url("core.txt") returns the checksum and
            // any other name returns core.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".txt") ? Files.readAllBytes(md5.toPath()) : core;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private File write(byte[] bytes) throws Exception {
        File file = new File(app.getCacheDir(), "expected.tbs");
        Files.write(file.toPath(), bytes);
        return file;
    }

    private String url(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Polls at most 250 times with 20 ms sleeps, about five seconds, idling the main looper each
     * round so posted callbacks run. On timeout it returns quietly and leaves the assertions that
     * follow to fail.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void providerAndInitSetUpTheProcess() throws Exception {
        assertEquals(app.getPackageName(), TCICInitProvider.context.getPackageName());
        assertEquals("1.8.5", app.getSharedPreferences("BuglySdkInfos", 0).getString("YOUR_BUGLY_APP_ID", null));
        assertEquals("phone", TCICInitProvider.deviceType);
        TCICManager manager = TCICManager.getInstance();
        assertSame(app, manager.context);
        assertTrue(manager.getUiManager() != null && manager.getOsManager() != null && manager.getQLiveManager() != null);
        assertTrue("the stand-in engine has preinstallStaticTbs", manager.isX5StaticMethod());
        assertFalse(manager.isX5InstallSuccess());

        // One count is for core init and one for view init; the test waits up to five seconds for
        // both.
        CountDownLatch viewInit = new CountDownLatch(2);
        boolean[] x5 = {true};
        manager.initX5Core("key", new TBSSdkManageCallback() {
            @Override
            public void onCoreInitFinished() {
                viewInit.countDown();
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                x5[0] = isX5;
                viewInit.countDown();
            }
        });
        assertTrue(viewInit.await(5, TimeUnit.SECONDS));
        assertFalse("no licence is confirmed, so the system WebView is used", x5[0]);
    }

    @Test
    public void downloadedCoreIsCheckedAndInstalled() throws Exception {
        TbsCoreManager tbs = TCICManager.getInstance().tbsSdkManage;
        String path = new File(app.getFilesDir(), "tbs_core.tbs").getPath();
        // Fetches the core and its checksum from the local server into path and installs it; the
        // listener must see downloaded, then installed, and nothing else.
        tbs.updateX5Core(url("core.tbs"), url("core.txt"), path);
        await(() -> events.contains("installed"));
        assertEquals(List.of("downloaded", "installed"), events);
        // The test pins the state after this successful run at 6; after the checksum failure below
        // it is 3.
        assertEquals(6, tbs.getState());
        assertTrue(TCICManager.getInstance().isX5InstallSuccess());
    }

    @Test
    public void coreFailingTheMd5CheckIsReported() throws Exception {
        // Removing and then re-adding leaves one registration, so a duplicate would show up as a
        // second error entry.
        TCICManager.getInstance().removeX5Listener(listener);
        TCICManager.getInstance().addX5Listener(listener);
        TbsCoreManager tbs = TCICManager.getInstance().tbsSdkManage;
        // Changing the first byte after setUp makes the served core differ from the served
        // checksum, so the download is rejected with -1001 and never installed.
        core[0] = 'X';
        tbs.updateX5Core(url("core.tbs"), url("core.txt"), new File(app.getFilesDir(), "bad.tbs").getPath());
        await(() -> !events.isEmpty());
        assertEquals(List.of("error -1001 Download failed: md5 mismatch"), events);
        assertEquals(3, tbs.getState());
        assertFalse(TCICManager.getInstance().isX5InstallSuccess());
    }
}
