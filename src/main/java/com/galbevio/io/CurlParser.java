package com.galbevio.io;

import java.util.List;
import java.util.Map;

/** SKELETON (to be replaced). */
public final class CurlParser {
    public static boolean looksLikeCurl(String text) { throw new UnsupportedOperationException(); }
    public static List<Map<String, Object>> parse(String text) { throw new UnsupportedOperationException(); }
}
