/*
 * Stand-in for the file server's management endpoints /fileServerManage/* (called by
 * kd.bos.fileservice.manage.FileServerManageImpl). A "disk" is a storage folder: the stand-in's own
 * folder first, then the folders of the setting fileserver.stub.disks. Every answer is worked out
 * from those folders (their hidden .previewcache/.tempfiles folders left out); lists and objects
 * travel as JSON text in `data`.
 *
 * Settings (system properties, read at each request):
 *   fileserver.stub.version      version answered by getVersion.do (default v5.0); "none" acts as
 *                                an old server without these endpoints (404 on all of them)
 *   fileserver.stub.maxScanDepth deepest directory scan allowed (default 10)
 *   fileserver.stub.disks        extra storage folders, separated by the path separator (: or ;)
 */
package stubs.fileserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Answers the management calls for one storage root: handle strips the /fileServerManage/ prefix
 * and picks the answer by the remaining name, and FileServerStub.handle builds a new handler for
 * each such request, so the settings are read again every time. Each disk-bound case first maps
 * diskUrl through disk(), which accepts only a folder equal, once made absolute and normalised, to
 * the root or to a folder of fileserver.stub.disks; anything else throws IllegalArgumentException,
 * which FileServerStub.handle answers as a 400. File paths go through FileServerStub.resolve, so
 * they stay inside the disk. The info map is built once per file and reused by the tree, the child
 * listing and match. tree recurses depth-first with a shrinking depth, while match walks level by
 * level; both use the smaller of the depth parameter (default 1) and maxScanDepth. The built
 * value, unless null, is turned into a string and wrapped by FileServerStub.data.
 */
class FileServerManageHandler {
    private final Path root;

    FileServerManageHandler(Path root) {
        this.root = root;
    }

    void handle(HttpServletRequest request, HttpServletResponse response, String path, Map<String, String> query) throws IOException {
        String version = System.getProperty("fileserver.stub.version", "v5.0");
        if ("none".equals(version)) {
            FileServerStub.send(response, 404, "no such endpoint: " + path);
            return;
        }
        int maxDepth = Integer.parseInt(System.getProperty("fileserver.stub.maxScanDepth", "10"));
        Object data;
        switch (path.substring("/fileServerManage/".length())) {
            case "getVersion.do":
                data = version;
                break;
            case "getMaxDirectoryScanDepth.do":
                data = maxDepth;
                break;
            case "getDiskUrlInfos.do":
                List<Map<String, Object>> disks = new ArrayList<>();
                for (Path disk : disks()) {
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("diskUrl", disk.toString());
                    if (Boolean.parseBoolean(query.get("withSpaceMsg"))) {
                        File file = disk.toFile();
                        info.put("totalSpace", file.getTotalSpace());
                        info.put("freeSpace", file.getFreeSpace());
                        info.put("usableSpace", file.getUsableSpace());
                    }
                    disks.add(info);
                }
                data = JSON.toJSONString(disks);
                break;
            case "getFileMsgInfoTree.do": {
                Path disk = disk(query.get("diskUrl"));
                data = JSON.toJSONString(tree(disk, disk, Math.min(depth(query), maxDepth)));
                break;
            }
            case "getFileMsgInfo.do": {
                Path disk = disk(query.get("diskUrl"));
                Path file = file(disk, query.get("filePath"));
                data = Files.exists(file) ? JSON.toJSONString(info(disk, file)) : null;
                break;
            }
            case "getChildrenFileMsgInfos.do": {
                Path disk = disk(query.get("diskUrl"));
                data = JSON.toJSONString(children(file(disk, query.get("filePath"))).stream()
                        .map(child -> info(disk, child)).collect(Collectors.toList()));
                break;
            }
            case "getMatchFileMsgInfos.do": {
                Path disk = disk(query.get("diskUrl"));
                data = JSON.toJSONString(match(disk, query.get("matchRules"), Math.min(depth(query), maxDepth)));
                break;
            }
            case "buildCopyScript.do":
            case "buildRmScript.do":
                data = script(path.endsWith("buildCopyScript.do"),
                        JSON.parseObject(new String(FileServerStub.readAll(request.getInputStream()), StandardCharsets.UTF_8)));
                break;
            default:
                FileServerStub.send(response, 404, "no such endpoint: " + path);
                return;
        }
        FileServerStub.sendJson(response, 200, FileServerStub.data(data == null ? null : String.valueOf(data)));
    }

