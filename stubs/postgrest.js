// PostgREST stand-in (the /rest/v1 part of the Supabase stand-in in supabase.js), not the real
// PostgREST: select with column lists, aliases and embedded resources resolved through the
// schema's foreign keys; filters, order, limit/offset; insert (upsert), update and delete.
// Every identifier is checked against the schema and quoted; every value is a query parameter.
'use strict';

const q = (id) => '"' + id.replace(/"/g, '""') + '"';

class ApiError extends Error {
  constructor(status, code, message, details = null, hint = null) {
    super(message);
    Object.assign(this, { status, code, details, hint });
  }
}

// The public schema's tables, columns, primary keys and foreign keys
async function loadSchema(db) {
  const tables = new Map();
  const cols = await db.query(`SELECT table_name t, column_name c, data_type d FROM information_schema.columns
    WHERE table_schema = 'public' ORDER BY ordinal_position`);
  for (const { t, c, d } of cols.rows) {
    if (!tables.has(t)) tables.set(t, { name: t, cols: new Map(), pk: [] });
    tables.get(t).cols.set(c, d);
  }
  const keys = await db.query(`SELECT con.conname, con.contype, cl.relname tbl, rf.relname ref,
      array(SELECT a.attname FROM unnest(con.conkey) WITH ORDINALITY k(n, o)
            JOIN pg_attribute a ON a.attrelid = con.conrelid AND a.attnum = k.n ORDER BY o)::text[] cols,
      array(SELECT a.attname FROM unnest(con.confkey) WITH ORDINALITY k(n, o)
            JOIN pg_attribute a ON a.attrelid = con.confrelid AND a.attnum = k.n ORDER BY o)::text[] refcols
    FROM pg_constraint con JOIN pg_class cl ON cl.oid = con.conrelid
    JOIN pg_namespace ns ON ns.oid = cl.relnamespace LEFT JOIN pg_class rf ON rf.oid = con.confrelid
    WHERE ns.nspname = 'public' AND con.contype IN ('p', 'f')`);
  const fks = [];
  for (const k of keys.rows) {
    if (!tables.has(k.tbl)) continue;
    if (k.contype === 'p') tables.get(k.tbl).pk = k.cols;
    else fks.push({ name: k.conname, table: k.tbl, cols: k.cols, ref: k.ref, refCols: k.refcols });
  }
  return { tables, fks };
}

// Splits on commas outside parentheses and double quotes
function splitTop(s) {
  const out = [];
  let depth = 0, quoted = false, cur = '';
  for (const ch of s) {
    if (ch === '"') quoted = !quoted;
    else if (!quoted && ch === '(') depth++;
    else if (!quoted && ch === ')') depth--;
    if (ch === ',' && depth === 0 && !quoted) { out.push(cur); cur = ''; } else cur += ch;
  }
  if (cur !== '' || out.length) out.push(cur);
  return out;
}
const unquote = (s) => s.trim().replace(/^"(.*)"$/, '$1');

// select=a,b:c,rel!hint(x,y),alias:rel(*) -> nodes
function parseSelect(s) {
  return splitTop(s.replace(/\s+(?=(?:[^"]*"[^"]*")*[^"]*$)/g, '')).filter(Boolean).map((item) => {
    const m = /^(?:([^:()"]+|"[^"]*"):(?!:))?(.*)$/s.exec(item);
    const alias = m[1] ? unquote(m[1]) : null;
    const rest = m[2];
    const p = rest.indexOf('(');
    if (p >= 0) {
      if (!rest.endsWith(')')) throw new ApiError(400, 'PGRST100', `"failed to parse select parameter (${s})"`);
      const [name, ...hints] = rest.slice(0, p).split('!').map(unquote);
      const inner = hints.includes('inner');
      const hint = hints.find((h) => h !== 'inner' && h !== 'left') || null;
      return { type: 'embed', name, alias, hint, inner, children: parseSelect(rest.slice(p + 1, -1) || '*') };
    }
    if (rest === '*') return { type: 'star' };
    const [name, cast] = rest.split('::');
    if (cast && !/^\w+$/.test(cast)) throw new ApiError(400, 'PGRST100', `"failed to parse select parameter (${s})"`);
    return { type: 'col', name: unquote(name), alias, cast };
  });
}

const OPS = { eq: '=', neq: '<>', gt: '>', gte: '>=', lt: '<', lte: '<=', like: 'LIKE', ilike: 'ILIKE', match: '~', imatch: '~*' };
const IS = { null: 'NULL', true: 'TRUE', false: 'FALSE', unknown: 'UNKNOWN' };

// "[not.]op.value" on a column -> SQL condition
function condition(ctx, table, a, col, expr) {
  let neg = false;
  if (expr.startsWith('not.')) { neg = true; expr = expr.slice(4); }
  const dot = expr.indexOf('.');
  const op = dot < 0 ? expr : expr.slice(0, dot), val = dot < 0 ? '' : expr.slice(dot + 1);
  checkCol(table, col);
  const c = `${a}.${q(col)}`;
  let sql;
  if (op === 'is') {
    if (!(val in IS)) throw new ApiError(400, 'PGRST100', `"failed to parse filter (is.${val})"`);
    sql = `${c} IS ${IS[val]}`;
  } else if (op === 'in') {
    const items = splitTop(val.replace(/^\((.*)\)$/s, '$1')).map(unquote);
    sql = `${c} = ANY(${ctx.param(items)})`;
  } else if (op === 'like' || op === 'ilike') {
    sql = `${c}::text ${OPS[op]} ${ctx.param(val.replace(/\*/g, '%'))}`;
  } else if (OPS[op]) {
    sql = `${c} ${OPS[op]} ${ctx.param(val)}`;
  } else if (op === 'cs' || op === 'cd') {
    sql = `${c}::jsonb ${op === 'cs' ? '@>' : '<@'} ${ctx.param(val)}::jsonb`;
  } else throw new ApiError(400, 'PGRST100', `"failed to parse filter (${expr})"`);
  return neg ? `NOT (${sql})` : sql;
}

// or=(a.eq.1,and(b.gt.2,c.is.null)) -> SQL
function logic(ctx, table, a, op, expr) {
  const parts = splitTop(expr.replace(/^\((.*)\)$/s, '$1')).map((part) => {
    const m = /^(not\.)?(and|or)(\(.*\))$/s.exec(part);
    if (m) return (m[1] ? 'NOT ' : '') + logic(ctx, table, a, m[2], m[3]);
    const d = part.indexOf('.');
    return condition(ctx, table, a, unquote(part.slice(0, d)), part.slice(d + 1));
  });
  return '(' + (parts.join(op === 'or' ? ' OR ' : ' AND ') || 'TRUE') + ')';
}

function checkCol(table, col) {
  if (!table.cols.has(col)) throw new ApiError(400, '42703', `column ${table.name}.${col} does not exist`);
}

function getTable(schema, name) {
  const t = schema.tables.get(name);
  if (!t) throw new ApiError(404, 'PGRST205', `Could not find the table 'public.${name}' in the schema cache`);
  return t;
}

// Query parameters grouped by embedding path ('' = the top table): filters, order, limit, offset
const RESERVED = new Set(['select', 'columns', 'on_conflict']);
function groupParams(params) {
  const g = new Map();
  const get = (p) => { if (!g.has(p)) g.set(p, { filters: [], order: null, limit: null, offset: null }); return g.get(p); };
  for (const [key, value] of params) {
    if (RESERVED.has(key)) continue;
    const d = key.lastIndexOf('.');
    const path = d < 0 ? '' : key.slice(0, d), name = d < 0 ? key : key.slice(d + 1);
    const e = get(path);
    if (name === 'order' || name === 'limit' || name === 'offset') e[name] = value;
    else e.filters.push([name, value]);
  }
  return (path) => g.get(path) || { filters: [], order: null, limit: null, offset: null };
}

function whereOf(ctx, table, a, p) {
  return p.filters.map(([k, v]) => {
    const lm = /^(not\.)?(and|or)$/.exec(k);
    if (lm) return (lm[1] ? 'NOT ' : '') + logic(ctx, table, a, lm[2], v);
    return condition(ctx, table, a, unquote(k), v);
  });
}

function orderOf(table, a, order) {
  if (!order) return '';
  return ' ORDER BY ' + splitTop(order).map((o) => {
    const [col, ...mods] = o.split('.');
    checkCol(table, unquote(col));
    let s = `${a}.${q(unquote(col))}`;
    for (const m of mods) {
      if (m === 'asc' || m === 'desc') s += ' ' + m.toUpperCase();
      else if (m === 'nullsfirst' || m === 'nullslast') s += ' NULLS ' + m.slice(5).toUpperCase();
      else throw new ApiError(400, 'PGRST100', `"failed to parse order (${order})"`);
    }
    return s;
  }).join(', ');
}

function limitOf(ctx, p) {
  let s = '';
  if (p.limit != null) s += ` LIMIT ${ctx.param(parseInt(p.limit, 10) || 0)}`;
  if (p.offset != null) s += ` OFFSET ${ctx.param(parseInt(p.offset, 10) || 0)}`;
  return s;
}

// The relationship from table `from` to the embedded `node`: many-to-one or one-to-many
function relation(schema, from, node) {
  const byCol = (fk) => fk.cols.length === 1 && fk.cols[0] === node.hint;
  let cands;
  if (schema.tables.has(node.name)) {
    cands = schema.fks.filter((fk) => (fk.table === from.name && fk.ref === node.name)
      || (fk.table === node.name && fk.ref === from.name));
    if (node.hint) cands = cands.filter((fk) => fk.name === node.hint || byCol(fk));
  } else {
    // the target named by a foreign key column or constraint of the table: user:userId(...)
    cands = schema.fks.filter((fk) => fk.table === from.name && (fk.name === node.name
      || (fk.cols.length === 1 && fk.cols[0] === node.name)));
    if (node.hint) cands = cands.filter((fk) => fk.ref === node.hint || fk.name === node.hint);
  }
  if (cands.length === 0 && schema.tables.has(node.name)) {
    // many-to-many through a junction table whose primary key holds both foreign keys: Barber -> Service
    for (const j of schema.tables.values()) {
      const inPk = (fk) => fk.table === j.name && fk.cols.every((c) => j.pk.includes(c));
      const f1 = schema.fks.find((fk) => inPk(fk) && fk.ref === from.name);
      const f2 = schema.fks.find((fk) => inPk(fk) && fk.ref === node.name && fk !== f1);
      if (f1 && f2 && (!node.hint || node.hint === j.name)) {
        const pairs = (fk, x) => fk.cols.map((c, i) => `j.${q(c)} = ${x}.${q(fk.refCols[i])}`).join(' AND ');
        return { m2o: false, target: getTable(schema, node.name),
          join: (a, b) => `EXISTS (SELECT 1 FROM ${q(j.name)} j WHERE ${pairs(f1, a)} AND ${pairs(f2, b)})` };
      }
    }
  }
  if (cands.length === 0) {
    throw new ApiError(400, 'PGRST200', `Could not find a relationship between '${from.name}' and '${node.name}' in the schema cache`,
      `Searched for a foreign key relationship between '${from.name}' and '${node.name}' in the schema 'public', but no matches were found.`);
  }
  if (cands.length > 1) {
    throw new ApiError(300, 'PGRST201', `Could not embed because more than one relationship was found for '${from.name}' and '${node.name}'`,
      cands.map((fk) => ({ relationship: fk.name })), `Try changing '${node.name}' to one of: ${cands.map((fk) => fk.name).join(', ')}`);
  }
  const fk = cands[0];
  const m2o = fk.table === from.name && (fk.ref === node.name || !schema.tables.has(node.name));
  const pairs = m2o ? fk.cols.map((c, i) => [c, fk.refCols[i]]) : fk.refCols.map((c, i) => [c, fk.cols[i]]);
  return { m2o, target: getTable(schema, m2o ? fk.ref : fk.table),
    join: (a, b) => pairs.map(([l, r]) => `${b}.${q(r)} = ${a}.${q(l)}`).join(' AND ') };
}

// The select list of `table` (alias a) for `nodes`, with embedded subqueries; inner embeds add to `conds`
function selectList(ctx, schema, table, a, nodes, path, P, conds) {
  return nodes.map((n) => {
    if (n.type === 'star') return `${a}.*`;
    if (n.type === 'col') {
      checkCol(table, n.name);
      return `${a}.${q(n.name)}${n.cast ? '::' + n.cast : ''} AS ${q(n.alias || n.name)}`;
    }
    const rel = relation(schema, table, n);
    const b = 't' + ++ctx.n;
    const subPath = path ? `${path}.${n.alias || n.name}` : n.alias || n.name;
    const p = P(subPath).filters.length || P(subPath).order || P(subPath).limit ? P(subPath) : P(path ? `${path}.${n.name}` : n.name);
    const innerConds = [];
    const list = selectList(ctx, schema, rel.target, b, n.children, subPath, P, innerConds);
    const where = [rel.join(a, b), ...whereOf(ctx, rel.target, b, p), ...innerConds].join(' AND ');
    if (n.inner) conds.push(`EXISTS (SELECT 1 FROM ${q(rel.target.name)} ${b} WHERE ${where})`);
    const sub = `SELECT ${list.join(', ')} FROM ${q(rel.target.name)} ${b} WHERE ${where}`;
    return rel.m2o
      ? `(SELECT row_to_json(x) FROM (${sub} LIMIT 1) x) AS ${q(n.alias || n.name)}`
      : `(SELECT coalesce(json_agg(x), '[]'::json) FROM (${sub}${orderOf(rel.target, b, p.order)}${limitOf(ctx, p)}) x) AS ${q(n.alias || n.name)}`;
  });
}

function newCtx() {
  const ctx = { values: [], n: 0 };
  ctx.param = (v) => { ctx.values.push(v); return '$' + ctx.values.length; };
  return ctx;
}

function toValue(table, col, v) {
  if (v === null || v === undefined) return null;
  const type = table.cols.get(col);
  if (type === 'jsonb' || type === 'json' || typeof v === 'object') return JSON.stringify(v);
  return v;
}

// Handles one /rest/v1/{Table} request; returns { status, headers, body }
async function handle(db, schema, method, tableName, params, headers, rawBody) {
  const table = getTable(schema, tableName);
  const P = groupParams(params);
  const prefer = (headers['prefer'] || '').split(',').map((s) => s.trim());
  const wantsObject = /application\/vnd\.pgrst\.object/.test(headers['accept'] || '');
  const nodes = parseSelect(params.get('select') || '*');
  const ctx = newCtx();
  const top = P('');
  let sql, countSql = null, countCtx = null, status = 200;
  const wrap = (src, extra = '') => {
    const conds = [];
    const list = selectList(ctx, schema, table, 't0', nodes, '', P, conds);
    const where = conds.length ? ` WHERE ${conds.join(' AND ')}` : '';
    return `SELECT coalesce(json_agg(r), '[]'::json)::text AS j FROM (SELECT ${list.join(', ')} FROM ${src} t0${where}${extra}) r`;
  };

  if (method === 'GET' || method === 'HEAD') {
    const build = (c, count) => {
      const inner = [];
      const list = selectList(c, schema, table, 't0', nodes, '', P, inner);
      const where = [...whereOf(c, table, 't0', top), ...inner];
      const w = where.length ? ` WHERE ${where.join(' AND ')}` : '';
      return count ? `SELECT count(*)::int AS n FROM (SELECT ${list.join(', ')} FROM ${q(table.name)} t0${w}) r`
        : `SELECT coalesce(json_agg(r), '[]'::json)::text AS j FROM (SELECT ${list.join(', ')} FROM ${q(table.name)} t0${w}${orderOf(table, 't0', top.order)}${limitOf(c, top)}) r`;
    };
    sql = build(ctx, false);
    if (prefer.some((p) => p.startsWith('count='))) { countCtx = newCtx(); countSql = build(countCtx, true); }
  } else if (method === 'POST') {
    let body = JSON.parse(rawBody || '[]');
    const rows = Array.isArray(body) ? body : [body];
    const cols = params.get('columns') ? splitTop(params.get('columns')).map(unquote)
      : [...new Set(rows.flatMap((r) => Object.keys(r)))];
    for (const c of cols) {
      if (!table.cols.has(c)) throw new ApiError(400, 'PGRST204', `Could not find the '${c}' column of '${table.name}' in the schema cache`);
    }
    status = 201;
    if (rows.length === 0) return { status, headers: {}, body: '[]' };
    const values = rows.map((r) => '(' + cols.map((c) => (c in r ? ctx.param(toValue(table, c, r[c])) : 'DEFAULT')).join(', ') + ')');
    let conflict = '';
    const res = prefer.find((p) => p.startsWith('resolution='));
    if (res) {
      const target = params.get('on_conflict') ? splitTop(params.get('on_conflict')).map(unquote) : table.pk;
      target.forEach((c) => checkCol(table, c));
      const set = cols.filter((c) => !target.includes(c)).map((c) => `${q(c)} = EXCLUDED.${q(c)}`);
      conflict = ` ON CONFLICT (${target.map(q).join(', ')}) ` + (res === 'resolution=merge-duplicates' && set.length ? `DO UPDATE SET ${set.join(', ')}` : 'DO NOTHING');
    }
    const colList = cols.length ? `(${cols.map(q).join(', ')}) VALUES ${values.join(', ')}` : 'DEFAULT VALUES';
    sql = `WITH m AS (INSERT INTO ${q(table.name)} ${colList}${conflict} RETURNING *) ` + wrap('m');
  } else if (method === 'PATCH' || method === 'DELETE') {
    const where = whereOf(ctx, table, 't0', top);
    if (!where.length) throw new ApiError(400, '21000', `${method === 'PATCH' ? 'UPDATE' : 'DELETE'} requires a WHERE clause`);
    if (method === 'PATCH') {
      const body = JSON.parse(rawBody || '{}');
      const set = Object.keys(body).map((c) => {
        if (!table.cols.has(c)) throw new ApiError(400, 'PGRST204', `Could not find the '${c}' column of '${table.name}' in the schema cache`);
        return `${q(c)} = ${ctx.param(toValue(table, c, body[c]))}`;
      });
      if (!set.length) return { status: 200, headers: {}, body: '[]' };
      sql = `WITH m AS (UPDATE ${q(table.name)} t0 SET ${set.join(', ')} WHERE ${where.join(' AND ')} RETURNING t0.*) ` + wrap('m');
    } else {
      sql = `WITH m AS (DELETE FROM ${q(table.name)} t0 WHERE ${where.join(' AND ')} RETURNING t0.*) ` + wrap('m');
    }
  } else throw new ApiError(405, 'PGRST117', `Unsupported HTTP method: ${method}`);

  const result = await db.query(sql, ctx.values);
  const rows = JSON.parse(result.rows[0].j);
  const out = { 'Content-Type': 'application/json; charset=utf-8' };
  let total = '*';
  if (countSql) total = (await db.query(countSql, countCtx.values)).rows[0].n;
  const first = parseInt(top.offset || '0', 10) || 0;
  out['Content-Range'] = rows.length ? `${first}-${first + rows.length - 1}/${total}` : `*/${total}`;
  const representation = method === 'GET' || method === 'HEAD' || prefer.includes('return=representation');
  if (!representation) return { status: method === 'POST' ? 201 : 204, headers: out, body: '' };
  if (wantsObject) {
    if (rows.length !== 1) {
      throw new ApiError(406, 'PGRST116', 'JSON object requested, multiple (or no) rows returned',
        `The result contains ${rows.length} rows`);
    }
    out['Content-Type'] = 'application/vnd.pgrst.object+json; charset=utf-8';
    return { status, headers: out, body: method === 'HEAD' ? '' : JSON.stringify(rows[0]) };
  }
  return { status, headers: out, body: method === 'HEAD' ? '' : JSON.stringify(rows) };
}

// A database error as PostgREST reports it
function pgError(e) {
  if (e instanceof ApiError) return e;
  if (e instanceof SyntaxError) return new ApiError(400, 'PGRST102', 'Empty or invalid json');
  const status = { 23505: 409, 23503: 409, 42501: 403, '42P01': 404 }[e.code] || 400;
  return new ApiError(status, e.code || 'PGRST000', e.message, e.detail || null, e.hint || null);
}

module.exports = { loadSchema, handle, pgError, ApiError };
