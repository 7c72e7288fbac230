/*
 * The start (host side, see README): runs steps in order on one simulated device under Robolectric.
 *
 *   mvn -q test-compile exec:java -Dexec.args="[--account NAME] [--out DIR] STEP..."
 *   STEP: import FILE [srcname=..] [sendbackapp=..] [sendbackclass=..] [sendbackformat=..] [discard=true]
 *         logout
 * --account: the com.google account on the device, which the user picks in the account chooser
 * (without it the user cancels the chooser). --out: where received PDFs are copied (target/received).
 */
package com.zenvitec.host;

import android.content.Intent;
import android.os.Bundle;

import com.zenvitec.extensionkit.ExtensionKitConstants;
import com.zenvitec.nt.NtUserDefaults;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** main's arguments reach the Robolectric sandbox through this system property */
    private static final String ARGS_PROPERTY = "extensionkit.launcher.args";

    public static void main(String[] args) {
        System.setProperty(ARGS_PROPERTY, String.join("\n", args));
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread is not a daemon
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(System.getProperty(ARGS_PROPERTY, "").split("\n")));
        args.removeIf(String::isEmpty);
        String account = option(args, "--account", null);
        File out = new File(option(args, "--out", "target/received"));
        if (args.isEmpty()) {
            throw new IllegalArgumentException("no steps: import FILE [key=value...] | logout");
        }

        try (DriveServer drive = new DriveServer()) {
            Device device = new Device(account, true, drive);
            for (int i = 0, n = 1; i < args.size(); n++) {
                String step = args.get(i++);
                if (step.equals("import") && i < args.size()) {
                    File file = new File(args.get(i++)).getAbsoluteFile();
                    Map<String, Object> extras = new LinkedHashMap<>();
                    for (; i < args.size() && args.get(i).contains("="); i++) {
                        String[] pair = args.get(i).split("=", 2);
                        extras.put(pair[0], pair[0].equals("discard") ? (Object) Boolean.valueOf(pair[1]) : pair[1]);
                    }
                    System.out.println("[" + n + "] import " + file + (extras.isEmpty() ? "" : " " + extras));
                    Device.Step result = device.importFile(file, extras);
                    System.out.println("    account chooser: " + (!result.chooserShown ? "not shown"
                            : account != null ? "shown, the user picked " + account : "shown, the user cancelled"));
                    System.out.println("    progress: " + result.progress + " %");
                    printReceived(result, out);
                    System.out.println("    files left on the Drive stand-in: " + drive.fileCount());
                } else if (step.equals("logout")) {
                    System.out.println("[" + n + "] logout");
                    System.out.println("    saved account before: " + savedAccount());
                    device.logout();
                } else {
                    throw new IllegalArgumentException("unknown step: " + step);
                }
                System.out.println("    saved account: " + savedAccount());
            }
        }
    }

    private static void printReceived(Device.Step result, File out) throws Exception {
        Intent intent = result.received;
        if (intent == null) {
            System.out.println("    note app received: nothing");
            return;
        }
        System.out.println("    note app received: action=" + intent.getAction() + " type=" + intent.getType());
        System.out.println("        uri=" + intent.getData() + " flags=0x" + Integer.toHexString(intent.getFlags()));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                System.out.println("        extra " + key + "=" + extras.get(key));
            }
        }
        if (result.pdf != null) {
            out.mkdirs();
            File copy = new File(out, intent.getData().getLastPathSegment());
            Files.write(copy.toPath(), result.pdf);
            System.out.println("    PDF read through the Uri (" + result.pdf.length + " bytes), copied to " + copy);
        }
    }

    private static String savedAccount() {
        String name = NtUserDefaults.getInstance().getStringValue(ExtensionKitConstants.Keys.KEY_GOOGLEDRIVE_ACCOUNT_NAME);
        return name != null ? name : "(none)";
    }

    private static String option(List<String> args, String name, String fallback) {
        int at = args.indexOf(name);
        if (at < 0 || at + 1 >= args.size()) {
            return fallback;
        }
        String value = args.remove(at + 1);
        args.remove(at);
        return value;
    }
}
