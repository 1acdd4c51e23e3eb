/*
 * Lays out a known directory with a five-byte file and a subdirectory under the stub attachment
 * server's root, then calls FileServerManage. It checks the data the manager hands back, the
 * version and scan depth it reports, the unavailable cases set up through system properties, and
 * the KDException errors.
 */
package kd.bos.fileservice.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDException;
import kd.bos.fileservice.StubServers;
import kd.bos.fileservice.impl.FileServiceVersion;

/** FileServerManage against the stand-in file server: what the client hands back of its answers. */
class FileManageTest {
    /**
     * Set once in files() and shared by all tests; disk is the root as text, which the server
     * reports as its disk URL.
     */
    private static String disk;
    private static String dir;
    private static FileServerManage manage;

    @BeforeAll
    static void files() throws Exception {
        Path root = StubServers.attachment().getRoot();
        disk = root.toString();
        // A random name keeps this directory apart on the root shared across the JVM.
        dir = "manage-" + UUID.randomUUID();
        Files.createDirectories(root.resolve(dir + "/sub"));
        // Five bytes, checked later as a file size of 5.
        Files.write(root.resolve(dir + "/a.txt"), "12345".getBytes());
        manage = FileServerManageFactory.getAttachmentFileServerManage();
    }

    @Test
    void serverInfoAndItsUnavailableBranches() {
        FileServerMsgInfo info = manage.getFileServerMsgInfo();
        assertTrue(info.isAvailable(), info.getAvailableMsg());
        assertEquals(FileServiceVersion.VERSION5, info.getFileServiceVersion());
        assertEquals(10, info.getMaxDirectoryScanDepth());
        try {
            // With the stub's version set to v1.0, the server is unavailable and the message names
            // v5.0.
            System.setProperty("fileserver.stub.version", "v1.0");
            info = manage.getFileServerMsgInfo();
            assertFalse(info.isAvailable());
            assertTrue(info.getAvailableMsg().contains("v5.0"), info.getAvailableMsg());
            // an old server without the management endpoints answers 404
            System.setProperty("fileserver.stub.version", "none");
            // With none, the version falls back to VERSION1 and the scan depth to 5 instead of 10.
            info = manage.getFileServerMsgInfo();
            assertFalse(info.isAvailable());
            assertEquals(FileServiceVersion.VERSION1, info.getFileServiceVersion());
            assertEquals(5, info.getMaxDirectoryScanDepth());
            // The version setting is cleared first, so only the storage class decides the next
            // case.
            System.clearProperty("fileserver.stub.version");
            System.setProperty("attachmentServer.fileStorage.className", "kd.bos.fileservice.lightfilestorage.LightFileStorage");
            info = manage.getFileServerMsgInfo();
            assertFalse(info.isAvailable());
            assertTrue(info.getAvailableMsg().contains("自定义文件存储"), info.getAvailableMsg());
        } finally {
            System.clearProperty("fileserver.stub.version");
            System.clearProperty("attachmentServer.fileStorage.className");
        }
    }

    @Test
    void getCallsGiveTheServersData() throws Exception {
        // true asks for space figures; with false, total space stays 0.
        List<DiskUrlInfo> disks = manage.getDiskUrlInfoList(true);
        assertEquals(disk, disks.get(0).getDiskUrl());
        assertTrue(disks.get(0).getTotalSpace() > 0);
        assertEquals(0, manage.getDiskUrlInfoList(false).get(0).getTotalSpace());
        assertEquals("/", JSON.parseObject(manage.getFileMsgTreeJsonData(disk, 1)).getString("filePath"));

        FileMsgInfo file = manage.getFileMsgInfo(disk, "/" + dir + "/a.txt");
        assertEquals("a.txt", file.getFileName());
        assertEquals(5, file.getFileSize());
        assertFalse(file.isDirectory());
        assertTrue(file.getLastModified() > 0);
        // A missing file gives null rather than an exception.
        assertNull(manage.getFileMsgInfo(disk, "/" + dir + "/missing.txt"));
        List<FileMsgInfo> children = manage.getChildrenFileMsgInfoList(disk, "/" + dir);
        // The expected order puts a.txt before sub, so index 1 is the directory.
        assertEquals("a.txt,sub", children.stream().map(FileMsgInfo::getFileName).collect(Collectors.joining(",")));
        assertTrue(children.get(1).isDirectory());
        // A name search to depth 2 finds the file and gives its path from the root.
        assertEquals("/" + dir + "/a.txt", manage.getMatchFileMsgInfoList(disk, "a.txt", 2).get(0).getFilePath());
        // A disk URL the server does not have throws.
        assertThrows(KDException.class, () -> manage.getFileMsgTreeJsonData(disk + "-elsewhere", 1));
    }

    @Test
    void scriptCallGivesTheServersScript() {
        // The script names the file by disk, slash and relative path, e.g.
        // <root>/manage-<id>/a.txt.
        assertTrue(manage.buildRmScript(disk, dir + "/a.txt").contains(disk + "/" + dir + "/a.txt"));
        // An empty target disk is refused with a message naming targetDiskUrl.
        KDException e = assertThrows(KDException.class, () -> manage.buildCopyScript(disk, "", dir + "/a.txt"));
        assertTrue(e.getMessage().contains("targetDiskUrl is required"), e.getMessage());
    }
}
