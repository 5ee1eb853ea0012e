package com.galbevio.core.update;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** SKELETON (to be replaced). */
@ConfigurationProperties(prefix = "pylon.update")
public class UpdateProperties {
    private List<String> mirrors = new ArrayList<>();
    public List<String> getMirrors() { return mirrors; }
    public void setMirrors(List<String> mirrors) { this.mirrors = mirrors; }
}
