/*
 * Stand-in for the portal's CouchDB server, for development and tests only. It is NOT the portal's server:
 * a small Node server on 127.0.0.1 (port from env COUCH_PORT, default 5984) that serves
 *  - the CouchDB HTTP API (express-pouchdb over in-memory PouchDB databases, seeded from seed.json at every start),
 *    behind HTTP Basic auth: each user may use only the databases named in their sittings; course databases
 *    are read-only (replication checkpoints under _local/ may be written);
 *  - GET /_users/org.couchdb.user:<name>: the user document that the app's login reads;
 *  - the portal's own routes under /_portal/: password_recovery, secure/<resource id>, files/<name> (with Range;
 *    a file with a "rate" in seed.json is sent at that many bytes a second),
 *    playback/<account>/videos/<id> (Brightcove playback look-up).
 */
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const PouchDB = require('pouchdb-core')
  .plugin(require('pouchdb-adapter-memory'))
  .plugin(require('pouchdb-adapter-http'))
  .plugin(require('pouchdb-replication'))
  .plugin(require('pouchdb-mapreduce'));
const expressPouchDB = require('express-pouchdb');

const HOST = '127.0.0.1';
const PORT = parseInt(process.env.COUCH_PORT || '5984', 10);
const BASE = `http://${HOST}:${PORT}`;
const STARTED = new Date(Math.floor(Date.now() / 1000) * 1000);

const MemoryPouchDB = PouchDB.defaults({ adapter: 'memory' });
const couchApp = expressPouchDB(MemoryPouchDB, { mode: 'minimumForPouchDB' });

const seedText = fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8').split('{{BASE}}').join(BASE);
const seed = JSON.parse(seedText);
const users = seed.users;
const files = {};
const access = {}; // user name -> { db name: 'content' | 'user' }

// ---------- seed ----------

function pdfFile(pages) {
  const esc = (s) => s.replace(/[\\()]/g, (c) => '\\' + c);
  const objs = ['<< /Type /Catalog /Pages 2 0 R >>', null];
  const kids = [];
  pages.forEach((text) => {
    const content = `BT /F1 18 Tf 72 720 Td (${esc(text)}) Tj ET`;
    const pageNo = objs.length + 1;
    kids.push(`${pageNo} 0 R`);
    objs.push(`<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 FONT 0 R >> >> `
      + `/Contents ${pageNo + 1} 0 R >>`);
    objs.push(`<< /Length ${content.length} >>\nstream\n${content}\nendstream`);
  });
  objs.push('<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>');
  objs[1] = `<< /Type /Pages /Kids [${kids.join(' ')}] /Count ${pages.length} >>`;
  let out = '%PDF-1.4\n';
  const offsets = objs.map((body, i) => {
    const at = out.length;
    out += `${i + 1} 0 obj\n${body.replace('FONT', String(objs.length))}\nendobj\n`;
    return at;
  });
  const xref = out.length;
  out += `xref\n0 ${objs.length + 1}\n0000000000 65535 f \n`
    + offsets.map((o) => String(o).padStart(10, '0') + ' 00000 n \n').join('')
    + `trailer\n<< /Size ${objs.length + 1} /Root 1 0 R >>\nstartxref\n${xref}\n%%EOF\n`;
  return Buffer.from(out, 'latin1');
}

function mp4File(size) {
  // An 'ftyp' box then one 'free' box filled with a byte pattern: structurally an MP4, with no playable track.
  const buf = Buffer.alloc(size);
  buf.writeUInt32BE(24, 0);
  buf.write('ftypisom', 4, 'latin1');
  buf.writeUInt32BE(0x200, 12);
  buf.write('isomiso2', 16, 'latin1');
  buf.writeUInt32BE(size - 24, 24);
  buf.write('free', 28, 'latin1');
  for (let i = 32; i < size; i++) buf[i] = i & 0xff;
  return buf;
}

function makeFiles() {
  for (const [name, spec] of Object.entries(seed.files)) {
    let body, type;
    if (spec.pdf) { body = pdfFile(spec.pdf); type = 'application/pdf'; }
    else if (spec.mp4) { body = mp4File(spec.mp4); type = 'video/mp4'; }
    else { body = Buffer.from(spec.text, 'utf8'); type = spec.type || 'application/octet-stream'; }
    const etag = '"' + crypto.createHash('sha1').update(body).digest('hex').slice(0, 20) + '"';
    files[name] = { body, type, etag, rate: spec.rate };
  }
}

