// Stands in for the analytics service (Mixpanel) that the manifest points the app at: it takes the
// events (/mixpanel/track) and people records (/mixpanel/engage) the library posts, keeps them in
// memory, readable at GET /mixpanel, and sends them nowhere.
const express = require('express');

module.exports = function mixpanel() {
  const received = [];
  const router = express.Router();
  // the library posts a form whatever content type the phone's HTTP client sets
  const form = express.urlencoded({ extended: false, type: () => true, limit: '5mb' });
  for (const endpoint of ['track', 'engage']) {
    router.post(`/${endpoint}`, form, (req, res) => {
      // the library's wire format: the form field data holds a JSON array in Base64
      received.push(...JSON.parse(Buffer.from(req.body.data, 'base64').toString('utf8')));
      res.type('text/plain').send('1');
    });
  }
  router.get('/', (req, res) => res.json(received));
  return router;
};
