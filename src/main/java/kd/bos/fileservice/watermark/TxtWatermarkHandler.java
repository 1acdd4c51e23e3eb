package kd.bos.fileservice.watermark;

// TODO(issue 6): text to pdf, then stamp
public class TxtWatermarkHandler implements IWatermarkHandler {
}