async function seedDatabases() {
  for (const [name, user] of Object.entries(users)) {
    access[name] = Object.create(null);
    for (const s of Object.values(user.doc.authorised_sittings || {})) {
      access[name][s.database_name] = 'content';
      access[name][s.userData_database_name] = 'user';
    }
  }
  for (const [name, docs] of Object.entries(seed.databases)) {
    const db = new MemoryPouchDB(name);
    for (const doc of docs) {
      for (const att of Object.values(doc._attachments || {})) {
        if (att.text !== undefined) { att.data = Buffer.from(att.text, 'utf8').toString('base64'); delete att.text; }
      }
      await db.put(doc); // one sequence number per document
    }
  }
}

// ---------- helpers ----------

function sendJSON(res, status, body, headers) {
  const text = JSON.stringify(body) + '\n';
  res.writeHead(status, Object.assign({ 'Content-Type': 'application/json',
    'Content-Length': Buffer.byteLength(text), 'Cache-Control': 'must-revalidate' }, headers || {}));
  res.end(text);
}

function credentials(req) {
  const m = /^Basic\s+(\S+)/i.exec(req.headers.authorization || '');
  if (!m) return null;
  const pair = Buffer.from(m[1], 'base64').toString('utf8');
  const i = pair.indexOf(':');
  return i < 0 ? null : { name: pair.slice(0, i), pass: pair.slice(i + 1) };
}

function checkUser(name, pass) {
  return Object.prototype.hasOwnProperty.call(users, name || '') && users[name].password === pass ? name : null;
}

function unauthorized(res, reason) {
  sendJSON(res, 401, { error: 'unauthorized', reason }, { 'WWW-Authenticate': 'Basic realm="server"' });
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks).toString('utf8')));
    req.on('error', reject);
  });
}

// ---------- portal routes ----------

function userDocument(req, res, name) {
  const c = credentials(req);
  if (!c) return unauthorized(res, 'You are not authorized to access this db.');
  if (!checkUser(c.name, c.pass)) return unauthorized(res, 'Name or password is incorrect.');
  if (c.name !== name) return sendJSON(res, 403, { error: 'forbidden', reason: 'You may only read your own user document.' });
  const rev = '1-' + crypto.createHash('md5').update(name).digest('hex');
  sendJSON(res, 200, Object.assign({ _id: users[name].doc._id, _rev: rev }, users[name].doc));
}

async function passwordRecovery(req, res) {
  const email = (new URLSearchParams(await readBody(req)).get('email') || '').trim().toLowerCase();
  const known = Object.values(users).some((u) => u.email.toLowerCase() === email);
  sendJSON(res, 200, known
    ? { result: 'Password reset', response: `A link to reset your password has been sent to ${email}.` }
    : { result: 'Password reset failed', response: 'No account is registered with that e-mail address.' });
}

async function secureResource(req, res, id) {
  const form = new URLSearchParams(await readBody(req));
  const file = Object.prototype.hasOwnProperty.call(seed.secure_resources, id) ? seed.secure_resources[id] : null;
  if (!file) return sendJSON(res, 404, { status: 'error', message: 'Unknown resource.' });
  if (!checkUser(form.get('username'), form.get('password'))) {
    return sendJSON(res, 200, { status: 'error', message: 'Invalid username or password.' });
  }
  sendJSON(res, 200, { status: 'ok', data: { resourceURL: `${BASE}/_portal/files/${encodeURIComponent(file)}` } });
}

function playback(req, res, account, id) {
  if (!req.headers['bcov-policy']) {
    return sendJSON(res, 401, [{ error_code: 'INVALID_POLICY_KEY', message: 'Request policy key is missing or invalid' }]);
  }
  const v = Object.prototype.hasOwnProperty.call(seed.brightcove, id) ? seed.brightcove[id] : null;
  if (!v || v.account !== account) {
    return sendJSON(res, 404, [{ error_code: 'VIDEO_NOT_FOUND', message: 'The designated resource was not found.' }]);
  }
  sendJSON(res, 200, { id, account_id: account, name: v.name, sources: [{ src: `${BASE}/_portal/files/${v.file}`,
    type: 'video/mp4', container: 'MP4', width: v.width, height: v.height }] });
}

