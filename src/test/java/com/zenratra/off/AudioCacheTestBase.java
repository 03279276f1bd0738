/*
 * Gives each test a fresh ServiceHost, a local HTTP server on a free port and a recorder for every
 * AudioCache broadcast. The registry and broadcast manager singletons are reset by reflection
 * before each test. received hands out recorded broadcasts by action and removes them, so a later
 * call sees only newer ones.
 */
package com.zenratra.off;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Each test runs as in a new process: no map registry and no LocalBroadcastManager left from
 * another test. An HTTP server on 127.0.0.1 serves audio for any path, a 404 for /missing.mp3 and
 * an HTML page for /page.mp3. The AudioCache broadcasts are recorded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioCacheTestBase {
    ServiceHost host;
    private HttpServer server;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // caches and mInstance are static fields set to null here, which drops the map registry
        // and the LocalBroadcastManager singleton, with its receivers, left by earlier tests.
        for (Field field : new Field[]{AudioCacheService.class.getDeclaredField("caches"),
                LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        this.host = new ServiceHost();
        // Port 0 lets the system pick a free port, which uri reads back.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /page.mp3 gets an HTML body and content type to trigger the content-type check;
            // every other path gets audio bytes built from the path.
            byte[] body = path.equals("/page.mp3") ? "<html></html>".getBytes(StandardCharsets.UTF_8) : body(path);
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // /missing.mp3 still sends a body with its 404, so the status code alone has to fail
            // the download.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        this.server.start();
        // Uses the same filter as AudioCacheRun, so only the actions listed there are recorded.
        AudioCacheRun.listen(this.host.app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioCacheTestBase.this.broadcasts.add(intent);
            }
        });
    }

    @After
    public void tearDown() {
        this.server.stop(0);
    }

    /**
     * What the server sends for a path: many times the path, so that it comes in several reads.
     */
    static byte[] body(String path) {
        // /a.mp3 is 6 characters, so its body is 30000 bytes, several reads of FileDownloader's
        // 8192-byte buffer.
        return path.repeat(5000).getBytes(StandardCharsets.UTF_8);
    }

    String uri(String name) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/" + name;
    }

    /**
     * The recorded broadcasts of an action, e.g. "DOWNLOADED", and forgets them.
     */
    List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : this.broadcasts) {
            // Matches the full AudioCache action, so FileDownloader's own broadcasts are never
            // returned.
            if (intent.getAction().equals("com.zenratra.off.AudioCache.broadcast." + action)) found.add(intent);
        }
        // Removing what was found lets a test check the same action again later without seeing
        // earlier broadcasts.
        this.broadcasts.removeAll(found);
        return found;
    }

    /**
     * Puts a folder with a file in it, which can't be deleted, in place of the file at path.
     */
    static File undeletable(String path) {
        File folder = new File(path);
        // The file is deleted first; File.delete fails on a non-empty folder, which is what makes
        // the folder undeletable.
        folder.delete();
        new File(folder, "inside").mkdirs();
        return folder;
    }

    static String extra(Intent intent, String name) {
        // Null when the extra is missing or is not a String.
        return intent.getStringExtra("com.zenratra.off.extra." + name);
    }
}
