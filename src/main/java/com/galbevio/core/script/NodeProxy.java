/*
 * Exposes a Jackson JsonNode tree to GraalJS scripts as read-only, lazily wrapped JS values. wrap
 * maps missing and null nodes to null, scalars to Long, Double, Boolean or String, and containers
 * to an Obj or Arr proxy. Each proxy wraps a child only when the script reads it, and any write
 * throws UnsupportedOperationException. jsonNodeOf lets the assertion code recover the original
 * node from a proxy for comparison.
 */
package com.galbevio.core.script;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyArray;
import org.graalvm.polyglot.proxy.ProxyObject;

/**
 * 把 Jackson 的 {@link JsonNode} 代理成脚本内的原生 JS 结构，让 {@code pm.response.json()}
 * 返回的对象可以像 JS 一样直接 {@code res.data.token}。
 *
 * <ul>
 *   <li>数值：整数返回 {@code Long}、浮点返回 {@code Double}，在 JS 中即为 Number；</li>
 *   <li>布尔：返回原生 {@code true/false}；null（含 MissingNode）返回 {@code null}；</li>
 *   <li>对象/数组：返回代理 {@link ProxyObject}/{@link ProxyArray}，按需惰性取字段；</li>
 *   <li>使用：{@code res.data.token}、{@code res.items[0].enabled}、{@code res.data.meta.totalCount}</li>
 * </ul>
 */
public final class NodeProxy {

    private NodeProxy() {}

    /** 把任意 JsonNode 转成可被脚本取字段的对象（数值→Long/Double，对象/数组→代理）。 */
    public static Object wrap(JsonNode n) {
        if (n == null || n.isMissingNode() || n.isNull()) return null;
        if (n.isValueNode()) return unwrap(n);
        return n.isArray() ? new Arr(n) : new Obj(n);
    }

    private static Object unwrap(JsonNode n) {
        // Integral numbers come back as Long and others as Double, e.g. 3 becomes 3L and 3.5 stays
        // 3.5; remaining scalars return their text value, or their JSON text if they are not
        // textual.
        if (n.isNumber()) return n.isIntegralNumber() ? (Object) n.longValue() : (Object) n.doubleValue();
        if (n.isBoolean()) return n.booleanValue();
        return n.isTextual() ? n.textValue() : n.toString();
    }

    /** 取出代理包装的原始 {@link JsonNode}，非代理对象返回 null。 */
    static JsonNode jsonNodeOf(Object proxy) {
        if (proxy instanceof Obj o) return o.node;
        if (proxy instanceof Arr a) return a.node;
        return null;
    }

    static final class Obj implements ProxyObject {
        private final JsonNode node;
        Obj(JsonNode node) { this.node = node; }
        /**
         * node.get returns null for an absent key, and wrap passes that on as null.
         */
        @Override public Object getMember(String key) { return wrap(node.get(key)); }
        @Override public Object getMemberKeys() {
            List<String> keys = new ArrayList<>();
            // Keys are listed in the node's field order.
            node.fieldNames().forEachRemaining(keys::add);
            return keys;
        }
        @Override public boolean hasMember(String key) { return node.has(key); }
        @Override public void putMember(String key, Value value) {
            throw new UnsupportedOperationException("响应对象只读，请用 pm.variables 保存需要的值");
        }
    }

    static final class Arr implements ProxyArray {
        private final JsonNode node;
        Arr(JsonNode node) { this.node = node; }
        /**
         * The index is narrowed to int; an out-of-range index makes node.get return null, which
         * wrap turns into null.
         */
        @Override public Object get(long index) { return wrap(node.get((int) index)); }
        @Override public void set(long index, Value value) {
            throw new UnsupportedOperationException("响应对象只读");
        }
        @Override public long getSize() { return node.size(); }
    }
}
