#!/usr/bin/env python3
"""本地大模型服务商的替身（stand-in），仅供本地联调与自动化测试使用，不是真实模型。

同一端口同时说两种协议：
  - OpenAI 兼容：POST /v1/chat/completions（messages / tools / tool_calls / response_format），GET /v1/models
  - Ollama：     POST /api/chat（messages / tools / format），GET /api/tags

它按程序发来的提示词原文认出任务（扫描补全、流程编排、自愈、断言/Schema 推断、体检建议、压测诊断、
UI/小程序步骤、助手对话……），再从提示词里给出的数据现算出该任务代码所解析的答案形状；没有写死的答案。

用法：python3 stubs/llm/llm_stub.py [port] [--models qwen2.5:7b,...] [--api-key KEY] [--dump FILE] [--quiet]
（--dump 把收到的每个对话请求按行追加写入 FILE，便于排查）
默认端口 11434（与程序默认种下的 Ollama 供应商地址一致）。只监听回环地址。
"""

import json
import re
import sys
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# ───────────────────────── 通用小工具 ─────────────────────────

DECODER = json.JSONDecoder()


def json_after(text, marker):
    """取 marker 之后第一个 JSON 值（对象或数组）；找不到返回 None。"""
    i = text.find(marker)
    if i < 0:
        return None
    i += len(marker)
    m = re.search(r"[\[{]", text[i:])
    if not m:
        return None
    try:
        val, _ = DECODER.raw_decode(text, i + m.start())
        return val
    except ValueError:
        return None


def line_after(text, marker):
    """取 marker 之后到行尾的文本。"""
    i = text.find(marker)
    if i < 0:
        return ""
    rest = text[i + len(marker):]
    return rest.split("\n", 1)[0].strip()


def block_between(text, start, end):
    i = text.find(start)
    if i < 0:
        return ""
    i += len(start)
    j = text.find(end, i) if end else -1
    return (text[i:j] if j >= 0 else text[i:]).strip()


def grams(s):
    """中文按二字切片、英文数字按词（小写），用于粗略相似度。"""
    s = (s or "").lower()
    out = set()
    for w in re.findall(r"[a-z0-9_]+", s):
        if len(w) > 1:
            out.add(w)
    for run in re.findall(r"[\u4e00-\u9fff]+", s):
        if len(run) == 1:
            out.add(run)
        for k in range(len(run) - 1):
            out.add(run[k:k + 2])
    return out


def overlap(a, b):
    return len(grams(a) & grams(b))


def first_pos(text, words):
    """words 里任一片段在 text 中首次出现的位置；都没有返回很大的数。"""
    best = 10 ** 9
    low = (text or "").lower()
    for w in words:
        p = low.find(w)
        if 0 <= p < best:
            best = p
    return best


def quoted(text):
    """取出用户话里被引号括起的文字（「」“”""''）。"""
    return re.findall(r"[「“\"']([^」”\"']+)[」”\"']", text or "")


def norm_key(s):
    return re.sub(r"[^a-z0-9]", "", (s or "").lower())


def dumps(v):
    return json.dumps(v, ensure_ascii=False)


# ───────────────────────── 各任务 ─────────────────────────

VERB_BY_METHOD = {"GET": "查询", "POST": "新增", "PUT": "更新", "PATCH": "修改", "DELETE": "删除"}


def json_type(v):
    if isinstance(v, bool):
        return "boolean"
    if isinstance(v, (int, float)):
        return "number"
    if isinstance(v, str):
        return "string"
    if isinstance(v, list):
        return "array"
    return "object" if isinstance(v, dict) else "null"


def task_scan_enrich(user):
    cands = json_after(user, "候选接口：") or []
    items = []
    for c in cands:
        method = str(c.get("method") or "GET").upper()
        url = str(c.get("url") or "")
        path = re.sub(r"^\{\{[^}]+\}\}", "", url)
        segs = [s for s in path.split("/") if s and not s.startswith("{") and s.lower() not in ("api", "v1", "v2")]
        noun = segs[-1] if segs else "资源"
        by_id = bool(re.search(r"\{[^}]+\}\s*$", path))
        verb = VERB_BY_METHOD.get(method, "调用")
        name = (verb + noun + ("详情" if by_id and method == "GET" else ""))[:12]
        params = {}
        for p in c.get("params_desc") or []:
            where = {"path": "路径参数", "query": "查询参数", "header": "请求头"}.get(p.get("in"), "参数")
            params[p.get("name")] = "%s，类型 %s" % (where, str(p.get("type") or "").split(".")[-1])
        body = c.get("body") or ""
        try:
            b = json.loads(body) if body else None
        except ValueError:
            b = None
        if isinstance(b, dict):
            dto = c.get("body_dto") or "请求体"
            for k, v in b.items():
                params.setdefault(k, "%s 字段（%s）" % (dto, json_type(v)))
        desc = "%s %s：%s%s%s" % (method, path or url, verb, noun,
                                  "（按路径 ID）" if by_id else "",)
        items.append({"index": c.get("index"), "name": name, "desc": desc, "params": params})
    return {"items": items}


