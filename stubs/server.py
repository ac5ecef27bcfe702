#!/usr/bin/env python3
"""Stand-in for the app's backend (not the real server), Python 3 standard library only.

GET  /people                                  the people JSON file
GET  /birthday-notifications/since?after=MS   {"events": [...]}: the events whose sentAt > MS
POST /register-fcm-token  {"token": "..."}    appends the token to the tokens file
GET  /files/NAME                              NAME from the files folder (the APK download)
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))


def make_handler(args):
    class Handler(BaseHTTPRequestHandler):
        def reply(self, code, body=b"", content_type="application/json"):
            self.send_response(code)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def reply_json(self, value):
            self.reply(200, json.dumps(value, ensure_ascii=False).encode())

        def do_GET(self):
            url = urlparse(self.path)
            if url.path == "/people":
                with open(args.people, encoding="utf-8") as f:
                    self.reply_json(json.load(f))
            elif url.path == "/birthday-notifications/since":
                try:
                    after = int(parse_qs(url.query).get("after", ["0"])[0])
                except ValueError:
                    return self.reply(400, b'{"error":"after must be a number"}')
                with open(args.events, encoding="utf-8") as f:
                    events = json.load(f)
                self.reply_json({"events": [e for e in events if e.get("sentAt", 0) > after]})
            elif url.path.startswith("/files/"):
                path = os.path.join(args.files, os.path.basename(url.path))
                if not os.path.isfile(path):
                    return self.reply(404)
                with open(path, "rb") as f:
                    self.reply(200, f.read(), "application/vnd.android.package-archive")
            else:
                self.reply(404)

        def do_POST(self):
            if urlparse(self.path).path != "/register-fcm-token":
                return self.reply(404)
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            try:
                token = json.loads(body)["token"]
            except (ValueError, KeyError, TypeError):
                return self.reply(400, b'{"error":"token expected"}')
            with open(args.tokens, "a", encoding="utf-8") as f:
                f.write(f"{token}\n")
            self.reply_json({"ok": True})

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--people", default=os.path.join(HERE, "people.json"))
    parser.add_argument("--events", default=os.path.join(HERE, "events.json"))
    parser.add_argument("--tokens", default=os.path.join(HERE, "tokens.txt"))
    parser.add_argument("--files", default=os.path.join(HERE, "files"))
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(args))
    print(f"backend stand-in on http://localhost:{args.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
