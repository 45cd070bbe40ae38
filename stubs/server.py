#!/usr/bin/env python3
"""Local stand-in for the app's servers, which can't be had: distribution (fulfillment), entitlement
and sign-in, and client-event logging. Python 3 standard library only; binds 127.0.0.1.

    python3 stubs/server.py [--port 8765] [--content stubs/content] [--accounts stubs/accounts.json]

Distribution (Endpoints/FulfillmentOrigin and FulfillmentEdge = http://localhost:PORT/fulfillment)
serves the folios found in --content, one folder each: its Folio.xml, one sub-folder per part (an
article folder with its own Folio.xml and assets), and an optional catalog.json for catalogue data
the Folio.xml doesn't carry. Replies are XML whose attributes are named like the client's
FolioDescriptor / ArticleDescriptor fields. Origin calls carry the ticket this server issued.
  GET  /fulfillment/folios[?productId=][&targetDimension=csv]  list; 304 on If-Modified-Since
  GET  /fulfillment/downloadAllowed                            <result>true|false</result>
  POST /fulfillment/folios/ID/entitlement                      nonce + folio, 403 if not entitled
  GET  /fulfillment/folios/ID/manifest | metadata              <folio> with sections and articles
  POST /fulfillment/folios/ID/downloadComplete  (nonce=)       records the completed download
  GET  /fulfillment/folios/ID/preview/portrait|landscape/VER   the folio's preview image
  GET  /fulfillment/folios/ID/parts/PART/VER.zip               the part folder zipped; Range
Entitlement (Endpoints/EntitlementOrigin = /entitlement) and sign-in (Endpoints/DirectEntitlement =
/direct): tickets, the one account in --accounts, entitlements. Nothing is paid: free folios need no
entitlement, and only a test's call to /_test/entitle entitles a product; source=integrator entitles
the account (seen by signed-in tickets only). A store receipt is accepted only for a product so
entitled (the subscription receipt names none: a product entitled with source=subscription).
Logging (Endpoints/LoggingService = /logging): .../logClientEvent records the event.
Test control: POST /_test/entitle?productId=P[&source=S], POST /_test/quota?remaining=N,
POST /_test/expire?ticket=T (forgets the ticket), POST /_test/reset,
GET /_test/events, GET /_test/downloads, GET /_test/receipts (JSON).
"""

import argparse
import email.utils
import hashlib
import io
import json
import os
import re
import secrets
import threading
import time
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.etree import ElementTree
from xml.sax.saxutils import escape, quoteattr

HERE = os.path.dirname(os.path.abspath(__file__))
FOLIO_ATTRS = ('id', 'productId', 'issueId', 'serverVersion', 'formatVersion', 'targetViewerVersion',
               'targetDimensions', 'orientation', 'isRightBinding', 'magazineTitle', 'folioNumber',
               'description', 'date', 'coverDate', 'downloadSize', 'isFree', 'price', 'hasSections',
               'landscapePreviewVersion', 'portraitPreviewVersion')
MANIFEST_ATTRS = ('id', 'serverVersion', 'formatVersion', 'targetViewerVersion', 'targetDimensions',
                  'orientation', 'isRightBinding', 'downloadSize', 'hasSections')
PART_MANIFEST_ATTRS = ('id', 'serverVersion', 'downloadSize', 'uncompressedSize', 'md5', 'section',
                       'downloadPriority', 'index')
PART_METADATA_ATTRS = ('id', 'index', 'title', 'description', 'author', 'kicker')


class State:
    """Everything the server remembers; one lock guards it."""

    def __init__(self, content, accounts):
        self.lock = threading.Lock()
        self.content = content
        self.accounts = accounts
        self.zips = {}
        self.tickets = {}         # ticket -> signed in?
        self.tokens = set()       # auth tokens from sign-in
        self.reset()

    def reset(self):
        """Forgets what tests set and what clients reported; issued tickets stay valid."""
        self.entitled = {}        # productId -> entitlement source, set by tests only
        self.nonces = {}          # download-complete nonce -> folio id
        self.downloads = []
        self.events = []
        self.receipts = []
        self.quota = None         # downloads left; None = no quota


