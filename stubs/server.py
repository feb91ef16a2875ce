#!/usr/bin/env python3
"""Stand-in for ObriLin's outside services, for tests and local runs; not the real backend, nor Groq.

- A small working replacement of the REST backend that StoneApiClient calls: every endpoint it uses,
  data kept in memory per user, Bearer tokens checked, wrong passwords refused.
- Under /openai/v1/chat/completions, a plain stand-in for Groq's chat endpoint: it refuses a missing
  key and answers with a text computed from the request's messages.

Run: python3 stubs/server.py --port 8765 [--seed shares.json] [--groq-key KEY]   (127.0.0.1 only; port 0 picks a free
one; the first line printed is the port). Pending shares come from another user, so they are read
from the seed file: {"shares": [{"to": EMAIL, "sender": NAME, "message": TEXT,
"habits": [{"title": TEXT, "dimension": NAME}], "created_at": "yyyy-mm-dd"}]}.
"""
import argparse
import datetime
import json
import re
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
USERS = {}      # id -> user dict (with password, data lists)
TOKENS = {}     # token -> user id
SHARES = []     # pending shares, each addressed to an e-mail
COUNTER = [0]
GROQ_KEY = [None]  # when set, the only key the Groq stand-in accepts


def next_id():
    COUNTER[0] += 1
    return COUNTER[0]


def today():
    return datetime.date.today().isoformat()


class HttpError(Exception):
    def __init__(self, status, detail, body=None):
        super().__init__(detail)
        self.status = status
        self.body = body or {"detail": detail}


def public_user(user):
    return {k: user[k] for k in ("id", "first_name", "email", "username", "telegram_id",
                                 "language_code", "dashboard_layout")}


def auth_answer(user):
    token = secrets.token_hex(16)
    TOKENS[token] = user["id"]
    return {"access_token": token, "token_type": "bearer", "user": public_user(user)}


def new_user(first_name, email, password, username=None):
    user = {"id": next_id(), "first_name": first_name or "User", "email": email, "username": username,
            "telegram_id": None, "password": password, "language_code": "de",
            "dashboard_layout": "balanced", "habits": [], "logs": [], "wheel": [], "goals": {},
            "journal": [], "feedback": []}
    USERS[user["id"]] = user
    return user


def find(items, item_id):
    for item in items:
        if str(item["id"]) == item_id:
            return item
    raise HttpError(404, "Nicht gefunden")


def habit_from(body, habit_id=None, created_at=None):
    return {"id": habit_id or next_id(), "title": body.get("title") or "Habit",
            "dimension": body.get("dimension") or "GROWTH", "frequency": body.get("frequency") or "DAILY",
            "time_of_day": body.get("time_of_day") or "anytime", "reminder_time": body.get("reminder_time"),
            "reminder_days": body.get("reminder_days", list(range(7))),
            "duration_minutes": body.get("duration_minutes"), "start_date": body.get("start_date"),
            "created_at": created_at or today(), "is_archived": False}


def journal_from(body, entry_id=None, created_at=None):
    return {"id": entry_id or next_id(), "date": body.get("date") or today(),
            "mood_score": body.get("mood_score", 5), "text": body.get("text", ""),
            "tags": body.get("tags", []), "created_at": created_at or today()}


def coach_answer(body, key):
    """The Groq stand-in: refuses a missing key (or one other than --groq-key), answers from the messages."""
    if not key or (GROQ_KEY[0] and key != GROQ_KEY[0]):
        raise HttpError(401, "Invalid API Key", {"error": {"message": "Invalid API Key", "code": "invalid_api_key"}})
    messages = body.get("messages") or []
    user_text = " ".join(m.get("content", "") for m in messages if m.get("role") == "user")
    words = re.findall(r"\w+", user_text)
    first_line = user_text.strip().splitlines()[0] if user_text.strip() else ""
    content = (f"Stand-in-Coach ({body.get('model')}): {len(messages)} Nachrichten, {len(words)} Wörter. "
               f"Zu \"{first_line[:60]}\": längstes Wort \"{max(words, key=len) if words else ''}\".")
    return {"id": "chatcmpl-" + secrets.token_hex(4), "object": "chat.completion", "model": body.get("model"),
            "choices": [{"index": 0, "message": {"role": "assistant", "content": content},
                         "finish_reason": "stop"}]}


