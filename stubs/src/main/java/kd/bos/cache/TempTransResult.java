/*
 * Stand-in for the platform's kd.bos.cache.TempTransResult: the outcome of moving one temp file
 * to its persistent path.
 */
package kd.bos.cache;

public class TempTransResult {
    private final boolean success;
    private final String path;
    private final String msg;

    public TempTransResult(boolean success, String path, String msg) {
        this.success = success;
        this.path = path;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getPath() {
        return path;
    }

    public String getMsg() {
        return msg;
    }
}
