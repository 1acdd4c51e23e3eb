/*
 * Stand-in for the platform's kd.bos.util.ImageUtils: reads the EXIF orientation of a picture with
 * metadata-extractor and turns it into the clockwise rotation it stands for.
 */
package kd.bos.util;

import java.io.InputStream;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

public class ImageUtils {

    public static int getImageExifOrientation(InputStream in) {
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(in);
            ExifIFD0Directory dir = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (dir != null && dir.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                return dir.getInt(ExifIFD0Directory.TAG_ORIENTATION);
            }
        } catch (Exception e) {
            // no readable EXIF: the picture stands as it is
        }
        return 1;
    }

    public static double getRotateByOrientation(int orientation) {
        switch (orientation) {
            case 3:
                return 180;
            case 6:
                return 90;
            case 8:
                return 270;
            default:
                return 0;
        }
    }
}
