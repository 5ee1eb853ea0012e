/*
 * Checks /api/ui/validate without a browser: valid steps give ok with an empty problem, and
 * otherwise the first problem is reported with its 1-based step number; an unknown engine name is
 * rejected by the install endpoint.
 */
package com.galbevio.ui;

import static org.assertj.core.api.Assertions.assertThat;

import com.galbevio.PylonTestBase;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** /api/ui/validate：不需要浏览器，按 UiSteps 规则逐步校验，报首个问题；组件安装拒绝未知内核。 */
class UiValidateTest extends PylonTestBase {

    @Test
    void validateReportsFirstProblem() {
        Map<String, Object> goTo = Map.of("ui", Map.of("action", "goto", "target", "http://127.0.0.1/x"));
        Map<String, Object> fill = Map.of("ui", Map.of("action", "fill", "target", "#u", "value", "v"));
        Map<String, Object> check = Map.of("ui", Map.of("assert",
                Map.of("read", "text", "target", "#out", "op", "eq", "expect", "ok")));
        // Three well-formed steps give ok true with an empty problem string.
        assertThat(json("POST", "/api/ui/validate", Map.of("steps", List.of(goTo, fill, check))))
                .containsEntry("ok", true).containsEntry("problem", "");

        Map<String, Object> noTarget = Map.of("ui", Map.of("action", "click"));
        // A click without a target is reported as step 2, because step numbers are 1-based.
        assertThat(json("POST", "/api/ui/validate", Map.of("steps", List.of(goTo, noTarget))))
                .containsEntry("ok", false).containsEntry("problem", "第 2 步 ui: 动作 click 缺少定位目标 target");

        Map<String, Object> badReader = Map.of("ui", Map.of("assert", Map.of("read", "color", "op", "eq")));
        // Only the start of the message is fixed; the text after the bad reader name is not
        // checked.
        assertThat(json("POST", "/api/ui/validate", Map.of("steps", List.of(badReader))).get("problem"))
                .asString().startsWith("第 1 步 ui: 断言读取器非法: color");
        // An empty step list gets its own message instead of a step number.
        assertThat(json("POST", "/api/ui/validate", Map.of("steps", List.of())).get("problem")).isEqualTo("steps 为空");
    }

    @Test
    void installRejectsUnknownEngine() {
        // An unknown engine is refused with 400.
        assertThat(send("POST", "/api/ui/components/install", Map.of("engine", "opera")).statusCode()).isEqualTo(400);
    }
}
