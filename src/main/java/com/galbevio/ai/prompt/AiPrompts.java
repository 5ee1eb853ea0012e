/*
 * Builds the fixed system prompts and the per-task user prompts sent to a language model for API,
 * Web UI and mini-program test work. The tasks are enriching scanned endpoints, ordering endpoints
 * into flows, diagnosing failed steps and suggesting single steps. Each user prompt is assembled
 * in a StringBuilder in the same order: the task, the caller's data serialized through
 * Json.toJson, a numbered rule list, and last the exact JSON shape the reply must take so the
 * caller can parse it. The class holds no mutable state and every member is static.
 * repairAgentUser reuses repairUser's text and appends the tool list, and pageContextBlock renders
 * page context for the assistant conversation.
 */
package com.galbevio.ai.prompt;

import com.galbevio.core.util.Json;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 所有 AI 提示词模板集中在此，角色固定、要求 JSON 输出便于程序化解析。
 * 系统提示统一约束“只输出 JSON”，用户提示按任务拼装上下文。
 */
public final class AiPrompts {

    /**
     * Private constructor, so the class is reached only through its static methods.
     */
    private AiPrompts() {}

    // ---------- 通用 ----------

    private static final String SYSTEM = """
            你是 Pylon（一款本地 API 测试工具）内置的测试助手。你只输出符合要求的 JSON，\
            不输出解释、 Markdown 代码围栏之外的任何内容。""";

    /**
     * Returns the shared JSON-only system prompt; the repair agent and the assistant have their
     * own system prompts in repairAgentSystem and assistantSystem.
     */
    public static String system() {
        return SYSTEM;
    }

    // ---------- 扫描后接口智能补全：返回 {items:[{index,name,desc,params{...}}]} ----------

    public static String scanEnrichUser(List<Map<String, Object>> apis) {
        // The apis list is embedded whole as a JSON array, and the reply identifies entries by
        // their index, so the list's order when reading the reply has to match the order used
        // here.
        StringBuilder sb = new StringBuilder();
        // The closing line gives the exact reply shape {items:[{index,name,desc,params}]}, where
        // params maps each parameter name (query, path, header or body field) to a description.
        sb.append("以下是源码扫描出的候选接口列表（index 为序号）。请为每个接口补充：\n")
          .append("name：简洁的中文接口名（不超过 12 字）；\n")
          .append("desc：一句话说明该接口用途；\n")
          .append("params：对象，键为参数名（含 query/path/header/body 内字段），值为中文说明。\n")
          .append("只输出 JSON：{\"items\":[{\"index\":0,\"name\":\"...\",\"desc\":\"...\",\"params\":{\"字段\":\"说明\"}}]}\n\n")
          .append("候选接口：\n").append(Json.toJson(apis));
        return sb.toString();
    }

    // ---------- 接口编排：返回 {name,description,steps:[...]} ----------

