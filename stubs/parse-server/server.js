// The real parse-server from npm, run on this machine for the game's online jobs (stand-in for the
// hosted Parse service, which is gone). App id and client key are the ones the stand-in game core
// (stubs/native) hands to ParseManager. Started from server.sh with its data folder as cwd.
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const url = 'http://127.0.0.1:1337/parse';
const everyone = { '*': true };
const open = { find: everyone, count: everyone, get: everyone, create: everyone, update: everyone, delete: everyone, addField: everyone };
ParseServer.startApp({
  appId: 'happymall-local',
  clientKey: 'happymall-client-key',
  masterKey: 'happymall-master-key',
  serverURL: url,
  publicServerURL: url,
  port: 1337,
  host: '127.0.0.1',
  mountPath: '/parse',
  databaseURI: 'postgres://postgres@127.0.0.1:55432/parse',
  filesAdapter: new FSFilesAdapter(),
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  fileUpload: { enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  // The game's classes (src/main/parse/schema.json). It asks for rows whose z_skip / retrieved is not 1:
  // on Postgres those columns must exist. Clients can't add fields to a class defined there, so it lists
  // every field that the game writes; anyone may read and write them, as the game's clients do.
  schema: {
    definitions: require('../../src/main/parse/schema.json').map((c) => ({ ...c, classLevelPermissions: open })),
  },
});