def task_orchestrate(user):
    desc = line_after(user, "业务描述：")
    catalog = json_after(user, "接口库（apiId 为唯一标识）：") or []
    env_line = line_after(user, "可用环境变量名：")
    env_vars = set() if env_line in ("", "（无）") else {v.strip() for v in env_line.split(",")}
    scored = []
    for pos, a in enumerate(catalog):
        text = "%s %s" % (a.get("name") or "", a.get("url") or "")
        g = grams(text) & grams(desc)
        if g:
            scored.append((first_pos(desc, g), pos, a))
    chosen = [a for _, _, a in sorted(scored, key=lambda t: (t[0], t[1]))] or list(catalog)
    steps = []
    for i, a in enumerate(chosen):
        steps.append({"apiId": a.get("apiId"), "extract": [],
                      "asserts": [{"target": "status", "op": "lt", "expect": "400"}],
                      "stopOnFail": i == 0})
    # 下游引用但环境里没有的 {{变量}}：由它前面最近的一步提取
    for i, a in enumerate(chosen):
        text = " ".join(str(a.get(k) or "") for k in ("url", "query", "body"))
        for var in re.findall(r"\{\{\s*([A-Za-z_][\w.]*)\s*\}\}", text):
            if var in env_vars or i == 0:
                continue
            prev = steps[i - 1]
            if all(e["var"] != var for s in steps[:i] for e in s["extract"]):
                prev["extract"].append({"var": var, "path": "$.." + var})
    names = [str(a.get("name") or a.get("apiId")) for a in chosen]
    return {"name": (desc[:16] or "接口流程"),
            "description": "按「%s」依次调用：%s" % (desc, " → ".join(names)),
            "steps": steps}


HEADER_RE = re.compile(r"\b((?:[A-Za-z][A-Za-z0-9]*-)+[A-Za-z0-9]+|Authorization|Cookie|Token)\b")


def heal_patch(user):
    """从失败请求/响应现算补丁：响应或错误里点名、当前请求里却没有的请求头 → 用同名会话变量补上。"""
    request = json_after(user, "实际发送的请求：") or {}
    response = json_after(user, "响应：") or {}
    error = line_after(user, "错误信息：")
    variables = json_after(user, "当前可用变量：") or {}
    sent = request.get("headers") or {}
    if isinstance(sent, list):
        sent = {str(r.get("key")): str(r.get("value")) for r in sent if isinstance(r, dict)}
    have = {k.lower() for k in sent}
    evidence = "%s\n%s" % (response.get("body") or "", error)
    status = response.get("status")
    missing = None
    for h in HEADER_RE.findall(evidence):
        if h.lower() not in have:
            missing = h
            break
    if not missing:
        if status in (401, 403):
            return ("接口返回 %s，鉴权失效，但响应里没有点名缺哪个请求头" % status, "token", {})
        return ("失败原因不在请求头（HTTP %s）：%s" % (status, (error or str(response.get("body")))[:80]),
                "api_bug", {})
    want = norm_key(missing)
    value = None
    for k in variables:
        nk = norm_key(k)
        if nk and (nk == want or want.endswith(nk) or nk.endswith(want)):
            value = "{{%s}}" % k
            break
    if value is None:
        m = re.search(re.escape(missing) + r"\W{0,6}(?:=|:|为|应为|expected)\W{0,3}([\w.\-]+)", evidence, re.I)
        value = m.group(1) if m else None
    if value is None:
        return ("请求缺少请求头 %s，但当前变量里找不到它的值" % missing, "env", {})
    rows = [{"key": k, "value": v} for k, v in sent.items()]
    rows.append({"key": missing, "value": value})
    return ("请求缺少请求头 %s（HTTP %s），按当前变量补上 %s" % (missing, status, value), "header", {"headers": rows})


def task_repair(user):
    analysis, category, patch = heal_patch(user)
    return {"analysis": analysis, "category": category, "patch": patch}


def elements_of(snapshot):
    els = snapshot.get("elements") if isinstance(snapshot, dict) else None
    if isinstance(els, str):
        # 失败现场摘要里元素一行一个：role|name|by:target
        rows = [line.split("|", 2) for line in els.splitlines()]
        els = [{"role": r[0], "name": r[1], "by": r[2].split(":", 1)[0], "target": r[2].split(":", 1)[-1]}
               for r in rows if len(r) == 3]
    return [e for e in els if isinstance(e, dict)] if isinstance(els, list) else []


def el_text(e):
    return " ".join(str(e.get(k) or "") for k in ("name", "text", "target", "selector", "tag", "role"))


