#!/usr/bin/env python3
"""A stand-in for an outside MCP server over the HTTP+SSE transport, for local use and tests.

Start: python3 stubs/mcp-sse/mcp_sse_server.py <port>   (listens on 127.0.0.1)

GET /sse opens the event stream and first sends an "endpoint" event naming /message?sessionId=<id>;
every JSON-RPC request POSTed there is answered on that stream as a "message" event.
Methods: initialize (echoes the client's protocol version), ping, tools/list, tools/call with two
tools that compute from their arguments: echo(text) and add(a, b).
"""
import json
import queue
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

SESSIONS = {}
LOCK = threading.Lock()

TOOLS = [
    {"name": "echo", "description": "Return the given text",
     "inputSchema": {"type": "object", "properties": {"text": {"type": "string"}}, "required": ["text"]}},
    {"name": "add", "description": "Add two numbers",
     "inputSchema": {"type": "object", "properties": {"a": {"type": "number"}, "b": {"type": "number"}},
                     "required": ["a", "b"]}},
]


def handle(msg):
    """Returns the JSON-RPC response for one request, or None for a notification."""
    if "id" not in msg:
        return None
    method, params = msg.get("method"), msg.get("params") or {}
    if method == "initialize":
        result = {"protocolVersion": params.get("protocolVersion", "2024-11-05"),
                  "capabilities": {"tools": {"listChanged": False}},
                  "serverInfo": {"name": "mcp-sse-stub", "version": "1.0"}}
    elif method == "ping":
        result = {}
    elif method == "tools/list":
        result = {"tools": TOOLS}
    elif method == "tools/call":
        name, args = params.get("name"), params.get("arguments") or {}
        if name == "echo":
            text = str(args.get("text", ""))
        elif name == "add":
            text = str(float(args.get("a", 0)) + float(args.get("b", 0)))
        else:
            return {"jsonrpc": "2.0", "id": msg["id"], "error": {"code": -32602, "message": "unknown tool: %s" % name}}
        result = {"content": [{"type": "text", "text": text}], "isError": False}
    else:
        return {"jsonrpc": "2.0", "id": msg["id"], "error": {"code": -32601, "message": "method not found: %s" % method}}
    return {"jsonrpc": "2.0", "id": msg["id"], "result": result}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def do_GET(self):
        if urlparse(self.path).path != "/sse":
            self.send_error(404)
            return
        sid = uuid.uuid4().hex
        q = queue.Queue()
        with LOCK:
            SESSIONS[sid] = q
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True
        try:
            self.wfile.write(("event: endpoint\ndata: /message?sessionId=%s\n\n" % sid).encode())
            self.wfile.flush()
            while True:
                try:
                    out = q.get(timeout=15)
                    self.wfile.write(("event: message\ndata: %s\n\n" % json.dumps(out)).encode())
                except queue.Empty:
                    self.wfile.write(b": keep-alive\n\n")
                self.wfile.flush()
        except (BrokenPipeError, ConnectionResetError, OSError):
            pass
        finally:
            with LOCK:
                SESSIONS.pop(sid, None)

    def do_POST(self):
        url = urlparse(self.path)
        sid = (parse_qs(url.query).get("sessionId") or [""])[0]
        with LOCK:
            q = SESSIONS.get(sid)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if url.path != "/message" or q is None:
            self.send_response(404)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        try:
            msg = json.loads(body)
        except ValueError:
            self.send_response(400)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        for m in (msg if isinstance(msg, list) else [msg]):
            out = handle(m)
            if out is not None:
                q.put(out)
        self.send_response(202)
        self.send_header("Content-Length", "0")
        self.end_headers()


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    ThreadingHTTPServer.daemon_threads = True
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
