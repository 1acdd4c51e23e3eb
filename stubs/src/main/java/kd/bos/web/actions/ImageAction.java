/*
 * Stand-in for the web platform's image action kd.bos.web.actions.ImageAction, which
 * ImageDownLoadFilter loads by name (called members only). downloadImage streams the picture at
 * request parameter path from the image file server through FileServiceFactory.getImageFileService().
 * A picture the file server does not have makes the download throw, so the filter answers its
 * error JSON.
 */
package kd.bos.web.actions;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.util.StringUtils;

public class ImageAction {

    public void downloadImage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getParameter("path");
        if (StringUtils.isEmpty(path)) {
            throw new KDException(BosErrorCode.paramError, "parameter path is missing");
        }
        Map<String, String> header = new HashMap<>();
        if (request.getHeader("User-Agent") != null) {
            header.put("User-Agent", request.getHeader("User-Agent"));
        }
        Map<String, String> resHeader = new HashMap<>();
        try (InputStream in = FileServiceFactory.getImageFileService().download(path, header, resHeader)) {
            String contentType = resHeader.get("Content-Type");
            response.setContentType(contentType != null ? contentType : "application/octet-stream");
            IOUtils.copy(in, response.getOutputStream());
        }
    }
}
