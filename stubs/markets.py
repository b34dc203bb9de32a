"""Stand-in for the five app-market sites that the spiders crawl.

One HTTP server on 127.0.0.1 port 80 answers each site by the Host header. Every category list
page lists the apk files of one folder (argument, default stubs/apks), in name order, paged by the
size that the spider assumes; a page past the end lists none. Each link is an absolute URL on the
same host, which serves the file's bytes.
Usage: python3 markets.py [APK_FOLDER]
"""
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

FOLDER = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), 'apks')


def apks():
    return sorted(n for n in os.listdir(FOLDER) if os.path.isfile(os.path.join(FOLDER, n)))


def html_page(link, host, size, number):
    """List page `number` (from 1) of `size` links each; `link` is formatted with host, name and i."""
    names = apks()[(number - 1) * size:number * size]
    links = [link.format(host=host, name=quote(n), i=i) for i, n in enumerate(names, 1)]
    return 'text/html', '<html><body>%s</body></html>' % '\n'.join(links)


def hiapk(host, path, query):
    if re.fullmatch(r'/apps/\w+|/games', path):
        return html_page('<div class="button_bg button_1 right_mt"><a href="http://{host}/apk/{name}">get</a></div>',
                         host, 10, int(query['pi'][0]))


def baidu(host, path, query):
    m = re.fullmatch(r'/(?:software|game)/\d+/list_(\d+)\.html', path)
    if m:
        return html_page('<span class="inst-btn inst-btn-small quickdown" data_url="http://{host}/apk/{name}">get</span>',
                         host, 40, int(m.group(1)))


def market360(host, path, query):
    if re.fullmatch(r'/list/index/cid/\d+/', path):
        return html_page('<a sid="{i}" href="http://{host}/detail?url=http://{host}/apk/{name}" class="dbtn {i}_btn normal">get</a>',
                         host, 49, int(query['page'][0]))


def wandoujia(host, path, query):
    m = re.fullmatch(r'/category/\d+_(\d+)', path)
    if m:
        return html_page('<a class="i-source install-btn " href="http://{host}/apps/{name}/binding">get</a>',
                         host, 24, int(m.group(1)))


def yingyongbao(host, path, query):
    if path != '/myapp/cate/appList.htm':
        return None
    offset = int(query.get('pageContext', ['0'])[0])
    names = apks()[offset:offset + int(query['pageSize'][0])]
    body = {'obj': [{'apkUrl': 'http://%s/apk/%s' % (host, quote(n))} for n in names]}
    return 'application/json', json.dumps(body)


SITES = {
    'apk.hiapk.com': hiapk,
    'shouji.baidu.com': baidu,
    'zhushou.360.cn': market360,
    'www.wandoujia.com': wandoujia,
    'android.app.qq.com': yingyongbao,
}
# The file behind a link: /apk/NAME on every host, and wandoujia's /apps/NAME/download.
FILE = re.compile(r'/apk/([^/]+)|/apps/([^/]+)/download')


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        host = self.headers.get('Host', '').split(':')[0]
        url = urlsplit(self.path)
        found = FILE.fullmatch(url.path)
        try:
            if found:
                name = unquote(found.group(1) or found.group(2))
                if name not in apks():
                    return self.send_error(404)
                with open(os.path.join(FOLDER, name), 'rb') as f:
                    self.answer('application/vnd.android.package-archive', f.read())
                return
            site = SITES.get(host)
            listed = site and site(host, url.path, parse_qs(url.query))
        except (KeyError, ValueError):
            return self.send_error(400)
        if not listed:
            return self.send_error(404)
        self.answer(listed[0] + '; charset=utf-8', listed[1].encode('utf-8'))

    def answer(self, kind, body):
        self.send_response(200)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', 80), Handler).serve_forever()
