// Stand-in for the platform class of the same name, written for this project from its call sites.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode != null ? errorCode.getMessage() : cause != null ? cause.getMessage() : null, cause);
        this.errorCode = errorCode != null ? errorCode : new ErrorCode("", getMessage());
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