    public static String orchestrateUser(String description, List<Map<String, Object>> catalog,
                                         List<String> envVars) {
        // Puts the description, the whole catalog and the environment variable names into one
        // prompt. An empty envVars list is written as an explicit "none" marker instead of an
        // empty value, so the model is told that no variables exist.
        StringBuilder sb = new StringBuilder();
        // Rule 2 makes earlier steps extract dynamic values by JSONPath for later steps, and rule
        // 3 has later steps reference them as {{name}}. Rule 6 gives negative steps a successCheck
        // with op ne plus noHeal=true, so self-healing cannot retry them with altered values and
        // report a false pass.
        sb.append("请根据业务描述，从接口库中挑选接口并编排成有序测试流程。\n\n")
          .append("业务描述：").append(description).append("\n\n")
          .append("接口库（apiId 为唯一标识）：\n")
          .append(Json.toJson(catalog)).append("\n\n")
          .append("可用环境变量名：").append(envVars.isEmpty() ? "（无）" : String.join(", ", envVars)).append("\n\n")
          .append("编排规则：\n")
          .append("1. 只能使用接口库中存在的 apiId，按业务先后排序；\n")
          .append("2. 后续步骤需要的动态值（token、订单号、资源 id 等）必须在前序步骤配置 extract：")
          .append("{\"var\":\"变量名\",\"path\":\"$.x.y\"}，path 为从前序步骤 JSON 响应体提取的 JSONPath；\n")
          .append("3. 下游接口请求体/URL 中引用变量用 {{变量名}} 占位（接口定义中已写好的占位无需改动）；\n")
          .append("4. 关键步骤可加 asserts：[{\"target\":\"json\",\"value\":\"$.code\",\"op\":\"eq\",\"expect\":\"0\"}]，")
          .append("op 可选 eq/ne/contains/not_null 等；\n")
          .append("5. 前置关键步骤（如登录）stopOnFail 置 true，失败即终止流程；\n")
          .append("6. 验证「重复提交/唯一性占用」等预期业务错误的负例步骤：配 ")
          .append("successCheck {\"path\":\"$.errCode\",\"op\":\"ne\"} 并置 noHeal=true")
          .append("（负例步禁 AI 自愈，防止改值重试假绿）；\n")
          .append("7. 流程名 name 为简洁中文，description 概括流程。\n\n")
          .append("只输出 JSON：{\"name\":\"流程名\",\"description\":\"...\",\"steps\":")
          .append("[{\"apiId\":\"xx\",\"extract\":[...],\"asserts\":[...],\"stopOnFail\":true}]}")
          .append("（extract/asserts/successCheck/noHeal/stopOnFail 可省略）");
        return sb.toString();
    }

    // ---------- 失败诊断：返回 {analysis,category,patch{headers,query,body...}} ----------

    public static String repairUser(String flowName, Map<String, Object> apiInfo,
                                    Map<String, Object> request, Map<String, Object> response,
                                    String error, List<Map<String, Object>> asserts,
                                    Map<String, Object> sessionVars) {
        // The definition, the request actually sent and the response are appended unconditionally.
        // The error and the assertion results are added only when present.
        StringBuilder sb = new StringBuilder();
        sb.append("流程「").append(flowName).append("」中的一个步骤执行失败，请诊断并给出最小修复。\n\n")
          .append("接口定义：").append(Json.toJson(apiInfo)).append("\n\n")
          .append("实际发送的请求：").append(Json.toJson(request)).append("\n\n")
          .append("响应：").append(Json.toJson(response)).append("\n\n");
        // Null or blank error text is left out, so the prompt never carries an empty error
        // heading.
        if (error != null && !error.isBlank()) {
            sb.append("错误信息：").append(error).append("\n\n");
        }
        // Assertion results appear only when the list holds at least one entry.
        if (asserts != null && !asserts.isEmpty()) {
            sb.append("断言结果：").append(Json.toJson(asserts)).append("\n\n");
        }
        // Rules 3 and 4 say headers and query in a patch replace the whole list, so a patch
        // holding only the changed row would drop the other rows. Rule 6 forbids fixing an
        // expected uniqueness error by altering unique body values, and asks for an empty patch
        // with category script or api_bug instead.
        sb.append("当前可用变量：").append(Json.toJson(sessionVars)).append("\n\n")
          .append("诊断要求：\n")
          .append("1. analysis：一句话说明根因；\n")
          .append("2. category：param(参数错)/header(缺头)/token(鉴权失效)/env(环境变量缺)/script(脚本错)/api_bug(接口本身问题) 之一；\n")
          .append("3. 若可通过修改请求修复，给出 patch，可包含字段：url(完整 URL)、headers(完整行数组 [{\"key\",\"value\"}])、")
          .append("query(完整行数组)、body_type(json/text/form-data/none)、body(完整请求体文本)；\n")
          .append("4. patch 中只写需要修改的字段，headers/query 是全量替换，务必基于当前请求补全后再改；\n")
          .append("5. 属于 api_bug / script 或无法靠改请求修复时，patch 返回空对象；\n")
          .append("6. 若该步骤是预期业务错误的负例（错误提示类似「业务成功校验未通过 … 期望 ne」，")
          .append("或响应业务码非 0 而流程意在验证该错误），绝对不要通过改动 body 里的唯一性字段")
          .append("（账号、手机号、订单号等，如加 _2 后缀、改末位数字）来「修复」——")
          .append("撞唯一约束正是本步要验证的行为，改值重试会制造假绿与脏数据；此时 patch 返回空对象")
          .append("（category 选 script 或 api_bug）。\n\n")
          .append("只输出 JSON：{\"analysis\":\"...\",\"category\":\"param\",\"patch\":{}}");
        return sb.toString();
    }

