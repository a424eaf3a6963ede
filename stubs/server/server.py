#!/usr/bin/env python3
"""Stand-in for the app's server API (the web API that api/API.java and APIConnector talk to).

The real server cannot be had here. This one keeps the same URL layout and reply envelope and does
the real work on in-memory data loaded from seed.json beside it (a restart resets the data):
  action  POST {apibase}{action}{extension}                 form or multipart body
  list    GET  {apibase}[{scope}/{scopeId}/]{object}{extension}?page=&limit=&...
  item    GET  {apibase}{object}/{id}{extension}
apibase is http://127.0.0.1:PORT/api/ and the extension may be anything (".json").
Replies are JSON {"code":200,...}; lists add "more" and "list"; failures {"code":..,"error":"XXXX-M message"}.
The HTTP status is always 200: the body's code tells success. The session key comes as the parameter
session_key (query or body) or as an "Authorization: Bearer KEY" header.
Besides /media/ and /uploads/, other paths are web pages: those the app opens for registration, the login intercept and team creation, and a
plain stand-in for a SAML sign-in service (see "web pages"); any other path gives a placeholder page.
Python 3 standard library only. Start: python3 stubs/server/server.py [--port N] [--verbose]
"""
import argparse
import datetime
import json
import os
import re
import secrets
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

TYPE_NAMES = {1: "normal", 2: "quiz", 3: "prediction", 4: "noninteractive", 5: "video", 6: "api", 7: "qr", 8: "code",
              9: "key", 10: "quiz_repeat", 11: "poll", 12: "invitation", 13: "multifield", 14: "personality_quiz"}
OPTION_TYPES = (2, 3, 10, 11, 14)
QUIZ_TYPES = (2, 10)
NOT_CLAIMABLE = (4, 6, 12)
COMMENT_TYPES = {"claim": "claim", "completion": "claim", "challenge": "challenge", "game": "game", "topic": "game"}
THREAD_NOTE = {"claim": "thread_completion", "challenge": "thread_challenge", "game": "thread_topic"}
RANGES = {"daily": 1, "weekly": 7, "monthly": 30, "yearly": 365}
VOTE_POINTS, COMMENT_POINTS = 1, 2
FMT = "%Y-%m-%d %H:%M:%S"


class ApiError(Exception):
    def __init__(self, code, error):
        super().__init__(error)
        self.code, self.error = code, error


def now():
    return datetime.datetime.now().replace(microsecond=0)


def fmt(dt):
    return dt.strftime(FMT) if dt else ""


def ago_text(dt):
    s = int((now() - dt).total_seconds())
    for size, unit in ((86400, "day"), (3600, "hour"), (60, "minute")):
        if s >= size:
            n = s // size
            return "%d %s%s ago" % (n, unit, "s" if n > 1 else "")
    return "just now"


def to_int(v, default=0):
    try:
        return int(str(v).strip())
    except (TypeError, ValueError):
        return default


def is_true(v):
    return str(v).lower() in ("1", "true", "yes", "on")


# ---------------------------------------------------------------- data

