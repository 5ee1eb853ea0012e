/*
 * Checks a JSON body text against a JSON Schema given as text, using a Draft 2020-12 registry, and
 * returns an ordered map with a valid flag and a list of error messages. A blank or null schema
 * returns early with valid=true, an empty error list and skipped=true. A blank or null body is
 * validated as JSON null. Any exception from parsing or validation becomes valid=false with one
 * error message holding the exception text.
 */
package com.galbevio.core.schema;

import com.fasterxml.jackson.databind.JsonNode;
import com.networknt.schema.Schema;
import com.networknt.schema.SchemaRegistry;
import com.networknt.schema.dialect.Dialects;
import com.galbevio.core.util.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * JSON Schema 校验器。
 * 入参 schema 为序列化成字符串的 JSON Schema，body 为待校验的 JSON 文本。
 * Schema 为空时视为跳过校验，返回 valid=true。
 *
 * 使用 Draft 2020-12 方言。
 */
@Component
public class SchemaValidator {

    private final SchemaRegistry registry = SchemaRegistry.withDialect(Dialects.getDraft202012());

    public Map<String,Object> validate(String schemaText, String bodyText) {
        Map<String,Object> out = new LinkedHashMap<>();
        boolean valid = false;
        List<String> errors = new ArrayList<>();
        if (schemaText == null || schemaText.isBlank()) { out.put("valid", true); out.put("errors", errors); out.put("skipped", true); return out; }
        try {
            Schema schema = registry.getSchema(schemaText);
            // A blank or null body is parsed as the literal null, so a schema that allows null can
            // still pass.
            JsonNode body = Json.M.readTree(bodyText == null || bodyText.isBlank() ? "null" : bodyText);
            List<com.networknt.schema.Error> msgs = schema.validate(body);
            valid = msgs.isEmpty();
            for (com.networknt.schema.Error m : msgs) errors.add(m.getMessage());
        } catch (Exception e) { valid = false; errors.add("Schema 校验异常: " + e.getMessage()); }
        out.put("valid", valid); out.put("errors", errors); return out;
    }
}
