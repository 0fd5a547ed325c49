// The app's backend on this machine: parse-server on 127.0.0.1 with PostgreSQL and files on disk,
// with the app id and client key that app.Config gives, plus the parts the hosted service gave the
// app and parse-server lacks, each in its own file here: cloud code (cloud.js), client push
// (client-push.js), the push network (push-adapter.js), the YouTube Data API search (youtube.js) with
// one placeholder thumbnail (thumbnail.png) for every video, and the analytics service (mixpanel.js).
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const RecordingPushAdapter = require('./push-adapter');
const clientPush = require('./client-push');
const youtubeSearch = require('./youtube');
const mixpanel = require('./mixpanel');

const port = Number(process.env.PORT || 1337);
const masterKey = process.env.MASTER_KEY || 'wakeme-local-master-key';
const pushAdapter = new RecordingPushAdapter();

async function main() {
  const parseServer = new ParseServer({
    databaseURI: process.env.DATABASE_URI || 'postgres://wakeme:wakeme@127.0.0.1:5432/wakeme',
    appId: 'YOUR_PARSE_APP_ID',
    clientKey: 'YOUR_PARSE_APP_KEY',
    masterKey,
    masterKeyIps: ['127.0.0.1', '::1', '::ffff:127.0.0.1'],
    serverURL: `http://127.0.0.1:${port}/parse`,
    cloud: path.join(__dirname, 'cloud.js'),
    filesAdapter: new FSFilesAdapter({ filesSubDirectory: path.join(__dirname, 'files') }),
    push: { adapter: pushAdapter },
    allowClientClassCreation: true,
    // cloud code reaches the server over HTTP; the in-process route fails on this express version
    directAccess: false,
    logLevel: 'error',
  });
  await parseServer.start();

  const app = express();
  app.use('/parse', clientPush(masterKey), parseServer.app);
  app.get('/pushes', (req, res) => res.json(pushAdapter.sent));
  app.delete('/pushes', (req, res) => {
    pushAdapter.sent.length = 0;
    res.json([]);
  });
  app.get('/youtube/v3/search', youtubeSearch);
  app.get('/thumbs/:videoFile', (req, res) => res.sendFile(path.join(__dirname, 'thumbnail.png')));
  app.use('/mixpanel', mixpanel());
  app.listen(port, '127.0.0.1', () => console.log(`backend listening on 127.0.0.1:${port}`));
}

main().catch((error) => {
  console.error(error);
  process.exit(1);
});
