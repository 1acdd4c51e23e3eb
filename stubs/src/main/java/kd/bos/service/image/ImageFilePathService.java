/*
 * Stand-in for the platform's image path service kd.bos.service.image.ImageFilePathService,
 * loaded by name (ImageFileServiceExtTestImpl, ImageFileServiceExtTestImpl2, and the image keys
 * image.fileservice.ext.impl.classname / image.filepath.impl.classname). Same work as the
 * attachment one (ids for stored paths), with ids of its own.
 */
package kd.bos.service.image;

import kd.bos.service.attachment.FilePathService;

public class ImageFilePathService extends FilePathService {

    public ImageFilePathService() {
        super("image-");
    }
}