class Data:
    """All objects by id, loaded from the seed; times given as "ago" (days) become datetimes."""

    def __init__(self, seed):
        t = now()

        def when(o, key="ago"):
            return t - datetime.timedelta(days=o.get(key, 0))
        self.next_id = 5000
        self.masters = {m["id"]: m for m in seed["masters"]}
        self.bundles = {b["id"]: dict(b, createdAt=when(b)) for b in seed["bundles"]}
        self.categories = {c["id"]: c for c in seed["categories"]}
        self.games = {g["id"]: dict(g, createdAt=when(g)) for g in seed["games"]}
        self.challenges = {}
        for c in seed["challenges"]:
            c = dict(c, createdAt=self.games[c["gameId"]]["createdAt"], likes=set(), accepts=set(), bookmarks=set())
            if "expiredDaysAgo" in c:
                c["expiredAt"] = when(c, "expiredDaysAgo")
            self.challenges[c["id"]] = c
        self.users = {}
        for u in seed["users"]:
            self.users[u["id"]] = dict(u, bundles=set(u["bundles"]), games=set(u["games"]), createdAt=when(u),
                                       loggedIn=not u.get("new"), following=set(), earned={})
        for a, b in seed["follows"]:
            self.users[a]["following"].add(b)
        for key, attr in (("accepts", "accepts"), ("bookmarks", "bookmarks"), ("challengeLikes", "likes")):
            for uid, cid in seed[key]:
                self.challenges[cid][attr].add(uid)
        self.teams = {tm["id"]: tm for tm in seed["teams"]}
        self.ledger = [dict(p, at=when(p)) for p in seed["points"]]
        self.claims = {}
        for c in seed["claims"]:
            ch = self.challenges[c["challengeId"]]
            c = dict(c, createdAt=when(c), likes=set(c.get("likes", [])), options=c.get("options", []),
                     entries=c.get("entries", []), video=c.get("video", ""), image=c.get("image", ""))
            c["points"] = 0 if c.get("correct") is False else ch.get("points", 0)
            self.claims[c["id"]] = c
            self.add_points(c["userId"], c["points"], ch, c["createdAt"], claimId=c["id"])
        self.comments = {c["id"]: dict(c, createdAt=when(c), parentId=c.get("parentId", 0)) for c in seed["comments"]}
        self.rewards = {r["id"]: r for r in seed["rewards"]}
        for uid, rid, days in seed["earned"]:
            self.users[uid]["earned"][rid] = t - datetime.timedelta(days=days)
        self.store = {s["id"]: dict(s) for s in seed["store"]}
        self.purchases = {p["id"]: dict(p, createdAt=when(p), redeemedAt=None) for p in seed["purchases"]}
        self.notifications = {n["id"]: dict(n, createdAt=when(n), read=n.get("read", False), fromUserId=n.get("fromUserId", 0)) for n in seed["notifications"]}
        self.inbox = seed["inbox"]
        self.alerts = {a["id"]: a for a in seed["alerts"]}
        self.sessions = {}
        self.uploads = {}

    def new_id(self):
        self.next_id += 1
        return self.next_id

    def add_points(self, uid, points, ch, at=None, **extra):
        g = self.games[ch["gameId"]]
        self.ledger.append(dict(extra, userId=uid, points=points, bundleId=g["bundleId"], gameId=g["id"], at=at or now()))

    # -- lookups and derived facts
    def get(self, table, oid, code, what):
        o = getattr(self, table).get(to_int(oid, -1))
        if o is None:
            raise ApiError(404, "%s-1 %s not found" % (code, what))
        return o

    def game_of(self, ch):
        return self.games[ch["gameId"]]

    def bundle_of_game(self, g):
        return self.bundles[g["bundleId"]]

    def can_see(self, bundle, user):
        return not bundle.get("private") or (user is not None and bundle["id"] in user["bundles"])

    def check_bundle(self, bundle, user):
        if not self.can_see(bundle, user):
            raise ApiError(403, "PRIV-1 This project is private")

    def claimed(self, uid, cid):
        return any(c["userId"] == uid and c["challengeId"] == cid for c in self.claims.values())

    def ch_locked(self, ch, uid):
        return any(not self.claimed(uid, x) for x in ch.get("unlockAfter", []))

    def game_locked(self, g, uid):
        return bool(g.get("unlockAfter")) and not self.claimed(uid, g["unlockAfter"])

    def ch_expired(self, ch):
        return bool(ch.get("expiredAt")) and ch["expiredAt"] < now()

    def neighbours(self, ch):
        """The ids of the challenges before and after this one in its topic; 0 past either end."""
        ids = [0] + [c["id"] for c in self.game_challenges(ch["gameId"])] + [0]
        i = ids.index(ch["id"])
        return ids[i - 1], ids[i + 1]

    def correct_answer(self, ch):
        return ", ".join(o["title"] for o in ch.get("options", []) if o.get("correct"))

    def game_challenges(self, gid):
        return sorted((c for c in self.challenges.values() if c["gameId"] == gid), key=lambda c: c["id"])

    def bundle_games(self, bid):
        return sorted((g for g in self.games.values() if g["bundleId"] == bid), key=lambda g: g["id"])

    def claim_bundle(self, c):
        return self.game_of(self.challenges[c["challengeId"]])["bundleId"]

    def comment_bundle(self, c):
        target = {"claim": lambda i: self.claim_bundle(self.claims[i]),
                  "challenge": lambda i: self.game_of(self.challenges[i])["bundleId"],
                  "game": lambda i: self.games[i]["bundleId"]}[c["type"]]
        try:
            return target(c["targetId"])
        except KeyError:
            return 0

    def points(self, uid, bundle_id=0, game_id=0, since=None, master_id=0):
        total = 0
        for e in self.ledger:
            if e["userId"] != uid or (bundle_id and e["bundleId"] != bundle_id) or (game_id and e["gameId"] != game_id):
                continue
            if since and e["at"] < since:
                continue
            if master_id and self.bundles[e["bundleId"]]["masterId"] != master_id:
                continue
            total += e["points"]
        return total

    def spent(self, uid, bundle_id=0):
        return sum(self.store[p["itemId"]]["cost"] for p in self.purchases.values()
                   if p["userId"] == uid and (not bundle_id or self.store[p["itemId"]]["bundleId"] == bundle_id))

    def award(self, uid, bundle_id):
        """Gives the user each achievement of the project whose rule is now met; returns the new ones."""
        u, new = self.users[uid], []
        for r in self.rewards.values():
            if r["bundleId"] != bundle_id or r["id"] in u["earned"]:
                continue
            rule = r["rule"]
            if rule == "claims":
                n = sum(1 for c in self.claims.values() if c["userId"] == uid and self.claim_bundle(c) == bundle_id)
            elif rule == "comments":
                n = sum(1 for c in self.comments.values() if c["userId"] == uid and self.comment_bundle(c) == bundle_id)
            else:
                n = self.points(uid, bundle_id)
            if n >= r["count"]:
                u["earned"][r["id"]] = now()
                new.append(r)
        return [{"id": r["id"], "name": r["name"], "imageLarge": r["image"], "descriptionAfter": r["descriptionAfter"]} for r in new]

    def notify(self, uid, ntype, target, content, bundle_id, from_uid=0):
        if uid == from_uid:
            return
        nid = self.new_id()
        self.notifications[nid] = {"id": nid, "userId": uid, "type": ntype, "targetId": target, "content": content,
                                   "bundleId": bundle_id, "fromUserId": from_uid, "createdAt": now(), "read": False}

    # -- rows
    def photo(self, u):
        return u.get("photo", "") if u else ""

    def user_row(self, u, viewer, bundle_id=0):
        team = self.teams.get(u.get("teamId", 0))
        vid = viewer["id"] if viewer else 0
        return {"id": u["id"], "name": u["name"], "photo": self.photo(u), "photoSmall": self.photo(u), "photoLarge": self.photo(u),
                "points": self.points(u["id"], bundle_id), "followed": u["id"] in (viewer["following"] if viewer else ()),
                "followedYou": vid in u["following"], "teamId": team["id"] if team else 0, "teamName": team["name"] if team else ""}

    def ch_row(self, ch, user):
        uid = user["id"] if user else 0
        g = self.game_of(ch)
        claims = [c for c in self.claims.values() if c["challengeId"] == ch["id"]]
        t, img = ch["type"], ch.get("image", "/media/ch%d.png" % ch["id"])
        return {
            "id": ch["id"], "title": ch["title"], "description": ch.get("description", ""), "challengeType": TYPE_NAMES[t],
            "challengeTypeId": t, "points": ch.get("points", 0), "imgLarge": img, "imgMed": img, "imgSmall": img, "imgType": "image", "footnote": ch.get("footnote", ""), "expiredAt": fmt(ch.get("expiredAt")),
            "updatedAt": fmt(ch["createdAt"]), "createdAt": fmt(ch["createdAt"]), "referral": ch.get("referral"),
            "privateClaim": ch.get("privateClaim", False), "repeat": ch.get("repeat", False) or t == 10,
            "unlockable": bool(ch.get("unlockAfter")), "locked": self.ch_locked(ch, uid), "adminToClaim": ch.get("adminToClaim", False),
            "locationOnly": ch.get("locationOnly", False), "photoOnly": ch.get("photoOnly", False),
            "confirmation": ch.get("confirmation", False), "noPhoto": ch.get("noPhoto", False), "expired": self.ch_expired(ch),
            "repeatEveryFormatted": ch.get("repeatEvery", ""), "ratings": len(ch["accepts"]), "claimNo": len(claims),
            "commentNo": sum(1 for c in self.comments.values() if c["type"] == "challenge" and c["targetId"] == ch["id"]),
            "likeNo": len(ch["likes"]), "videoLimit": ch.get("videoLimit", 10),
            # the app reads an unlockable challenge as locked until it is accepted; a claim or an unlock accepts it too
            "accepted": uid in ch["accepts"] or any(c["userId"] == uid for c in claims) or bool(ch.get("unlockAfter")) and not self.ch_locked(ch, uid),
            "bookmarked": uid in ch["bookmarks"], "claimed": any(c["userId"] == uid for c in claims), "ratedLike": uid in ch["likes"],
            "quizOptions": [{"id": o["id"], "title": o["title"], "image": o.get("image", "")} for o in ch.get("options", [])],
            "quizMultiSelect": ch.get("multiSelect", False),
            "fields": [{"id": f["id"], "title": f["title"], "type": f["type"], "required": f.get("required", False),
                        "options": f.get("options", [])} for f in ch.get("fields", [])],
            "medias": ch.get("medias", []), "gameId": g["id"], "gameTitle": g["title"], "bundleId": g["bundleId"]}

    def ch_profile(self, ch, user):
        uid = user["id"] if user else 0
        row = self.ch_row(ch, user)
        claims = sorted((c for c in self.claims.values() if c["challengeId"] == ch["id"]), key=lambda c: c["createdAt"])
        mine = [c for c in claims if c["userId"] == uid]
        picked = set(o for c in mine for o in c["options"])
        for o, src in zip(row["quizOptions"], ch.get("options", [])):
            o.update(answerNo=sum(1 for c in claims if o["id"] in c["options"]), answered=o["id"] in picked,
                     correct=src.get("correct", False))
        prev, nxt = self.neighbours(ch)
        visible = [c for c in claims if c["image"] and (not ch.get("privateClaim") or c["userId"] == uid)]
        row.update(completionMessage=ch.get("completionMessage", ""), latitude=ch.get("latitude", ""), longitude=ch.get("longitude", ""),
                   correctAnswer=bool(mine) and mine[-1].get("correct") is True,
                   nextChallenge=nxt, prevChallenge=prev,
                   claimPhotos=[{"claimId": c["id"], "photoLarge": c["image"], "photoMed": c["image"], "photoSmall": c["image"],
                                 "photoType": "image"} for c in visible[-3:][::-1]],
                   correctAnswerNo=sum(1 for c in claims if c.get("correct") is True),
                   wrongAnswerNo=sum(1 for c in claims if c.get("correct") is False),
                   correctAnswerTitle=self.correct_answer(ch))
        return row

    def claim_row(self, c, user):
        ch, u = self.challenges[c["challengeId"]], self.users[c["userId"]]
        g = self.game_of(ch)
        titles = {f["id"]: f["title"] for f in ch.get("fields", [])}
        return {"id": c["id"], "userId": u["id"], "userName": u["name"], "userPhoto": self.photo(u), "comment": c["comment"],
                "imageLarge": c["image"], "imageMed": c["image"], "imageSmall": c["image"], "videoUrl": c["video"],
                "likeNo": len(c["likes"]), "points": c["points"], "ratedLike": bool(user) and user["id"] in c["likes"],
                "deletable": bool(user) and user["id"] == u["id"], "createdAt": fmt(c["createdAt"]),
                "createdAtFormatted": ago_text(c["createdAt"]),
                "commentNo": sum(1 for x in self.comments.values() if x["type"] == "claim" and x["targetId"] == c["id"]),
                "challenge": {"id": ch["id"], "title": ch["title"], "challengeTypeId": ch["type"], "challengeType": TYPE_NAMES[ch["type"]]},
                "challengeId": ch["id"], "gameId": g["id"], "gameTitle": g["title"],
                "quizAnswer": ", ".join(o["title"] for o in ch.get("options", []) if o["id"] in c["options"]),
                "entries": [{"fieldId": e["field_id"], "title": titles.get(to_int(e["field_id"]), ""), "entry": e["field_entry"]}
                            for e in c["entries"]]}

    def comment_row(self, c, user):
        u = self.users[c["userId"]]
        return {"id": c["id"], "userId": u["id"], "userName": u["name"], "userPhoto": self.photo(u), "message": c["message"],
                "createdAt": fmt(c["createdAt"]), "createdAtFormatted": ago_text(c["createdAt"]),
                "replyNo": sum(1 for x in self.comments.values() if x["parentId"] == c["id"]),
                "deletable": bool(user) and user["id"] == u["id"]}

    def reward_row(self, r, uid):
        at = self.users[uid]["earned"].get(r["id"]) if uid in self.users else None
        return {"id": r["id"], "name": r["name"], "description": r["description"], "descriptionAfter": r["descriptionAfter"],
                "imageLarge": r["image"], "imageSmall": r["image"], "earned": at is not None, "earnedAt": fmt(at),
                "cost": 0, "stock": 0, "purchased": False, "redeemed": False, "type": "achievement"}

    def store_row(self, s, uid):
        bought = [p for p in self.purchases.values() if p["itemId"] == s["id"] and p["userId"] == uid]
        return {"id": s["id"], "name": s["name"], "description": s["description"], "descriptionAfter": "",
                "imageLarge": s["image"], "imageSmall": s["image"], "earned": False, "earnedAt": "", "cost": s["cost"],
                "stock": s["stock"], "purchased": bool(bought), "redeemed": any(p["redeemed"] for p in bought), "type": "store"}

    def purchase_row(self, p):
        row = self.store_row(self.store[p["itemId"]], p["userId"])
        row.update(id=p["id"], itemId=p["itemId"], purchased=True, redeemed=p["redeemed"], type="purchase",
                   purchasedAt=fmt(p["createdAt"]), redeemedAt=fmt(p["redeemedAt"]))
        return row

    def topic_row(self, g, user):
        uid = user["id"] if user else 0
        chs = self.game_challenges(g["id"])
        cids = set(c["id"] for c in chs)
        return {"id": g["id"], "title": g["title"], "description": g["description"], "expiredAt": fmt(g.get("expiredAt")),
                "createdAt": fmt(g["createdAt"]), "allowReset": g.get("allowReset", False), "banner": "/media/game%d.png" % g["id"],
                "icon": "/media/game%d_icon.png" % g["id"], "private": g.get("private", False), "unlockable": bool(g.get("unlockAfter")),
                "locked": self.game_locked(g, uid), "expired": False, "challengeNo": len(chs),
                "claimNo": sum(1 for c in self.claims.values() if c["challengeId"] in cids),
                "playerNo": sum(1 for u in self.users.values() if g["id"] in u["games"]), "joined": g["id"] in (user["games"] if user else ()),
                "challengeCompleted": sum(1 for c in chs if self.claimed(uid, c["id"])), "type": g.get("type", "standard"),
                "categoryId": g["categoryId"], "bundleId": g["bundleId"]}

    def project_row(self, b, user):
        return {"id": b["id"], "title": b["title"], "description": b["description"], "image": b["image"], "background": b["background"],
                "private": b["private"], "joined": bool(user) and b["id"] in user["bundles"], "featured": b["featured"],
                "playerNo": sum(1 for u in self.users.values() if b["id"] in u["bundles"]), "gameNo": len(self.bundle_games(b["id"])),
                "points": self.points(user["id"], b["id"]) if user else 0, "masterId": b["masterId"], "createdAt": fmt(b["createdAt"]),
                "contactEmail": b["contactEmail"], "teamEnabled": b["teamEnabled"], "searchEnabled": b["searchEnabled"],
                "challengeSearchEnabled": b["challengeSearchEnabled"], "guestLoginEnabled": b["guestLoginEnabled"],
                "shareLink": b["shareLink"], "projectReferral": b["projectReferral"], "watermark": b["watermark"]}

    def team_brief(self, tm):
        return {k: tm[k] for k in ("id", "image", "name", "description")} if tm else {"id": 0}

    def team_row(self, tm, user):
        members = [u for u in self.users.values() if u.get("teamId") == tm["id"]]
        return {"id": tm["id"], "name": tm["name"], "description": tm["description"], "image": tm["image"], "memberNo": len(members),
                "points": sum(self.points(u["id"], tm["bundleId"]) for u in members), "bundleId": tm["bundleId"],
                "joined": bool(user) and user.get("teamId") == tm["id"]}


