package kd.bos.fileservice.path;

/**
 * 默认实现,原样返回文件路径和文件流.
 */
public class DefaultDecodeFileImpl implements DecodeFile {

}
