package com.galbevio.io;

import com.galbevio.core.exec.ExecService;

/** SKELETON (to be replaced). */
public final class CodeSnippetRenderer {
    public static String render(String lang, ExecService.PreparedRequest req) { throw new UnsupportedOperationException(); }
}
