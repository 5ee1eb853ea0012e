package com.galbevio.io;

import com.galbevio.core.exec.ExecService;

/** SKELETON (to be replaced). */
public final class CurlRenderer {
    public static String render(ExecService.PreparedRequest req) { throw new UnsupportedOperationException(); }
}