def best_element(query, els, exclude=()):
    best, score = None, 0
    for e in els:
        if id(e) in exclude:
            continue
        s = overlap(query, el_text(e))
        if s > score:
            best, score = e, s
    return best


def is_input(e):
    role = str(e.get("role") or "")
    tag = str(e.get("tag") or "")
    typ = str(e.get("type") or "")
    return role in ("textbox", "searchbox", "spinbutton") or tag in ("input", "textarea") and typ not in (
        "submit", "button", "checkbox", "radio")


def task_ui_repair(user):
    ui = json_after(user, "失败的 UI 步定义：") or {}
    page = json_after(user, "失败时刻页面现场（url / title / 可交互元素清单 role|name|定位器）：") or {}
    els = elements_of(page)
    old = str(ui.get("target") or "")
    m = re.search(r"name=([^\]]+)\]", old)
    wanted = m.group(1) if m else old
    e = best_element(wanted, els)
    if not e:
        return {"analysis": "页面现场里找不到与「%s」对应的元素" % old, "category": "unfixable", "patch": {}}
    return {"analysis": "原定位 %s=%s 失效，页面上对应元素现为 %s=%s" % (ui.get("by"), old, e.get("by"), e.get("target")),
            "category": "locator", "patch": {"by": e.get("by") or "css", "target": e.get("target")}}


def task_mp_repair(user):
    mp = json_after(user, "失败的 mp 步定义：") or {}
    page = json_after(user, "失败时刻模拟器页面现场") or {}
    els = elements_of(page)
    old = str(mp.get("target") or "")
    e = best_element(old, els)
    if not e:
        return {"analysis": "模拟器当前页里找不到与「%s」对应的元素" % old, "category": "unfixable", "patch": {}}
    sel = e.get("selector") or e.get("target")
    return {"analysis": "原定位 %s 失效，当前页对应元素为 %s" % (old, sel), "category": "locator",
            "patch": {"by": "css", "target": sel}}


def task_ui_orchestrate(user):
    desc = line_after(user, "业务描述：")
    start = line_after(user, "起始 URL：")
    snap = json_after(user, "起始页面元素清单") or {}
    env_line = line_after(user, "可用环境变量名：")
    env_vars = [] if env_line in ("", "（无）") else [v.strip() for v in env_line.split(",")]
    steps = [{"name": "打开起始页", "ui": {"action": "goto", "target": start or snap.get("url") or "/"}}]
    values = quoted(desc)
    picked = [e for e in elements_of(snap) if overlap(desc, el_text(e)) > 0 and not e.get("disabled")]
    picked.sort(key=lambda e: first_pos(desc, grams(el_text(e)) & grams(desc)))
    for e in picked:
        label = e.get("name") or e.get("target")
        if is_input(e):
            var = next((v for v in env_vars if norm_key(v) and norm_key(v) in norm_key(el_text(e))), None)
            value = "{{%s}}" % var if var else (values.pop(0) if values else label)
            steps.append({"name": "填写" + label, "ui": {"action": "fill", "by": e.get("by") or "css",
                                                       "target": e.get("target"), "value": value}})
        else:
            steps.append({"name": "点击" + label, "ui": {"action": "click", "by": e.get("by") or "css",
                                                       "target": e.get("target")}, "stopOnFail": True})
    steps.append({"name": "页面标题存在", "ui": {"assert": {"read": "title", "op": "not_null", "expect": ""}}})
    return {"name": desc[:16] or "UI 流程", "description": "在 %s 上：%s" % (start, desc), "steps": steps}


UI_VERBS = [("双击", "dblclick"), ("取消勾选", "uncheck"), ("勾选", "check"), ("悬停", "hover"), ("鼠标移", "hover"),
            ("输入", "fill"), ("填写", "fill"), ("填入", "fill"), ("键入", "fill"), ("选择", "select"),
            ("刷新", "reload"), ("后退", "back"), ("返回", "back"), ("等待", "wait_for_selector"),
            ("打开", "goto"), ("访问", "goto"), ("跳转", "goto"), ("点击", "click"), ("单击", "click"), ("点", "click"),
            ("按", "click")]


def verb_of(intent, table):
    best = None
    for word, action in table:
        p = intent.find(word)
        if p >= 0 and (best is None or p < best[0]):
            best = (p, word, action)
    return (best[2], best[1]) if best else (None, "")


def fill_value(intent):
    q = quoted(intent)
    if q:
        return q[-1]
    m = re.search(r"(?:为|成|：|:)\s*(\S+)\s*$", intent)
    return m.group(1) if m else ""