    // ---------- 智能自愈 Agent：多轮工具调用排查（只读排查 + apply_fix 终态提交）----------

    public static String repairAgentSystem() {
        // The agent may call lookup tools and a trial request, and must end by calling apply_fix.
        // The prompt repeats the full-replacement rule for headers and query and the negative-step
        // rule, and asks for an empty patch when a request change cannot fix the failure.
        return "你是 Pylon（本地 API 测试工具）内置的测试诊断助手。"
                + "当前任务：API 测试流程某步骤失败，你可以调用只读工具排查"
                + "（查执行日志、查接口定义、查环境变量集、查项目记忆、试发请求验证猜想），"
                + "排查后必须调用 apply_fix 工具提交最终修复补丁结束任务。"
                + "要求：每次只调一个最必要的工具；不要凭空猜变量名，先查再改；"
                + "headers/query 补丁是全量替换，必须基于当前请求补全后再改；"
                + "若失败步骤是预期业务错误的负例（验证重复提交/唯一性占用等），"
                + "不要改动 body 里的唯一性值来「修复」——改值重试会造成假绿与脏数据；"
                + "属于接口自身问题（api_bug）或无法靠改请求修复时，"
                + "apply_fix 传空 patch 并说明原因。";
    }

    /**
     * Starts the agent's first user message with exactly the text of repairUser, then lists the
     * tools. apply_fix is appended by name after the joined toolNames, so it is listed whether or
     * not the set contains it; for a set {x, y} the line reads "x, y, apply_fix". The set's
     * iteration order decides the listed order.
     */
    public static String repairAgentUser(String flowName, Map<String, Object> apiInfo,
                                         Map<String, Object> request, Map<String, Object> response,
                                         String error, List<Map<String, Object>> asserts,
                                         Map<String, Object> sessionVars, Set<String> toolNames) {
        String base = repairUser(flowName, apiInfo, request, response, error, asserts, sessionVars);
        return base + "\n\n可用工具：" + String.join(", ", toolNames)
                + ", apply_fix（终态提交）。请开始排查，最终务必调用 apply_fix 结束。";
    }

    // ---------- Web UI 步骤自愈：失败时基于结构化页面快照诊断定位器 ----------
    // 返回 {analysis, category, patch{by,target,attrName,timeoutMs}}
    // 安全契约：UI 自愈只允许给「新的找到它的方式」，绝不允许改成另一种动作/断言。

