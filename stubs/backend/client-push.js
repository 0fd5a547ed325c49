// Stands in for the hosted service's client push: the app sends pushes with its client key, which
// parse-server refuses (it takes push only with the master key), so a push request from a client
// is passed on with the master key. As on the hosted service, a query for channels equal to one
// name means installations subscribed to it; parse-server on PostgreSQL needs that as $in.
const express = require('express');

const parseJson = express.json({ type: () => true });

module.exports = (masterKey) => (req, res, next) => {
  if (req.method !== 'POST' || req.path !== '/push') {
    return next();
  }
  req.headers['x-parse-master-key'] = masterKey;
  parseJson(req, res, () => {
    const where = req.body && req.body.where;
    if (where && typeof where.channels === 'string') {
      where.channels = { $in: [where.channels] };
    }
    next();
  });
};