# ---------------------------------------------------------------------------------------------
# Content
# ---------------------------------------------------------------------------------------------

def _text(element, name):
    """A field of a Folio.xml element: its attribute, else a child element's text."""
    if element is None:
        return None
    value = element.get(name)
    if value is None:
        child = element.find(name)
        if child is not None and child.text is not None:
            value = child.text.strip()
    return value


def _read_xml(path):
    try:
        return ElementTree.parse(path).getroot()
    except (OSError, ElementTree.ParseError):
        return None


def _preview_file(folder, orientation):
    for name in sorted(os.listdir(folder)):
        base, ext = os.path.splitext(name)
        if ext.lower() in ('.jpg', '.jpeg', '.png') and orientation in base.lower() and 'preview' in base.lower():
            return os.path.join(folder, name)
    return None


def _tree_mtime(folder):
    latest = os.stat(folder).st_mtime
    for root, dirs, files in os.walk(folder):
        for name in dirs + files:
            latest = max(latest, os.stat(os.path.join(root, name)).st_mtime)
    return latest


def _content_version(path):
    """A preview version that changes with the image's bytes."""
    with open(path, 'rb') as f:
        return int.from_bytes(hashlib.md5(f.read()).digest()[:3], 'big')


def load_folios(state):
    """Reads every folio folder of the content directory into catalogue dicts."""
    folios = []
    content = state.content
    for name in sorted(os.listdir(content)):
        folder = os.path.join(content, name)
        root = _read_xml(os.path.join(folder, 'Folio.xml'))
        if root is None:
            continue
        catalog = {}
        if os.path.isfile(os.path.join(folder, 'catalog.json')):
            with open(os.path.join(folder, 'catalog.json'), encoding='utf-8') as f:
                catalog = json.load(f)
        folio = {}
        for attr in FOLIO_ATTRS:
            value = _text(root, attr)
            folio[attr] = value if value is not None else catalog.get(attr)
        folio['id'] = folio['id'] or name
        folio['issueId'] = folio['issueId'] or folio['id']
        folio['serverVersion'] = folio['serverVersion'] or _text(root, 'version') or '1'
        folio['hasSections'] = 'true'
        folio['folder'] = folder
        folio['sections'] = [(_text(e, 'name'), _text(e, 'serverVersion') or folio['serverVersion'])
                             for e in root.iter('section')] or [('main', folio['serverVersion'])]
        folio['parts'] = load_parts(state, folder, root, folio)
        folio['downloadSize'] = str(sum(int(p['downloadSize']) for p in folio['parts']))
        for orientation in ('portrait', 'landscape'):
            preview = _preview_file(folder, orientation)
            folio[orientation + 'Preview'] = preview
            if preview is not None:
                folio[orientation + 'PreviewVersion'] = str(_content_version(preview))
        folios.append(folio)
    return folios


def load_parts(state, folder, root, folio):
    """One part per sub-folder holding a Folio.xml, in the order the folio's Folio.xml lists them."""
    listed = [a for a in root.iter() if a.tag == 'article' and _text(a, 'id')]
    order = [_text(a, 'id') for a in listed]
    names = [n for n in sorted(os.listdir(folder)) if os.path.isfile(os.path.join(folder, n, 'Folio.xml'))]
    names.sort(key=lambda n: order.index(n) if n in order else len(order))
    parts = []
    for index, name in enumerate(names):
        listing = next((a for a in listed if _text(a, 'id') == name), None)
        article_root = _read_xml(os.path.join(folder, name, 'Folio.xml'))
        data, uncompressed = part_zip(state, os.path.join(folder, name))
        part = {
            'id': name,
            'serverVersion': _text(listing, 'serverVersion') or folio['serverVersion'],
            'downloadSize': str(len(data)),
            'uncompressedSize': str(uncompressed),
            'md5': hashlib.md5(data).hexdigest(),
            'section': _text(listing, 'section') or _text(article_root, 'section') or folio['sections'][0][0],
            'downloadPriority': _text(listing, 'downloadPriority') or ('high' if index == 0 else 'medium'),
            'index': _text(listing, 'index') or str(index),
        }
        for attr in ('title', 'description', 'author', 'kicker'):
            part[attr] = _text(article_root, attr) or _text(listing, attr)
        parts.append(part)
    return parts