    public static String uiRepairUser(String flowName, Map<String, Object> uiDef,
                                      String error, Map<String, Object> pageState,
                                      Map<String, Object> sessionVars) {
        // Describes a failed Web UI step for locator repair. The step definition and the error are
        // always appended, and the page snapshot only when it is non-empty.
        StringBuilder sb = new StringBuilder();
        sb.append("流程「").append(flowName).append("」中的一个 Web UI 步骤失败（定位元素或等待页面超时），")
          .append("请给出定位器修复。\n\n")
          .append("失败的 UI 步定义：").append(Json.toJson(uiDef)).append("\n\n")
          .append("错误信息：").append(error).append("\n\n");
        // Without a snapshot the model sees no element list; rule 5 then points it toward an empty
        // patch when no element can be matched.
        if (pageState != null && !pageState.isEmpty()) {
            sb.append("失败时刻页面现场（url / title / 可交互元素清单 role|name|定位器）：\n")
              .append(Json.toJson(pageState)).append("\n\n");
        }
        // Rule 3 limits the patch to by, target, attrName and timeoutMs, so a repair can change
        // how an element is found but never the action, value or assertion. Rule 4 ranks role or
        // text locators above CSS class names, which builds can rename.
        sb.append("当前可用变量：").append(Json.toJson(sessionVars)).append("\n\n")
          .append("修复要求：\n")
          .append("1. analysis：一句话说明定位为什么失效；\n")
          .append("2. category：locator(定位器过期)/page_change(页面改版)/nav(地址或跳转变化)/unfixable 之一；\n")
          .append("3. patch 只允许这些键：by(css/xpath/text/role)、target(新定位串)、attrName(仅 read=attr 断言)、")
          .append("timeoutMs(数字)——绝不允许出现 action/value/assert 的改动，")
          .append("只许「换个方式找到同一个东西」，不许改「做什么」；\n")
          .append("4. 优先给 role[name=...] 或 text 语义定位（对 DOM 改版最稳），css 类名是构建产物最后选；\n")
          .append("5. 页面现场元素清单里没有可对应元素（页面根本没渲染/跳错页）时 patch 返回空对象。\n\n")
          .append("只输出 JSON：{\"analysis\":\"...\",\"category\":\"locator\",\"patch\":{}}");
        return sb.toString();
    }

    // ---------- Web UI 流程编排 ----------
    // 页面真实元素清单是编排接地的核心——模型只能用清单里的 target，等于"选择元素而非凭空写定位器"。

    public static String uiOrchestrateUser(String description, String startUrl,
                                           Map<String, Object> snapshot, List<String> envVars) {
        // Grounds generation in the start page snapshot. The model is told to copy by and target
        // from the element list and to invent no target that the list lacks.
        StringBuilder sb = new StringBuilder();
        // The rules list the allowed actions, locator kinds, assertion reads and operators. The
        // closing example shows one step with one action and one assertion, with stopOnFail set on
        // the login click.
        sb.append("请根据业务描述，生成 Web UI 测试步骤（Playwright 语义，Pylon 的 ui 步骤 JSON）。\n\n")
          .append("业务描述：").append(description).append("\n\n")
          .append("起始 URL：").append(startUrl).append("\n\n")
          .append("起始页面元素清单（每项含建议定位器 by/target，优先照抄）：\n")
          .append(Json.toJson(snapshot)).append("\n\n")
          .append("可用环境变量名：").append(envVars.isEmpty() ? "（无）" : String.join(", ", envVars)).append("\n\n")
          .append("步骤规则：\n")
          .append("1. action 只能是：goto/click/dblclick/fill/type/press/select/check/uncheck/hover/upload/")
          .append("wait_for_selector/wait_for_url/reload/back，或留空做纯断言步；\n")
          .append("2. by 只能是 css/xpath/text/role；role 的 target 形如 button[name=登录]；\n")
          .append("3. 一步 = 一条动作 + 可选一条断言；断言 read ∈ text/value/attr/visible/enabled/count/url/title，")
          .append("op ∈ eq/ne/contains/not_contains/starts_with/ends_with/regex/not_null/lt/lte/gt/gte；\n")
          .append("4. 需要跨步骤的值在断言后配 extract：{\"var\":\"x\",\"from\":\"ui_actual|ui_url|ui_title\"}；\n")
          .append("5. 输入值/断言期望里的动态值用 {{变量名}} 占位（从页面清单 value 字段读出的值不要照抄进 fill，")
          .append("fill 的 value 写业务要输入的内容）；\n")
          .append("6. 关键步骤（登录/提交）stopOnFail 置 true；\n")
          .append("7. 只编排到「可验证的业务结论」为止，别 invent 页面上不存在的按钮——元素清单没有的 target 不要编。\n\n")
          .append("只输出 JSON：{\"name\":\"流程名\",\"description\":\"...\",\"steps\":[")
          .append("{\"name\":\"步名\",\"ui\":{\"action\":\"click\",\"by\":\"role\",\"target\":\"button[name=登录]\",")
          .append("\"assert\":{\"read\":\"text\",\"by\":\"css\",\"target\":\".user-name\",")
          .append("\"op\":\"contains\",\"expect\":\"张三\"}},\"stopOnFail\":true}]}");
        return sb.toString();
    }

