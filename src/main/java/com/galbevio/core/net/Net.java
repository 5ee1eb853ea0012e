package com.galbevio.core.net;

import java.util.List;

/** SKELETON (to be replaced). */
public final class Net {
    public static List<String> lanIps() { throw new UnsupportedOperationException(); }
}
