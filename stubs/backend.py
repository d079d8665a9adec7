#!/usr/bin/env python3
"""Stand-in for the SDK's backend, which can't be had here.

A small HTTP server on this machine, at the port of BaseUrl in src/main/assets/config.properties.
It serves the nine POST paths of app/api/AuthApi.kt and app/api/OrderApi.kt with the JSON maps
that the SDK's params classes make, and does the real work: it checks each request's sign as
BaseParams.getSign makes it (sorted k=v pairs joined by &, then AppKey, MD5), keeps users with
their MD5 password hashes, tokens, reset codes and orders in memory. Google and Facebook sign-in
can't be had either: the token that the SDK sends names the outside account.

Mail can't be sent: a reset code goes to an outbox, read with GET /outbox?email=... by a test's
or a try's own call.

Run: python3 stubs/backend.py
"""
import hashlib
import json
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

CONFIG = Path(__file__).resolve().parent.parent / "src/main/assets/config.properties"
FAIL = -1


def read_config():
    props = {}
    for line in CONFIG.read_text(encoding="utf-8").splitlines():
        line = line.strip()
        if line and not line.startswith("#") and "=" in line:
            key, value = line.split("=", 1)
            props[key.strip()] = value.strip()
    return props


config = read_config()
APP_KEY = config["AppKey"]
BASE = urlparse(config["BaseUrl"])
PREFIX = BASE.path.rstrip("/") + "/"


def text(value):
    """A JSON value as Kotlin's string templates write it."""
    if isinstance(value, bool):
        return "true" if value else "false"
    if value is None:
        return "null"
    return str(value)


def expected_sign(params):
    pairs = "&".join(f"{key}={text(params[key])}" for key in sorted(params) if key != "sign")
    return hashlib.md5((pairs + APP_KEY).encode("utf-8")).hexdigest()


class Refused(Exception):
    pass


def need(params, *names):
    missing = [name for name in names if params.get(name) in (None, "")]
    if missing:
        raise Refused("Missing " + ", ".join(missing))
    return [params[name] for name in names]


class Backend:
    def __init__(self):
        self.lock = threading.Lock()
        self.users = {}  # username -> {"id", "password", "token"}
        self.accounts = {}  # "google:<idToken>" or "facebook:<accessToken>" -> username
        self.codes = {}  # email -> reset code that stepOne made
        self.outbox = {}  # email -> the last mail's code
        self.orders = {}  # orderId -> {"userId", "itemId", "amount", "paid"}
        self.next_user_id = 1001
        self.next_order_id = 1

    def _new_user(self, username, password):
        user = {"id": self.next_user_id, "password": password, "token": None}
        self.next_user_id += 1
        self.users[username] = user
        return user

    @staticmethod
    def _session(user, msg, is_reg):
        user["token"] = secrets.token_hex(16)
        return {"code": 0, "msg": msg, "userId": user["id"], "token": user["token"], "isReg": is_reg}

    def register(self, p):
        username, password, _ = need(p, "username", "password", "userType")
        if username in self.users:
            raise Refused("Username already exists")
        return self._session(self._new_user(username, password), "Register success", 1)

    def login(self, p):
        username, password = need(p, "username", "password")
        user = self.users.get(username)
        if user is None or user["password"] != password:
            raise Refused("Wrong username or password")
        return self._session(user, "Login success", 0)

    def _outside_login(self, account):
        username = self.accounts.get(account)
        if username is None:
            self.accounts[account] = account
            return self._session(self._new_user(account, None), "Register success", 1)
        return self._session(self.users[username], "Login success", 0)

    def login_with_google(self, p):
        (id_token,) = need(p, "idToken")
        return self._outside_login("google:" + id_token)

    def login_with_facebook(self, p):
        (access_token,) = need(p, "accessToken")
        return self._outside_login("facebook:" + access_token)

    def step_one(self, p):
        (email,) = need(p, "email")
        if email not in self.users:
            raise Refused("No account uses this email")
        code = f"{secrets.randbelow(10 ** 6):06d}"
        self.codes[email] = code
        self.outbox[email] = code
        return {"code": 0, "msg": "Verification code sent"}

    def _check_code(self, p):
        email, code = need(p, "email", "validCode")
        if self.codes.get(email) != code:
            raise Refused("Wrong verification code")
        return email

    def step_two(self, p):
        self._check_code(p)
        return {"code": 0, "msg": "Verification code accepted"}

    def reset_password(self, p):
        email = self._check_code(p)
        (new_password,) = need(p, "newPassword")
        self.users[email]["password"] = new_password
        del self.codes[email]
        return {"code": 0, "msg": "Password changed"}

    def create_order(self, p):
        item_id, amount = need(p, "itemId", "amount")
        user_id, token = p.get("userId"), p.get("token")
        if not token or not any(u["id"] == user_id and u["token"] == token for u in self.users.values()):
            raise Refused("Please log in again")
        order_id = f"CR{self.next_order_id:08d}"
        self.next_order_id += 1
        self.orders[order_id] = {"userId": user_id, "itemId": item_id, "amount": int(amount), "paid": False}
        return {"code": 0, "msg": "Order created", "orderId": order_id}

    def check_order(self, p):
        receipt, _ = need(p, "reciept", "signature")
        try:
            order_id = json.loads(receipt).get("obfuscatedAccountId")
        except (ValueError, AttributeError):
            raise Refused("Unreadable receipt")
        order = self.orders.get(order_id)
        if order is None:
            raise Refused("Unknown order")
        if order["paid"]:
            raise Refused("Order already paid")
        order["paid"] = True
        return {"code": 0, "msg": "Payment verified"}


backend = Backend()
ROUTES = {
    "ppDppppq/register": backend.register,
    "ppDppppq/login": backend.login,
    "ppDppppq/loginWithGoogle": backend.login_with_google,
    "ppDppppq/loginWithFacebook": backend.login_with_facebook,
    "ppDppppq/stepOne": backend.step_one,
    "ppDppppq/stepTwo": backend.step_two,
    "ppDppppq/resetPassword": backend.reset_password,
    "order/create": backend.create_order,
    "order/check": backend.check_order,
}


class Handler(BaseHTTPRequestHandler):
    def _answer(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        path = urlparse(self.path).path
        route = ROUTES.get(path[len(PREFIX):]) if path.startswith(PREFIX) else None
        if route is None:
            return self._answer(404, {"code": FAIL, "msg": "Not found"})
        try:
            params = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            if not isinstance(params, dict):
                raise ValueError
        except ValueError:
            return self._answer(400, {"code": FAIL, "msg": "Bad request"})
        if params.get("sign") != expected_sign(params):
            return self._answer(200, {"code": FAIL, "msg": "Invalid sign"})
        try:
            with backend.lock:
                answer = route(params)
        except Refused as refused:
            answer = {"code": FAIL, "msg": str(refused)}
        self._answer(200, answer)

    def do_GET(self):
        url = urlparse(self.path)
        email = parse_qs(url.query).get("email", [""])[0]
        with backend.lock:
            code = backend.outbox.get(email)
        if url.path != "/outbox" or code is None:
            return self._answer(404, {"code": FAIL, "msg": "No mail"})
        self._answer(200, {"email": email, "code": code})

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("localhost", BASE.port), Handler)
    print(f"backend stand-in on {config['BaseUrl']}", flush=True)
    server.serve_forever()
