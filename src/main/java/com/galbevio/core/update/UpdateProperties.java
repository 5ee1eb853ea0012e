/*
 * Holds the ordered list of update mirror root addresses bound from the pylon.update prefix. The
 * list starts empty, and the setter replaces it whole rather than merging into it.
 */
package com.galbevio.core.update;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 更新配置（前缀 {@code pylon.update}）：内置更新源镜像列表，按顺序尝试；
 * 设置 general.update.mirrors 为空时由 {@link UpdateService} 使用。
 */
@ConfigurationProperties(prefix = "pylon.update")
public class UpdateProperties {

    /** 更新源镜像根地址（其下有 latest.json 与程序包）。 */
    private List<String> mirrors = new ArrayList<>();

    public List<String> getMirrors() {
        return mirrors;
    }

    public void setMirrors(List<String> mirrors) {
        this.mirrors = mirrors;
    }
}
