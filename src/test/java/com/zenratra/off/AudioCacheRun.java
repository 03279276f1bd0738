/*
 * Drives the service from a script under Robolectric and prints each command as "> line" followed
 * by the broadcasts it caused, so the output reads as a transcript. Each line is split on
 * whitespace: the first word is the action, and the rest are NAME=VALUE pairs passed to
 * ServiceHost.start as one flat name, value array.
 */
package com.zenratra.off;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts AudioCacheService in Robolectric with the intents in the file that -Dintents names, one a
 * line: ACTION EXTRA=VALUE ... with short names; true and false become booleans. Prints each
 * com.zenratra.off.AudioCache.broadcast.* broadcast with its extras, one a line. Its name keeps a
 * plain mvn test from running it: mvn test -Dtest=AudioCacheRun -Dintents=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRun {
    private static final String BROADCAST = "com.zenratra.off.AudioCache.broadcast.";
    private static final String EXTRA = "com.zenratra.off.extra.";

    /**
     * Registers a local receiver for every AudioCache broadcast.
     */
    static void listen(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        // An action missing from this list is never received, so a new AudioCache event has to be
        // added here before this runner prints it or the tests record it.
        for (String action : new String[]{"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
                "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent matches only if all its categories are in the filter, so the DEFAULT category
        // that the broadcasts carry has to be listed.
        filter.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @Test
    public void run() throws Exception {
        ServiceHost host = new ServiceHost();
        listen(host.app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Prints the action without its prefix, e.g. STATUS_CHANGE.
                StringBuilder line = new StringBuilder(intent.getAction().substring(BROADCAST.length()));
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String name : extras.keySet()) {
                        // Names lose the com.zenratra.off.extra. prefix, so a status change prints
                        // as e.g. STATUS_CHANGE FILE=k STATUS=QUEUED, with extras in the Bundle's
                        // own order.
                        line.append(' ').append(name.replace(EXTRA, "")).append('=').append(extras.get(name));
                    }
                }
                System.out.println(line);
            }
        });
        for (String line : Files.readAllLines(Paths.get(System.getProperty("intents")))) {
            String[] words = line.trim().split("\\s+");
            // A blank line splits into one empty word and is skipped.
            if (words[0].isEmpty()) continue;
            System.out.println("> " + line.trim());
            List<Object> extras = new ArrayList<>();
            for (int i = 1; i < words.length; i++) {
                // The limit of 2 keeps any further = inside the value; a word with no = has no
                // pair[1], which throws and stops the run.
                String[] pair = words[i].split("=", 2);
                extras.add(pair[0]);
                // Only the exact words true and false become Booleans; everything else, numbers
                // included, stays a String.
                extras.add(pair[1].equals("true") || pair[1].equals("false") ? (Object) Boolean.valueOf(pair[1]) : pair[1]);
            }
            host.start(words[0], extras.toArray());
        }
    }
}
