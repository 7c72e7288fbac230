/*
 * Builds .docx fixtures by converting a text file with LibreOffice's soffice, and reads returned
 * PDFs back to text with pdftotext, the way a user would check them. Both tools must be on the
 * PATH. run fails the test with the tool's own output whenever a tool exits nonzero. Every file
 * uses a fixed name in the given folder, so a second call in the same folder overwrites the first
 * call's files.
 */
package com.zenvitec.extensionkit.googledrive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Test files made with LibreOffice and read with pdftotext, as a user would. */
final class Office {

    private Office() {
    }

    /** A .docx holding the text. */
    static File docx(File dir, String text) throws Exception {
        // The input is always note.txt, so soffice always writes note.docx, the file returned
        // below.
        File txt = new File(dir, "note.txt");
        Files.write(txt.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // A separate profile folder inside the test's own folder keeps headless soffice from
        // sharing or locking the user's normal profile; the option takes a URL, hence toURI.
        run(dir, "soffice", "--headless", "-env:UserInstallation=" + new File(dir, "profile").toURI(),
                "--convert-to", "docx", "--outdir", dir.getPath(), txt.getPath());
        return new File(dir, "note.docx");
    }

    static String pdfText(File dir, byte[] pdf) throws Exception {
        File file = new File(dir, "received.pdf");
        Files.write(file.toPath(), pdf);
        // pdftotext writes its text to received.txt, which is read back as UTF-8 on the next line.
        run(dir, "pdftotext", file.getPath(), new File(dir, "received.txt").getPath());
        return new String(Files.readAllBytes(new File(dir, "received.txt").toPath()), StandardCharsets.UTF_8);
    }

    private static void run(File dir, String... command) throws Exception {
        // Stderr is merged into stdout and both go to tool.log, so a failure message can quote
        // everything the tool printed.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(dir, "tool.log")).start();
        // waitFor blocks until the tool exits; any nonzero exit code counts as failure.
        if (process.waitFor() != 0) {
            throw new IOException(command[0] + " failed: " + new String(Files.readAllBytes(new File(dir, "tool.log").toPath())));
        }
    }
}
