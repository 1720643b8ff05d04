// Stand-in for the host platform: the platform's runtime error, with an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private ErrorCode errorCode;

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode code, Object... args) {
        super(format(code, args));
        this.errorCode = code;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
    }

    private static String format(ErrorCode code, Object... args) {
        return args == null || args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