# ---------------------------------------------------------------- request

class Req:
    def __init__(self, data, params, files, headers):
        self.d, self.params, self.files = data, params, files
        key = params.get("session_key") or ""
        auth = headers.get("Authorization") or ""
        if not key and auth.startswith("Bearer "):
            key = auth[7:].strip()
        self.key = key
        self.user = data.users.get(data.sessions.get(key, -1))

    def p(self, name, default=""):
        return self.params.get(name, default)

    def i(self, name):
        return to_int(self.params.get(name), 0)

    def keywords(self):
        return self.p("keywords").strip().lower()

    def need(self):
        if self.user is None:
            raise ApiError(401, "SESS-1 Invalid session, please log in again")
        return self.user

    def uid(self):
        return self.user["id"] if self.user else 0

    def page(self, rows, **extra):
        page, limit = self.i("page"), self.i("limit")
        if limit > 0:
            start = (max(page, 1) - 1) * limit
            more, rows = len(rows) > start + limit, rows[start:start + limit]
        else:
            more = False
        return dict(extra, list=rows, more=more)


def match(text, *fields):
    return not text or any(text in (f or "").lower() for f in fields)


# ---------------------------------------------------------------- actions

def session_reply(d, u, key, first=False):
    return {"session_key": key, "user_id": u["id"], "username": u["name"], "photo": d.photo(u), "first_login": first,
            "require_registration": u.get("requireRegistration", False), "login_intercept_url": u.get("interceptUrl", ""), "require_api_login": False, "type": "email",
            "email": u["email"]}


def start_session(d, u, **extra):
    key, first = secrets.token_hex(16), not u.get("loggedIn")
    d.sessions[key], u["loggedIn"] = u["id"], True
    return dict(session_reply(d, u, key, first), **extra)


def add_user(d, email, name, **extra):
    uid = d.new_id()
    d.users[uid] = dict(extra, id=uid, email=email or "user%d@test.local" % uid, password=secrets.token_hex(8), name=name,
                        photo="", bundles=set(), games=set(), createdAt=now(), following=set(), earned={})
    return d.users[uid]


def act_login(r):
    d = r.d
    email, password = r.p("email").strip().lower(), r.p("password")
    u = next((u for u in d.users.values() if u["email"].lower() == email), None)
    if not email or not password:
        raise ApiError(400, "LOGIN-1 Please enter your e-mail and password")
    if u is None or u["password"] != password:
        raise ApiError(401, "LOGIN-2 Wrong e-mail or password")
    return start_session(d, u)


def act_login_api(r):
    d, email = r.d, r.p("email").strip().lower()
    if not email:
        raise ApiError(400, "LOGIN-1 E-mail missing")
    u = next((u for u in d.users.values() if u["email"].lower() == email), None)
    return start_session(d, u or add_user(d, email, r.p("username") or email, facebookId=r.p("fb_id")))


def act_oauth(r):
    raise ApiError(501, "OAUTH-1 Sign-in through this provider is not available here")


def act_oauth_facebook(r):
    """Takes the token of the Facebook sign-in stand-in: its account logs in, made on first use."""
    d, token = r.d, r.p("request_token").strip()
    if not token:
        raise ApiError(401, "OAUTH-2 Facebook sign-in failed")
    u = next((u for u in d.users.values() if u.get("facebookId") == token), None)
    return start_session(d, u or add_user(d, "", "Facebook user", facebookId=token), type="facebook")


def act_validate(r):
    return session_reply(r.d, r.need(), r.key)


def act_logout(r):
    r.need()
    del r.d.sessions[r.key]
    return {}


def act_update_user(r):
    u = r.need()
    for k in ("name", "bio", "country", "photo"):
        if k in r.params:
            u[k] = r.p(k)
    return r.d.user_row(u, u)


def act_nothing(r):
    return {}


def act_rate(r):
    d, u = r.d, r.need()
    typ = r.p("type")
    if typ == "claim":
        c = d.get("claims", r.p("type_id"), "CLM", "Completion")
        if u["id"] in c["likes"]:
            raise ApiError(400, "VOTE-1 You already voted for this")
        c["likes"].add(u["id"])
        ch = d.challenges[c["challengeId"]]
        c["points"] += VOTE_POINTS
        d.add_points(c["userId"], VOTE_POINTS, ch, claimId=c["id"])
        d.notify(c["userId"], "claim", c["id"], "%s liked your completion" % u["name"], d.game_of(ch)["bundleId"], u["id"])
        likes, points = len(c["likes"]), c["points"]
    else:
        ch = d.get("challenges", r.p("type_id"), "CHAL", "Challenge")
        if u["id"] in ch["likes"]:
            raise ApiError(400, "VOTE-1 You already voted for this")
        ch["likes"].add(u["id"])
        likes, points = len(ch["likes"]), ch.get("points", 0)
    d.add_points(u["id"], VOTE_POINTS, ch)
    return {"likeNo": likes, "ratedLike": True, "points": points, "actionPoints": VOTE_POINTS,
            "items": d.award(u["id"], d.game_of(ch)["bundleId"])}


