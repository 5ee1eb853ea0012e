/*
 * Decorates a tool callback so that every invocation shows up as a task in TaskRegistry, named
 * after the tool and described by a one-line summary of its input. Both call overloads route
 * through instrumented, which starts the task, runs the delegate and marks the task done or
 * failed; the tool definition passes through unchanged.
 */
package com.galbevio.core.task;

import java.util.function.Function;

import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.definition.ToolDefinition;

/**
 * 包装一个 {@link ToolCallback}, 把每次工具调用登记为 {@link TaskRegistry} 中的任务.
 */
public class TaskToolCallback implements ToolCallback {

    private final ToolCallback delegate;
    private final TaskRegistry registry;
    private final String category;

    public TaskToolCallback(ToolCallback delegate, TaskRegistry registry, String category) {
        this.delegate = delegate;
        this.registry = registry;
        this.category = category;
    }

    @Override
    public ToolDefinition getToolDefinition() {
        return delegate.getToolDefinition();
    }

    @Override
    public String call(String toolInput) {
        return instrumented(input -> delegate.call(input), toolInput);
    }

    @Override
    public String call(String toolInput, ToolContext toolContext) {
        // A null context falls back to the single-argument delegate call instead of forwarding
        // null.
        return instrumented(input -> toolContext == null
                ? delegate.call(input)
                : delegate.call(input, toolContext), toolInput);
    }

    private String instrumented(Function<String, String> invoke, String toolInput) {
        String name = delegate.getToolDefinition().name();
        TaskRegistry.Task t = registry.start(category, name, argsHint(toolInput));
        try {
            String result = invoke.apply(toolInput);
            registry.done(t);
            return result;
        } catch (RuntimeException e) {
            registry.fail(t, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            throw e;
        }
    }

    /** 把工具参数压成一行摘要作为任务说明, 过长时截断. */
    private static String argsHint(String toolInput) {
        // Runs of whitespace collapse to one space, and blank input or an empty JSON object gives
        // an empty hint. Example: a 150-character input becomes 117 characters plus three dots.
        if (toolInput == null || toolInput.isBlank()) return "";
        String s = toolInput.replaceAll("\\s+", " ").trim();
        if ("{}".equals(s)) return "";
        return s.length() <= 120 ? s : s.substring(0, 117) + "...";
    }
}
