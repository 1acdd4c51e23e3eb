/*
 * Example of the library: uploads the file named on the command line to the attachment file
 * server (system property attachmentServer.url), checks that it exists, downloads it back,
 * deletes it and prints each result.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

public class FileServiceExample {
    public static void main(String[] args) throws Exception {
        File file = new File(args[0]);
        FileService fileService = FileServiceFactory.getAttachmentFileService();

        FileItem item = new FileItem(file.getName(), "/example/" + file.getName(), new FileInputStream(file));
        item.setCreateNewFileWhenExists(true);
        String path = fileService.upload(item);
        System.out.println("uploaded:   " + path);
        System.out.println("exists:     " + fileService.exists(path));
        System.out.println("size:       " + fileService.getFileSize(path));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fileService.download(path, out, null);
        System.out.println("downloaded: " + out.size() + " bytes, same as the file: "
                + java.util.Arrays.equals(out.toByteArray(), java.nio.file.Files.readAllBytes(file.toPath())));

        fileService.delete(path);
        System.out.println("deleted, exists now: " + fileService.exists(path));
    }
}
