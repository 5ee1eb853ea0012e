#!/usr/bin/env python3
"""更新源镜像的替身（stand-in for the update mirror server），仅供本地运行与测试。

用法：python3 stubs/update-mirror/update_mirror.py <端口> [jar 目录，默认当前目录]

只监听 127.0.0.1。每次请求都按目录里现有的 *.jar 现算：
  GET /latest.json  版本最高的 jar 的清单：version、date（文件修改日期）、notes（同名旁注文件
                    <jar 名>.notes 的内容，没有则空）、files.jar{name, sha256, size}；目录里没有 jar 时 404
  GET /<jar 名>     该 jar 的字节（带 Content-Length）；不在目录里的文件 404
jar 的版本取包内 BOOT-INF/classes/application.properties 的 pylon.version，
取不到再从文件名里找 1.2.3 形式的版本号。
"""
import datetime
import hashlib
import json
import os
import re
import sys
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

PROPS_ENTRY = "BOOT-INF/classes/application.properties"


def jar_version(path):
    """jar 的版本号：包内 pylon.version 优先，其次文件名；都没有返回 None。"""
    try:
        with zipfile.ZipFile(path) as z:
            text = z.read(PROPS_ENTRY).decode("utf-8", "replace")
        for line in text.splitlines():
            key, sep, value = line.partition("=")
            if sep and key.strip() == "pylon.version" and value.strip() and not value.strip().startswith("@"):
                return value.strip()
    except (KeyError, OSError, zipfile.BadZipFile):
        pass
    m = re.search(r"(\d+(?:\.\d+)+)", os.path.basename(path))
    return m.group(1) if m else None


def version_key(v):
    """与 UpdateService.compareVersions 同样按 . - + 分段比数字，非数字段按 0。"""
    parts = [int(p) if p.strip().isdigit() else 0 for p in re.split(r"[.\-+]", v)]
    while parts and parts[-1] == 0:
        parts.pop()
    return parts


def sha256_of(path):
    h = hashlib.sha256()
    with open(path, "rb") as f:
        for chunk in iter(lambda: f.read(1 << 16), b""):
            h.update(chunk)
    return h.hexdigest()


def manifest(folder):
    """目录中版本最高的 jar 的清单；没有可用 jar 返回 None。"""
    best = None
    for name in sorted(os.listdir(folder)):
        path = os.path.join(folder, name)
        if not name.endswith(".jar") or not os.path.isfile(path):
            continue
        version = jar_version(path)
        if version and (best is None or version_key(version) > version_key(best[0])):
            best = (version, name, path)
    if best is None:
        return None
    version, name, path = best
    notes_path = path + ".notes"
    notes = ""
    if os.path.isfile(notes_path):
        with open(notes_path, encoding="utf-8") as f:
            notes = f.read().strip()
    date = datetime.date.fromtimestamp(os.path.getmtime(path)).isoformat()
    return {
        "version": version,
        "date": date,
        "notes": notes,
        "files": {"jar": {"name": name, "sha256": sha256_of(path), "size": os.path.getsize(path)}},
    }


class Handler(BaseHTTPRequestHandler):
    folder = "."

    def do_GET(self):
        name = unquote(urlsplit(self.path).path).lstrip("/")
        if name == "latest.json":
            m = manifest(self.folder)
            if m is None:
                return self.send_json(404, {"error": "目录里没有可发布的 jar"})
            return self.send_json(200, m)
        path = os.path.join(self.folder, name)
        if "/" in name or not name or not os.path.isfile(path):
            return self.send_json(404, {"error": "文件不存在: " + name})
        size = os.path.getsize(path)
        self.send_response(200)
        self.send_header("Content-Type", "application/java-archive")
        self.send_header("Content-Length", str(size))
        self.end_headers()
        with open(path, "rb") as f:
            while True:
                chunk = f.read(1 << 16)
                if not chunk:
                    break
                self.wfile.write(chunk)

    def send_json(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    if len(sys.argv) < 2:
        print(__doc__, file=sys.stderr)
        sys.exit(2)
    port = int(sys.argv[1])
    Handler.folder = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else ".")
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"update mirror stand-in on http://127.0.0.1:{port} serving {Handler.folder}", file=sys.stderr, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
