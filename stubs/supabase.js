// Supabase stand-in for local runs and tests of the Norvenex app, NOT the real Supabase. It answers
// what supabase-kt sends for the app's calls: auth (/auth/v1: signup, password and refresh-token
// sign-in, user, logout), PostgREST (/rest/v1, see postgrest.js) and storage (/storage/v1: upload,
// public download). Data lives in PostgreSQL; on start it loads src/main/sql/schema.sql, auth.sql
// and seed.sql into the database when that is still empty.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Pool } = require('pg');
const rest = require('./postgrest');

const PORT = +(process.env.SUPABASE_PORT || 54321);
const BASE = `http://127.0.0.1:${PORT}`;
const JWT_SECRET = process.env.JWT_SECRET || 'norvenex-local-stand-in-jwt-secret';
const TOKEN_SECONDS = 3600;
const STORAGE_DIR = path.resolve(process.env.STORAGE_DIR || path.join(__dirname, '.data', 'storage'));
const db = new Pool({
  host: process.env.PGHOST || '127.0.0.1', port: +(process.env.PGPORT || 54329),
  user: process.env.PGUSER || 'postgres', database: process.env.PGDATABASE || 'norvenex',
});
let schema;

// ---- auth ----
const b64url = (b) => Buffer.from(b).toString('base64url');
function signJwt(payload) {
  const data = b64url(JSON.stringify({ alg: 'HS256', typ: 'JWT' })) + '.' + b64url(JSON.stringify(payload));
  return data + '.' + crypto.createHmac('sha256', JWT_SECRET).update(data).digest('base64url');
}
function verifyJwt(token) {
  const [h, p, sig] = (token || '').split('.');
  if (!sig) return null;
  const good = crypto.createHmac('sha256', JWT_SECRET).update(h + '.' + p).digest('base64url');
  if (sig.length !== good.length || !crypto.timingSafeEqual(Buffer.from(sig), Buffer.from(good))) return null;
  const claims = JSON.parse(Buffer.from(p, 'base64url').toString());
  return claims.exp > Date.now() / 1000 ? claims : null;
}

const iso = (d) => (d ? new Date(d).toISOString() : null);
function userJson(u) {
  return {
    id: u.id, aud: 'authenticated', role: 'authenticated', email: u.email, phone: '',
    email_confirmed_at: iso(u.email_confirmed_at), confirmed_at: iso(u.email_confirmed_at),
    confirmation_sent_at: iso(u.created_at), last_sign_in_at: iso(u.last_sign_in_at),
    app_metadata: { provider: 'email', providers: ['email'] },
    user_metadata: { ...u.raw_user_meta_data, email: u.email, email_verified: true, sub: u.id },
    identities: [], created_at: iso(u.created_at), updated_at: iso(u.updated_at), is_anonymous: false,
  };
}
const authError = (status, code, msg, extra = {}) => ({ status, body: { code: status, error_code: code, msg, ...extra } });
const badLogin = authError(400, 'invalid_credentials', 'Invalid login credentials',
  { error: 'invalid_grant', error_description: 'Invalid login credentials' });

async function newSession(user, sessionId = crypto.randomUUID()) {
  const now = Math.floor(Date.now() / 1000);
  const refresh = crypto.randomBytes(9).toString('base64url');
  await db.query('INSERT INTO auth.refresh_tokens (token, user_id, session_id) VALUES ($1, $2, $3)', [refresh, user.id, sessionId]);
  const u = userJson(user);
  const access = signJwt({
    aud: 'authenticated', exp: now + TOKEN_SECONDS, iat: now, iss: `${BASE}/auth/v1`, sub: user.id,
    email: user.email, phone: '', app_metadata: u.app_metadata, user_metadata: u.user_metadata,
    role: 'authenticated', aal: 'aal1', amr: [{ method: 'password', timestamp: now }],
    session_id: sessionId, is_anonymous: false,
  });
  return { status: 200, body: { access_token: access, token_type: 'bearer', expires_in: TOKEN_SECONDS,
    expires_at: now + TOKEN_SECONDS, refresh_token: refresh, user: u } };
}

