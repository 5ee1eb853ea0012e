/*
 * Immutable record describing the authenticated caller; isAdmin compares role exactly with
 * "admin", so any other value, including null, counts as non-admin.
 */
package com.galbevio.collab;

/**
 * 认证主体——当前请求的“操作者”画像。
 *
 * <p>不可变 record，便于通过 {@link AuthContext} 在请求链路中传递。
 *
 * @param id       用户 id
 * @param name     用户名
 * @param role     角色：{@code admin} | {@code member}
 * @param mustChange 是否须修改口令
 */
public record Principal(String id, String name, String role, boolean mustChange) {

    /** 是否为管理员（拥有跨项目全量可见性）。 */
    public boolean isAdmin() {
        return "admin".equals(role);
    }
}