    // ---------- Web UI 对话加步骤：给当前页面 + 自然语言意图，返回一步 UI 定义 ----------

    public static String uiStepSuggestUser(String intent, Map<String, Object> snapshot, List<String> envVars) {
        // Asks for a single step whose target must match an entry in the snapshot's element list.
        // The reply carries only the step name and its ui object.
        StringBuilder sb = new StringBuilder();
        sb.append("用户在 Pylon 的 UI 步骤编辑器里想对当前页面做一步操作，请给出单步 JSON。\n\n")
          .append("用户意图：").append(intent).append("\n\n")
          .append("当前页面（url/title/元素清单，元素含建议定位器）：\n")
          .append(Json.toJson(snapshot)).append("\n\n")
          .append("可用环境变量名：").append(envVars.isEmpty() ? "（无）" : String.join(", ", envVars)).append("\n\n")
          .append("要求：action/by/断言 read/op 的可选值与编排流程同一套白名单（见系统上下文）；")
          .append("target 必须能在元素清单里找到对应项；只输出 JSON：")
          .append("{\"name\":\"步名\",\"ui\":{\"action\":\"…\",\"by\":\"…\",\"target\":\"…\"}}");
        return sb.toString();
    }

    // ---------- 小程序失败诊断：返回 {analysis,category,patch{by,target,timeoutMs}} ----------
    // 安全契约与 UI 自愈同构：只允许「换个方式找到同一个东西」，绝不允许改「做什么」。

    public static String mpRepairUser(String flowName, Map<String, Object> mpDef,
                                      String error, Map<String, Object> pageState,
                                      Map<String, Object> sessionVars) {
        // Mini-program counterpart of uiRepairUser with the same order: the definition and the
        // error always, the page state only when non-empty, then the variables and the rules.
        StringBuilder sb = new StringBuilder();
        sb.append("流程「").append(flowName).append("」中的一个微信小程序模拟器步骤失败")
          .append("（元素定位不到或路由未生效），请给出定位器修复。\n\n")
          .append("失败的 mp 步定义：").append(Json.toJson(mpDef)).append("\n\n")
          .append("错误信息：").append(error).append("\n\n");
        // The page state holds the current path, query and a summary of page.data rather than an
        // element list.
        if (pageState != null && !pageState.isEmpty()) {
            sb.append("失败时刻模拟器页面现场（当前页 path / query / page.data 摘要，敏感值已隐藏）：\n")
              .append(Json.toJson(pageState)).append("\n\n");
        }
        // Here by is limited to css or xpath, and eventType joins the fields a patch may not
        // touch. CSS ranks above XPath because WXML class and id names are hand-written rather
        // than hashed by a build. Route actions need a page path registered in app.json, and
        // tabBar pages are reached only through switch_tab.
        sb.append("当前可用变量：").append(Json.toJson(sessionVars)).append("\n\n")
          .append("修复要求：\n")
          .append("1. analysis：一句话说明定位为什么失效；\n")
          .append("2. category：locator(定位器过期)/page_change(页面改版)/nav(路由或页面栈变化)/unfixable 之一；\n")
          .append("3. patch 只允许这些键：by(css/xpath)、target(新定位串或新页面路径)、timeoutMs(数字)")
          .append("——绝不允许出现 action/value/eventType/assert 的改动，")
          .append("只许「换个方式找到同一个东西」，不许改「做什么」；\n")
          .append("4. 定位优先级：<b>css 优于 xpath</b>——WXML 的 class/id 是手写源码（不像 Web 类名会被")
          .append("构建哈希改名），最稳；xpath 结构敏感、改版先断，是最后选择；\n")
          .append("5. 路由类动作（relaunch/navigate_to/switch_tab）的 target 是页面路径，")
          .append("必须存在于 app.json 的注册页里；tabBar 页只能用 switch_tab；\n")
          .append("6. 页面现场里根本没有可对应元素（白屏/跳错页/data 未渲染）时 patch 返回空对象。\n\n")
          .append("只输出 JSON：{\"analysis\":\"...\",\"category\":\"locator\",\"patch\":{}}");
        return sb.toString();
    }

