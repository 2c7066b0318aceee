#!/usr/bin/env python3
"""OpenAI API stand-in, not the real OpenAI service: a small local server for the one call the
webservice makes, POST /v1/chat/completions, with the key of OPENAI_API_KEY (default local-key).

Its answers are worked out from the JSON of the last user message:
- a variable (OpenAIHelperFunctions.prepareSingleVariable): a text on how its values move;
- scenario differences (PresentationManager's comparison): a text per scenario that differs;
- when the get_review function is forced: that function call, with the variable's id, a score
  from how much its values swing (1 stable, 2 volatile, 3 abnormal), an explanation and a suggestion.
Usage: server.py [PORT]
"""
import json
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

API_KEY = os.environ.get("OPENAI_API_KEY", "local-key")


def series(variable):
    """The variable's values in year order; a constant gives its one value."""
    if "values" in variable:
        return [value for point in variable["values"] for value in point.values()]
    return [variable["value"]] if "value" in variable else []


def describe(variable):
    name, values = variable.get("variableName", "The variable"), series(variable)
    if not values:
        return f"{name} has no values yet."
    if len(values) == 1:
        return f"{name} is held at {values[0]:g}."
    first, last = values[0], values[-1]
    trend = "rises" if last > first else "falls" if last < first else "stays flat"
    text = f"{name} {trend} from {first:g} to {last:g} over {len(values)} periods."
    if variable.get("segmentValues"):
        text += f" It is built from {len(variable['segmentValues'])} segments."
    return text


def review(variable):
    name, values = variable.get("variableName", "the variable"), series(variable)
    low, high = (min(values), max(values)) if values else (0, 0)
    mean = sum(abs(v) for v in values) / len(values) if values else 0
    swing = (high - low) / mean if mean else 0
    score = 1 if swing < 0.25 else 2 if swing < 1 else 3
    return {"variableId": variable.get("variableId"), "score": score,
            "explanation": f"The values of {name} swing by {swing:.0%} between {low:g} and {high:g}.",
            "suggestion": ["Keep the formula of " + name + ".", "Smooth the growth of " + name + ".",
                           "Check the inputs of " + name + " for abnormal jumps."][score - 1]}


def answer_text(data):
    if isinstance(data, dict) and "variable" in data:
        return describe(data["variable"])
    if isinstance(data, dict) and data and all(isinstance(v, list) for v in data.values()):
        parts = [f"{scenario}: {len(changes)} values differ from the base, in "
                 + ", ".join(sorted({c.get('Variable', '?') for c in changes})) + "."
                 for scenario, changes in data.items() if changes]
        return " ".join(parts) or "The scenarios do not differ from the base."
    return "There is no variable to comment on."


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if self.path.rstrip("/") != "/v1/chat/completions":
            return self.answer(404, {"error": {"message": "unknown path " + self.path}})
        if self.headers.get("Authorization") != "Bearer " + API_KEY:
            return self.answer(401, {"error": {"message": "invalid api key"}})
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        user = [m.get("content") or "" for m in request.get("messages", []) if m.get("role") == "user"]
        try:
            data = json.loads(user[-1]) if user else None
        except ValueError:
            data = None
        forced = request.get("function_call")
        message = {"role": "assistant", "content": None}
        if isinstance(forced, dict) and forced.get("name") == "get_review":
            variable = data.get("variable", {}) if isinstance(data, dict) else {}
            message["function_call"] = {"name": "get_review", "arguments": json.dumps(review(variable))}
        else:
            message["content"] = answer_text(data)
        self.answer(200, {"id": "chatcmpl-local", "object": "chat.completion", "created": int(time.time()),
                          "model": request.get("model"), "usage": {"prompt_tokens": 0, "completion_tokens": 0, "total_tokens": 0},
                          "choices": [{"index": 0, "message": message,
                                       "finish_reason": "function_call" if "function_call" in message else "stop"}]})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8092), Handler).serve_forever()
