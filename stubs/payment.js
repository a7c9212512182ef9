// Payment stand-in (billing, PayMongo-like checkout sessions) for local runs and tests of the
// Norvenex app, NOT the real PayMongo. Sessions live in memory and stay unpaid: only a test's own
// call POST /test/checkout_sessions/{id}/settle {"status": "paid"|"failed"|"expired"} settles one,
// and then, as the real webhook would, writes the sale's "downPaymentStatus" and its payments'
// "status" (PAID / FAILED / EXPIRED) for metadata.saleId.
'use strict';
const http = require('http');
const crypto = require('crypto');
const { Pool } = require('pg');

const PORT = +(process.env.PAYMENT_PORT || 54330);
const BASE = `http://127.0.0.1:${PORT}`;
const SECRET = process.env.PAYMENT_SECRET_KEY || 'sk_test_norvenex_local';
const db = new Pool({
  host: process.env.PGHOST || '127.0.0.1', port: +(process.env.PGPORT || 54329),
  user: process.env.PGUSER || 'postgres', database: process.env.PGDATABASE || 'norvenex',
});
const sessions = new Map();
const hex = (n) => crypto.randomBytes(n).toString('hex');
const error = (status, code, detail) => ({ status, body: { errors: [{ code, detail }] } });

function resource(s) {
  return { data: { id: s.id, type: 'checkout_session', attributes: s.attributes } };
}

function create(body) {
  const a = (body && body.data && body.data.attributes) || {};
  if (!Array.isArray(a.line_items) || !a.line_items.length) return error(400, 'parameter_required', 'line_items is required.');
  if (!Array.isArray(a.payment_method_types) || !a.payment_method_types.length) {
    return error(400, 'parameter_required', 'payment_method_types is required.');
  }
  const id = 'cs_' + hex(12), now = Math.floor(Date.now() / 1000);
  const s = { id, attributes: {
    billing: null, cancel_url: a.cancel_url || null, checkout_url: `${BASE}/checkout/${id}`, client_key: `${id}_client_${hex(8)}`,
    description: a.description || null, line_items: a.line_items, livemode: false, merchant: 'Norvenex (stand-in)',
    metadata: a.metadata || null, payment_intent: null, payment_method_types: a.payment_method_types, payments: [],
    reference_number: a.reference_number || null, send_email_receipt: !!a.send_email_receipt, show_description: a.show_description !== false,
    show_line_items: a.show_line_items !== false, status: 'active', success_url: a.success_url || null, created_at: now, updated_at: now,
  } };
  sessions.set(id, s);
  return { status: 200, body: resource(s) };
}

const amountOf = (s) => s.attributes.line_items.reduce((t, i) => t + (+i.amount || 0) * (+i.quantity || 1), 0);

async function settle(s, status) {
  const a = s.attributes;
  a.status = status;
  a.updated_at = Math.floor(Date.now() / 1000);
  const intent = { id: 'pi_' + hex(12), type: 'payment_intent', attributes: { amount: amountOf(s), currency: 'PHP', status: status === 'paid' ? 'succeeded' : 'awaiting_payment_method' } };
  a.payment_intent = intent;
  let paymentId = null;
  if (status === 'paid' || status === 'failed') {
    paymentId = 'pay_' + hex(12);
    a.payments = [{ id: paymentId, type: 'payment', attributes: { amount: amountOf(s), currency: 'PHP', status, payment_intent_id: intent.id } }];
  }
  a.settled = status;  // what the page shows: paid, failed or expired
  const saleId = a.metadata && a.metadata.saleId;
  if (!saleId) return;
  const value = status.toUpperCase();
  await db.query(`UPDATE "Sale" SET "downPaymentStatus" = $1, "updatedAt" = now_iso() WHERE "id" = $2`, [value, saleId]);
  await db.query(`UPDATE "Payment" SET "status" = $1, "updatedAt" = now_iso(),
      "paymongoCheckoutSessionId" = coalesce("paymongoCheckoutSessionId", $3),
      "paymongoPaymentIntentId" = $4, "paymongoPaymentId" = coalesce($5, "paymongoPaymentId")
    WHERE "saleId" = $2`, [value, saleId, s.id, intent.id, paymentId]);
}