    // ---------- 小程序流程编排：页面真实元素清单接地（同 UI），定位走 css/xpath 白名单 ----------

    public static String mpOrchestrateUser(String description, Map<String, Object> snapshot,
                                           List<String> envVars) {
        // Rules tie each action to the meaning of its target and value. Route actions take a page
        // path, element actions a locator, and mock_wx or restore_wx a wx method name. input takes
        // text, set_data and mock_wx take JSON, trigger needs eventType with optional detail JSON,
        // and scroll_page takes an integer pixel count.
        StringBuilder sb = new StringBuilder();
        // The closing example shows two steps, an action-only tap and an assertion-only step
        // reading the page.data path userInfo.name. This matches the trailing note that assertion
        // steps may omit action and action steps may omit assert.
        sb.append("请根据业务描述，生成微信小程序模拟器测试步骤（Pylon 的 mp 步骤 JSON，")
          .append("驱动走微信开发者工具自动化协议）。\n\n")
          .append("业务描述：").append(description).append("\n\n")
          .append("起始页面（path/query/page.data 摘要 + 可交互元素清单，元素含建议定位器）：\n")
          .append(Json.toJson(snapshot)).append("\n\n")
          .append("可用环境变量名：").append(envVars.isEmpty() ? "（无）" : String.join(", ", envVars)).append("\n\n")
          .append("步骤规则：\n")
          .append("1. action 只能是：relaunch/navigate_to/navigate_back/switch_tab/tap/longpress/input/")
          .append("trigger/set_data/scroll_page/wait_for/mock_wx/restore_wx，或留空做纯断言步；\n")
          .append("2. by 只能是 css/xpath（没有 text/role 语义定位）；默认 css，")
          .append("且 <b>css 优于 xpath</b>——WXML class 是手写源码最稳；\n")
          .append("3. 路由类动作的 target 是页面路径（如 pages/index/index，可带 ?a=1 参数），")
          .append("必须存在于 app.json；tabBar 页用 switch_tab 而不是 navigate_to；")
          .append("元素类动作的 target 是定位器；mock_wx/restore_wx 的 target 是 wx 方法名；\n")
          .append("4. input 的 value 是文本；set_data/mock_wx 的 value 是 JSON；")
          .append("trigger 必须给 eventType（事件名），value 是 detail JSON（可空）；")
          .append("scroll_page 的 value 是整数 px；\n")
          .append("5. 断言 read ∈ data/text/value/attr/count/page_path/scroll_top，")
          .append("op ∈ eq/ne/contains/not_contains/starts_with/ends_with/regex/not_null/lt/lte/gt/gte；")
          .append("read=data 的 target 是 page.data 路径（如 userInfo.name）；\n")
          .append("6. 跨步骤的值配 extract：{\"var\":\"x\",\"from\":\"mp_path|mp_query|mp_actual\"}；")
          .append("动态值用 {{变量名}} 占位（小程序步骤常接在 API 登录步之后取 token）；\n")
          .append("7. 一步 = 一条动作 + 可选一条断言；关键步骤（登录/提交）stopOnFail 置 true；\n")
          .append("8. 只编排到「可验证的业务结论」为止：元素清单与 page.data 里没有的 target 不要编。\n\n")
          .append("只输出 JSON：{\"name\":\"流程名\",\"description\":\"...\",\"steps\":[")
          .append("{\"name\":\"步名\",\"mp\":{\"action\":\"tap\",\"by\":\"css\",\"target\":\".login-btn\"},\"stopOnFail\":true},")
          .append("{\"name\":\"断言昵称\",\"mp\":{\"assert\":{\"read\":\"data\",\"target\":\"userInfo.name\",")
          .append("\"op\":\"contains\",\"expect\":\"张三\"}}}]}\uff08断言步可无 action；动作步可无 assert）");
        return sb.toString();
    }

