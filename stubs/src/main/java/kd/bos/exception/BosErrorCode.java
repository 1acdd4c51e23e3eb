/*
 * Stand-in for the platform's kd.bos.exception.BosErrorCode: the codes this library names.
 */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "BOS error");
    public static final ErrorCode bOSNotImplemented = new ErrorCode("bos.notImplemented", "not implemented");
    public static final ErrorCode paramError = new ErrorCode("bos.paramError", "parameter error");
    public static final ErrorCode createDirectoryFailed = new ErrorCode("bos.createDirectoryFailed", "create directory failed");
    public static final ErrorCode uploadFailed = new ErrorCode("bos.uploadFailed", "upload failed");
    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "download failed");
    public static final ErrorCode deleteFailed = new ErrorCode("bos.deleteFailed", "delete failed");
    public static final ErrorCode getTicketFailed = new ErrorCode("bos.getTicketFailed", "get ticket failed");
    public static final ErrorCode fileServerNotConfigured = new ErrorCode("bos.fileServerNotConfigured", "file server not configured");
    public static final ErrorCode fileserviceException = new ErrorCode("bos.fileserviceException", "file service error");
    public static final ErrorCode previewFailed = new ErrorCode("bos.previewFailed", "preview failed");
    public static final ErrorCode uploadExtentionNotAllowed = new ErrorCode("bos.uploadExtentionNotAllowed", "upload extension not allowed");
}