    private List<Path> disks() throws IOException {
        List<Path> disks = new ArrayList<>();
        disks.add(root);
        for (String folder : System.getProperty("fileserver.stub.disks", "").split(File.pathSeparator)) {
            if (!folder.trim().isEmpty()) {
                disks.add(new File(folder.trim()).getCanonicalFile().toPath());
            }
        }
        return disks;
    }

    /** The storage folder that diskUrl names; refuses an unknown one. */
    private Path disk(String diskUrl) throws IOException {
        for (Path disk : disks()) {
            if (diskUrl != null && !diskUrl.isEmpty() && disk.equals(Paths.get(diskUrl).toAbsolutePath().normalize())) {
                return disk;
            }
        }
        throw new IllegalArgumentException("unknown disk: " + diskUrl);
    }

    private static Path file(Path disk, String filePath) {
        return filePath == null || filePath.replaceAll("[/\\\\]", "").isEmpty() ? disk : FileServerStub.resolve(disk, filePath);
    }

    private static int depth(Map<String, String> query) {
        return Integer.parseInt(query.getOrDefault("depth", "1"));
    }

    private static List<Path> children(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> list = Files.list(dir)) {
            return list.filter(child -> !hidden(child)).sorted().collect(Collectors.toList());
        }
    }

    private static boolean hidden(Path file) {
        String name = file.getFileName().toString();
        return FileServerStub.PREVIEW_CACHE_DIR.equals(name) || FileServerStub.TEMP_DIR.equals(name);
    }

    private static Map<String, Object> info(Path disk, Path file) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("fileName", file.equals(disk) ? "" : file.getFileName().toString());
        info.put("filePath", "/" + disk.relativize(file).toString().replace('\\', '/'));
        info.put("directory", Files.isDirectory(file));
        File f = file.toFile();
        info.put("fileSize", f.isFile() ? f.length() : 0L);
        info.put("lastModified", f.lastModified());
        return info;
    }

    /** The node of file with its children down to depth more levels. */
    private static Map<String, Object> tree(Path disk, Path file, int depth) throws IOException {
        Map<String, Object> node = info(disk, file);
        if (Files.isDirectory(file) && depth > 0) {
            List<Map<String, Object>> children = new ArrayList<>();
            for (Path child : children(file)) {
                children.add(tree(disk, child, depth - 1));
            }
            node.put("children", children);
        }
        return node;
    }

    /** Files and folders down to depth levels whose name (or, for a rule with a slash, path) fits one of the comma-separated globs. */
    private static List<Map<String, Object>> match(Path disk, String rules, int depth) throws IOException {
        if (rules == null || rules.trim().isEmpty()) {
            throw new IllegalArgumentException("matchRules is required");
        }
        List<Map<String, Object>> found = new ArrayList<>();
        List<Path> level = children(disk);
        for (int i = 0; i < depth && !level.isEmpty(); i++) {
            List<Path> next = new ArrayList<>();
            for (Path file : level) {
                String relative = disk.relativize(file).toString().replace('\\', '/');
                for (String rule : rules.split(",")) {
                    rule = rule.trim();
                    PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + rule.replaceAll("^/+", ""));
                    if (!rule.isEmpty() && matcher.matches(Paths.get(rule.contains("/") ? relative : file.getFileName().toString()))) {
                        found.add(info(disk, file));
                        break;
                    }
                }
                next.addAll(children(file));
            }
            level = next;
        }
        return found;
    }

    /** A sh script that copies the files to the target disk (same relative paths) or removes them. */
    private String script(boolean copy, JSONObject body) throws IOException {
        Path disk = disk(body.getString("diskUrl"));
        String target = body.getString("targetDiskUrl");
        if (copy && (target == null || target.trim().isEmpty())) {
            throw new IllegalArgumentException("targetDiskUrl is required");
        }
        StringBuilder script = new StringBuilder("#!/bin/sh\n");
        for (String filePath : String.valueOf(body.getString("filePaths")).split(",")) {
            if (filePath.trim().isEmpty()) {
                continue;
            }
            Path file = FileServerStub.resolve(disk, filePath.trim());
            if (!Files.exists(file) || hidden(file)) {
                script.append("# not found: ").append(filePath.trim()).append('\n');
            } else if (copy) {
                Path to = Paths.get(target).resolve(disk.relativize(file));
                script.append("mkdir -p ").append(quote(to.getParent())).append('\n')
                        .append("cp -rp ").append(quote(file)).append(' ').append(quote(to)).append('\n');
            } else {
                script.append("rm -rf ").append(quote(file)).append('\n');
            }
        }
        return script.toString();
    }

    private static String quote(Path path) {
        return "'" + path.toString().replace("'", "'\\''") + "'";
    }
}
