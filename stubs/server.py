#!/usr/bin/env python3
"""Stand-in for the three servers the app names, on 127.0.0.1 ports 80 (http) and 443 (https):
- dispatch.example: the dispatcher's open-calls page of a unit (/opencalls/opencalls.asp) and its
  sign-in page (/opencalls/default.asp), from users.json and calls.json beside this file;
- api.example: the app's own server, form posts to *_android.php answered {"success":"1"} or "0",
  and crash.php, which keeps the reports it gets;
- maps.google.com: geocoding (/maps/api/geocode/json?address=...).
What the app sends is kept per unit in run/state.json, crash reports in run/crash.log, and each
request, and each change that it makes, is logged to run/server.log. The https certificate is made at start for the three names,
with a trust store for the JVM (run/trust.p12, password changeit).

python3 stubs/server.py            serves until stopped
python3 stubs/server.py CMD ARG... serves while CMD runs, then exits with its code
"""
import html, json, math, os, re, ssl, subprocess, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, 'run')
NAMES = ['dispatch.example', 'api.example', 'maps.google.com']
RECENT = 'RECENT CALLS (Last 15 minutes)'
# Centres of the places that the app appends to an address.
PLACES = {'manhattan': (40.7831, -73.9712), 'brooklyn': (40.6782, -73.9442),
          'williamsburg': (40.7081, -73.9571), 'catskills': (42.1497, -74.2170),
          'borough': (40.6501, -73.9496), 'new york': (40.7128, -74.0060)}

with open(os.path.join(HERE, 'users.json')) as f:
    users = json.load(f)
with open(os.path.join(HERE, 'calls.json')) as f:
    calls = json.load(f)
lock = threading.Lock()


def number(value):
    try:
        return math.isfinite(float(value))
    except ValueError:
        return False


def opencalls(query):
    unit = query.get('Unit', [''])[0]
    user = users.get(unit)
    rows = []
    if user and user['password'] == query.get('Password', [''])[0]:
        now = time.time()
        listed = sorted(calls.get(unit, []), key=lambda c: -c['minutes_ago'])
        header_done = False
        for call in listed:
            at = now - call['minutes_ago'] * 60
            if now - at <= 15 * 60 and not header_done:
                rows.append('<tr><td colspan="2">%s</td></tr>' % RECENT)
                header_done = True
            rows.append('<tr><td>%s</td><td>%s</td></tr>'
                        % (time.strftime('%H:%M', time.localtime(at)), html.escape(call['text'])))
        if not header_done:
            rows.append('<tr><td colspan="2">%s</td></tr>' % RECENT)
        title = 'Open calls of unit %s' % html.escape(unit)
    else:
        title = 'Wrong unit or password. <a href="https://dispatch.example/opencalls/default.asp">Sign in</a>'
    return ('<html><head><title>Open Calls</title></head><body><p>%s</p><table>%s</table>'
            '<p>Dispatch: 555-555-0100</p></body></html>' % (title, ''.join(rows)))


SIGN_IN = ('<html><body><form action="opencalls.asp">Unit <input name="Unit"> Password '
           '<input name="Password" type="password"> <input type="submit" name="Submit1" value="Submit">'
           '</form></body></html>')


def geocode(query):
    parts = [p.strip() for p in query.get('address', [''])[0].split(',')]
    place = next((p.lower() for p in parts[1:] if p.lower() in PLACES), None)
    if place is None:
        return {'results': [], 'status': 'ZERO_RESULTS'}
    match = re.match(r'(\d*)\s*(.*)', parts[0])
    lat, lng = PLACES[place]
    lat += int(match.group(1) or 0) % 1000 * 0.00001
    lng += zlib.crc32(match.group(2).upper().encode()) % 1000 * 0.00001
    return {'results': [{'formatted_address': ', '.join(parts),
                         'geometry': {'location': {'lat': round(lat, 6), 'lng': round(lng, 6)}}}],
            'status': 'OK'}


def api(path, form):
    value = lambda key: form.get(key, [''])[0]
    if path == '/crash.php':
        with lock, open(os.path.join(RUN, 'crash.log'), 'a') as log:
            log.write('--- %s %s\n%s\n' % (time.ctime(), value('package'), value('report')))
        return '1'
    user = users.get(value('username'))
    if user is None:
        return '0'
    if path == '/login_android.php':
        if user['password'] != value('password'):
            return '0'
        changes = {'devicetoken': value('devicetoken')}
    elif path == '/updateuserradius_android.php' and number(value('radius')):
        changes = {'radius': value('radius')}
    elif path == '/updateusertype_android.php' and value('type') in ('0', '1'):
        changes = {'type': value('type')}
    elif path == '/updateuserlocation_android.php' and number(value('lat')) and number(value('lng')):
        changes = {'lat': value('lat'), 'lng': value('lng')}
    else:
        return '0'
    with lock:
        user.update(changes)
        with open(os.path.join(RUN, 'state.json'), 'w') as out:
            json.dump(users, out, indent=1)
        with open(os.path.join(RUN, 'server.log'), 'a') as log:
            log.write('%s %s %s\n' % (path, value('username'), json.dumps(changes)))
    return '1'


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, kind='text/html; charset=utf-8'):
        data = body.encode()
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, form):
        host = self.headers.get('Host', '').split(':')[0]
        url = urlsplit(self.path)
        query = parse_qs(url.query, keep_blank_values=True)
        if host == 'dispatch.example' and url.path == '/opencalls/opencalls.asp':
            return self.answer(200, opencalls(query))
        if host == 'dispatch.example' and url.path == '/opencalls/default.asp':
            return self.answer(200, SIGN_IN)
        if host == 'maps.google.com' and url.path == '/maps/api/geocode/json':
            return self.answer(200, json.dumps(geocode(query)), 'application/json')
        if host == 'api.example' and form is not None and url.path.endswith('.php'):
            return self.answer(200, json.dumps({'success': api(url.path, form)}), 'application/json')
        self.answer(404, 'Not found')

    def do_GET(self):
        self.route(None)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode()
        self.route(parse_qs(body, keep_blank_values=True))

    def log_message(self, fmt, *args):
        with lock, open(os.path.join(RUN, 'server.log'), 'a') as log:
            log.write('%s %s %s\n' % (time.strftime('%H:%M:%S'), self.headers.get('Host', '-'), fmt % args))


def serve():
    os.makedirs(RUN, exist_ok=True)
    cert, key, trust = (os.path.join(RUN, n) for n in ('cert.pem', 'key.pem', 'trust.p12'))
    if os.path.exists(trust):
        os.remove(trust)
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '30',
                    '-keyout', key, '-out', cert, '-subj', '/CN=' + NAMES[0],
                    '-addext', 'subjectAltName=' + ','.join('DNS:' + n for n in NAMES)],
                   check=True, capture_output=True)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'stubs', '-file', cert,
                    '-keystore', trust, '-storetype', 'PKCS12', '-storepass', 'changeit'],
                   check=True, capture_output=True)
    plain = ThreadingHTTPServer(('127.0.0.1', 80), Handler)
    secure = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    for server in (plain, secure):
        threading.Thread(target=server.serve_forever, daemon=True).start()


if __name__ == '__main__':
    serve()
    if len(sys.argv) > 1:
        sys.exit(subprocess.call(sys.argv[1:]))
    print('serving dispatch.example, api.example and maps.google.com on 127.0.0.1:80 and :443')
    threading.Event().wait()