def act_accept(r):
    d, u = r.d, r.need()
    ch = d.get("challenges", r.p("type_id"), "CHAL", "Challenge")
    ch["accepts"].add(u["id"])
    return {"accepted": True, "ratings": len(ch["accepts"])}


def act_bookmark(r):
    d, u = r.d, r.need()
    ch = d.get("challenges", r.p("type_id"), "CHAL", "Challenge")
    on = r.p("flag", "true").lower() != "false"
    (ch["bookmarks"].add if on else ch["bookmarks"].discard)(u["id"])
    return {"bookmarked": on}


def act_join(r):
    d, u = r.d, r.need()
    tid = r.i("type_id")
    if tid in d.games:
        g = d.games[tid]
        b = d.bundle_of_game(g)
        d.check_bundle(b, u)
        if d.game_locked(g, u["id"]):
            raise ApiError(403, "LOCK-2 This topic is locked")
        u["games"].add(tid)
        u["bundles"].add(b["id"])
    elif tid in d.bundles:
        d.check_bundle(d.bundles[tid], u)
        u["bundles"].add(tid)
    else:
        raise ApiError(404, "JOIN-1 Nothing to join")
    return {"joined": True}


def act_unjoin_project(r):
    d, u = r.d, r.need()
    b = d.get("bundles", r.p("type_id"), "PROJ", "Project")
    if b["id"] not in u["bundles"]:
        raise ApiError(400, "JOIN-2 You are not a member of this project")
    u["bundles"].discard(b["id"])
    u["games"] -= set(g["id"] for g in d.bundle_games(b["id"]))
    team = d.teams.get(u.get("teamId", 0))
    if team and team["bundleId"] == b["id"]:
        u["teamId"] = 0
    return {"joined": False}


def act_join_team(r):
    d, u = r.d, r.need()
    tm = d.get("teams", r.p("type_id"), "TEAM", "Team")
    d.check_bundle(d.bundles[tm["bundleId"]], u)
    u["teamId"] = tm["id"]
    u["bundles"].add(tm["bundleId"])
    for m in d.users.values():
        if m.get("teamId") == tm["id"]:
            d.notify(m["id"], "team", tm["id"], "%s joined your team" % u["name"], tm["bundleId"], u["id"])
    return {"teamId": tm["id"]}


def act_unjoin_team(r):
    d, u = r.d, r.need()
    tm = d.get("teams", r.p("type_id"), "TEAM", "Team")
    if u.get("teamId") != tm["id"]:
        raise ApiError(400, "TEAM-2 You are not in this team")
    u["teamId"] = 0
    return {"teamId": 0}


def act_reset_topic(r):
    d, u = r.d, r.need()
    g = d.get("games", r.p("type_id"), "TOPIC", "Topic")
    if not g.get("allowReset"):
        raise ApiError(403, "TOPIC-2 This topic cannot be reset")
    cids = set(c["id"] for c in d.game_challenges(g["id"]))
    gone = [c["id"] for c in d.claims.values() if c["userId"] == u["id"] and c["challengeId"] in cids]
    for cid in gone:
        delete_claim(d, cid)
    return {"gameId": g["id"]}


def act_follow(r):
    d, u = r.d, r.need()
    other = d.get("users", r.p("type_id"), "USER", "User")
    if other["id"] == u["id"]:
        raise ApiError(400, "FOLLOW-1 You cannot follow yourself")
    on = other["id"] not in u["following"]
    (u["following"].add if on else u["following"].discard)(other["id"])
    if on:
        d.notify(other["id"], "user", u["id"], "%s is now following you" % u["name"], r.i("project_id"), u["id"])
    return {"followed": on, "followerNo": sum(1 for x in d.users.values() if other["id"] in x["following"])}


def add_comment(r, typ, target, parent=0):
    d, u = r.d, r.need()
    text = r.p("content").strip()
    if not text:
        raise ApiError(400, "CMT-1 The comment is empty")
    cid = d.new_id()
    c = d.comments[cid] = {"id": cid, "type": typ, "targetId": target, "parentId": parent, "userId": u["id"], "message": text,
                           "createdAt": now()}
    bid = d.comment_bundle(c)
    if parent:
        d.notify(d.comments[parent]["userId"], THREAD_NOTE[typ], parent, "%s replied to your comment" % u["name"], bid, u["id"])
    elif typ == "claim":
        d.notify(d.claims[target]["userId"], "claim", target, "%s left a comment on your completion" % u["name"], bid, u["id"])
    d.ledger.append({"userId": u["id"], "points": COMMENT_POINTS, "bundleId": bid, "gameId": 0, "at": now()})
    return {"id": cid, "actionPoints": COMMENT_POINTS, "items": d.award(u["id"], bid)}


def act_comment(r):
    d = r.d
    typ = COMMENT_TYPES.get(r.p("type"))
    table = {"claim": "claims", "challenge": "challenges", "game": "games"}.get(typ)
    if table is None:
        raise ApiError(400, "CMT-3 Unknown comment type")
    return add_comment(r, typ, d.get(table, r.p("type_id"), "CMT", "Item")["id"])


def act_comment_thread(r):
    parent = r.d.get("comments", r.p("type_id"), "CMT", "Comment")
    return add_comment(r, parent["type"], parent["targetId"], parent["id"])


def act_delete_comment(r):
    d, u = r.d, r.need()
    c = d.get("comments", r.p("type_id"), "CMT", "Comment")
    if c["userId"] != u["id"]:
        raise ApiError(403, "CMT-2 You can only delete your own comments")
    for x in [x for x in d.comments.values() if x["parentId"] == c["id"]] + [c]:
        del d.comments[x["id"]]
    return {}


def delete_claim(d, cid):
    d.claims.pop(cid)
    d.ledger = [e for e in d.ledger if e.get("claimId") != cid]
    for x in [x for x in d.comments.values() if x["type"] == "claim" and x["targetId"] == cid]:
        d.comments.pop(x["id"], None)


def act_delete_claim(r):
    d, u = r.d, r.need()
    c = d.get("claims", r.p("type_id"), "CLM", "Completion")
    if c["userId"] != u["id"]:
        raise ApiError(403, "CLM-4 You can only delete your own completions")
    delete_claim(d, c["id"])
    return {}


def act_purchase(r):
    d, u = r.d, r.need()
    s = d.get("store", r.p("type_id"), "PUR", "Store item")
    d.check_bundle(d.bundles[s["bundleId"]], u)
    left = d.points(u["id"], s["bundleId"]) - d.spent(u["id"], s["bundleId"])
    if s["stock"] <= 0:
        raise ApiError(400, "PUR-2 This item is sold out")
    if left < s["cost"]:
        raise ApiError(400, "PUR-1 Not enough points: you have %d, this costs %d" % (left, s["cost"]))
    s["stock"] -= 1
    pid = d.new_id()
    d.purchases[pid] = {"id": pid, "userId": u["id"], "itemId": s["id"], "redeemed": False, "createdAt": now(), "redeemedAt": None}
    return {"purchaseId": pid, "pointsRemaining": left - s["cost"]}


def act_redeem(r):
    d, u = r.d, r.need()
    tid = r.i("type_id")
    p = d.purchases.get(tid) or next((p for p in d.purchases.values() if p["itemId"] == tid and p["userId"] == u["id"]
                                      and not p["redeemed"]), None)
    if p is None or p["userId"] != u["id"]:
        raise ApiError(404, "RED-2 You have not bought this item")
    if p["redeemed"]:
        raise ApiError(400, "RED-1 This item was already redeemed")
    p.update(redeemed=True, redeemedAt=now())
    return {"redeemed": True, "purchaseId": p["id"]}


