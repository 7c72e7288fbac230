/*
 * Stand-in for the Google Drive v2 server, which can't be had here: not Google's code, a small
 * server on 127.0.0.1 with only what the app calls. See README, "Stand-ins".
 *
 *   POST   /upload/drive/v2/files?uploadType=multipart[&convert=true]  stores the file, answers its File JSON
 *   GET    /export/{id}?exportFormat=pdf   the stored file converted to PDF by LibreOffice (Range honoured)
 *   DELETE /drive/v2/files/{id}            removes the stored file
 * A request without an "Authorization: Bearer" header gets 401.
 */
package com.zenvitec.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveServer implements AutoCloseable {

    private static final Map<String, String> CONVERTED_TYPES = new HashMap<>();
    static {
        String document = "application/vnd.google-apps.document";
        String spreadsheet = "application/vnd.google-apps.spreadsheet";
        String presentation = "application/vnd.google-apps.presentation";
        CONVERTED_TYPES.put("application/msword", document);
        CONVERTED_TYPES.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", document);
        CONVERTED_TYPES.put("application/vnd.ms-excel", spreadsheet);
        CONVERTED_TYPES.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", spreadsheet);
        CONVERTED_TYPES.put("application/vnd.ms-powerpoint", presentation);
        CONVERTED_TYPES.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", presentation);
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer m_server;
    private final File m_dir;
    /** id to the stored file (dir/id/title) */
    private final Map<String, File> m_files = new ConcurrentHashMap<>();
    private final AtomicInteger m_uploads = new AtomicInteger();

    public DriveServer() throws IOException {
        m_dir = Files.createTempDirectory("drive-standin").toFile();
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
    }

    /** What DriveObject's root URL setting is to be. */
    public String rootUrl() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/";
    }

    public int uploadCount() {
        return m_uploads.get();
    }

    public int fileCount() {
        return m_files.size();
    }

    @Override
    public void close() {
        m_server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any token after Bearer is accepted; the real Drive server checks it and rejects an
            // invalid or expired one.
            if (auth == null || !auth.startsWith("Bearer ")) {
                send(exchange, 401, "application/json", error(401, "Login Required"));
                return;
            }
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            // uploadType is never read, so only multipart bodies work; the real service also takes
            // media and resumable uploads.
            if (method.equals("POST") && path.equals("/upload/drive/v2/files")) {
                upload(exchange);
            } else if (method.equals("GET") && path.startsWith("/export/")) {
                export(exchange, path.substring("/export/".length()));
            } else if (method.equals("DELETE") && path.startsWith("/drive/v2/files/")) {
                boolean removed = m_files.remove(path.substring("/drive/v2/files/".length())) != null;
                send(exchange, removed ? 204 : 404, "application/json", removed ? new byte[0] : error(404, "File not found"));
            } else {
                send(exchange, 404, "application/json", error(404, "Not Found"));
            }
        } catch (RuntimeException | IOException e) {
            send(exchange, 500, "application/json", error(500, String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    /** multipart/related: a JSON metadata part, then the media part. */
    private void upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundaryMatch = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundaryMatch.find()) {
            send(exchange, 400, "application/json", error(400, "multipart body expected"));
            return;
        }
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        byte[] body = readAll(in);
        String[] metadata = part(body, boundaryMatch.group(1), 0);
        String[] media = part(body, boundaryMatch.group(1), 1);
        if (metadata == null || media == null) {
            send(exchange, 400, "application/json", error(400, "metadata and media parts expected"));
            return;
        }
        JsonObject meta = new JsonParser().parse(metadata[1]).getAsJsonObject();
        // Only the last path segment of the title is kept, where Drive keeps a title containing
        // slashes as given.
        String title = meta.has("title") ? new File(meta.get("title").getAsString()).getName() : "untitled";
        String mime = headerValue(media[0], "content-type");

        String id = UUID.randomUUID().toString();
        File stored = new File(new File(m_dir, id), title.isEmpty() ? "untitled" : title);
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), media[1].getBytes(StandardCharsets.ISO_8859_1));
        m_files.put(id, stored);
        m_uploads.incrementAndGet();

        JsonObject file = new JsonObject();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id);
        file.addProperty("title", title);
        String converted = CONVERTED_TYPES.get(mime);
        boolean convert = String.valueOf(exchange.getRequestURI().getQuery()).contains("convert=true");
        // The real service converts the file to a Google format on upload; here the bytes stay as
        // uploaded and LibreOffice converts them only on export, so each export starts a new
        // conversion.
        if (convert && converted != null) {
            file.addProperty("mimeType", converted);
            JsonObject links = new JsonObject();
            links.addProperty("application/pdf", rootUrl() + "export/" + id + "?exportFormat=pdf");
            file.add("exportLinks", links);
        } else {
            file.addProperty("mimeType", mime);
        }
        send(exchange, 200, "application/json", file.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void export(HttpExchange exchange, String id) throws IOException {
        File stored = m_files.get(id);
        if (stored == null) {
            send(exchange, 404, "application/json", error(404, "File not found"));
            return;
        }
        byte[] pdf = toPdf(stored);
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        if (range.matches() && pdf.length > 0) {
            // A start past the end is clamped to the last byte and still answered with 206, where
            // HTTP range rules call for 416.
            int first = (int) Math.min(Long.parseLong(range.group(1)), pdf.length - 1);
            int last = range.group(2).isEmpty() ? pdf.length - 1
                    : (int) Math.min(Long.parseLong(range.group(2)), pdf.length - 1);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + pdf.length);
            byte[] slice = new byte[last - first + 1];
            System.arraycopy(pdf, first, slice, 0, slice.length);
            send(exchange, 206, "application/pdf", slice);
        } else {
            send(exchange, 200, "application/pdf", pdf);
        }
    }

    /** LibreOffice converts the stored bytes; one conversion at a time, with the server's own profile. */
    private synchronized byte[] toPdf(File stored) throws IOException {
        File outDir = new File(stored.getParentFile(), "pdf");
        Process process = new ProcessBuilder("soffice", "--headless", "--norestore",
                "-env:UserInstallation=" + new File(m_dir, "profile").toURI(),
                "--convert-to", "pdf", "--outdir", outDir.getPath(), stored.getPath())
                .redirectErrorStream(true).redirectOutput(new File(m_dir, "soffice.log")).start();
        try {
            if (!process.waitFor(3, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                throw new IOException("LibreOffice did not finish");
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            throw new IOException(e);
        }
        String name = stored.getName();
        int dot = name.lastIndexOf('.');
        File pdf = new File(outDir, (dot > 0 ? name.substring(0, dot) : name) + ".pdf");
        if (!pdf.isFile()) {
            throw new IOException("LibreOffice could not convert " + name);
        }
        return Files.readAllBytes(pdf.toPath());
    }

    /** The index-th part of a multipart body as {headers, content}, bytes kept as ISO-8859-1 text. */
    private static String[] part(byte[] body, String boundary, int index) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String[] parts = text.split(Pattern.quote("--" + boundary));
        // parts[0] is the preamble; the last one starts with "--"
        if (parts.length < index + 3) {
            return null;
        }
        String part = parts[index + 1];
        int split = part.indexOf("\r\n\r\n");
        if (split < 0) {
            return null;
        }
        String content = part.substring(split + 4);
        if (content.endsWith("\r\n")) {
            content = content.substring(0, content.length() - 2);
        }
        return new String[] {part.substring(0, split), content};
    }

    private static String headerValue(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).split(";")[0].trim();
            }
        }
        return null;
    }

    /**
     * Drive's error JSON also carries an errors list with domain and reason; this one holds only
     * code and message.
     */
    private static byte[] error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject root = new JsonObject();
        root.add("error", error);
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