def task_ui_suggest(user):
    intent = line_after(user, "用户意图：")
    snap = json_after(user, "当前页面（url/title/元素清单，元素含建议定位器）：") or {}
    action, verb = verb_of(intent, UI_VERBS)
    url = re.search(r"https?://\S+", intent)
    if action == "goto" or (url and action is None):
        return {"name": intent[:20], "ui": {"action": "goto", "target": url.group(0) if url else snap.get("url")}}
    if action in ("reload", "back"):
        return {"name": intent[:20], "ui": {"action": action}}
    els = elements_of(snap)
    value = fill_value(intent) if action in ("fill", "select") else ""
    query = intent.replace(verb, " ").replace(value, " ") if value else intent.replace(verb, " ")
    if action == "fill":
        e = best_element(query, [x for x in els if is_input(x)]) or next((x for x in els if is_input(x)), None)
    else:
        e = best_element(query, els)
    if not e:
        raise TaskError("当前页面元素清单里没有与「%s」对应的元素" % intent)
    if action is None:
        action = "fill" if is_input(e) else "click"
    ui = {"action": action, "by": e.get("by") or "css", "target": e.get("target")}
    if action in ("fill", "select"):
        ui["value"] = value
    return {"name": intent[:20], "ui": ui}


MP_VERBS = [("长按", "longpress"), ("输入", "input"), ("填写", "input"), ("滚动", "scroll_page"),
            ("返回", "navigate_back"), ("切换", "switch_tab"), ("跳转", "navigate_to"), ("打开", "navigate_to"),
            ("等待", "wait_for"), ("点击", "tap"), ("点", "tap"), ("轻触", "tap")]


def mp_elements(snap):
    els = elements_of(snap)
    for e in els:
        e.setdefault("target", e.get("selector"))
    return [e for e in els if e.get("target")]


def data_paths(data, prefix=""):
    out = []
    if isinstance(data, dict):
        for k, v in data.items():
            p = prefix + str(k)
            out.append(p)
            if isinstance(v, dict):
                out.extend(data_paths(v, p + "."))
    return out


def task_mp_orchestrate(user):
    desc = line_after(user, "业务描述：")
    snap = json_after(user, "起始页面（path/query/page.data 摘要 + 可交互元素清单，元素含建议定位器）：") or {}
    steps = []
    path = str(snap.get("path") or "")
    if path:
        steps.append({"name": "打开起始页", "mp": {"action": "relaunch", "target": path}})
    values = quoted(desc)
    els = mp_elements(snap)
    picked = [(first_pos(desc, grams(el_text(e)) & grams(desc)), e) for e in els if overlap(desc, el_text(e)) > 0]
    inputs = [e for e in els if str(e.get("tag")) in ("input", "textarea")]
    verb_at = min([p for p in (desc.find("输入"), desc.find("填写")) if p >= 0], default=-1)
    if verb_at >= 0 and inputs and not any(x is e for _, x in picked for e in inputs):
        # 说了要输入却没点名哪个框：用页面上第一个输入框
        picked.append((verb_at, inputs[0]))
    for _, e in sorted(picked, key=lambda t: t[0]):
        if str(e.get("tag")) in ("input", "textarea"):
            steps.append({"name": "输入" + e["target"], "mp": {"action": "input", "by": "css", "target": e["target"],
                                                            "value": values.pop(0) if values else desc[:10]}})
        else:
            steps.append({"name": "点击" + e["target"], "mp": {"action": "tap", "by": "css", "target": e["target"]},
                          "stopOnFail": True})
    keys = data_paths(snap.get("data"))
    key = max(keys, key=lambda k: overlap(desc, k), default=None) if keys else None
    if key:
        steps.append({"name": "断言 " + key, "mp": {"assert": {"read": "data", "target": key, "op": "not_null", "expect": ""}}})
    elif path:
        steps.append({"name": "断言当前页", "mp": {"assert": {"read": "page_path", "op": "contains", "expect": path}}})
    if not steps:
        raise TaskError("起始页面快照里既没有页面路径也没有元素，无法编排")
    return {"name": desc[:16] or "小程序流程", "description": desc, "steps": steps}


def task_mp_suggest(user):
    intent = line_after(user, "用户意图：")
    snap = json_after(user, "当前页（path/query/page.data 摘要 + 可交互元素清单，元素含建议定位器）：") or {}
    action, verb = verb_of(intent, MP_VERBS)
    page = re.search(r"(?:/)?(pages/[\w/\-]+(?:\?\S*)?)", intent)
    if action in ("navigate_to", "switch_tab") or (page and action is None):
        if not page:
            raise TaskError("意图里没有页面路径（如 pages/index/index）")
        return {"name": intent[:20], "mp": {"action": action or "navigate_to", "target": page.group(1)}}
    if action == "navigate_back":
        return {"name": intent[:20], "mp": {"action": "navigate_back"}}
    if action == "scroll_page":
        n = re.search(r"\d+", intent)
        return {"name": intent[:20], "mp": {"action": "scroll_page", "value": n.group(0) if n else "300"}}
    els = mp_elements(snap)
    value = fill_value(intent) if action == "input" else ""
    query = intent.replace(verb, " ")
    pool = [e for e in els if str(e.get("tag")) in ("input", "textarea")] if action == "input" else els
    e = best_element(query, pool) or (pool[0] if pool else None)
    if not e:
        raise TaskError("当前页元素清单里没有与「%s」对应的元素" % intent)
    mp = {"action": action or "tap", "by": "css", "target": e["target"]}
    if action == "input":
        mp["value"] = value or intent[:10]
    return {"name": intent[:20], "mp": mp}