def act_claim(r):
    d, u = r.d, r.need()
    raw = r.p("challenge_id").strip()
    ch = d.challenges.get(to_int(raw, -1)) or next((c for c in d.challenges.values() if c.get("qrCode") == raw), None)
    if ch is None:
        raise ApiError(404, "CLM-1 Challenge not found")
    g = d.game_of(ch)
    d.check_bundle(d.bundle_of_game(g), u)
    t, uid, comment = ch["type"], u["id"], r.p("comment")
    if d.ch_locked(ch, uid) or d.game_locked(g, uid):
        raise ApiError(403, "LOCK-1 This challenge is locked")
    if d.ch_expired(ch):
        raise ApiError(400, "EXP-1 This challenge has expired")
    if t in NOT_CLAIMABLE or ch.get("adminToClaim"):
        raise ApiError(400, "CLM-3 This challenge cannot be completed in the app")
    mine = [c for c in d.claims.values() if c["userId"] == uid and c["challengeId"] == ch["id"]]
    if mine and not ch.get("repeat") and (t != 10 or any(c.get("correct") for c in mine)):
        raise ApiError(400, "CLM-2 You have already completed this challenge")
    options, correct, points = [], None, ch.get("points", 0)
    if t in OPTION_TYPES:
        options = [to_int(r.p("quiz_option_id"))] if r.p("quiz_option_id") else []
        try:
            options += [to_int(o["id"]) for o in json.loads(r.p("quiz_option_id_list") or "[]")]
        except (ValueError, TypeError, KeyError):
            raise ApiError(400, "OPT-2 Bad option list")
        known = {o["id"]: o for o in ch.get("options", [])}
        if not options or any(o not in known for o in options):
            raise ApiError(400, "OPT-1 Please choose an option")
        if t in QUIZ_TYPES:
            correct = set(options) == set(o for o in known if known[o].get("correct"))
            points = points if correct else 0
    elif t in (8, 9) and comment.strip().lower() != ch["answer"].lower():
        raise ApiError(400, "%s-1 That is not the right %s" % (("CODE", "code") if t == 8 else ("KEY", "key")))
    elif t == 7 and raw != ch["qrCode"] and ch["qrCode"] not in comment:
        raise ApiError(400, "QR-1 This QR code does not belong to the challenge")
    entries = []
    if t == 13:
        try:
            entries = json.loads(r.p("entries") or "[]")
            given = {to_int(e["field_id"]): str(e["field_entry"]).strip() for e in entries}
        except (ValueError, TypeError, KeyError):
            raise ApiError(400, "FIELD-2 Bad entries")
        missing = [f["title"] for f in ch["fields"] if f.get("required") and not given.get(f["id"])]
        if missing:
            raise ApiError(400, "FIELD-1 Please fill in: " + ", ".join(missing))
    f = r.files.get("file")
    if (ch.get("photoOnly") or t == 5) and not f:
        raise ApiError(400, "FILE-1 Please attach a %s" % ("video" if t == 5 else "photo"))
    cid = d.new_id()
    image = video = ""
    if f:
        name = "%d_%s" % (cid, re.sub(r"[^A-Za-z0-9._-]", "", r.p("file_name") or f[0]) or "upload")
        d.uploads[name] = (f[1], f[2])
        # a video gets a still picture, which the completion shows and which opens the video
        video, image = ("/uploads/" + name, "/media/claim%d.png" % cid) if t == 5 or f[1].startswith("video") else ("", "/uploads/" + name)
    was_locked = [c["id"] for c in d.challenges.values() if c.get("unlockAfter") and d.ch_locked(c, uid)]
    games_locked = [x["id"] for x in d.games.values() if d.game_locked(x, uid)]
    d.claims[cid] = {"id": cid, "userId": uid, "challengeId": ch["id"], "comment": comment, "image": image, "video": video,
                     "createdAt": now(), "likes": set(), "options": options, "entries": entries, "correct": correct, "points": points}
    d.add_points(uid, points, ch, claimId=cid)
    u["games"].add(g["id"])
    u["bundles"].add(g["bundleId"])
    unlocked = [{"id": x} for x in was_locked if not d.ch_locked(d.challenges[x], uid)]
    reply = {"claimId": cid, "imageLarge": image, "challengeId": ch["id"], "challengeType": t, "nextChallengeId": d.neighbours(ch)[1],
             "completionMessage": ch.get("completionMessage", ""), "points": points,
             "quizAnswer": d.correct_answer(ch),
             "quizResult": bool(correct), "unlockedGame": any(not d.game_locked(d.games[x], uid) for x in games_locked),
             "unlockedChallenge": bool(unlocked), "unlockedChallenges": unlocked, "expired": False,
             "challengeReferral": ch.get("referral"), "actionPoints": points, "items": d.award(uid, g["bundleId"]),
             "personality": (personality(d, uid, g) or None) if t == 14 else None}
    return reply


def personality(d, uid, g):
    """The personality most often picked by the user in the topic's personality questions."""
    votes = {}
    for c in d.claims.values():
        ch = d.challenges[c["challengeId"]]
        if c["userId"] == uid and ch["gameId"] == g["id"]:
            for o in ch.get("options", []):
                if o["id"] in c["options"] and o.get("personality"):
                    votes[o["personality"]] = votes.get(o["personality"], 0) + 1
    best = max(votes, key=votes.get) if votes else None
    p = next((p for p in g.get("personalities", []) if p["key"] == best), None)
    return {"name": p["name"], "image": p["image"], "description": p["description"]} if p else {}


ACTIONS = {"login": act_login, "login_api": act_login_api, "login_facebook_api": act_oauth_facebook, "login_google_api": act_oauth,
           "validate_session": act_validate, "logout": act_logout, "update_user": act_update_user, "exit_app": act_nothing,
           "savesettings": act_nothing, "rate": act_rate, "accept": act_accept, "bookmark": act_bookmark, "join": act_join,
           "unjoin_project": act_unjoin_project, "join_team": act_join_team, "unjoin_team": act_unjoin_team,
           "reset_topic": act_reset_topic, "follow": act_follow, "comment": act_comment, "comment_thread": act_comment_thread,
           "delete_comment": act_delete_comment, "delete_comment_thread": act_delete_comment, "claim": act_claim,
           "delete_claim": act_delete_claim, "purchase_item": act_purchase, "redeem_item": act_redeem}


# ---------------------------------------------------------------- data endpoints
# Each takes (req, scope object name or None, scope id or None, item id or None).

def scope_bundles(r, scope, sid):
    """The projects a scope covers that the caller may see."""
    d = r.d
    if scope in ("bundles", "games"):
        b = d.bundle_of_game(d.get("games", sid, "TOPIC", "Topic")) if scope == "games" else d.get("bundles", sid, "PROJ", "Project")
        d.check_bundle(b, r.user)
        return [b]
    master = to_int(sid) if scope == "masters" else r.i("master_id")
    return [b for b in d.bundles.values() if (not master or b["masterId"] == master) and d.can_see(b, r.user)]


def user_map(r, bundles):
    u = r.user
    if not u:
        return {}
    pts = sum(r.d.points(u["id"], b["id"]) for b in bundles)
    return {"id": u["id"], "points": pts, "name": u["name"], "photo": r.d.photo(u)}


def get_projects(r, scope, sid, item):
    d, kw = r.d, r.keywords()
    if item:
        scope, sid = "masters", item
    bundles = scope_bundles(r, scope, sid)
    rows = [b for b in bundles if match(kw, b["title"], b["description"])]
    typ = r.p("type")
    if typ == "featured":
        rows = [b for b in rows if b["featured"]]
    rows.sort(key=lambda b: b["createdAt"], reverse=typ != "featured")
    return r.page([d.project_row(b, r.user) for b in rows], user=user_map(r, bundles))


def get_bundles(r, scope, sid, item):
    if item:
        b = r.d.get("bundles", item, "PROJ", "Project")
        r.d.check_bundle(b, r.user)
        return dict(r.d.project_row(b, r.user), user=user_map(r, [b]))
    return get_projects(r, scope, sid, None)


def get_validator(r, scope, sid, item):
    b = next((b for b in r.d.bundles.values() if b["code"].lower() == str(sid or item).lower()), None)
    if b is None:
        raise ApiError(404, "VAL-1 This project code is not valid")
    return r.d.project_row(b, r.user)


def category_rows(d, bid, selected):
    return [{"id": c["id"], "name": c["name"], "description": c["description"], "image": c["image"], "selected": c["id"] == selected}
            for c in d.categories.values() if c["bundleId"] == bid]


def get_categories(r, scope, sid, item):
    bundles = scope_bundles(r, scope, sid)
    rows = [row for b in bundles for row in category_rows(r.d, b["id"], r.i("category_id"))]
    return r.page(rows)