function serveFile(req, res, name) {
  const f = Object.prototype.hasOwnProperty.call(files, name) ? files[name] : null;
  if (!f) return sendJSON(res, 404, { error: 'not_found', reason: 'missing' });
  const size = f.body.length;
  const headers = { 'Content-Type': f.type, 'Accept-Ranges': 'bytes', ETag: f.etag, 'Last-Modified': STARTED.toUTCString() };
  let start = 0, end = size - 1, status = 200;
  const range = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  const ifRange = req.headers['if-range'];
  const rangeValid = !ifRange || ifRange === f.etag || (!ifRange.startsWith('"') && !ifRange.startsWith('W/')
    && Date.parse(ifRange) >= STARTED.getTime());
  if (range && (range[1] || range[2]) && rangeValid) {
    if (range[1]) { start = parseInt(range[1], 10); if (range[2]) end = Math.min(parseInt(range[2], 10), size - 1); }
    else start = Math.max(0, size - parseInt(range[2], 10));
    if (start >= size || start > end) {
      res.writeHead(416, { 'Content-Range': `bytes */${size}`, 'Accept-Ranges': 'bytes' });
      return res.end();
    }
    status = 206;
    headers['Content-Range'] = `bytes ${start}-${end}/${size}`;
  }
  headers['Content-Length'] = end - start + 1;
  res.writeHead(status, headers);
  if (req.method === 'HEAD' || !f.rate) return res.end(req.method === 'HEAD' ? undefined : f.body.subarray(start, end + 1));
  // A file with a "rate" (bytes a second) is sent in eighths of a second, like a slow connection.
  const chunk = Math.max(1, Math.floor(f.rate / 8));
  let at = start;
  const timer = setInterval(() => {
    if (res.destroyed) return clearInterval(timer);
    const next = Math.min(at + chunk, end + 1);
    res.write(f.body.subarray(at, next));
    at = next;
    if (at > end) { clearInterval(timer); res.end(); }
  }, 125);
  res.on('close', () => clearInterval(timer));
}

// ---------- CouchDB API access ----------

const READ_POSTS = ['_all_docs', '_bulk_get', '_revs_diff', '_changes', '_missing_revs', '_ensure_full_commit',
  '_temp_view', '_find'];

function couchAccess(req, res, parts) {
  const open = parts.length === 0 || ['_session', '_uuids'].includes(parts[0]);
  if (open) return true;
  const c = credentials(req);
  if (!c) { unauthorized(res, 'You are not authorized to access this db.'); return false; }
  const user = checkUser(c.name, c.pass);
  if (!user) { unauthorized(res, 'Name or password is incorrect.'); return false; }
  if (parts[0].startsWith('_')) return true; // e.g. _all_dbs
  const kind = access[user][parts[0]];
  if (!kind) {
    sendJSON(res, 403, { error: 'forbidden', reason: 'You are not allowed to access this db.' });
    return false;
  }
  if (parts.length === 1 && (req.method === 'DELETE' || req.method === 'PUT')) {
    unauthorized(res, 'You are not a server admin.');
    return false;
  }
  const write = !['GET', 'HEAD'].includes(req.method) && parts[1] !== '_local'
    && !(req.method === 'POST' && (READ_POSTS.includes(parts[1]) || (parts[1] === '_design' && parts[3] === '_view')));
  if (kind === 'content' && write) {
    sendJSON(res, 403, { error: 'forbidden', reason: 'This course database is read-only.' });
    return false;
  }
  return true;
}

// ---------- server ----------

async function handle(req, res) {
  const url = new URL(req.url, BASE);
  let parts;
  try {
    parts = url.pathname.split('/').filter(Boolean).map(decodeURIComponent);
  } catch (e) {
    return sendJSON(res, 400, { error: 'bad_request', reason: 'Invalid URL encoding.' });
  }
  const route = parts.join('/');
  let m;
  if (parts[0] === '_users') {
    m = /^_users\/org\.couchdb\.user:(.+)$/.exec(route);
    if (!m || !['GET', 'HEAD'].includes(req.method)) return sendJSON(res, 404, { error: 'not_found', reason: 'missing' });
    return userDocument(req, res, m[1]);
  }
  if (parts[0] === '_portal') {
    if (route === '_portal/password_recovery' && req.method === 'POST') return passwordRecovery(req, res);
    if ((m = /^_portal\/secure\/([^/]+)$/.exec(route)) && req.method === 'POST') return secureResource(req, res, m[1]);
    if ((m = /^_portal\/files\/([^/]+)$/.exec(route)) && ['GET', 'HEAD'].includes(req.method)) {
      return serveFile(req, res, m[1]);
    }
    m = /^_portal\/playback\/(?:v1\/accounts\/)?([^/]+)\/videos\/([^/]+)$/.exec(route);
    if (m && req.method === 'GET') return playback(req, res, m[1], m[2]);
    return sendJSON(res, 404, { error: 'not_found', reason: 'missing' });
  }
  if (couchAccess(req, res, parts)) couchApp(req, res);
}

async function main() {
  makeFiles();
  await seedDatabases();
  const server = http.createServer((req, res) => {
    res.on('finish', () => console.log(`${new Date().toISOString()} ${req.method} ${req.url} ${res.statusCode}`));
    handle(req, res).catch((e) => {
      console.error(e);
      if (!res.headersSent) sendJSON(res, 500, { error: 'internal_server_error', reason: String(e.message || e) });
    });
  });
  server.listen(PORT, HOST, () => console.log(`couch-server stand-in listening on ${BASE}`));
}

main().catch((e) => { console.error(e); process.exit(1); });
