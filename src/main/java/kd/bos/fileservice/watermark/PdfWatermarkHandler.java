package kd.bos.fileservice.watermark;

// TODO(issue 6): stamp every page
public class PdfWatermarkHandler implements IWatermarkHandler {
}
