/*
 * Stand-in for the platform's kd.bos.exception.KDException: carries its ErrorCode; the message is
 * built from the arguments (a Throwable argument becomes the cause), or is the code's message.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(buildMessage(errorCode, args), cause != null ? cause : lastThrowable(args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static Throwable lastThrowable(Object[] args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    private static String buildMessage(ErrorCode errorCode, Object[] args) {
        StringBuilder sb = new StringBuilder();
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Object[]) {
                    arg = buildMessage(null, (Object[]) arg);
                } else if (arg instanceof Throwable || arg instanceof ErrorCode) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(arg);
            }
        }
        if (sb.length() == 0 && errorCode != null) {
            sb.append(errorCode.getMessage());
        }
        return sb.toString();
    }
}