async function auth(method, route, params, headers, body) {
  const claims = verifyJwt((headers.authorization || '').replace(/^Bearer\s+/i, ''));
  if (method === 'POST' && route === 'signup') {
    const email = String(body.email || '').trim().toLowerCase();
    if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email)) return authError(400, 'validation_failed', 'Unable to validate email address: invalid format');
    if (String(body.password || '').length < 6) {
      return authError(422, 'weak_password', 'Password should be at least 6 characters.', { weak_password: { reasons: ['length'] } });
    }
    if ((await db.query('SELECT 1 FROM auth.users WHERE email = $1', [email])).rowCount) {
      return authError(422, 'user_already_exists', 'User already registered');
    }
    try {
      const r = await db.query(`INSERT INTO auth.users (email, encrypted_password, raw_user_meta_data)
        VALUES ($1, crypt($2, gen_salt('bf')), $3) RETURNING *`, [email, body.password, JSON.stringify(body.data || {})]);
      return { status: 200, body: userJson(r.rows[0]) };
    } catch (e) {
      console.error('signup failed:', e.message);
      return authError(500, 'unexpected_failure', 'Database error saving new user');
    }
  }
  if (method === 'POST' && route === 'token') {
    const grant = params.get('grant_type');
    if (grant === 'password') {
      const r = await db.query(`UPDATE auth.users SET last_sign_in_at = now() WHERE email = $1
        AND encrypted_password = crypt($2, encrypted_password) RETURNING *`,
      [String(body.email || '').trim().toLowerCase(), String(body.password || '')]);
      return r.rowCount ? newSession(r.rows[0]) : badLogin;
    }
    if (grant === 'refresh_token') {
      const r = await db.query(`UPDATE auth.refresh_tokens SET revoked = true WHERE token = $1 AND NOT revoked
        RETURNING user_id, session_id`, [String(body.refresh_token || '')]);
      if (!r.rowCount) return authError(400, 'refresh_token_not_found', 'Invalid Refresh Token: Refresh Token Not Found');
      const u = await db.query('SELECT * FROM auth.users WHERE id = $1', [r.rows[0].user_id]);
      return newSession(u.rows[0], r.rows[0].session_id);
    }
    return authError(400, 'unsupported_grant_type', 'unsupported_grant_type');
  }
  if (route === 'user' && method === 'GET') {
    if (!headers.authorization) return authError(401, 'no_authorization', 'This endpoint requires a Bearer token');
    if (!claims) return authError(403, 'bad_jwt', 'invalid JWT: unable to parse or verify signature, token is expired or invalid');
    const u = await db.query('SELECT * FROM auth.users WHERE id = $1', [claims.sub]);
    return u.rowCount ? { status: 200, body: userJson(u.rows[0]) } : authError(403, 'user_not_found', 'User from sub claim in JWT does not exist');
  }
  if (route === 'logout' && method === 'POST') {
    if (!claims) return authError(403, 'bad_jwt', 'invalid JWT: unable to parse or verify signature, token is expired or invalid');
    const scope = params.get('scope') || 'global';
    const args = [claims.sub];
    let cond = 'TRUE';
    if (scope === 'local' || scope === 'others') { args.push(claims.session_id); cond = `session_id ${scope === 'local' ? '=' : '<>'} $2`; }
    await db.query(`UPDATE auth.refresh_tokens SET revoked = true WHERE user_id = $1 AND ${cond}`, args);
    return { status: 204, body: null };
  }
  return authError(404, 'not_found', 'Not Found');
}

// ---- storage ----
const TYPES = { png: 'image/png', jpg: 'image/jpeg', jpeg: 'image/jpeg', gif: 'image/gif', webp: 'image/webp',
  heic: 'image/heic', svg: 'image/svg+xml', txt: 'text/plain', json: 'application/json', pdf: 'application/pdf' };
