#!/usr/bin/env python3
# 微信开发者工具自动化端口的替身（stand-in），仅供本机开发与测试使用。
# 在 127.0.0.1:<port> 上提供 WebSocket 自动化协议（文本帧 {"id","method","params"} → {"id","result"} / {"id","error"}），
# 页面模型读自小程序工程目录里的 pages.json（页面、tabBar、每页 data 与元素）；基础库版本取 project.config.json 的 libVersion。
# 只用 Python 3 标准库（握手与帧编解码手写）。用法：
#   python3 devtools.py <port> [--project <工程目录>] [--sdk-version <版本>]
# 通常由同目录的 cli（cli auto --project <dir> --auto-port <n>）拉起。
import argparse
import base64
import copy
import hashlib
import json
import os
import re
import socket
import socketserver
import struct
import sys
import threading
import time
import zlib
from urllib.parse import parse_qsl

WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"


class ProtocolError(Exception):
    pass


# ---------------- 页面模型 ----------------

def get_path(obj, path):
    """按点分路径取值（a.b.0.c），缺失返回 None。"""
    cur = obj
    for part in [p for p in path.split(".") if p != ""]:
        if isinstance(cur, dict):
            cur = cur.get(part)
        elif isinstance(cur, list) and part.isdigit() and int(part) < len(cur):
            cur = cur[int(part)]
        else:
            return None
    return cur


def set_path(obj, path, value):
    parts = path.split(".")
    cur = obj
    for part in parts[:-1]:
        if not isinstance(cur.get(part), dict):
            cur[part] = {}
        cur = cur[part]
    cur[parts[-1]] = value


def as_text(v):
    if v is None:
        return ""
    if isinstance(v, bool):
        return "true" if v else "false"
    if isinstance(v, (dict, list)):
        return json.dumps(v, ensure_ascii=False)
    return str(v)


class Page:
    def __init__(self, page_id, path, query, spec):
        self.page_id = page_id
        self.path = path
        self.query = query
        self.data = copy.deepcopy(spec.get("data", {}))
        self.elements = spec.get("elements", [])
        self.scroll_top = 0

    def brief(self):
        return {"pageId": self.page_id, "path": self.path, "query": self.query}

    def scope(self):
        s = dict(self.data)
        s["query"] = self.query
        return s

    def render(self, template):
        return re.sub(r"\{\{\s*([\w.]+)\s*\}\}", lambda m: as_text(get_path(self.scope(), m.group(1))), template or "")

    def visible(self, el):
        cond = el.get("if")
        return not cond or bool(get_path(self.scope(), cond))

    def element_id(self, index):
        return "%s.%d" % (self.page_id, index)


CSS_PART = re.compile(r"([#.])([\w-]+)|\[([\w-]+)(?:=[\"']?([^\]\"']*)[\"']?)?\]")


def css_match(el, selector):
    m = re.match(r"^([A-Za-z][\w-]*|\*)?(.*)$", selector.strip())
    tag, rest = m.group(1), m.group(2)
    if tag and tag != "*" and el.get("tag") != tag:
        return False
    pos = 0
    classes = (el.get("class") or "").split()
    while pos < len(rest):
        p = CSS_PART.match(rest, pos)
        if not p:
            raise ProtocolError("选择器不支持: " + selector + "（替身只支持 tag、#id、.class、[attr=value] 的组合）")
        if p.group(1) == "#" and el.get("id") != p.group(2):
            return False
        if p.group(1) == "." and p.group(2) not in classes:
            return False
        if p.group(3):
            actual = el.get(p.group(3))
            if actual is None or (p.group(4) is not None and as_text(actual) != p.group(4)):
                return False
        pos = p.end()
    return bool(tag) or pos > 0


XPATH = re.compile(r"^//([A-Za-z][\w-]*|\*)((?:\[[^\]]+\])*)$")
XPRED = re.compile(r"\[(?:@([\w-]+)=['\"]([^'\"]*)['\"]|text\(\)=['\"]([^'\"]*)['\"]"
                   r"|contains\((?:@([\w-]+)|(text\(\))),\s*['\"]([^'\"]*)['\"]\))\]")


def xpath_match(page, el, selector):
    m = XPATH.match(selector.strip())
    if not m:
        raise ProtocolError("xpath 不支持: " + selector + "（替身只支持 //tag[@attr='v'] / [text()='v'] / [contains(...)]）")
    tag, preds = m.group(1), m.group(2)
    if tag != "*" and el.get("tag") != tag:
        return False
    text = page.render(el.get("text", ""))
    for p in XPRED.finditer(preds):
        if p.group(1) and as_text(el.get(p.group(1))) != p.group(2):
            return False
        if p.group(3) is not None and p.group(1) is None and text != p.group(3):
            return False
        if p.group(6) is not None:
            hay = text if p.group(5) else as_text(el.get(p.group(4)))
            if p.group(6) not in hay:
                return False
    return True


