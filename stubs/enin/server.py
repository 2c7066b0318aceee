#!/usr/bin/env python3
"""Enin API stand-in, not the real Enin service: a small local server for exactly the calls the
webservice makes (EninAPIService and the client-credentials token requests of WebClientConfig),
answering from companies.json, a few made-up companies with company and group accounts.

  POST /oauth/token                                 client credentials (HTTP Basic or form) and
                                                    audience https://api.enin.ai/datasets|analysis
  GET  /datasets/company/{nr}/accounts?group=bool   {"income_statements": [...], "balance_sheets": [...]}
  GET  /analysis/company/{nr}/description           the company's description

A data call needs a bearer token issued here for its audience; an unknown company gives 404.
Usage: server.py [PORT]   (ENIN_CLIENT_ID / ENIN_CLIENT_SECRET, default webservice / local-secret)
"""
import base64
import json
import os
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

CLIENT_ID = os.environ.get("ENIN_CLIENT_ID", "webservice")
CLIENT_SECRET = os.environ.get("ENIN_CLIENT_SECRET", "local-secret")
AUDIENCE = "https://api.enin.ai/"
COMPANIES = json.loads((Path(__file__).parent / "companies.json").read_text())
TOKENS = {}  # access token -> audience (datasets or analysis)


def accounts(company, group):
    """The income statements and balance sheets, one of each per accounting year."""
    income_statements, balance_sheets = [], []
    for year, figures in sorted(company["group" if group else "company"].items()):
        income_statements.append(dict(figures["income_statement"], accounting_year=int(year)))
        balance_sheets.append(dict(figures["balance_sheet"], accounting_year=int(year),
                                   accounts_uuid=f"{company['uuid']}-{year}", company_uuid=company["uuid"],
                                   accounts_type_uuid="group" if group else "company", currency_code="NOK"))
    return {"income_statements": income_statements, "balance_sheets": balance_sheets}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if urlparse(self.path).path != "/oauth/token":
            return self.answer(404, {"error": "not_found"})
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()).items()}
        client_id, client_secret = form.get("client_id"), form.get("client_secret")
        basic = self.headers.get("Authorization", "")
        if basic.startswith("Basic "):
            client_id, _, client_secret = base64.b64decode(basic[6:]).decode().partition(":")
        if (client_id, client_secret) != (CLIENT_ID, CLIENT_SECRET):
            return self.answer(401, {"error": "invalid_client"})
        audience = form.get("audience", "")
        if form.get("grant_type") != "client_credentials" or audience not in (AUDIENCE + "datasets", AUDIENCE + "analysis"):
            return self.answer(400, {"error": "invalid_request"})
        token = secrets.token_hex(16)
        TOKENS[token] = audience[len(AUDIENCE):]
        self.answer(200, {"access_token": token, "token_type": "Bearer", "expires_in": 3600})

    def do_GET(self):
        url = urlparse(self.path)
        parts = url.path.strip("/").split("/")
        if len(parts) != 4 or parts[1] != "company" or (parts[0], parts[3]) not in (("datasets", "accounts"), ("analysis", "description")):
            return self.answer(404, {"error": "not_found"})
        authorization = self.headers.get("Authorization", "")
        if TOKENS.get(authorization[7:]) != parts[0] or not authorization.startswith("Bearer "):
            return self.answer(401, {"error": "a token for the " + parts[0] + " audience is needed"})
        company = COMPANIES.get(parts[2])
        if company is None:
            return self.answer(404, {"error": "unknown company " + parts[2]})
        if parts[0] == "analysis":
            return self.answer(200, {"uuid": company["uuid"] + "-description", "company_uuid": company["uuid"],
                                     "description": company["description"], "app_url": None})
        group = parse_qs(url.query).get("group", ["false"])[0] == "true"
        self.answer(200, accounts(company, group))


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8091), Handler).serve_forever()