const storageError = (status, error, message) => ({ status, body: { statusCode: String(status), error, message } });
function objectFile(bucket, key) {
  const file = path.resolve(STORAGE_DIR, bucket, key);
  if (!bucket || !key || !file.startsWith(STORAGE_DIR + path.sep) || bucket.includes('/')) return null;
  return file;
}
async function storage(method, parts, headers, raw) {
  // object/{bucket}/{path}, object/public/{bucket}/{path}, object/authenticated/{bucket}/{path}
  if (parts[0] !== 'object') return storageError(404, 'not_found', 'Not Found');
  const view = ['public', 'authenticated'].includes(parts[1]) && method === 'GET';
  const [bucket, ...rest] = parts.slice(view ? 2 : 1).map(decodeURIComponent);
  const key = rest.join('/');
  if (method === 'DELETE' && !key) {
    const prefixes = JSON.parse(raw.toString() || '{}').prefixes || [];
    const gone = prefixes.filter((p) => { const f = objectFile(bucket, p); return f && fs.existsSync(f) && (fs.rmSync(f), fs.rmSync(f + '.type', { force: true }), true); });
    return { status: 200, body: gone.map((name) => ({ name, bucket_id: bucket })) };
  }
  const file = objectFile(bucket, key);
  if (!file) return storageError(400, 'InvalidKey', 'Invalid key');
  if (method === 'GET') {
    if (!fs.existsSync(file)) return storageError(404, 'not_found', 'Object not found');
    const type = fs.existsSync(file + '.type') ? fs.readFileSync(file + '.type', 'utf8') : TYPES[path.extname(file).slice(1).toLowerCase()];
    return { status: 200, raw: fs.readFileSync(file), type: type || 'application/octet-stream' };
  }
  if (method === 'POST' || method === 'PUT') {
    const upsert = headers['x-upsert'] === 'true' || method === 'PUT';
    if (fs.existsSync(file) && !upsert) return storageError(400, 'Duplicate', 'The resource already exists');
    fs.mkdirSync(path.dirname(file), { recursive: true });
    fs.writeFileSync(file, raw);
    const type = (headers['content-type'] || '').split(';')[0];
    if (type && type !== 'application/octet-stream') fs.writeFileSync(file + '.type', type);
    const id = crypto.randomUUID();
    return { status: 200, body: { Key: `${bucket}/${key}`, Id: id, id, path: key, fullPath: `${bucket}/${key}` } };
  }
  return storageError(405, 'method_not_allowed', 'Method not allowed');
}

// ---- server ----
function send(res, status, body, headers = {}) {
  const text = body == null ? '' : typeof body === 'string' || Buffer.isBuffer(body) ? body : JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', ...headers });
  res.end(status === 204 ? undefined : text);
}

const server = http.createServer((req, res) => {
  res.on('finish', () => console.log(new Date().toISOString(), req.method, req.url, res.statusCode));
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', async () => {
    const raw = Buffer.concat(chunks);
    const url = new URL(req.url, BASE);
    const parts = url.pathname.split('/').filter(Boolean);
    try {
      if (parts[0] === 'rest' && parts[1] === 'v1' && parts.length === 3) {
        const r = await rest.handle(db, schema, req.method, decodeURIComponent(parts[2]), url.searchParams, req.headers, raw.toString());
        return send(res, r.status, r.body, r.headers);
      }
      if (parts[0] === 'auth' && parts[1] === 'v1') {
        const body = raw.length ? JSON.parse(raw.toString()) : {};
        const r = await auth(req.method, parts.slice(2).join('/'), url.searchParams, req.headers, body);
        return send(res, r.status, r.body);
      }
      if (parts[0] === 'storage' && parts[1] === 'v1') {
        const r = await storage(req.method, parts.slice(2), req.headers, raw);
        return r.raw ? send(res, 200, r.raw, { 'Content-Type': r.type }) : send(res, r.status, r.body);
      }
      if (url.pathname === '/' || url.pathname === '/health') return send(res, 200, { ok: true });
      send(res, 404, { message: 'Not Found' });
    } catch (e) {
      if (parts[0] === 'rest') {
        const err = rest.pgError(e);
        return send(res, err.status, { code: err.code, details: err.details, hint: err.hint, message: err.message });
      }
      console.error(req.method, req.url, e);
      send(res, e instanceof SyntaxError ? 400 : 500, { code: e instanceof SyntaxError ? 400 : 500, msg: e.message });
    }
  });
});

async function main() {
  const empty = (await db.query(`SELECT to_regclass('public."User"') IS NULL AS e`)).rows[0].e;
  if (empty) {
    for (const f of [path.join(__dirname, '..', 'src', 'main', 'sql', 'schema.sql'), path.join(__dirname, 'auth.sql'), path.join(__dirname, 'seed.sql')]) {
      await db.query(fs.readFileSync(f, 'utf8'));
      console.log('loaded', f);
    }
    // the seeded after-service photo (a 1x1 PNG)
    const png = objectFile('after-service-photos', 'seed/classic-haircut.png');
    fs.mkdirSync(path.dirname(png), { recursive: true });
    fs.writeFileSync(png, Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8/5+hHgAHggJ/PchI7wAAAABJRU5ErkJggg==', 'base64'));
  }
  schema = await rest.loadSchema(db);
  server.listen(PORT, '127.0.0.1', () => console.log(`Supabase stand-in on ${BASE}`));
}
main().catch((e) => { console.error(e); process.exit(1); });
