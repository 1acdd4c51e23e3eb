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
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.fileservice.StubServers;
import kd.bos.fileservice.impl.FileServiceVersion;

/** FileServerManage against the stand-in file server: each answer is worked out from its storage folders. */
class FileManageTest {
    private static String disk;
    private static String dir;
    private static FileServerManage manage;

    @BeforeAll
    static void files() throws Exception {
        Path root = StubServers.attachment().getRoot();
        disk = root.toString();
        dir = "manage-" + UUID.randomUUID();
        Files.createDirectories(root.resolve(dir + "/sub/deep"));
        Files.write(root.resolve(dir + "/needle-a.txt"), "12345".getBytes());
        Files.write(root.resolve(dir + "/sub/needle-b.txt"), "1".getBytes());
        Files.write(root.resolve(dir + "/sub/deep/needle-c.txt"), "1".getBytes());
        Files.write(root.resolve(dir + "/sub/other.png"), "1".getBytes());
        Files.createDirectories(root.resolve(".previewcache"));
        manage = FileServerManageFactory.getAttachmentFileServerManage();
    }

    @Test
    void serverInfoAndItsUnavailableBranches() {
        FileServerMsgInfo info = manage.getFileServerMsgInfo();
        assertTrue(info.isAvailable(), info.getAvailableMsg());
        assertEquals(FileServiceVersion.VERSION5, info.getFileServiceVersion());
        assertEquals(10, info.getMaxDirectoryScanDepth());
        try {
            System.setProperty("fileserver.stub.version", "v1.0");
            info = manage.getFileServerMsgInfo();
            assertFalse(info.isAvailable());
            assertTrue(info.getAvailableMsg().contains("v5.0"), info.getAvailableMsg());
            // an old server without the management endpoints answers 404
            System.setProperty("fileserver.stub.version", "none");
            info = manage.getFileServerMsgInfo();
            assertFalse(info.isAvailable());
            assertEquals(FileServiceVersion.VERSION1, info.getFileServiceVersion());
            assertEquals(5, info.getMaxDirectoryScanDepth());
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
    void disksAndCopyScript() throws Exception {
        Path second = Files.createTempDirectory("disk2").toRealPath();
        try {
            System.setProperty("fileserver.stub.disks", second.toString());
            List<DiskUrlInfo> disks = manage.getDiskUrlInfoList(true);
            assertEquals(disk, disks.get(0).getDiskUrl());
            assertEquals(second.toString(), disks.get(1).getDiskUrl());
            assertTrue(disks.get(0).getTotalSpace() > 0 && disks.get(1).getUsableSpace() > 0);
            assertEquals(0, manage.getDiskUrlInfoList(false).get(1).getTotalSpace());
            String script = manage.buildCopyScript(disk, second.toString(), dir + "/needle-a.txt", dir + "/gone.txt");
            assertTrue(script.contains("cp -rp '" + disk + "/" + dir + "/needle-a.txt' '" + second + "/" + dir + "/needle-a.txt'"), script);
            assertTrue(script.contains("# not found: " + dir + "/gone.txt"), script);
        } finally {
            System.clearProperty("fileserver.stub.disks");
        }
    }

    @Test
    void treeDownToDepthWithoutHiddenFolders() {
        JSONObject root = JSON.parseObject(manage.getFileMsgTreeJsonData(disk, 3));
        assertFalse(root.getJSONArray("children").stream().anyMatch(c -> ".previewcache".equals(((JSONObject) c).getString("fileName"))));
        JSONObject top = (JSONObject) root.getJSONArray("children").stream()
                .filter(c -> dir.equals(((JSONObject) c).getString("fileName"))).findFirst().get();
        JSONObject sub = (JSONObject) top.getJSONArray("children").stream()
                .filter(c -> "sub".equals(((JSONObject) c).getString("fileName"))).findFirst().get();
        assertEquals("/" + dir + "/sub", sub.getString("filePath"));
        assertEquals(3, sub.getJSONArray("children").size());
        assertFalse(sub.getJSONArray("children").getJSONObject(0).containsKey("children"));
    }

    @Test
    void fileInfoAndChildren() throws Exception {
        FileMsgInfo file = manage.getFileMsgInfo(disk, "/" + dir + "/needle-a.txt");
        assertEquals("needle-a.txt", file.getFileName());
        assertEquals(5, file.getFileSize());
        assertFalse(file.isDirectory());
        assertTrue(file.getLastModified() > 0);
        assertNull(manage.getFileMsgInfo(disk, "/" + dir + "/missing.txt"));
        List<FileMsgInfo> children = manage.getChildrenFileMsgInfoList(disk, "/" + dir + "/sub");
        assertEquals("deep,needle-b.txt,other.png", children.stream().map(FileMsgInfo::getFileName).collect(Collectors.joining(",")));
        assertTrue(children.get(0).isDirectory());
    }

    @Test
    void matchDownToDepth() throws Exception {
        List<String> found = manage.getMatchFileMsgInfoList(disk, "needle-*.txt,nothing", 3).stream()
                .map(FileMsgInfo::getFilePath).collect(Collectors.toList());
        assertTrue(found.contains("/" + dir + "/needle-a.txt") && found.contains("/" + dir + "/sub/needle-b.txt"), found.toString());
        assertFalse(found.contains("/" + dir + "/sub/deep/needle-c.txt"), found.toString());
    }

    @Test
    void rmScriptAndUnknownDisk() {
        String script = manage.buildRmScript(disk, dir + "/sub/other.png", "nothing.txt");
        assertTrue(script.contains("rm -rf '" + disk + "/" + dir + "/sub/other.png'"), script);
        assertTrue(script.contains("# not found: nothing.txt"), script);
        assertThrows(KDException.class, () -> manage.getFileMsgTreeJsonData(disk + "-elsewhere", 1));
    }
}
