/*
 * Stand-in for the web platform's Excel preview service kd.bos.excelpreview.ExcelPreviewServiceImpl,
 * loaded by name through ExcelPreviewFactory. It unpacks the zip of HTML sheets it is given under
 * <excelpreview.dir>/excelpreview/<id>/ (excelpreview.dir defaults to java.io.tmpdir) and answers
 * the URL of its first page, /excelpreview/<id>/<page>; a watermark picture is kept beside the
 * pages as watermark.png.
 */
package kd.bos.excelpreview;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.fileservice.excelpreview.ExcelPreview;

public class ExcelPreviewServiceImpl implements ExcelPreview {

    private static Path folder(String fileKey) {
        Path root = new File(System.getProperty("excelpreview.dir", System.getProperty("java.io.tmpdir")), "excelpreview").toPath();
        Path folder = root.resolve(fileKey).normalize();
        if (!folder.getParent().equals(root)) {
            throw new IllegalArgumentException("invalid preview id: " + fileKey);
        }
        return folder;
    }

    @Override
    public Map<String, Object> preview(String fileKey, InputStream inputStream) {
        Map<String, Object> result = new HashMap<>();
        Path folder = folder(fileKey);
        String firstPage = null;
        try (ZipInputStream zip = new ZipInputStream(inputStream)) {
            Files.createDirectories(folder);
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path target = folder.resolve(entry.getName()).normalize();
                if (entry.isDirectory() || !target.startsWith(folder)) {
                    continue;
                }
                Files.createDirectories(target.getParent());
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                String name = entry.getName();
                if ((name.endsWith(".html") || name.endsWith(".htm")) && (firstPage == null || name.compareTo(firstPage) < 0)) {
                    firstPage = name;
                }
            }
        } catch (IOException e) {
            result.put("status", "error");
            result.put("description", "excel preview failed: " + e.getMessage());
            return result;
        }
        if (firstPage == null) {
            result.put("status", "error");
            result.put("description", "no page in the excel preview " + fileKey);
            return result;
        }
        result.put("status", "success");
        result.put("url", "/excelpreview/" + fileKey + "/" + firstPage);
        return result;
    }

    @Override
    public void remove(String fileKey) {
        Path folder = folder(fileKey);
        if (!Files.exists(folder)) {
            return;
        }
        try (Stream<Path> files = Files.walk(folder)) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            throw new IllegalStateException("remove excel preview failed: " + fileKey, e);
        }
    }

    @Override
    public void addWartermarkData(String fileKey, InputStream inputStream) {
        try {
            Path folder = folder(fileKey);
            Files.createDirectories(folder);
            Files.copy(inputStream, folder.resolve("watermark.png"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("save excel preview watermark failed: " + fileKey, e);
        }
    }
}
