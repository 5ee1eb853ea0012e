/*
 * Checks the static cURL and HAR parsers directly, with no Spring context. The tests cover how
 * input is recognised, how quoting, line continuations and bundled short flags are tokenised, how
 * the body type is chosen, and that bad input raises ResponseStatusException with a matching
 * message.
 */
package com.galbevio.io;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.galbevio.core.util.Json;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.web.server.ResponseStatusException;

/** 解析器的规则与错误路径：非 cURL、非 HAR、引号与续行、缺 URL。 */
class CurlHarParserTest {

    @Test
    void notCurlIsNotTakenForCurl() {
        assertThat(CurlParser.looksLikeCurl("  curl http://h/a")).isTrue();
        // A leading shell prompt and spaces still count as cURL, but a word that only starts with
        // "curl" does not.
        assertThat(CurlParser.looksLikeCurl("$ curl http://h/a")).isTrue();
        assertThat(CurlParser.looksLikeCurl("curly: http://h/a")).isFalse();
        assertThat(CurlParser.looksLikeCurl("{\"openapi\":\"3.0.0\"}")).isFalse();
    }

    @Test
    void notHarYieldsNull() {
        assertThat(HarParser.tryParse("{\"info\":{\"name\":\"x\"},\"item\":[]}")).isNull();
        assertThat(HarParser.tryParse("{\"log\":{\"entries\":\"x\"}}")).isNull();
        assertThat(HarParser.tryParse("{not json")).isNull();
        assertThat(HarParser.tryParse("curl http://h")).isNull();
        // HarParser returns null when the input is not a HAR document and an empty list when it is
        // a HAR log with no entries.
        assertThat(HarParser.tryParse("{\"log\":{\"entries\":[]}}")).isEmpty();
    }

    @Test
    void quotedArgumentsContinuationsAndBundledFlags() {
        // The first command bundles -s, -S and -X with PATCH, continues lines with both CRLF and
        // LF, and uses ANSI-C, single-quote-splice and escaped double quotes. It also pipes into
        // jq, and the pipe must be ignored. With -G, the second command's -d values go into the
        // query, and the percent-encoded value is expected to come back decoded.
        String cmd = "curl -sSXPATCH \"http://h/a b?x=1\" \\\r\n"
                + "  -H $'X-A: l1\\nl2' -H'X-B: it'\\''s' -H \"X-C: \\\"q\\\" \\$HOME\" \\\n"
                + "  --data '{\"k\": \"v w\"}' | jq .\n"
                + "curl -G http://h/s -d a=1 -d 'b=%E4%B8%AD'";
        List<Map<String, Object>> t = CurlParser.parse(cmd);
        assertThat(t).hasSize(2);
        assertThat(t.get(0)).containsEntry("method", "PATCH").containsEntry("url", "http://h/a b")
                .containsEntry("bodyType", "json").containsEntry("body", "{\"k\": \"v w\"}");
        assertThat((List<Map<String, Object>>) t.get(0).get("headers")).extracting(h -> h.get("value"))
                .containsExactly("l1\nl2", "it's", "\"q\" $HOME");
        assertThat(t.get(1)).containsEntry("method", "GET").containsEntry("bodyType", "none");
        assertThat(Json.toJson(t.get(1).get("query"))).contains("\"a\"", "\"1\"", "\"中\"");
    }

    @Test
    void formDataAndUrlencodedBodies() {
        // An @ value is expected to become a file row with the path only, the ;filename part
        // dropped. A plain -F gives a row with no type. Any body with no -X makes the method POST.
        Map<String, Object> f = CurlParser.parse("curl http://h/u -F 'f=@files/a.png;filename=b.png' -F n=1").get(0);
        assertThat(f).containsEntry("method", "POST").containsEntry("bodyType", "form-data");
        assertThat(Json.list(Json.str(f, "body"))).extracting(r -> r.get("key") + ":" + r.get("type") + ":" + r.get("value"))
                .containsExactly("f:file:files/a.png", "n:null:1");
        Map<String, Object> u = CurlParser.parse("curl h/l --data-urlencode 'a=x y' -d b=2").get(0);
        assertThat(u).containsEntry("url", "http://h/l").containsEntry("bodyType", "form")
                .containsEntry("body", "{\"a\":\"x y\",\"b\":\"2\"}");
        // --data-urlencode 的值按字面保留 + 与 &
        assertThat(CurlParser.parse("curl h/l --data-urlencode 'q=a+b&c=1%'").get(0))
                .containsEntry("body", "{\"q\":\"a+b&c=1%\"}");
    }

    @Test
    void unclosedQuoteOrMissingUrlIsBadRequest() {
        assertThatThrownBy(() -> CurlParser.parse("curl 'http://h/a"))
                .isInstanceOf(ResponseStatusException.class).hasMessageContaining("引号未闭合");
        assertThatThrownBy(() -> CurlParser.parse("curl -H \"X: 1 http://h"))
                .isInstanceOf(ResponseStatusException.class).hasMessageContaining("引号未闭合");
        assertThatThrownBy(() -> CurlParser.parse("curl -X POST -H 'A: 1'"))
                .isInstanceOf(ResponseStatusException.class).hasMessageContaining("缺少 URL");
        // A trailing flag that needs a value but has none is expected to raise the missing-value
        // error.
        assertThatThrownBy(() -> CurlParser.parse("curl http://h -H"))
                .isInstanceOf(ResponseStatusException.class).hasMessageContaining("缺少取值");
    }
}
