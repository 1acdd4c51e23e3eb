package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;

import stubs.fileserver.FileServerStub;

/**
 * The stand-in file servers the tests talk to, started once per test JVM on free loopback ports;
 * the dispatchers keep one server list per setting, so the settings point at these for the whole run.
 * Also the helpers the tests share to put temp files and to read what comes back.
 */
public final class StubServers {
    public static final String ERECEIPT_USER = "ereceipt";
    public static final String ERECEIPT_PASS = "ereceipt-pass";

    private static FileServerStub attachment;
    private static FileServerStub image;
    private static FileServerStub ereceipt;

    private StubServers() {
    }

    /** attachmentServer.url */
    public static synchronized FileServerStub attachment() throws Exception {
        if (attachment == null) {
            attachment = start("attachmentServer.url", null, null);
        }
        return attachment;
    }

    /** imageServer.url */
    public static synchronized FileServerStub image() throws Exception {
        if (image == null) {
            image = start("imageServer.url", null, null);
        }
        return image;
    }

    /** ereceipt.url, always authenticated with ereceipt.authuser / ereceipt.authpass */
    public static synchronized FileServerStub ereceipt() throws Exception {
        if (ereceipt == null) {
            System.setProperty("ereceipt.authuser", ERECEIPT_USER);
            System.setProperty("ereceipt.authpass", ERECEIPT_PASS);
            ereceipt = start("ereceipt.url", ERECEIPT_USER, ERECEIPT_PASS);
        }
        return ereceipt;
    }

    /** Puts bytes in the attachment stand-in's temp files (POST /tempfile/upload.do); the temp file's URL (...?id=...). */
    public static String tempFile(byte[] bytes) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(attachment().getUrl() + "/tempfile/upload.do").openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(bytes);
        return JSON.parseObject(new String(read(conn.getInputStream()), StandardCharsets.UTF_8)).getString("url");
    }

    /** The bytes of an InputStream (a preview result holds it as an Object), which is then closed. */
    public static byte[] read(Object in) throws IOException {
        try (InputStream stream = (InputStream) in) {
            return IOUtils.toByteArray(stream);
        }
    }

    /** Entry name -> UTF-8 text of the entries of a zip. */
    public static Map<String, String> unzip(byte[] zip) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                entries.put(entry.getName(), IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /** The sockets this JVM holds open (Linux /proc), to see that calls release their connections. */
    public static long sockets() throws IOException {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().startsWith("socket:");
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    private static FileServerStub start(String urlKey, String user, String pass) throws Exception {
        System.setProperty("enable_attachment_center", "false");
        FileServerStub stub = new FileServerStub(Files.createTempDirectory("fileserver").toFile())
                .withCredentials(user, pass).start(0);
        System.setProperty(urlKey, stub.getUrl());
        return stub;
    }
}