def get_games(r, scope, sid, item):
    d, u, cat = r.d, r.user, r.i("category_id")
    if item:
        g = d.get("games", item, "TOPIC", "Topic")
        d.check_bundle(d.bundle_of_game(g), u)
        return d.topic_row(g, u)
    if scope == "users":
        who = d.get("users", sid, "USER", "User")
        games = [d.games[x] for x in sorted(who["games"]) if d.can_see(d.bundle_of_game(d.games[x]), u)]
        bundles = sorted(set(g["bundleId"] for g in games))
        bundles = [d.bundles[b] for b in bundles]
    else:
        bundles = scope_bundles(r, scope, sid)
        games = [g for b in bundles for g in d.bundle_games(b["id"])]
    games = [g for g in games if not cat or g["categoryId"] == cat]
    reply = r.page([d.topic_row(g, u) for g in games], watermark=False)
    if len(bundles) == 1:
        b = bundles[0]
        team = d.teams.get(u.get("teamId", 0)) if u else None
        team = team if team and team["bundleId"] == b["id"] else None
        c = d.categories.get(cat)
        reply.update(bundle=d.project_row(b, u), categories=category_rows(d, b["id"], cat),
                     category={"id": c["id"], "name": c["name"], "description": c["description"], "image": c["image"]} if c else None,
                     team=d.team_brief(team), buttons=b["buttons"], showcase=b["showcase"], watermark=b["watermark"])
    return reply


def challenge_scope(r, scope, sid):
    d = r.d
    if scope == "games":
        g = d.get("games", sid, "TOPIC", "Topic")
        d.check_bundle(d.bundle_of_game(g), r.user)
        return d.game_challenges(g["id"])
    bids = set(b["id"] for b in scope_bundles(r, scope, sid))
    return [c for c in sorted(d.challenges.values(), key=lambda c: c["id"]) if d.game_of(c)["bundleId"] in bids]


def get_challenges(r, scope, sid, item):
    d, u = r.d, r.user
    if item:
        ch = d.get("challenges", item, "CHAL", "Challenge")
        d.check_bundle(d.bundle_of_game(d.game_of(ch)), u)
        if d.ch_locked(ch, r.uid()):
            raise ApiError(403, "LOCK-1 This challenge is locked")
        return d.ch_profile(ch, u)
    kw, cat = r.keywords(), r.i("category_id")
    chs = [c for c in challenge_scope(r, scope, sid) if match(kw, c["title"], c.get("description"))
           and (not cat or d.game_of(c)["categoryId"] == cat)]
    reply = r.page([d.ch_row(c, u) for c in chs])
    if scope == "games":
        g = d.games[to_int(sid)]
        uid = r.uid()
        done = sum(1 for c in d.game_challenges(g["id"]) if d.claimed(uid, c["id"]))
        later = [x["id"] for x in d.bundle_games(g["bundleId"]) if x["id"] > g["id"]]
        reply.update(rewards=[{k: row[k] for k in ("earned", "id", "imageLarge", "imageSmall", "name")} for row in
                              (d.reward_row(x, uid) for x in d.rewards.values() if x["bundleId"] == g["bundleId"])],
                     game={"title": g["title"], "type": g.get("type", "standard"), "challengeNo": len(d.game_challenges(g["id"])),
                           "userCompletionNo": done, "allowReset": g.get("allowReset", False),
                           "tag": personality(d, uid, g) or None},
                     nextTopicId=later[0] if later else 0, categories=category_rows(d, g["bundleId"], cat))
    return reply


def get_bonus(r, scope, sid, item):
    d = r.d
    b = d.get("bundles", sid, "PROJ", "Project")
    ch = d.challenges.get(b.get("bonusChallengeId", 0))
    if ch is None or d.claimed(r.uid(), ch["id"]):
        raise ApiError(500, "BON-1 There is no bonus challenge right now")
    return d.ch_profile(ch, r.user)


def user_challenges(r, sid, attr):
    d = r.d
    r.need()
    who = d.get("users", sid, "USER", "User")
    bid, mid = r.i("bundle_id"), r.i("master_id")
    rows = [c for c in sorted(d.challenges.values(), key=lambda c: c["id"]) if who["id"] in c[attr]
            and (not bid or d.game_of(c)["bundleId"] == bid)
            and (not mid or d.bundle_of_game(d.game_of(c))["masterId"] == mid)]
    return r.page([d.ch_row(c, who) for c in rows])


def get_claims(r, scope, sid, item):
    d, u = r.d, r.user
    if item:
        c = d.get("claims", item, "CLM", "Completion")
        d.check_bundle(d.bundles[d.claim_bundle(c)], u)
        return d.claim_row(c, u)
    claims = list(d.claims.values())
    if scope == "challenges":
        claims = [c for c in claims if c["challengeId"] == to_int(sid)]
    elif scope == "games":
        claims = [c for c in claims if d.challenges[c["challengeId"]]["gameId"] == to_int(sid)]
    elif scope == "users":
        claims = [c for c in claims if c["userId"] == to_int(sid)]
    elif scope == "bundles" and sid == "0" and r.i("user_id"):  # a user's completions outside a project: in all projects
        scope = None
    if scope in ("bundles", "masters", None):
        bids = set(b["id"] for b in scope_bundles(r, scope, sid))
    else:
        bids = set(b["id"] for b in d.bundles.values() if d.can_see(b, u))
    uid, who = r.uid(), r.i("user_id")
    claims = [c for c in claims if d.claim_bundle(c) in bids and (not who or c["userId"] == who)
              and (not d.challenges[c["challengeId"]].get("privateClaim") or c["userId"] == uid)
              and (r.p("filter") != "image" or c["image"])]
    claims.sort(key=lambda c: (c["createdAt"], c["id"]), reverse=True)
    return r.page([d.claim_row(c, u) for c in claims])


def get_comments(r, scope, sid, item):
    d = r.d
    typ = COMMENT_TYPES.get((scope or "")[:-1]) if scope else None
    if typ is None:
        raise ApiError(400, "CMT-3 Comments need a completion, challenge or topic")
    rows = [c for c in d.comments.values() if c["type"] == typ and c["targetId"] == to_int(sid) and not c["parentId"]]
    rows.sort(key=lambda c: (c["createdAt"], c["id"]), reverse=True)
    return r.page([d.comment_row(c, r.user) for c in rows])


def get_threads(r, scope, sid, item):
    d = r.d
    parent = d.get("comments", sid or item, "CMT", "Comment")
    rows = sorted((c for c in d.comments.values() if c["parentId"] == parent["id"]), key=lambda c: (c["createdAt"], c["id"]))
    return r.page([d.comment_row(c, r.user) for c in rows], comment=d.comment_row(parent, r.user))


def get_rewards(r, scope, sid, item):
    d = r.d
    if item:
        iid, uid = to_int(item), r.uid()
        if iid in d.rewards:
            return d.reward_row(d.rewards[iid], uid)
        if iid in d.store:
            return d.store_row(d.store[iid], uid)
        return d.purchase_row(d.get("purchases", iid, "REW", "Reward"))
    uid = r.i("user_id") or r.uid()
    bids = set(b["id"] for b in scope_bundles(r, scope, sid)) if scope != "users" else set(d.users.get(to_int(sid), {}).get("bundles", ()))
    return r.page([d.reward_row(x, uid) for x in d.rewards.values() if x["bundleId"] in bids])


def get_store(r, scope, sid, item):
    d, kw = r.d, r.keywords()
    bids = set(b["id"] for b in scope_bundles(r, scope, sid))
    return r.page([d.store_row(s, r.uid()) for s in d.store.values() if s["bundleId"] in bids and match(kw, s["name"], s["description"])])


def get_purchases(r, scope, sid, item):
    d, u = r.d, r.need()
    uid = to_int(sid) if scope == "users" else u["id"]
    bid = r.i("bundle_id") or (to_int(sid) if scope == "bundles" else 0)
    rows = [p for p in d.purchases.values() if p["userId"] == uid and (not bid or d.store[p["itemId"]]["bundleId"] == bid)]
    return r.page([d.purchase_row(p) for p in sorted(rows, key=lambda p: p["createdAt"], reverse=True)])