const esc = (t) => String(t ?? '').replace(/[&<>"']/g, (c) => `&#${c.charCodeAt(0)};`);
function withParam(url, key, value) {
  if (!url) return null;
  return url + (url.includes('?') ? '&' : '?') + `${key}=${value}`;
}
function page(s) {
  const a = s.attributes, amount = (amountOf(s) / 100).toFixed(2);
  let state, refresh = '<meta http-equiv="refresh" content="3">';
  if (a.settled === 'paid') {
    state = 'Payment received. Returning to the shop...';
    refresh = a.success_url ? `<meta http-equiv="refresh" content="0;url=${esc(a.success_url)}">` : '';
  } else if (a.settled === 'failed') {
    state = 'This payment has failed status.';
    const back = withParam(a.cancel_url, 'payment', 'failed');
    refresh = back ? `<meta http-equiv="refresh" content="1;url=${esc(back)}">` : '';
  } else if (a.settled === 'expired') {
    state = 'This checkout session has expired status.';
    refresh = '';
  } else state = 'Waiting for payment.';
  const items = a.line_items.map((i) => `<li>${esc(i.name)} x ${esc(i.quantity || 1)}: PHP ${((+i.amount || 0) / 100).toFixed(2)}</li>`).join('');
  return `<!doctype html><html><head><meta charset="utf-8"><title>Checkout</title>${refresh}</head><body>
<h1>Norvenex checkout (stand-in)</h1><p>${esc(a.description)}</p><ul>${items}</ul>
<p>Amount due: &#8369;${amount}</p><p id="state">${esc(state)}</p></body></html>`;
}

async function route(method, parts, headers, body) {
  if (parts[0] === 'v1' && parts[1] === 'checkout_sessions') {
    const [user] = Buffer.from((headers.authorization || '').replace(/^Basic\s+/i, ''), 'base64').toString().split(':');
    if (user !== SECRET) return error(401, 'authentication_failed', 'The API key is invalid or missing.');
    if (method === 'POST' && parts.length === 2) return create(body);
    const s = sessions.get(parts[2]);
    if (method === 'GET' && parts.length === 3) {
      return s ? { status: 200, body: resource(s) } : error(404, 'resource_not_found', `No such checkout_session with id ${parts[2]}.`);
    }
  }
  if (method === 'GET' && parts[0] === 'checkout' && parts.length === 2) {
    const s = sessions.get(parts[1]);
    return s ? { status: 200, html: page(s) } : { status: 404, html: '<p>Checkout session not found.</p>' };
  }
  if (method === 'POST' && parts[0] === 'test' && parts[1] === 'checkout_sessions' && parts[3] === 'settle') {
    const s = sessions.get(parts[2]);
    if (!s) return error(404, 'resource_not_found', `No such checkout_session with id ${parts[2]}.`);
    if (!['paid', 'failed', 'expired'].includes(body.status)) return error(400, 'parameter_invalid', 'status must be paid, failed or expired.');
    await settle(s, body.status);
    return { status: 200, body: resource(s) };
  }
  if (method === 'GET' && parts.length === 0) return { status: 200, body: { ok: true } };
  return error(404, 'resource_not_found', 'Not Found');
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', async () => {
    let r;
    try {
      const text = Buffer.concat(chunks).toString();
      r = await route(req.method, new URL(req.url, BASE).pathname.split('/').filter(Boolean), req.headers, text ? JSON.parse(text) : {});
    } catch (e) {
      console.error(req.method, req.url, e);
      r = e instanceof SyntaxError ? error(400, 'parameter_invalid', 'The body is not valid JSON.') : error(500, 'internal_error', e.message);
    }
    res.writeHead(r.status, { 'Content-Type': r.html ? 'text/html; charset=utf-8' : 'application/json' });
    res.end(r.html || JSON.stringify(r.body));
    console.log(new Date().toISOString(), req.method, req.url, r.status);
  });
}).listen(PORT, '127.0.0.1', () => console.log(`Payment stand-in on ${BASE}`));