def part_zip(state, folder):
    """The part folder as a zip with the folder's files at its root. Entries are sorted and dated
    alike, so the bytes (and md5) only change with the content; kept until the content changes."""
    key = (folder, _tree_mtime(folder))
    with state.lock:
        cached = state.zips.get(key)
    if cached is not None:
        return cached
    buffer = io.BytesIO()
    uncompressed = 0
    with zipfile.ZipFile(buffer, 'w', zipfile.ZIP_DEFLATED) as archive:
        for root, dirs, files in os.walk(folder):
            dirs.sort()
            for name in sorted(files):
                path = os.path.join(root, name)
                info = zipfile.ZipInfo(os.path.relpath(path, folder).replace(os.sep, '/'), (1980, 1, 1, 0, 0, 0))
                info.compress_type = zipfile.ZIP_DEFLATED
                with open(path, 'rb') as f:
                    data = f.read()
                uncompressed += len(data)
                archive.writestr(info, data)
    cached = (buffer.getvalue(), uncompressed)
    with state.lock:
        state.zips[key] = cached
    return cached


def folio_xml(folio, attrs, parts=None, part_attrs=()):
    out = ['<folio']
    for attr in attrs:
        if folio.get(attr) is not None:
            out.append(' %s=%s' % (attr, quoteattr(str(folio[attr]))))
    if parts is None:
        return ''.join(out) + '/>'
    out.append('>')
    for name, version in folio['sections']:
        out.append('<section name=%s serverVersion=%s/>' % (quoteattr(name), quoteattr(version)))
    for part in parts:
        out.append('<article')
        for attr in part_attrs:
            if part.get(attr) is not None:
                out.append(' %s=%s' % (attr, quoteattr(part[attr])))
        out.append('/>')
    return ''.join(out) + '</folio>'