class App:
    def __init__(self, project, sdk_version):
        with open(os.path.join(project, "pages.json"), encoding="utf-8") as f:
            self.model = json.load(f)
        self.sdk_version = sdk_version
        self.tabs = [t.lstrip("/") for t in self.model.get("tabBar", [])]
        self.lock = threading.RLock()
        self.next_id = 1
        self.stack = []
        self.mocks = {}
        self.touch = {}
        self.open_page(self.model.get("entry") or next(iter(self.model["pages"])), {})

    # ---- 路由 ----

    def open_page(self, path, query):
        page = Page(self.next_id, path, query, self.model["pages"][path])
        self.next_id += 1
        self.stack.append(page)
        return page

    def parse_url(self, verb, url):
        url = (url or "").lstrip("/")
        path, _, qs = url.partition("?")
        if path not in self.model["pages"]:
            raise ProtocolError(verb + " 失败：页面 " + path + " 未在 pages.json 注册")
        return path, dict(parse_qsl(qs))

    def route(self, verb, args):
        arg = args[0] if args and isinstance(args[0], dict) else {}
        if verb == "navigateBack":
            delta = int(arg.get("delta", 1) or 1)
            if len(self.stack) <= 1:
                raise ProtocolError("navigateBack 失败：已是页面栈底，无法返回")
            del self.stack[max(1, len(self.stack) - delta):]
            return {}
        path, query = self.parse_url(verb, arg.get("url"))
        is_tab = path in self.tabs
        if verb == "navigateTo":
            if is_tab:
                raise ProtocolError("navigateTo 失败：" + path + " 是 tabBar 页面，应使用 switchTab")
            if len(self.stack) >= 10:
                raise ProtocolError("navigateTo 失败：页面栈已达 10 层")
            self.open_page(path, query)
        elif verb == "redirectTo":
            self.stack.pop()
            self.open_page(path, query)
        elif verb == "switchTab":
            if not is_tab:
                raise ProtocolError("switchTab 失败：" + path + " 不是 tabBar 页面")
            self.stack = []
            self.open_page(path, {})
        else:  # reLaunch
            self.stack = []
            self.open_page(path, query)
        return {}

    def call_wx(self, params):
        method = params.get("method", "")
        args = params.get("args") or []
        if method in self.mocks:
            return {"result": self.mocks[method]}
        if method in ("navigateTo", "redirectTo", "reLaunch", "switchTab", "navigateBack"):
            return self.route(method, args)
        if method == "pageScrollTo":
            arg = args[0] if args and isinstance(args[0], dict) else {}
            self.current().scroll_top = arg.get("scrollTop", 0)
            return {}
        raise ProtocolError("wx." + method + " 在替身中未实现（可先用 App.mockWxMethod 模拟）")

    # ---- 查找 ----

    def current(self):
        return self.stack[-1]

    def page(self, page_id):
        for p in self.stack:
            if str(p.page_id) == str(page_id):
                return p
        raise ProtocolError("页面 " + str(page_id) + " 不在当前页面栈中（已关闭？）")

    def query(self, params, xpath):
        page = self.page(params.get("pageId", self.current().page_id))
        sel = params.get("selector", "")
        out = []
        for i, el in enumerate(page.elements):
            if not page.visible(el):
                continue
            hit = xpath_match(page, el, sel) if xpath else css_match(el, sel)
            if hit:
                out.append({"elementId": page.element_id(i), "tagName": el.get("tag")})
        return out

    def element(self, params):
        eid = str(params.get("elementId", ""))
        page_id, _, idx = eid.partition(".")
        page = self.page(params.get("pageId") or page_id)
        if not idx.isdigit() or int(idx) >= len(page.elements) or not eid.startswith(str(page.page_id) + "."):
            raise ProtocolError("element " + eid + " 不存在")
        el = page.elements[int(idx)]
        if not page.visible(el):
            raise ProtocolError("element " + eid + " 已不在页面上")
        return page, el

    # ---- 事件 ----

    def fire(self, page, el, handler, detail=None):
        if not handler:
            return
        for op, arg in handler.items():
            if op == "inc":
                page.data[arg] = (page.data.get(arg) or 0) + 1
            elif op == "set":
                for k, v in arg.items():
                    set_path(page.data, k, v)
            elif op == "detail":
                set_path(page.data, arg, detail)
            elif op in ("navigateTo", "switchTab", "reLaunch", "redirectTo"):
                self.route(op, [{"url": arg}])
            elif op == "navigateBack":
                self.route(op, [{"delta": arg}])

    def tap(self, page, el):
        if el.get("tag") == "navigator" and el.get("url"):
            path = el["url"].lstrip("/").partition("?")[0]
            self.route("switchTab" if path in self.tabs else "navigateTo", [{"url": el["url"]}])
        self.fire(page, el, el.get("onTap"))

    def call_function(self, page, el, name, args):
        tag = el.get("tag")
        if name in ("input.input", "textarea.input"):
            if name.split(".")[0] != tag:
                raise ProtocolError(name + " 只能用于 " + name.split(".")[0] + " 元素，实际是 " + str(tag))
            value = args[0] if args else ""
            if el.get("bind"):
                set_path(page.data, el["bind"], value)
            self.fire(page, el, el.get("onInput"), {"value": value})
            return {}
        if name == "switch.tap":
            if tag != "switch":
                raise ProtocolError("switch.tap 只能用于 switch 元素，实际是 " + str(tag))
            value = not bool(get_path(page.data, el.get("bind", ""))) if el.get("bind") else True
            if el.get("bind"):
                set_path(page.data, el["bind"], value)
            self.fire(page, el, el.get("onChange"), {"value": value})
            return {}
        raise ProtocolError("不支持的元素函数: " + str(name))

    def dom_property(self, page, el, name):
        bound = get_path(page.data, el["bind"]) if el.get("bind") else None
        if name == "innerText":
            return as_text(bound) if el.get("tag") in ("input", "textarea") else page.render(el.get("text", ""))
        if name == "value":
            return as_text(bound) if el.get("tag") in ("input", "textarea") else ""
        if name == "checked":
            return bool(bound)
        if name == "tagName":
            return el.get("tag")
        if name == "className":
            return el.get("class", "")
        if name == "id":
            return el.get("id", "")
        return None

    # ---- 截图：按当前页状态画一张 PNG ----

    def screenshot(self):
        page = self.current()
        w, h = 90, 160
        bg = zlib.crc32(page.path.encode()) & 0xFFFFFF
        rows = [[bg] * w for _ in range(h)]
        y = 8 - int(page.scroll_top or 0) // 10
        for el in page.elements:
            if not page.visible(el):
                continue
            text = page.render(el.get("text", "")) + as_text(get_path(page.data, el.get("bind", "") or "-"))
            color = zlib.crc32((el.get("tag", "") + text).encode()) & 0xFFFFFF
            for yy in range(max(y, 0), min(y + 12, h)):
                rows[yy][6:w - 6] = [color] * (w - 12)
            y += 18
        raw = b"".join(b"\x00" + b"".join(struct.pack(">I", c)[1:] for c in row) for row in rows)

        def chunk(kind, body):
            return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)

        png = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
               + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))
        return base64.b64encode(png).decode()

    # ---- 方法分发 ----

    def handle(self, method, params):
        with self.lock:
            if method == "Tool.getInfo":
                return {"SDKVersion": self.sdk_version}
            if method == "Tool.close":
                return {}
            if method == "App.getCurrentPage":
                return self.current().brief()
            if method == "App.getPageStack":
                return {"pageStack": [p.brief() for p in self.stack]}
            if method == "App.callWxMethod":
                return self.call_wx(params)
            if method == "App.mockWxMethod":
                name = params.get("method", "")
                if "result" in params:
                    self.mocks[name] = params.get("result")
                else:
                    self.mocks.pop(name, None)
                return {}
            if method == "App.captureScreenshot":
                return {"data": self.screenshot()}
            if method in ("Page.getElement", "Page.getElementByXpath"):
                found = self.query(params, method.endswith("Xpath"))
                if not found:
                    raise ProtocolError("element not found: " + str(params.get("selector")))
                return found[0]
            if method in ("Page.getElements", "Page.getElementsByXpath"):
                return {"elements": self.query(params, method.endswith("Xpath"))}
            if method == "Page.getData":
                page = self.page(params.get("pageId", self.current().page_id))
                path = params.get("path")
                return {"data": get_path(page.data, path) if path else page.data}
            if method == "Page.setData":
                page = self.page(params.get("pageId", self.current().page_id))
                for k, v in (params.get("data") or {}).items():
                    set_path(page.data, k, v)
                return {}
            if method == "Page.getWindowProperties":
                page = self.page(params.get("pageId", self.current().page_id))
                win = {"document.body.scrollTop": page.scroll_top,
                       "document.documentElement.scrollTop": page.scroll_top,
                       "innerWidth": 375, "innerHeight": 667}
                return {"properties": [win.get(n) for n in params.get("names") or []]}
            if method.startswith("Element."):
                page, el = self.element(params)
                eid = params.get("elementId")
                if method == "Element.tap":
                    self.tap(page, el)
                    return {}
                if method == "Element.touchstart":
                    self.touch[eid] = time.monotonic()
                    return {}
                if method == "Element.touchend":
                    held = time.monotonic() - self.touch.pop(eid, time.monotonic())
                    self.fire(page, el, el.get("onLongpress") if held >= 0.3 else el.get("onTap"))
                    return {}
                if method == "Element.triggerEvent":
                    kind = str(params.get("type", ""))
                    self.fire(page, el, el.get("on" + kind[:1].upper() + kind[1:]), params.get("detail"))
                    return {}
                if method == "Element.callFunction":
                    return self.call_function(page, el, params.get("functionName"), params.get("args") or [])
                if method == "Element.getDOMProperties":
                    return {"properties": [self.dom_property(page, el, n) for n in params.get("names") or []]}
                if method == "Element.getAttributes":
                    return {"attributes": [None if el.get(n) is None else as_text(el.get(n))
                                           for n in params.get("names") or []]}
            raise ProtocolError("替身不支持的方法: " + str(method))