def get_score(r, scope, sid, item):
    d = r.d
    kind, bid, gid, since = r.p("type"), 0, 0, None
    if kind in RANGES:
        since = now() - datetime.timedelta(days=RANGES[kind])
    if scope == "games":
        gid = d.get("games", sid, "TOPIC", "Topic")["id"]
        bid = d.games[gid]["bundleId"]
    elif scope == "bundles":
        bid = d.get("bundles", sid, "PROJ", "Project")["id"]
    elif scope == "teams":
        bid = d.get("teams", sid, "TEAM", "Team")["bundleId"]
    if bid:
        d.check_bundle(d.bundles[bid], r.user)
    team = to_int(sid) if scope == "teams" else r.i("team_id")
    users = [u for u in d.users.values() if (not bid or bid in u["bundles"] or d.points(u["id"], bid))
             and (not team or u.get("teamId") == team)]
    pts = {u["id"]: d.points(u["id"], bid, gid, since) for u in users}
    viewer = r.i("user_id") or r.uid()
    if is_true(r.p("team")) or is_true(r.p("group")):
        teams = [t for t in d.teams.values() if not bid or t["bundleId"] == bid]
        rows = [{"teamId": t["id"], "name": t["name"], "photo": t["image"],
                 "points": sum(p for uid, p in pts.items() if d.users[uid].get("teamId") == t["id"])} for t in teams]
        mine = d.users.get(viewer, {}).get("teamId", 0)
        key = "teamId"
    else:
        rows = [{"userId": u["id"], "teamId": u.get("teamId", 0), "name": u["name"], "photo": d.photo(u), "points": pts[u["id"]]}
                for u in users]
        mine, key = viewer, "userId"
    rows.sort(key=lambda x: (-x["points"], x["name"]))
    for n, row in enumerate(rows, 1):
        row["rank"] = n
    paged = r.page(rows)
    if r.i("page") > 1:
        return paged
    topics = [{"id": g["id"], "title": g["title"]} for g in d.bundle_games(bid)] if bid else []
    return {"mainBoard": paged["list"], "userBoard": [x for x in rows if x[key] == mine], "topics": topics,
            "more": paged["more"]}


def get_users(r, scope, sid, item):
    d, u = r.d, r.user
    if item:
        who = d.get("users", item, "USER", "User")
        bid = r.i("bundle_id")
        team = d.teams.get(who.get("teamId", 0))
        games = [g for g in who["games"] if not bid or d.games[g]["bundleId"] == bid]
        public = u is not None and u["id"] == who["id"]
        row = d.user_row(who, u, bid)
        row.update(bio=who.get("bio", ""), country=who.get("country", ""),
                   claimNo=str(sum(1 for c in d.claims.values() if c["userId"] == who["id"] and (not bid or d.claim_bundle(c) == bid))),
                   createNo="0", followerNo=str(sum(1 for x in d.users.values() if who["id"] in x["following"])),
                   followingNo=str(len(who["following"])),
                   friendNo=str(sum(1 for x in who["following"] if who["id"] in d.users[x]["following"])), gameNo=len(games),
                   team=d.team_brief(team), joinedAt=fmt(who["createdAt"]), facebookId=who.get("facebookId", ""),
                   twitterId=who.get("twitterId", ""), joinedGame=len(games) > 0,
                   metas=[m for m in who.get("metas", []) if public or not m["private"]], examResult=who.get("examResult"),
                   items=[d.reward_row(x, who["id"]) for x in d.rewards.values() if x["id"] in who["earned"]
                          and (not bid or x["bundleId"] == bid)])
        if row["examResult"] is None:
            del row["examResult"]
        return row
    kw = r.keywords()
    if scope == "teams":
        users = [x for x in d.users.values() if x.get("teamId") == d.get("teams", sid, "TEAM", "Team")["id"]]
        bid = d.teams[to_int(sid)]["bundleId"]
    elif scope == "games":
        users = [x for x in d.users.values() if to_int(sid) in x["games"]]
        bid = d.get("games", sid, "TOPIC", "Topic")["bundleId"]
    else:
        bids = set(b["id"] for b in scope_bundles(r, scope, sid))
        users = [x for x in d.users.values() if x["bundles"] & bids]
        bid = to_int(sid) if scope == "bundles" else 0
    users = [x for x in users if match(kw, x["name"])]
    team = d.team_row(d.teams[to_int(sid)], u) if scope == "teams" else None
    return r.page([d.user_row(x, u, bid) for x in sorted(users, key=lambda x: x["name"])], **({"team": team} if team else {}))


def get_teams(r, scope, sid, item):
    d, kw = r.d, r.keywords()
    if item:
        tm = d.get("teams", item, "TEAM", "Team")
        members = [d.user_row(x, r.user, tm["bundleId"]) for x in d.users.values() if x.get("teamId") == tm["id"]]
        row = d.team_row(tm, r.user)
        return dict(row, team=dict(row), members=members)
    bids = set(b["id"] for b in scope_bundles(r, scope, sid))
    return r.page([d.team_row(t, r.user) for t in d.teams.values() if t["bundleId"] in bids and match(kw, t["name"], t["description"])])


def get_widget(r, scope, sid, item):
    d, me = r.d, r.need()
    who = d.users.get(to_int(sid)) or me
    bid, mid = r.i("bundle_id"), r.i("master_id")
    pts = d.points(who["id"], bid, master_id=mid)
    return {"points": pts, "name": who["name"], "photo": d.photo(who), "pointsRemaining": pts - d.spent(who["id"], bid)}


def relation_rows(r, sid, pick):
    d = r.d
    who = d.get("users", sid, "USER", "User")
    kw, bid = r.keywords(), r.i("bundle_id")
    users = [x for x in d.users.values() if pick(who, x) and match(kw, x["name"])]
    return r.page([d.user_row(x, r.user, bid) for x in sorted(users, key=lambda x: x["name"])])


def my_notifications(r):
    u, bid = r.need(), r.i("bundle_id")
    return [n for n in r.d.notifications.values() if n["userId"] == u["id"] and (not bid or n["bundleId"] == bid)]


def get_unread(r, scope, sid, item):
    u, bid = r.need(), r.i("bundle_id")
    notes = sum(1 for n in my_notifications(r) if not n["read"])
    inbox = sum(1 for m in r.d.inbox if m["userId"] == u["id"] and not m["read"] and (not bid or m["bundleId"] == bid))
    n = inbox if scope == "inbox" else notes
    return {"unread": n, "unreadCount": n}


def get_notifications(r, scope, sid, item):
    d = r.d
    rows = sorted(my_notifications(r), key=lambda n: (n["createdAt"], n["id"]), reverse=True)
    reply = r.page([{"notificationId": n["id"], "id": n["targetId"], "type": n["type"], "content": n["content"],
                     "bundleId": n["bundleId"], "userId": n["fromUserId"], "read": n["read"],
                     "userName": d.users[n["fromUserId"]]["name"] if n["fromUserId"] in d.users else "",
                     "userPhoto": d.photo(d.users.get(n["fromUserId"])), "createdAt": fmt(n["createdAt"]),
                     "createdAtFormatted": ago_text(n["createdAt"])} for n in rows])
    for row in reply["list"]:
        d.notifications[row["notificationId"]]["read"] = True
    return reply


def get_alerts(r, scope, sid, item):
    d, u = r.d, r.need()
    bid = to_int(sid)
    for a in d.alerts.values():
        if (a["bundleId"] == bid or not a["bundleId"]) and u["id"] not in a.setdefault("seenBy", set()):
            a["seenBy"].add(u["id"])
            return {k: v for k, v in a.items() if k != "seenBy"}
    raise ApiError(404, "ALR-1 No new alert")


def get_latest(r, scope, sid, item):
    d = r.d
    rows = []
    for b in scope_bundles(r, scope, sid):
        for c in d.categories.values():
            chs = [x for x in d.challenges.values() if d.game_of(x)["categoryId"] == c["id"] and d.game_of(x)["bundleId"] == b["id"]]
            if chs:
                latest = max(chs, key=lambda x: (x["createdAt"], x["id"]))
                rows.append({"id": c["id"], "name": c["name"], "image": c["image"], "challenge": d.ch_row(latest, r.user)})
    return r.page(rows)


OBJECTS = {"masters": get_projects, "bundles": get_bundles, "validator": get_validator, "categories": get_categories,
           "games": get_games, "challenges": get_challenges, "bonus_challenge": get_bonus,
           "accepts": lambda r, s, sid, i: user_challenges(r, sid, "accepts"),
           "bookmarks": lambda r, s, sid, i: user_challenges(r, sid, "bookmarks"), "claims": get_claims, "comments": get_comments, "comment_threads": get_threads,
           "rewards": get_rewards, "store": get_store, "purchases": get_purchases, "score": get_score, "users": get_users,
           "teams": get_teams, "widget": get_widget,
           "followers": lambda r, s, sid, i: relation_rows(r, sid, lambda who, x: who["id"] in x["following"]),
           "following": lambda r, s, sid, i: relation_rows(r, sid, lambda who, x: x["id"] in who["following"]),
           "friends": lambda r, s, sid, i: relation_rows(r, sid, lambda who, x: x["id"] in who["following"] and who["id"] in x["following"]), "unread": get_unread, "notifications": get_notifications, "alerts": get_alerts,
           "categories_challenge_latest": get_latest}
