// The game's server for runs and tests on this machine: a Parse server on PostgreSQL, with the
// stand-in cloud functions, mail adapter and Facebook auth adapter in this folder.
const path = require('path');
// Parse's logger takes its folder from here when first loaded, before the options are read.
process.env.PARSE_SERVER_LOGS_FOLDER = path.join(__dirname, 'data', 'logs');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = Number(process.env.PARSE_PORT || 1337);
const serverURL = `http://localhost:${port}/parse`;

async function main() {
  const server = new ParseServer({
    databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://coup:coup@localhost:5432/coup',
    appId: 'coup',
    clientKey: 'coup-client-key',
    masterKey: process.env.PARSE_MASTER_KEY || 'coup-master-key',
    serverURL,
    publicServerURL: serverURL,
    appName: 'Coup',
    allowClientClassCreation: true,
    encodeParseObjectInCloudFunction: true,
    // Players read each other (friends, opponents), as the game needs.
    enforcePrivateUsers: false,
    // Signed-in players may find each other by e-mail (contact import).
    protectedFields: { _User: { '*': ['email'], authenticated: [] } },
    cloud: path.join(__dirname, 'cloud.js'),
    // The adapter keeps its files below `files/` of the working folder; this leads them to data/files.
    filesAdapter: new FSFilesAdapter({
      filesSubDirectory: path.relative(path.resolve('files'), path.join(__dirname, 'data', 'files')),
    }),
    emailAdapter: { module: path.join(__dirname, 'mail-adapter.js') },
    auth: { facebook: { module: path.join(__dirname, 'facebook-auth.js') } },
    logLevel: 'warn',
    logsFolder: process.env.PARSE_SERVER_LOGS_FOLDER,
  });
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.listen(port, 'localhost', () => console.log(`parse server on ${serverURL}`));
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
