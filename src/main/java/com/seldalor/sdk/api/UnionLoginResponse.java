/*
 * Immutable result of a union login: the union user id and an authorize code, both set once by the
 * constructor.
 */
package com.seldalor.sdk.api;

public class UnionLoginResponse {
    private final String unionUserId;
    private final String authorizeCode;

    public UnionLoginResponse(String unionUserId, String authorizeCode) {
        this.unionUserId = unionUserId;
        this.authorizeCode = authorizeCode;
    }

    public String getUnionUserId() {
        return unionUserId;
    }

    public String getAuthorizeCode() {
        return authorizeCode;
    }
}