def route(method, path, body, token):
    """Returns (status, json-able answer or None)."""
    if path == "/openai/v1/chat/completions" and method == "POST":
        return 200, coach_answer(body, token)
    if path == "/user/auth/register" and method == "POST":
        email = body.get("email")
        if not email or not body.get("password"):
            raise HttpError(422, "E-Mail und Passwort nötig")
        if any(u["email"] == email for u in USERS.values()):
            raise HttpError(409, "E-Mail bereits registriert")
        return 200, auth_answer(new_user(body.get("first_name"), email, body["password"], body.get("username")))
    if path == "/user/auth/login" and method == "POST":
        user = next((u for u in USERS.values() if u["email"] == body.get("email")), None)
        if user is None or user["password"] != body.get("password"):
            raise HttpError(401, "E-Mail oder Passwort falsch")
        return 200, auth_answer(user)

    user = USERS.get(TOKENS.get(token))
    if user is None:
        raise HttpError(401, "Nicht authentifiziert")

    if path == "/user/auth/connect" and method == "POST":
        email = body.get("email")
        if any(u["email"] == email and u is not user for u in USERS.values()):
            raise HttpError(409, "E-Mail bereits vergeben")
        user["email"], user["password"] = email, body.get("password")
        return 200, auth_answer(user)
    if path == "/user/auth/password" and method == "POST":
        if user["password"] != body.get("old_password"):
            raise HttpError(400, "Altes Passwort falsch")
        user["password"] = body.get("new_password")
        return 200, {"detail": "ok"}
    if path == "/user/me":
        if method == "PATCH":
            for field in ("language_code", "dashboard_layout"):
                if field in body:
                    user[field] = body[field]
            return 200, public_user(user)
        if method == "DELETE":
            del USERS[user["id"]]
            for t in [t for t, uid in TOKENS.items() if uid == user["id"]]:
                del TOKENS[t]
            return 204, None

    if path == "/habits/today" and method == "GET":
        return 200, [h for h in user["habits"] if not h["is_archived"]]
    if path == "/habits/" and method == "POST":
        habit = habit_from(body)
        user["habits"].append(habit)
        return 201, habit
    if path == "/habits/shares/pending" and method == "GET":
        return 200, [s for s in SHARES if s["to"] == user["email"]]
    m = re.fullmatch(r"/habits/shares/([^/]+)/(accept|reject)", path)
    if m and method == "POST":
        share = find([s for s in SHARES if s["to"] == user["email"]], m.group(1))
        SHARES.remove(share)
        if m.group(2) == "accept":
            user["habits"].extend(habit_from(h) for h in share["habits"])
        return 200, {"detail": m.group(2)}
    m = re.fullmatch(r"/habits/(\d+)", path)
    if m and method in ("PUT", "DELETE"):
        habit = find(user["habits"], m.group(1))
        if method == "DELETE":
            user["habits"].remove(habit)
            user["logs"] = [l for l in user["logs"] if l["habit_id"] != habit["id"]]
            return 204, None
        habit.update(habit_from(body, habit["id"], habit["created_at"]))
        return 200, habit
    m = re.fullmatch(r"/habits/(\d+)/log", path)
    if m and method == "POST":
        habit = find(user["habits"], m.group(1))
        log = {"habit_id": habit["id"], "date": body.get("date") or today(), "status": body.get("status")}
        user["logs"] = [l for l in user["logs"] if (l["habit_id"], l["date"]) != (log["habit_id"], log["date"])]
        user["logs"].append(log)
        return 200, log

    if path == "/wheel/history" and method == "GET":
        return 200, sorted(user["wheel"], key=lambda w: w["date"], reverse=True)
    if path == "/wheel/" and method == "POST":
        wheel = {"id": next_id(), "date": today(), "scores": body.get("scores", {}),
                 "notes": body.get("notes", {}), "ai_analysis": body.get("note")}
        user["wheel"].append(wheel)
        return 201, wheel
    if path == "/wheel/goals":
        if method == "GET":
            return 200, list(user["goals"].values())
        if method == "POST":
            goal = {"dimension": body.get("dimension"), "target_score": body.get("target_score"),
                    "target_date": body.get("target_date")}
            user["goals"][goal["dimension"]] = goal
            return 201, goal
    m = re.fullmatch(r"/wheel/goals/([A-Z]+)", path)
    if m and method == "DELETE":
        if user["goals"].pop(m.group(1), None) is None:
            raise HttpError(404, "Kein Ziel für diesen Bereich")
        return 204, None

    if path in ("/journal", "/journal/"):
        if method == "GET":
            return 200, sorted(user["journal"], key=lambda j: j["date"], reverse=True)
        if method == "POST":
            entry = journal_from(body)
            user["journal"].append(entry)
            return 201, entry
    m = re.fullmatch(r"/journal/(\d+)", path)
    if m and method in ("PUT", "DELETE"):
        entry = find(user["journal"], m.group(1))
        if method == "DELETE":
            user["journal"].remove(entry)
            return 204, None
        entry.update(journal_from(body, entry["id"], entry["created_at"]))
        return 200, entry

    if path == "/feedback/" and method == "POST":
        user["feedback"].append(body.get("message", ""))
        print(f"feedback from {user['email'] or user['id']}: {body.get('message', '')}", flush=True)
        return 201, {"detail": "Danke"}
    raise HttpError(404, "Unbekannter Endpunkt")


class Handler(BaseHTTPRequestHandler):
    def handle_any(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        header = self.headers.get("Authorization") or ""
        token = header[len("Bearer "):].strip() if header.startswith("Bearer ") else None
        try:
            body = json.loads(raw) if raw.strip() else {}
            with LOCK:
                status, answer = route(self.command, self.path.split("?")[0], body, token or None)
        except HttpError as e:
            status, answer = e.status, e.body
        except (ValueError, AttributeError) as e:
            status, answer = 400, {"detail": f"Ungültige Anfrage: {e}"}
        data = b"" if answer is None else json.dumps(answer).encode()
        self.send_response(status)
        if data:
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = handle_any

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--seed", help="JSON file with pending shares from other users")
    parser.add_argument("--groq-key", help="the one key the Groq stand-in accepts (default: any non-blank key)")
    args = parser.parse_args()
    GROQ_KEY[0] = args.groq_key
    if args.seed:
        with open(args.seed, encoding="utf-8") as f:
            for share in json.load(f).get("shares", []):
                SHARES.append({"id": next_id(), "to": share["to"], "sender": {"first_name": share.get("sender", "Kontakt")},
                               "message": share.get("message"), "habits": share.get("habits", []),
                               "created_at": share.get("created_at") or today()})
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
