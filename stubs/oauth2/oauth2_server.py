#!/usr/bin/env python3
"""OAuth2 令牌服务的替身（stand-in for an OAuth2 authorization/token server），仅供本地使用与测试。

启动：python3 stubs/oauth2/oauth2_server.py [端口，默认 19250] [--client id:secret]... [--user name:pass]... [--expires 秒]
只监听 127.0.0.1。未用 --client / --user 登记时，任何非空的 client_id / 用户名+口令都被接受；登记后只认登记的。

端点：
  GET  /authorize   授权码登录：response_type=code、client_id、redirect_uri、state、code_challenge(+_method S256/plain)
                    → 302 回 redirect_uri?code=…&state=…（code 一次有效，60 秒过期）
  POST /token       form 提交，客户端凭据走 Authorization: Basic（也认 form 里的 client_id/client_secret）
                    grant_type = client_credentials | password | authorization_code（校验 redirect_uri 与 PKCE code_verifier）
                    | refresh_token（旧 refresh_token 作废，换发新的）
                    成功 {access_token, token_type, expires_in, refresh_token?, scope?}；失败 400/401 {error, error_description}
  GET  /userinfo    校验 Authorization: Bearer <access_token>：有效 200 {active, client_id, sub, scope, grant_type}，否则 401
"""
import base64
import hashlib
import json
import secrets
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlparse

CLIENTS = {}      # client_id -> secret（空 = 不校验）
USERS = {}        # username -> password（空 = 不校验）
EXPIRES = 3600
CODES = {}        # code -> {client_id, redirect_uri, challenge, method, scope, at}
ACCESS = {}       # access_token -> {client_id, sub, scope, grant_type, exp}
REFRESH = {}      # refresh_token -> {client_id, sub, scope}


def client_ok(cid, secret):
    if not cid:
        return False
    if not CLIENTS:
        return True
    return cid in CLIENTS and CLIENTS[cid] == secret


def user_ok(name, pw):
    if not name or not pw:
        return False
    if not USERS:
        return True
    return USERS.get(name) == pw


def issue(cid, sub, scope, grant, with_refresh=True):
    token = secrets.token_hex(16)
    ACCESS[token] = {"client_id": cid, "sub": sub, "scope": scope, "grant_type": grant, "exp": time.time() + EXPIRES}
    out = {"access_token": token, "token_type": "Bearer", "expires_in": EXPIRES}
    if with_refresh:
        rt = secrets.token_hex(16)
        REFRESH[rt] = {"client_id": cid, "sub": sub, "scope": scope}
        out["refresh_token"] = rt
    if scope:
        out["scope"] = scope
    return out


def pkce_ok(challenge, method, verifier):
    if not verifier:
        return False
    if (method or "plain").upper() == "S256":
        digest = hashlib.sha256(verifier.encode("ascii")).digest()
        return base64.urlsafe_b64encode(digest).rstrip(b"=").decode("ascii") == challenge
    return verifier == challenge


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, obj, headers=None):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=utf-8")
        self.send_header("Cache-Control", "no-store")
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, code, desc):
        self.reply(status, {"error": code, "error_description": desc})

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/authorize":
            cid, redirect = q.get("client_id", ""), q.get("redirect_uri", "")
            if q.get("response_type") != "code":
                return self.error(400, "unsupported_response_type", "response_type 须为 code")
            if not cid or (CLIENTS and cid not in CLIENTS):
                return self.error(400, "invalid_client", "未知 client_id")
            if not redirect:
                return self.error(400, "invalid_request", "缺少 redirect_uri")
            code = secrets.token_hex(12)
            CODES[code] = {"client_id": cid, "redirect_uri": redirect, "challenge": q.get("code_challenge", ""),
                           "method": q.get("code_challenge_method", "plain"), "scope": q.get("scope", ""), "at": time.time()}
            params = {"code": code}
            if "state" in q:
                params["state"] = q["state"]
            sep = "&" if "?" in redirect else "?"
            self.send_response(302)
            self.send_header("Location", redirect + sep + urlencode(params))
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        if url.path == "/userinfo":
            auth = self.headers.get("Authorization", "")
            tok = auth[7:].strip() if auth.lower().startswith("bearer ") else ""
            info = ACCESS.get(tok)
            if not info or info["exp"] < time.time():
                return self.reply(401, {"active": False, "error": "invalid_token"},
                                  {"WWW-Authenticate": 'Bearer error="invalid_token"'})
            return self.reply(200, {"active": True, "client_id": info["client_id"], "sub": info["sub"],
                                    "scope": info["scope"], "grant_type": info["grant_type"]})
        self.error(404, "not_found", url.path)

    def do_POST(self):
        url = urlparse(self.path)
        if url.path != "/token":
            return self.error(404, "not_found", url.path)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8")
        f = {k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()}
        cid, secret = f.get("client_id", ""), f.get("client_secret", "")
        auth = self.headers.get("Authorization", "")
        if auth.lower().startswith("basic "):
            try:
                cid, _, secret = base64.b64decode(auth[6:].strip()).decode("utf-8").partition(":")
            except Exception:
                return self.error(401, "invalid_client", "Basic 凭据无法解析")
        if not client_ok(cid, secret):
            return self.error(401, "invalid_client", "客户端认证失败")
        grant, scope = f.get("grant_type", ""), f.get("scope", "")
        if grant == "client_credentials":
            return self.reply(200, issue(cid, cid, scope, grant, with_refresh=False))
        if grant == "password":
            if not user_ok(f.get("username", ""), f.get("password", "")):
                return self.error(400, "invalid_grant", "用户名或口令错误")
            return self.reply(200, issue(cid, f["username"], scope, grant))
        if grant == "authorization_code":
            entry = CODES.pop(f.get("code", ""), None)
            if not entry or time.time() - entry["at"] > 60:
                return self.error(400, "invalid_grant", "授权码无效或已过期")
            if entry["client_id"] != cid:
                return self.error(400, "invalid_grant", "授权码不属于该客户端")
            if f.get("redirect_uri", "") != entry["redirect_uri"]:
                return self.error(400, "invalid_grant", "redirect_uri 与授权时不一致")
            if entry["challenge"] and not pkce_ok(entry["challenge"], entry["method"], f.get("code_verifier", "")):
                return self.error(400, "invalid_grant", "PKCE code_verifier 校验失败")
            return self.reply(200, issue(cid, "user:" + cid, scope or entry["scope"], grant))
        if grant == "refresh_token":
            entry = REFRESH.pop(f.get("refresh_token", ""), None)
            if not entry or entry["client_id"] != cid:
                return self.error(400, "invalid_grant", "refresh_token 无效")
            return self.reply(200, issue(cid, entry["sub"], scope or entry["scope"], grant))
        self.error(400, "unsupported_grant_type", "不支持的 grant_type: " + grant)

    def log_message(self, fmt, *args):
        pass


def main(argv):
    global EXPIRES
    port, i = 19250, 0
    while i < len(argv):
        a = argv[i]
        if a == "--client":
            k, _, v = argv[i + 1].partition(":"); CLIENTS[k] = v; i += 2
        elif a == "--user":
            k, _, v = argv[i + 1].partition(":"); USERS[k] = v; i += 2
        elif a == "--expires":
            EXPIRES = int(argv[i + 1]); i += 2
        else:
            port = int(a); i += 1
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("oauth2 stand-in listening on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main(sys.argv[1:])
