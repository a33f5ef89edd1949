package com.lanvofen.app.host;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs the app under Robolectric from its launcher and plays the web page. It sends
 * the bridge commands of a file (one JSON a line; blank lines and lines starting with # are
 * skipped) and prints every script that the app runs in the page as its callback and payload.
 *
 * Usage: AppStart COMMANDS_FILE
 */
public class AppStart {

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: AppStart COMMANDS_FILE");
            System.exit(2);
        }
        System.setProperty("lanvofen.commands", args[0]);
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {ShadowPageWebView.class, ShadowHostDownloadManager.class})
    public static class Run {
        @Test
        public void run() throws Exception {
            AppHost host = AppHost.launch();
            print(host);
            for (String line : Files.readAllLines(Paths.get(System.getProperty("lanvofen.commands")))) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                host.send(line);
                host.advance(1000);
                print(host);
            }
            host.controller.pause().stop().destroy();
            print(host);
        }

        private static void print(AppHost host) {
            for (AppHost.Reply reply : host.replies()) {
                System.out.println(reply.callback + " {\"methodParameters\":" + reply.params + "}");
            }
        }
    }
}
