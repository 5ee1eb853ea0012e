package com.galbevio.io;

import java.util.List;
import java.util.Map;

/** SKELETON (to be replaced). */
public final class HarParser {
    public static List<Map<String, Object>> tryParse(String content) { throw new UnsupportedOperationException(); }
}
