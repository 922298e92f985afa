# Stand-in for the story server that the app posts to, which can't be had here: a small working
# replacement. It answers POST /categories, /items (form field category) and /fetch?id= from
# stories.json beside it, and serves the covers, pictures and narration in files/ that its answers name.
# Run: python3 stubs/story_server.py [PORT]; it prints "port N" once it listens (0 takes a free port)
# and stops when its standard input closes.
import json, os, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "stories.json")) as f:
    CATEGORIES = json.load(f)


class StoryServer(BaseHTTPRequestHandler):
    def answer(self, status, body, kind="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        url = urlparse(self.path)
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        files = "http://" + self.headers["Host"] + "/files/"
        if url.path == "/categories":
            return self.answer(200, [{"category": c["category"]} for c in CATEGORIES])
        if url.path == "/items":
            items = [{"id": i["id"], "title": i["title"], "cover": files + i["cover"]}
                     for c in CATEGORIES if [c["slug"]] == form.get("category") for i in c["items"]]
            return self.answer(200, items) if items else self.answer(404, b"no items", "text/plain")
        stories = [i for c in CATEGORIES for i in c["items"] if [i["id"]] == parse_qs(url.query).get("id")]
        if url.path == "/fetch" and stories:
            pages = [{"page": n + 1, "text": p["text"], "image": files + p["image"], "audio": files + p["audio"]}
                     for n, p in enumerate(stories[0]["pages"])]
            return self.answer(200, [{"id": stories[0]["id"], "title": stories[0]["title"], "pages": pages}])
        self.answer(404, b"not found", "text/plain")

    def do_GET(self):
        name = os.path.join(HERE, "files", os.path.basename(self.path))
        if not self.path.startswith("/files/") or not os.path.isfile(name):
            return self.answer(404, b"not found", "text/plain")
        with open(name, "rb") as f:
            self.answer(200, f.read(), "image/png" if name.endswith(".png") else "audio/wav")


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), StoryServer)
print("port", server.server_address[1], flush=True)
threading.Thread(target=server.serve_forever, daemon=True).start()
sys.stdin.read()
