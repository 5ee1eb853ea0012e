/*
 * Runs every AiJobsTestBase test with the provider kind "openai".
 */
package com.galbevio.ai;

/** 各 AI 任务走 OpenAI 兼容通道（/v1/chat/completions）。 */
class AiJobsOpenAiTest extends AiJobsTestBase {
    @Override
    protected String kind() { return "openai"; }
}
