/*
 * Holds the authenticated principal per thread. AuthFilter sets it and clears it in a finally
 * block, and code on the request thread reads it through current().
 */
package com.galbevio.collab;

/**
 * 当前请求的已认证身份（{@link AuthFilter} 设置，请求结束清理）。未认证或分享访客请求下为
 * {@code null}，业务按空值兜底。
 */
public final class AuthContext {

    private static final ThreadLocal<Principal> CURRENT = new ThreadLocal<>();

    private AuthContext() {
    }

    public static Principal current() {
        return CURRENT.get();
    }

    static void set(Principal p) {
        CURRENT.set(p);
    }

    static void clear() {
        CURRENT.remove();
    }
}
