"""Local proxy for "do=py" requests: DASH streams are redirected, everything else is fetched here."""
import json
import urllib.error
import urllib.parse
import urllib.request

USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:130.0) Gecko/20100101 Firefox/130.0"
KEPT_HEADERS = ("Content-Range", "Accept-Ranges", "Content-Disposition", "Last-Modified", "ETag", "Cache-Control")


def handle_proxy(params_json):
    """Returns [status, mime, body, headers or None, base64 flag] for the Kotlin ProxyServer."""
    params = json.loads(params_json or "{}")
    url = params.get("url")
    if not url:
        return [404, "text/plain", "No url", None, 0]
    if params.get("type") in ("video", "audio"):
        return [302, "application/octet-stream", None, {"Location": url}, 0]
    headers = {"User-Agent": USER_AGENT}
    if params.get("range"):
        headers["Range"] = params["range"]
    try:
        request = urllib.request.Request(urllib.parse.quote(url, safe=":/?#[]@!$&'()*+,;=%~"), headers=headers)
        with urllib.request.urlopen(request, timeout=30) as response:
            return _answer(response.status, response.headers, response.read())
    except urllib.error.HTTPError as e:
        return _answer(e.code, e.headers or {}, e.read())
    except Exception as e:
        return [502, "text/plain", "%s: %s" % (type(e).__name__, e), None, 0]


def _answer(status, headers, body):
    kept = {name: headers[name] for name in KEPT_HEADERS if headers.get(name)}
    return [status, headers.get("Content-Type") or "application/octet-stream", body, kept or None, 0]