# ---------------------------------------------------------------------------------------------
# HTTP
# ---------------------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    state = None

    def log_message(self, fmt, *args):
        pass

    def do_GET(self):
        self.route('GET')

    def do_POST(self):
        self.route('POST')

    def route(self, method):
        url = urlsplit(self.path)
        self.query = parse_qs(url.query, keep_blank_values=True)
        length = int(self.headers.get('Content-Length') or 0)
        self.body = self.rfile.read(length) if length else b''
        if self.headers.get('Content-Type', '').startswith('application/x-www-form-urlencoded'):
            for k, v in parse_qs(self.body.decode('utf-8'), keep_blank_values=True).items():
                self.query.setdefault(k, []).extend(v)
        matches = [(allowed, handler, m) for pattern, allowed, handler in ROUTES
                   for m in [re.fullmatch(pattern, url.path)] if m]
        for allowed, handler, match in matches:
            if allowed == method:
                return handler(self, *match.groups())
        self.reply(405 if matches else 404, b'', 'text/plain')

    def param(self, name):
        values = self.query.get(name)
        return values[0] if values else None

    def reply(self, code, body, content_type='application/xml', headers=()):
        if isinstance(body, str):
            body = body.encode('utf-8')
        self.send_response(code)
        for header in headers:
            self.send_header(*header)
        if code != 304:
            self.send_header('Content-Type', content_type)
            self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if code != 304 and self.command != 'HEAD':
            self.wfile.write(body)

    def error(self, http_status, code, message):
        self.reply(http_status, '<error><httpStatus>%d</httpStatus><errorCode>%s</errorCode><errorMessage>%s</errorMessage></error>'
                   % (http_status, code, escape(message)))

    def ticket_known(self):
        with self.state.lock:
            return self.param('ticket') in self.state.tickets

    def folio(self, folio_id):
        return next((f for f in load_folios(self.state) if f['id'] == folio_id), None)

    def owned(self, ticket):
        """Product -> source this ticket is entitled to; the account's only while signed in. Lock held."""
        logged_in = self.state.tickets.get(ticket, False)
        return {p: s for p, s in self.state.entitled.items() if s != 'integrator' or logged_in}

    # -- distribution ---------------------------------------------------------------------------

    def get_folios(self):
        if not self.ticket_known():
            return self.error(401, 'INVALID_TICKET', 'Unknown ticket')
        folios = load_folios(self.state)
        product_id = self.param('productId')
        if product_id is not None:
            folios = [f for f in folios if f['productId'] == product_id]
        else:
            modified = int(_tree_mtime(self.state.content))
            last_modified = email.utils.formatdate(modified, usegmt=True)
            since = self.headers.get('If-Modified-Since')
            if since:
                try:
                    if email.utils.parsedate_to_datetime(since).timestamp() >= modified:
                        return self.reply(304, b'', headers=[('Last-Modified', last_modified)])
                except (TypeError, ValueError):
                    pass
        dimensions = self.param('targetDimension')
        if dimensions and dimensions != 'all':
            wanted = {_dimension(d) for d in dimensions.split(',')}
            folios = [f for f in folios if _dimension(f['targetDimensions']) in wanted]
        body = '<folios>%s</folios>' % ''.join(folio_xml(f, FOLIO_ATTRS, []) for f in folios)
        headers = [('Last-Modified', last_modified)] if product_id is None else []
        self.reply(200, body, headers=headers)

    def get_download_allowed(self):
        if not self.ticket_known():
            return self.error(401, 'INVALID_TICKET', 'Unknown ticket')
        with self.state.lock:
            allowed = self.state.quota is None or self.state.quota > 0
        self.reply(200, '<result>%s</result>' % ('true' if allowed else 'false'))

    def post_entitlement(self, folio_id):
        if not self.ticket_known():
            return self.error(401, 'INVALID_TICKET', 'Unknown ticket')
        folio = self.folio(folio_id)
        if folio is None:
            return self.error(404, 'NOT_FOUND', 'No folio ' + folio_id)
        with self.state.lock:
            entitled = folio['isFree'] == 'true' or folio['productId'] in self.owned(self.param('ticket'))
            if not entitled:
                return self.error(403, 'NOT_ENTITLED', 'Not entitled to ' + folio_id)
            nonce = secrets.token_hex(8)
            self.state.nonces[nonce] = folio_id
        self.reply(200, '<entitlement downloadCompleteNonce=%s>%s</entitlement>' % (quoteattr(nonce), folio_xml(folio, FOLIO_ATTRS)))

    def get_manifest(self, folio_id):
        self.folio_document(folio_id, MANIFEST_ATTRS, PART_MANIFEST_ATTRS)

    def get_metadata(self, folio_id):
        self.folio_document(folio_id, FOLIO_ATTRS, PART_METADATA_ATTRS)

    def folio_document(self, folio_id, attrs, part_attrs):
        if not self.ticket_known():
            return self.error(401, 'INVALID_TICKET', 'Unknown ticket')
        folio = self.folio(folio_id)
        if folio is None:
            return self.error(404, 'NOT_FOUND', 'No folio ' + folio_id)
        self.reply(200, folio_xml(folio, attrs, folio['parts'], part_attrs))

    def post_download_complete(self, folio_id):
        if not self.ticket_known():
            return self.error(401, 'INVALID_TICKET', 'Unknown ticket')
        with self.state.lock:
            if self.state.nonces.get(self.param('nonce')) != folio_id:
                return self.error(400, 'INVALID_NONCE', 'Unknown nonce for ' + folio_id)
            del self.state.nonces[self.param('nonce')]
            if self.state.quota is not None:
                self.state.quota -= 1
            self.state.downloads.append({'folioId': folio_id, 'ticket': self.param('ticket'), 'time': time.time()})
        self.reply(200, '<result>true</result>')

    def get_preview(self, folio_id, orientation, version):
        folio = self.folio(folio_id)
        path = folio and folio.get(orientation + 'Preview')
        if not path:
            return self.reply(404, b'', 'text/plain')
        with open(path, 'rb') as f:
            data = f.read()
        self.reply(200, data, 'image/png' if path.lower().endswith('.png') else 'image/jpeg')

    def get_part(self, folio_id, part_id, version):
        folio = self.folio(folio_id)
        part = folio and next((p for p in folio['parts'] if p['id'] == part_id), None)
        if not part:
            return self.reply(404, b'', 'text/plain')
        data = part_zip(self.state, os.path.join(folio['folder'], part_id))[0]
        match = re.fullmatch(r'bytes=(\d+)-(\d*)', self.headers.get('Range', ''))
        if not match:
            return self.reply(200, data, 'application/zip', [('Accept-Ranges', 'bytes')])
        start = int(match.group(1))
        end = min(int(match.group(2)), len(data) - 1) if match.group(2) else len(data) - 1
        if start >= len(data) or start > end:
            return self.reply(416, b'', 'text/plain', [('Content-Range', 'bytes */%d' % len(data))])
        self.reply(206, data[start:end + 1], 'application/zip',
                   [('Accept-Ranges', 'bytes'), ('Content-Range', 'bytes %d-%d/%d' % (start, end, len(data)))])

    # -- entitlement and sign-in ----------------------------------------------------------------

    def ticket_response(self, ticket):
        with self.state.lock:
            logged_in = self.state.tickets[ticket]
        self.reply(200, '<response><ticket>%s</ticket><isLoggedIn>%s</isLoggedIn></response>'
                   % (ticket, 'true' if logged_in else 'false'))

    def get_ticket(self):
        ticket = self.param('ticket')
        with self.state.lock:
            if ticket not in self.state.tickets:
                ticket = secrets.token_hex(12)
                self.state.tickets[ticket] = False
        self.ticket_response(ticket)

    def post_receipt(self, *ids):
        ticket = self.param('ticket')
        folio = self.folio(ids[0]) if ids else None
        with self.state.lock:
            self.state.receipts.append({'ids': ids, 'receipt': self.param('receipt')})
            known = ticket in self.state.tickets
            owned = self.owned(ticket)
        if not known:
            return self.error(400, 'INVALID_TICKET', 'Unknown ticket')
        paid = folio is not None and folio['productId'] in owned if ids else 'subscription' in owned.values()
        if not paid:
            return self.error(400, 'INVALID_PURCHASE', 'Nothing entitled for this receipt; nothing is paid')
        self.ticket_response(ticket)

    def post_logout(self):
        ticket = self.param('ticket')
        with self.state.lock:
            if ticket not in self.state.tickets:
                ticket = secrets.token_hex(12)
            self.state.tickets[ticket] = False
        self.ticket_response(ticket)

    def post_entitlements(self, account):
        ticket = self.param('ticket')
        if not self.ticket_known():
            return self.error(400, 'INVALID_TICKET', 'Unknown ticket')
        wanted = self.query.get('productId') or None
        with self.state.lock:
            logged_in = self.state.tickets[ticket]
            owned = [(p, s) for p, s in self.owned(ticket).items() if wanted is None or p in wanted]
        entitlements = ''.join('<entitlement><productId>%s</productId><source>%s</source></entitlement>'
                               % (escape(p), escape(s)) for p, s in owned)
        self.reply(200, '<entitlementsDetailsResponse><ticket>%s</ticket><isLoggedIn>%s</isLoggedIn>'
                   '<entitlements>%s</entitlements></entitlementsDetailsResponse>'
                   % (ticket, 'true' if logged_in else 'false', entitlements))

    def post_tickets(self, integrator, account):
        ticket = self.param('ticket')
        with self.state.lock:
            if ticket not in self.state.tickets:
                return self.error(400, 'INVALID_TICKET', 'Unknown ticket')
            if self.param('authToken') not in self.state.tokens:
                return self.error(401, 'UNAUTHORIZED', 'Unknown auth token')
            self.state.tickets[ticket] = True
        self.ticket_response(ticket)

    def sign_in(self):
        email_address, password = self.param('emailAddress'), self.param('password')
        if self.command == 'POST':
            credentials = _read_xml_bytes(self.body)
            email_address, password = _text(credentials, 'emailAddress'), _text(credentials, 'password')
        account = self.state.accounts
        if email_address != account.get('emailAddress') or password != account.get('password'):
            return self.reply(401, '<result httpResponseCode="401" errorCode="InvalidCredentials"/>')
        token = secrets.token_hex(16)
        with self.state.lock:
            self.state.tokens.add(token)
        self.reply(200, '<result httpResponseCode="200" errorCode=""><authToken>%s</authToken></result>' % token)

    # -- logging and test control ---------------------------------------------------------------

    def log_client_event(self):
        with self.state.lock:
            self.state.events.append({k: v[0] for k, v in self.query.items()})
        self.reply(200, b'', 'text/plain')

    def test_entitle(self):
        with self.state.lock:
            self.state.entitled[self.param('productId')] = self.param('source') or 'promotion'
        self.reply(200, b'', 'text/plain')

    def test_expire(self):
        with self.state.lock:
            self.state.tickets.pop(self.param('ticket'), None)
        self.reply(200, b'', 'text/plain')

    def test_quota(self):
        with self.state.lock:
            self.state.quota = int(self.param('remaining'))
        self.reply(200, b'', 'text/plain')

    def test_reset(self):
        with self.state.lock:
            self.state.reset()
        self.reply(200, b'', 'text/plain')

    def test_list(self, name):
        with self.state.lock:
            body = json.dumps(getattr(self.state, name))
        self.reply(200, body, 'application/json')


