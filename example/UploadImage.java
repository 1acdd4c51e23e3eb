/*
 * Uploads a picture to the image file server (system property imageServer.url) through
 * FileServiceFactory.getImageFileService() and prints the stored path, which
 * GET /attachment/downloadImage<path> then serves through ImageDownLoadFilter.
 * Arguments: <picture file> <path on the file server, e.g. /demo/logo.png>
 */
import java.io.File;
import java.io.FileInputStream;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

public class UploadImage {
    public static void main(String[] args) throws Exception {
        File file = new File(args[0]);
        FileItem item = new FileItem(file.getName(), args[1], new FileInputStream(file));
        System.out.println("uploaded: " + FileServiceFactory.getImageFileService().upload(item));
    }
}