def task_infer_asserts(user):
    status = line_after(user, "响应状态码:")
    body_text = block_between(user, "响应体:", "\n\n断言规则形态")
    rules = []
    if re.fullmatch(r"\d{3}", status):
        rules.append({"target": "status", "op": "eq", "expect": status})
    try:
        body = json.loads(body_text)
    except ValueError:
        body = None
    if isinstance(body, dict):
        for k, v in body.items():
            if len(rules) >= 6:
                break
            path = "json:$." + k
            if isinstance(v, bool):
                rules.append({"target": path, "op": "eq", "expect": "true" if v else "false"})
            elif isinstance(v, (int, float)) and re.search(r"code|status|errno|err", k, re.I):
                rules.append({"target": path, "op": "eq", "expect": str(v)})
            elif isinstance(v, (int, float)):
                rules.append({"target": path, "op": "gte", "expect": "0" if v >= 0 else str(v)})
            elif v is None:
                continue
            else:
                rules.append({"target": path, "op": "not_null", "expect": ""})
    elif isinstance(body, list):
        rules.append({"target": "json:$[0]", "op": "not_null", "expect": ""} if body else
                     {"target": "json:$", "op": "eq", "expect": "[]"})
    elif body_text:
        words = re.findall(r"\w+", body_text)
        if words:
            rules.append({"target": "json:$", "op": "contains", "expect": words[0]})
    return rules


def schema_of(v):
    if isinstance(v, bool):
        return {"type": "boolean"}
    if isinstance(v, int):
        return {"type": "integer"}
    if isinstance(v, float):
        return {"type": "number"}
    if isinstance(v, str):
        return {"type": "string"}
    if v is None:
        return {"type": "null"}
    if isinstance(v, list):
        s = {"type": "array"}
        if v:
            s["items"] = schema_of(v[0])
        return s
    props = {k: schema_of(x) for k, x in v.items()}
    return {"type": "object", "properties": props, "required": [k for k, x in v.items() if x is not None]}


def task_infer_schema(user):
    body_text = block_between(user, "响应体:", "\n\n只输出 JSON Schema")
    try:
        body = json.loads(body_text)
    except ValueError:
        raise TaskError("响应体不是 JSON，无法推断 Schema")
    s = schema_of(body)
    s["$schema"] = "https://json-schema.org/draft/2020-12/schema"
    return s


def task_audit(user):
    out = []
    for m in re.finditer(r"^(\d+)\. (.+)$", user, re.M):
        # 行形如「N. 标题：详情」，标题自身也可能带「：」，按最后一个「：」切
        idx = int(m.group(1))
        title, _, detail = m.group(2).rpartition("：")
        if not title:
            title, detail = detail, ""
        kind, _, subject = title.partition("：")
        subject = subject or title
        if "变量" in title:
            names = re.findall(r"\[([^\]]*)\]", detail)
            s = "在项目环境里定义变量 %s，或把 URL 改成已有变量" % (names[0] if names else "")
        elif "说明" in title:
            s = "为「%s」补一句用途和入参/出参说明" % subject
        elif "断言" in title:
            s = "给「%s」至少加一条状态码断言（status eq 200）" % subject
        elif "Schema" in title:
            s = "用「%s」一次成功的响应推断并保存响应 Schema" % subject
        else:
            s = "按提示处理「%s」：%s" % (subject, detail.split("。")[0])
        out.append({"index": idx, "suggest": s})
    return out


def num(v, d=0.0):
    try:
        return float(v)
    except (TypeError, ValueError):
        return d