def _dimension(text):
    """'1024x768' and '768x1024' alike, as the client's TargetDimension reads them."""
    sides = sorted(int(s) for s in (text or '0x0').split('x'))
    return sides[1], sides[0]


def _read_xml_bytes(data):
    try:
        return ElementTree.fromstring(data)
    except ElementTree.ParseError:
        return None


ROUTES = [
    (r'/fulfillment/folios', 'GET', Handler.get_folios),
    (r'/fulfillment/downloadAllowed', 'GET', Handler.get_download_allowed),
    (r'/fulfillment/folios/([^/]+)/entitlement', 'POST', Handler.post_entitlement),
    (r'/fulfillment/folios/([^/]+)/manifest', 'GET', Handler.get_manifest),
    (r'/fulfillment/folios/([^/]+)/metadata', 'GET', Handler.get_metadata),
    (r'/fulfillment/folios/([^/]+)/downloadComplete', 'POST', Handler.post_download_complete),
    (r'/fulfillment/folios/([^/]+)/preview/(portrait|landscape)/(-?\d+)', 'GET', Handler.get_preview),
    (r'/fulfillment/folios/([^/]+)/parts/([^/]+)/(\d+)\.zip', 'GET', Handler.get_part),
    (r'/entitlement/ticket', 'GET', Handler.get_ticket),
    (r'/entitlement/accounts/[^/]*/issues/([^/]+)/receipt', 'POST', Handler.post_receipt),
    (r'/entitlement/accounts/[^/]*/receipt', 'POST', Handler.post_receipt),
    (r'/entitlement/user/logout', 'POST', Handler.post_logout),
    (r'/entitlement/accounts/([^/]*)', 'POST', Handler.post_entitlements),
    (r'/entitlement/integrators/([^/]+)/accounts/([^/]*)/tickets', 'POST', Handler.post_tickets),
    (r'/direct/SignInWithCredentials', 'GET', Handler.sign_in),
    (r'/direct/SignInWithCredentials', 'POST', Handler.sign_in),
    (r'/(?:logging/(?:.*/)?|fulfillment/)logClientEvent', 'GET', Handler.log_client_event),
    (r'/_test/entitle', 'POST', Handler.test_entitle),
    (r'/_test/expire', 'POST', Handler.test_expire),
    (r'/_test/quota', 'POST', Handler.test_quota),
    (r'/_test/reset', 'POST', Handler.test_reset),
    (r'/_test/(events|downloads|receipts)', 'GET', Handler.test_list),
]


def main():
    parser = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    parser.add_argument('--port', type=int, default=8765)
    parser.add_argument('--content', default=os.path.join(HERE, 'content'))
    parser.add_argument('--accounts', default=os.path.join(HERE, 'accounts.json'))
    args = parser.parse_args()
    with open(args.accounts, encoding='utf-8') as f:
        accounts = json.load(f)
    Handler.state = State(os.path.abspath(args.content), accounts)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.daemon_threads = True
    print('serving on http://127.0.0.1:%d' % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
