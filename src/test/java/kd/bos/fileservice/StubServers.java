package kd.bos.fileservice;

import java.nio.file.Files;

import stubs.fileserver.FileServerStub;

/**
 * The stand-in file servers the tests talk to, started once per test JVM on free loopback ports;
 * the dispatchers keep one server list per setting, so the settings point at these for the whole run.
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

    private static FileServerStub start(String urlKey, String user, String pass) throws Exception {
        System.setProperty("enable_attachment_center", "false");
        FileServerStub stub = new FileServerStub(Files.createTempDirectory("fileserver").toFile())
                .withCredentials(user, pass).start(0);
        System.setProperty(urlKey, stub.getUrl());
        return stub;
    }
}
