package com.zalvovan;

/**
 * Outcome of an SDK call: code 0 is success, anything else a failure of the given domain, with a
 * detail code that tells where it happened. The message is never null ("" when none was given).
 */
public class Result {
    public static final String NETMARBLES_DOMAIN = "NETMARBLES_DOMAIN";

    private final String domain;
    private final int code;
    private final int detailCode;
    private final String message;

    public Result(int code, String message) {
        this(NETMARBLES_DOMAIN, code, 0, message);
    }

    public Result(int code, int detailCode, String message) {
        this(NETMARBLES_DOMAIN, code, detailCode, message);
    }

    public Result(String domain, int code, int detailCode, String message) {
        this.domain = domain == null ? "" : domain;
        this.code = code;
        this.detailCode = detailCode;
        this.message = message == null ? "" : message;
    }

    public String getDomain() {
        return domain;
    }

    public int getCode() {
        return code;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "Result{domain=" + domain + ", code=" + code + ", detailCode=" + detailCode
                + ", message=" + message + "}";
    }
}