SCOPES = ("masters", "bundles", "games", "challenges", "claims", "users", "teams", "comments", "inbox", "notifications")


# ---------------------------------------------------------------- web pages
# Pages the app opens in its web view. A form posts back to its page's own address with the session key (the web
# view sends the Authorization header with the first load only); the page does the work and sends the browser on to
# an address whose query tells the app that the flow is done.

def web_form(r, title, *fields):
    inputs = "".join('<p>%s <input name="%s" type="%s"></p>' % (label, name, "password" if name == "password" else "text")
                     for name, label in fields)
    return ('<html><body><h1>%s</h1><form method="post"><input type="hidden" name="session_key" value="%s">%s'
            '<button>OK</button></form></body></html>' % (title, r.key, inputs))


def page_register(r, post):
    u = r.need()
    if not post:
        return web_form(r, "Complete registration", ("username", "User name"))
    u["name"], u["requireRegistration"] = r.p("username").strip() or u["name"], False
    return "/register/done?completed=true"


def page_intercept(r, post):
    u = r.need()
    if not post:
        return web_form(r, "Please accept the new terms to go on")
    u["interceptUrl"] = ""
    return r.p("callback_url") + "?completed=true"


def page_team_new(r, post):
    d, u = r.d, r.need()
    b = d.get("bundles", r.p("bundle_id"), "PROJ", "Project")
    if not post:
        return web_form(r, "New team in " + b["title"], ("name", "Name"), ("description", "Description"))
    tid = d.new_id()
    d.teams[tid] = {"id": tid, "bundleId": b["id"], "name": r.p("name").strip() or "Team %d" % tid,
                    "description": r.p("description"), "image": "/media/team%d.png" % tid}
    return "/teams/%d?created=true" % tid


def page_saml(r, post):
    """A plain stand-in for the SAML sign-in service (not rebuilt here): a seed user signs in with e-mail and
    password, and the page sends the browser on with success=true and the fields of a login reply."""
    if not post:
        return web_form(r, "Single sign-on (stand-in)", ("email", "E-mail"), ("password", "Password"))
    return "/saml/done?" + urlencode(dict(act_login(r), success="true"))


PAGES = {"/register": page_register, "/intercept": page_intercept, "/teams/new": page_team_new, "/saml": page_saml}


# ---------------------------------------------------------------- HTTP

def parse_multipart(body, ctype):
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    params, files = {}, {}
    if not m:
        return params, files
    for part in body.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        part = part[2:] if part.startswith(b"\r\n") else part.lstrip(b"\n")
        part = part[:-2] if part.endswith(b"\r\n") else part
        head, sep, data = part.partition(b"\r\n\r\n")
        if not sep:
            head, sep, data = part.partition(b"\n\n")
        head = head.decode("utf-8", "replace")
        name = re.search(r'name="([^"]*)"', head)
        if not name:
            continue
        filename = re.search(r'filename="([^"]*)"', head)
        if filename:
            ct = re.search(r"Content-Type:\s*([^\r\n]+)", head, re.I)
            files[name.group(1)] = (filename.group(1), ct.group(1).strip() if ct else "application/octet-stream", data)
        else:
            params[name.group(1)] = data.decode("utf-8", "replace")
    return params, files


def png(name):
    """A small solid placeholder image whose colour comes from the name."""
    h = zlib.crc32(name.encode())
    rgb = bytes(((h >> 16) & 0xFF | 0x40, (h >> 8) & 0xFF | 0x40, h & 0xFF | 0x40))
    size = 64
    raw = b"".join(b"\x00" + rgb * size for _ in range(size))

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def absolute(v, base):
    """Makes the stand-in's own media paths full URLs, as image loaders need."""
    if isinstance(v, dict):
        return {k: absolute(x, base) for k, x in v.items()}
    if isinstance(v, list):
        return [absolute(x, base) for x in v]
    return base + v if isinstance(v, str) and v.startswith(("/media/", "/uploads/")) else v


class Handler(BaseHTTPRequestHandler):
    data = None
    lock = threading.Lock()
    verbose = False
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt_, *args):
        if self.verbose:
            sys.stderr.write("%s\n" % (fmt_ % args))

    def send(self, body, ctype="application/json; charset=utf-8"):
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.handle_any(False)

    def do_POST(self):
        self.handle_any(True)

    def read_body(self):
        if "chunked" not in (self.headers.get("Transfer-Encoding") or "").lower():
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        body = b""
        while True:
            size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
            if size == 0:
                self.rfile.readline()
                return body
            body += self.rfile.read(size)
            self.rfile.readline()

    def handle_any(self, post):
        url = urlsplit(self.path)
        params = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        files = {}
        if post:
            body = self.read_body()
            ctype = self.headers.get("Content-Type") or ""
            if ctype.startswith("multipart/"):
                p, files = parse_multipart(body, ctype)
            else:
                p = {k: v[-1] for k, v in parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True).items()}
            params.update(p)
        segs = url.path.split("/")
        segs = segs[1:] if segs and segs[0] == "" else segs
        if segs and segs[0] == "media":
            return self.send(png(url.path), "image/png")
        if segs and segs[0] == "uploads" and len(segs) > 1 and segs[1] in self.data.uploads:
            ctype, blob = self.data.uploads[segs[1]]
            return self.send(blob, ctype)
        if url.path in PAGES:
            with self.lock:
                try:
                    page = PAGES[url.path](Req(self.data, params, files, self.headers), post)
                except ApiError as e:
                    page = "<html><body><p>%s</p></body></html>" % e.error
            if not page.startswith("<"):  # the address to send the browser on to
                self.send_response(303)
                self.send_header("Location", page)
                self.send_header("Content-Length", "0")
                return self.end_headers()
            return self.send(page.encode(), "text/html; charset=utf-8")
        if not segs or segs[0] != "api":
            page = "<html><body><h1>Stand-in page</h1><p>%s</p></body></html>" % url.path.replace("<", "")
            return self.send(page.encode(), "text/html; charset=utf-8")
        segs = segs[1:]
        if segs:
            segs[-1] = re.sub(r"\.[A-Za-z0-9]+$", "", segs[-1])
        with self.lock:
            try:
                reply = dict(code=200, **self.route(post, segs, Req(self.data, params, files, self.headers)))
            except ApiError as e:
                reply = {"code": e.code, "error": e.error}
            except Exception as e:  # a stand-in bug: report it in the envelope
                reply = {"code": 500, "error": "SRV-1 %s: %s" % (type(e).__name__, e)}
        reply = absolute(reply, "http://" + (self.headers.get("Host") or "localhost:%d" % self.server.server_port))
        if self.verbose:
            sys.stderr.write("  -> %s\n" % json.dumps(reply)[:300])
        self.send(json.dumps(reply).encode())

    def route(self, post, segs, r):
        if len(segs) == 3 and segs[1] in ("", "null"):  # a scope without an id
            segs[1] = None
        if post:
            if len(segs) == 1 and segs[0] in ACTIONS:
                return ACTIONS[segs[0]](r)
            raise ApiError(404, "URL-1 Unknown action " + "/".join(segs))
        if len(segs) == 1 and segs[0] in OBJECTS:
            return OBJECTS[segs[0]](r, None, None, None)
        if len(segs) == 2 and segs[1] in OBJECTS and segs[0] in SCOPES:
            return OBJECTS[segs[1]](r, segs[0], None, None)
        if len(segs) == 2 and segs[0] in OBJECTS:
            return OBJECTS[segs[0]](r, None, None, segs[1])
        if len(segs) == 3 and segs[0] in SCOPES and segs[2] in OBJECTS:
            return OBJECTS[segs[2]](r, segs[0], segs[1], None)
        raise ApiError(404, "URL-1 Unknown object " + "/".join(str(s) for s in segs))


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's server API.")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--verbose", action="store_true", help="log each request and reply")
    args = ap.parse_args()
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"), encoding="utf-8") as f:
        Handler.data = Data(json.load(f))
    Handler.verbose = args.verbose
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("Stand-in API server on http://127.0.0.1:%d/api/" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