def task_perf(user):
    data = json_after(user, "压测结果 JSON：") or {}
    run = data.get("run") or {}
    seg = run.get("segments") or {}
    series = data.get("series") or []
    resource = data.get("resource") or []
    failures = data.get("failures") or []
    err_rate = num(run.get("errorRate"))
    p95, p50, qps = num(run.get("p95Ms")), num(run.get("p50Ms")), num(run.get("qps"))
    load = run.get("vus") or run.get("targetRps") or run.get("peakLoad") or 0
    conn, tls, ttfb, dns = num(seg.get("connP95")), num(seg.get("tlsP95")), num(seg.get("ttfbP95")), num(seg.get("dnsP95"))
    cpu = max([num(r.get("cpu")) for r in resource] or [0])
    coord = num(run.get("coordLost"))
    errs = " ".join(str(f.get("error") or "") for f in failures) + " " + " ".join(
        str(e.get("message") or "") for e in run.get("topErrors") or [] if isinstance(e, dict))
    statuses = [f.get("status") for f in failures if f.get("status")]
    third = max(1, len(series) // 3)
    head = [num(s.get("p95Ms")) for s in series[:third]]
    tail = [num(s.get("p95Ms")) for s in series[-third:]]
    h_avg = sum(head) / len(head) if head else 0
    t_avg = sum(tail) / len(tail) if tail else 0
    facts = "QPS %.1f，p50 %.0fms，p95 %.0fms，错误率 %.2f%%" % (qps, p50, p95, err_rate * 100)
    if coord > 0 or cpu >= 90:
        cat = "client-bound"
        why = "发压端自身饱和（CPU 峰值 %.1f%%，coordLost=%d），结论需打折" % (cpu, coord)
        sug = ["把并发/目标 RPS 从 %s 降到 %s 再测" % (load, max(1, int(num(load) / 2))), "换一台更空闲的机器或分布式发压"]
    elif statuses and all(400 <= int(num(s)) < 500 for s in statuses):
        cat = "config-error"
        why = "失败样本均为 %s 类客户端错误，多为参数/鉴权配置问题" % sorted(set(int(num(s)) for s in statuses))
        sug = ["先单发一次确认请求头与参数正确", "检查环境变量与鉴权 token 是否过期"]
    elif re.search(r"refused|reset|timeout|超时|连接", errs, re.I) or (conn + tls > ttfb and conn + tls > 0):
        cat = "connection-pool"
        why = "连接层偏慢：connect p95 %.0fms、tls p95 %.0fms，而 ttfb p95 %.0fms" % (conn, tls, ttfb)
        sug = ["开启 keep-alive 并把连接池上限调到并发数 %s 以上" % load, "检查服务端 accept 队列与最大连接数"]
    elif dns > max(50.0, ttfb / 2):
        cat = "network"
        why = "DNS 解析 p95 %.0fms 恒定偏高" % dns
        sug = ["在压测机配置 hosts 或本地 DNS 缓存", "改用 IP 直连对比"]
    elif h_avg > 0 and t_avg >= 1.5 * h_avg:
        cat = "server-slow"
        why = "p95 随时间从 %.0fms 爬升到 %.0fms，服务端排队或 GC" % (h_avg, t_avg)
        sug = ["查看服务端线程池与 GC 日志", "把持续时间 %ss 拆成阶梯加压找拐点" % run.get("durationS", "")]
    elif ttfb > 0 and ttfb >= 0.7 * p95:
        cat = "server-slow"
        why = "首字节 ttfb p95 %.0fms 占总耗时大头，服务端处理慢" % ttfb
        sug = ["给慢接口加服务端耗时埋点", "检查数据库慢查询"]
    else:
        cat = "unknown"
        why = "现有数据不足以定位瓶颈"
        sug = ["开启资源监控与分段计时后重测", "延长压测时间以获得更多样本"]
    return {"analysis": "%s。%s。" % (facts, why), "category": cat, "suggestions": sug}


# ───────────────────────── 工具调用类任务 ─────────────────────────

def tool_name(t):
    f = t.get("function") if isinstance(t.get("function"), dict) else t
    return f.get("name")


def tool_params(t):
    f = t.get("function") if isinstance(t.get("function"), dict) else t
    p = f.get("parameters") or {}
    if isinstance(p, str):
        try:
            p = json.loads(p)
        except ValueError:
            p = {}
    return p


def tool_desc(t):
    f = t.get("function") if isinstance(t.get("function"), dict) else t
    return f.get("description") or ""


def after_last_user(msgs):
    last = max((i for i, m in enumerate(msgs) if m.get("role") == "user"), default=-1)
    return msgs[last + 1:]


def task_self_heal(user, msgs, tools):
    names = {tool_name(t) for t in tools}
    analysis, category, patch = heal_patch(user)
    final = {"analysis": analysis, "category": category, "patch": patch}
    if "apply_fix" in names:
        return ("tools", [("apply_fix", final)])
    return ("text", dumps(final))


NOUNS = {"项目": "project", "接口": "api", "流程": "flow", "环境": "env", "用例": "case", "记忆": "note",
         "备忘": "note", "压测": "perf", "计划": "plan", "套件": "suite", "数据集": "dataset", "改进": "improvement"}
ASK_WORDS = ("哪些", "列出", "有什么", "多少", "查看", "看看", "清单", "列表")


def task_assistant(user, msgs, tools):
    tail = after_last_user(msgs)
    results = [m for m in tail if m.get("role") == "tool"]
    if results:
        calls = []
        for m in tail:
            for tc in m.get("tool_calls") or []:
                calls.append((tc.get("function") or {}).get("name"))
        lines = []
        for i, r in enumerate(results):
            name = r.get("name") or r.get("tool_name") or (calls[i] if i < len(calls) else "工具")
            lines.append("调用 `%s` 的结果：" % name)
            lines.extend(summarize(r.get("content")))
        return ("text", "\n".join(lines))
    text = user.split("\n\n")[-1]
    offered = [t for t in tools if tool_name(t)]
    named = [t for t in offered if tool_name(t) and tool_name(t) in text]
    pick = None
    if named:
        pick = named[0]
    else:
        # 话里的名词对上工具名里的英文词（项目→project…）记 3 分，问「哪些/列出」偏向 list_/get_，
        # 再加上与工具说明的字面重合；只考虑没有必填参数的工具
        nouns = {w for zh, w in NOUNS.items() if zh in text}
        asks = any(q in text for q in ASK_WORDS)
        best = 0
        for t in offered:
            if tool_params(t).get("required"):
                continue
            parts = re.split(r"[_\W]+", tool_name(t).lower())
            d = tool_desc(t)
            s = 3 * sum(1 for n in nouns if n in parts or n + "s" in parts)
            s += 1 if asks and parts[0] in ("list", "get") else 0
            s += overlap(text, d) / (1 + len(grams(d)) ** 0.5)
            if s > best:
                pick, best = t, s
    if not pick:
        return ("text", "没有找到能回答「%s」的工具，请说得更具体些（例如要查的项目或接口）。" % text[:40])
    args = {}
    ctx = json_after(user, "上下文实体（可能为空）：") or {}
    for p in (tool_params(pick).get("properties") or {}):
        if p in ctx:
            args[p] = ctx[p]
    return ("tools", [(tool_name(pick), args)])


def summarize(content):
    try:
        v = json.loads(content) if isinstance(content, str) else content
    except ValueError:
        return ["> " + str(content)[:300]]
    if isinstance(v, str):
        try:
            v = json.loads(v)
        except ValueError:
            return ["> " + v[:300]]
    if isinstance(v, dict) and len(v) == 1 and isinstance(next(iter(v.values())), list):
        v = next(iter(v.values()))
    if isinstance(v, list):
        if not v:
            return ["（空）"]
        out = []
        for x in v:
            if isinstance(x, dict):
                label = x.get("name") or x.get("title") or x.get("id")
                extra = "（%s）" % x.get("id") if x.get("id") and label != x.get("id") else ""
                out.append("- %s%s" % (label, extra))
            else:
                out.append("- %s" % x)
        out.insert(0, "共 %d 项：" % len(v))
        return out
    if isinstance(v, dict):
        if v.get("error"):
            return ["出错：%s" % v["error"]]
        return ["- %s：%s" % (k, dumps(x)[:120]) for k, x in list(v.items())[:12]]
    return [str(v)]


class TaskError(Exception):
    pass


# 提示词原文 → 任务（顺序有意义：自愈 agent 的用户消息里也含一次性修复的原文）
JSON_TASKS = [
    ("以下是源码扫描出的候选接口列表", task_scan_enrich),
    ("请根据业务描述，从接口库中挑选接口并编排成有序测试流程", task_orchestrate),
    ("中的一个 Web UI 步骤失败", task_ui_repair),
    ("微信小程序模拟器步骤失败", task_mp_repair),
    ("中的一个步骤执行失败", task_repair),
    ("请根据业务描述，生成 Web UI 测试步骤", task_ui_orchestrate),
    ("用户在 Pylon 的 UI 步骤编辑器里", task_ui_suggest),
    ("生成微信小程序模拟器测试步骤", task_mp_orchestrate),
    ("用户在 Pylon 的小程序步骤编辑器里", task_mp_suggest),
    ("以下是 API 资产巡检发现的问题清单", task_audit),
]
SYSTEM_TASKS = [
    ("你是 API 测试断言设计器。", task_infer_asserts),
    ("你是 JSON Schema 设计器。", task_infer_schema),
    ("你是资深性能测试分析师。", task_perf),
]


def text_of(content):
    if isinstance(content, list):
        return "".join(str(p.get("text") or "") for p in content if isinstance(p, dict))
    return content or ""


def answer(msgs, tools):
    """返回 ("text", str) 或 ("tools", [(name, args)])。"""
    for m in msgs:
        m["content"] = text_of(m.get("content"))
    system = "\n".join(m["content"] for m in msgs if m.get("role") == "system")
    users = [m["content"] for m in msgs if m.get("role") == "user"]
    first_user = users[0] if users else ""
    last_user = users[-1] if users else ""
    if "内置的测试诊断助手" in system:
        return task_self_heal(first_user, msgs, tools)
    if "内置的全能测试助手" in system:
        return task_assistant(last_user, msgs, tools)
    for marker, fn in SYSTEM_TASKS:
        if marker in system:
            return ("text", dumps(fn(last_user)))
    for marker, fn in JSON_TASKS:
        if marker in last_user:
            return ("text", dumps(fn(last_user)))
    raise TaskError("替身认不出这个任务（提示词里没有已知任务的原文）")


# ───────────────────────── HTTP ─────────────────────────

class Handler(BaseHTTPRequestHandler):
    models = ["qwen2.5:7b"]
    api_key = ""
    quiet = False
    dump = ""
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if not self.quiet:
            sys.stderr.write("[llm-stub] %s\n" % (fmt % args))

    def trace(self, req):
        if self.dump:
            with open(self.dump, "a", encoding="utf-8") as f:
                f.write(json.dumps({"path": self.path, "body": req}, ensure_ascii=False) + "\n")

    def send_json(self, code, obj):
        raw = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            raw = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    break
                raw += self.rfile.read(size)
                self.rfile.readline()
        else:
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        return json.loads(raw or b"{}")

    def authorized(self):
        if not self.api_key:
            return True
        if self.headers.get("Authorization", "") == "Bearer " + self.api_key:
            return True
        self.send_json(401, {"error": {"message": "Incorrect API key provided", "type": "invalid_request_error"}})
        return False

    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/v1/models":
            if self.authorized():
                self.send_json(200, {"object": "list", "data": [
                    {"id": m, "object": "model", "created": int(time.time()), "owned_by": "llm-stub"} for m in self.models]})
        elif path == "/api/tags":
            self.send_json(200, {"models": [{"name": m, "model": m, "size": 0, "details": {}} for m in self.models]})
        elif path in ("/", "/api/version"):
            self.send_json(200, {"version": "stub"})
        else:
            self.send_json(404, {"error": "not found: " + path})

    def do_POST(self):
        path = self.path.split("?")[0]
        if path == "/v1/chat/completions":
            if self.authorized():
                self.openai()
        elif path == "/api/chat":
            self.ollama()
        else:
            self.send_json(404, {"error": "not found: " + path})

    def openai(self):
        req = self.body()
        self.trace(req)
        model = req.get("model") or self.models[0]
        try:
            kind, out = answer(req.get("messages") or [], req.get("tools") or [])
        except TaskError as e:
            self.send_json(400, {"error": {"message": str(e), "type": "invalid_request_error"}})
            return
        msg = {"role": "assistant", "content": out if kind == "text" else ""}
        finish = "stop"
        if kind == "tools":
            msg["tool_calls"] = [{"id": "call_" + uuid.uuid4().hex[:12], "type": "function",
                                  "function": {"name": n, "arguments": dumps(a)}} for n, a in out]
            finish = "tool_calls"
        self.send_json(200, {
            "id": "chatcmpl-" + uuid.uuid4().hex[:12], "object": "chat.completion", "created": int(time.time()),
            "model": model, "choices": [{"index": 0, "message": msg, "finish_reason": finish}],
            "usage": {"prompt_tokens": 0, "completion_tokens": 0, "total_tokens": 0}})

    def ollama(self):
        req = self.body()
        self.trace(req)
        model = req.get("model") or self.models[0]
        try:
            kind, out = answer(req.get("messages") or [], req.get("tools") or [])
        except TaskError as e:
            self.send_json(400, {"error": str(e)})
            return
        msg = {"role": "assistant", "content": out if kind == "text" else ""}
        if kind == "tools":
            msg["tool_calls"] = [{"function": {"name": n, "arguments": a}} for n, a in out]
        self.send_json(200, {
            "model": model, "created_at": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime()), "message": msg,
            "done": True, "done_reason": "stop", "total_duration": 0, "load_duration": 0,
            "prompt_eval_count": 0, "prompt_eval_duration": 0, "eval_count": 0, "eval_duration": 0})


def main(argv):
    port, host = 11434, "127.0.0.1"
    i = 0
    while i < len(argv):
        a = argv[i]
        if a == "--models":
            Handler.models = [m.strip() for m in argv[i + 1].split(",") if m.strip()]; i += 1
        elif a == "--api-key":
            Handler.api_key = argv[i + 1]; i += 1
        elif a == "--dump":
            Handler.dump = argv[i + 1]; i += 1
        elif a == "--quiet":
            Handler.quiet = True
        else:
            port = int(a)
        i += 1
    srv = ThreadingHTTPServer((host, port), Handler)
    sys.stderr.write("[llm-stub] listening on http://%s:%d (models: %s)\n" % (host, port, ", ".join(Handler.models)))
    sys.stderr.flush()
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main(sys.argv[1:])
