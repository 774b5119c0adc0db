#!/usr/bin/env python3
"""Stand-in for an outside RFC 3161 time-stamp server, for tests and tries only.
Answers time-stamp requests posted over HTTP on 127.0.0.1:PORT; openssl ts -reply does the work,
with a throw-away TSA key and certificate made at its start.  Usage: python3 stubs/tsa.py PORT"""
import http.server, os, subprocess, sys, tempfile

work = tempfile.mkdtemp()
key, crt, cfg = (os.path.join(work, n) for n in ("tsa.key", "tsa.crt", "tsa.cnf"))
subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", crt, "-days", "1",
                "-subj", "/CN=Test TSA", "-addext", "extendedKeyUsage=critical,timeStamping"], check=True, capture_output=True)
with open(os.path.join(work, "serial"), "w") as f:
    f.write("01\n")
with open(cfg, "w") as f:
    f.write(f"[tsa]\ndefault_tsa = t\n[t]\nserial = {work}/serial\nsigner_digest = sha256\n"
            "default_policy = 1.2.3.4.1\ndigests = sha1, sha256, sha384, sha512\n")


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        query = self.rfile.read(int(self.headers["Content-Length"]))
        reply = subprocess.run(["openssl", "ts", "-reply", "-config", cfg, "-queryfile", "/dev/stdin",
                                "-inkey", key, "-signer", crt, "-out", "/dev/stdout"], input=query, capture_output=True)
        self.send_response(200 if reply.returncode == 0 else 500)
        self.send_header("Content-Type", "application/timestamp-reply")
        self.end_headers()
        self.wfile.write(reply.stdout)


http.server.HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
