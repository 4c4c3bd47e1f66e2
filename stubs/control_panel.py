# Stand-in for the control panel server's REST API, for running the program here.
# It serves GET /api/domains/ and GET /api/stubs/?domainName=D&environment=E from a JSON data file.
# Usage: python3 stubs/control_panel.py [PORT] [DATA_FILE]
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
DATA_FILE = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "control_panel.json")
with open(DATA_FILE) as f:
    DATA = json.load(f)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/api/domains/":
            self.answer(DATA["domains"])
        elif url.path == "/api/stubs/":
            query = parse_qs(url.query)
            self.answer([s for s in DATA["stubs"]
                         if [s["domain"]] == query.get("domainName") and [s["environment"]] == query.get("environment")])
        else:
            self.send_error(404)

    def answer(self, value):
        body = json.dumps(value).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
