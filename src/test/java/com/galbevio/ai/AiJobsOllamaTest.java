/*
 * Runs every AiJobsTestBase test with the provider kind "ollama".
 */
package com.galbevio.ai;

/** 各 AI 任务走 Ollama 通道（/api/chat）。 */
class AiJobsOllamaTest extends AiJobsTestBase {
    @Override
    protected String kind() { return "ollama"; }
}