    // ---------- 小程序对话加步骤：当前页 + 自然语言意图，返回单步 mp 定义 ----------

    public static String mpStepSuggestUser(String intent, Map<String, Object> snapshot, List<String> envVars) {
        // Single-step variant for the mini-program editor. A target may match an element-list
        // entry or a page.data path, so data assertions can be suggested as well as element
        // actions.
        StringBuilder sb = new StringBuilder();
        sb.append("用户在 Pylon 的小程序步骤编辑器里想对模拟器当前页面做一步操作，请给出单步 JSON。\n\n")
          .append("用户意图：").append(intent).append("\n\n")
          .append("当前页（path/query/page.data 摘要 + 可交互元素清单，元素含建议定位器）：\n")
          .append(Json.toJson(snapshot)).append("\n\n")
          .append("可用环境变量名：").append(envVars.isEmpty() ? "（无）" : String.join(", ", envVars)).append("\n\n")
          .append("要求：action/by/断言 read/op 的可选值与编排流程同一套白名单（见上）；")
          .append("target 必须能在元素清单或 page.data 路径里找到对应项；只输出 JSON：")
          .append("{\"name\":\"步名\",\"mp\":{\"action\":\"…\",\"by\":\"css\",\"target\":\"…\"}}");
        return sb.toString();
    }

    // ---------- 助手对话（全局浮动）：全能力工具调用 ----------

    public static String assistantSystem() {
        // Unlike the JSON-only prompts, the assistant answers in Chinese and may use Markdown. It
        // must look facts up before acting and use entity IDs from the page context for references
        // such as "this API". It passes envId when running, and uses delete tools only on an
        // explicit request.
        return "你是 Pylon（一款纯本地单机 API 测试工具）内置的全能测试助手，常驻在任何页面右侧，可以直接调用工具完成用户的请求："
             + "查询与创建/修改接口、执行接口与测试用例、编排并运行流程、维护环境变量集、记录与回忆项目记忆、发起压测、提交改进建议等。\n"
             + "要求：\n"
             + "1. 用中文、简洁自然的语言回答，可用 Markdown（列表/代码块），不要堆砌客套；\n"
             + "2. 需要事实先查证：不确定接口是否存在、参数是什么时，先调 list/get 类工具，再回答或操作；\n"
             + "3. 用户说\"这个接口/当前流程/这条用例\"等指代时，优先使用页面上下文里的实体 ID；\n"
             + "4. 涉及执行（run_api / run_flow 等）默认用户已在顶栏选好环境，执行时带上 envId（页面上下文有就传）；\n"
             + "5. 一次只调最必要的工具；工具结果不符合预期时说明原因并给出下一步建议，不要反复重试同一调用；\n"
             + "6. 你操作的是用户本地数据，写操作要谨慎：删除类工具仅在用户明确要求时使用；\n"
             + "7. 与 Pylon 无关的闲聊可简短回应并把话题引回测试工作。";
    }

    /**
     * Renders the page context as one labelled line for the assistant conversation. The view label
     * and view name are read through Json.str, followed by the whole context map as JSON.
     */
    public static String pageContextBlock(Map<String, Object> context) {
        // Null or empty context yields an empty string, so a caller can append the result without
        // checking first.
        if (context == null || context.isEmpty()) return "";
        // For a context whose viewLabel is X and whose view is y, the line names page X with
        // view=y and then prints the full map, which repeats both keys.
        return "【页面上下文】用户当前位于 Pylon 的「" + Json.str(context, "viewLabel")
                + "」页（view=" + Json.str(context, "view") + "）。上下文实体（可能为空）："
                + Json.toJson(context);
    }
}