# ---------------- WebSocket（手写握手与帧）----------------

def recv_exact(sock, n):
    buf = b""
    while len(buf) < n:
        part = sock.recv(n - len(buf))
        if not part:
            raise ConnectionError("closed")
        buf += part
    return buf


def read_frame(sock):
    b0, b1 = recv_exact(sock, 2)
    length = b1 & 0x7F
    if length == 126:
        length = struct.unpack(">H", recv_exact(sock, 2))[0]
    elif length == 127:
        length = struct.unpack(">Q", recv_exact(sock, 8))[0]
    mask = recv_exact(sock, 4) if b1 & 0x80 else b"\x00\x00\x00\x00"
    data = bytes(c ^ mask[i % 4] for i, c in enumerate(recv_exact(sock, length)))
    return bool(b0 & 0x80), b0 & 0x0F, data


def send_frame(sock, opcode, payload):
    n = len(payload)
    head = bytes([0x80 | opcode])
    if n < 126:
        head += bytes([n])
    elif n < 65536:
        head += bytes([126]) + struct.pack(">H", n)
    else:
        head += bytes([127]) + struct.pack(">Q", n)
    sock.sendall(head + payload)


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        sock = self.request
        head = b""
        while b"\r\n\r\n" not in head:
            part = sock.recv(4096)
            if not part:
                return
            head += part
        headers = {}
        for line in head.split(b"\r\n\r\n")[0].decode("latin-1").split("\r\n")[1:]:
            k, _, v = line.partition(":")
            headers[k.strip().lower()] = v.strip()
        key = headers.get("sec-websocket-key")
        if not key or "websocket" not in headers.get("upgrade", "").lower():
            sock.sendall(b"HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n")
            return
        accept = base64.b64encode(hashlib.sha1((key + WS_GUID).encode()).digest()).decode()
        sock.sendall(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                      "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").encode())
        message = b""
        try:
            while True:
                fin, opcode, data = read_frame(sock)
                if opcode == 8:
                    send_frame(sock, 8, data[:2])
                    return
                if opcode == 9:
                    send_frame(sock, 10, data)
                    continue
                if opcode in (1, 0):
                    message += data
                    if fin:
                        self.reply(sock, message.decode("utf-8"))
                        message = b""
        except (ConnectionError, OSError):
            return

    def reply(self, sock, text):
        try:
            req = json.loads(text)
        except ValueError:
            return
        rid = req.get("id")
        method = req.get("method", "")
        try:
            frame = {"id": rid, "result": self.server.app.handle(method, req.get("params") or {})}
        except ProtocolError as e:
            frame = {"id": rid, "error": {"message": str(e)}}
        except Exception as e:  # 替身自身的缺陷也按协议错误回给调用方
            frame = {"id": rid, "error": {"message": "替身内部错误: %s: %s" % (type(e).__name__, e)}}
        send_frame(sock, 1, json.dumps(frame, ensure_ascii=False).encode("utf-8"))
        if method == "Tool.close":
            # 关闭开发者工具：回完响应后退出进程
            threading.Timer(0.2, lambda: os._exit(0)).start()


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="微信开发者工具自动化端口替身")
    ap.add_argument("port", nargs="?", type=int, default=9420)
    ap.add_argument("--port", dest="port_opt", type=int)
    ap.add_argument("--project", default=os.path.join(here, "demo"))
    ap.add_argument("--sdk-version")
    a = ap.parse_args()
    port = a.port_opt or a.port
    sdk = a.sdk_version
    if not sdk:
        with open(os.path.join(a.project, "project.config.json"), encoding="utf-8") as f:
            sdk = json.load(f).get("libVersion") or "dev"
    server = Server(("127.0.0.1", port), Handler)
    server.app = App(a.project, sdk)
    print("devtools stand-in: ws://127.0.0.1:%d （工程 %s，基础库 %s）" % (port, a.project, sdk), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
