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
  // The game asks for rows whose z_skip / retrieved is not 1: on Postgres those columns must exist.
  // Clients can't add fields to a class defined here, so these list every field that the game writes.
  schema: {
    definitions: [
      {
        className: '_User',
        fields: {
          p_name: { type: 'String' }, p_appeal: { type: 'Number' }, p_coin: { type: 'Number' }, p_lvl: { type: 'Number' },
          p_icon: { type: 'Number' }, p_dtype: { type: 'String' }, p_lang: { type: 'Number' }, z_map: { type: 'File' },
          z_skip: { type: 'Number' }, z_ads: { type: 'Number' }, z_udid: { type: 'String' }, z_time: { type: 'Number' },
          z_dia: { type: 'Number' },
        },
        classLevelPermissions: open,
      },
      {
        className: 'rewards',
        fields: {
          user_id: { type: 'String' }, reward_id: { type: 'String' }, retrieved: { type: 'Number' },
          type: { type: 'String' }, value: { type: 'Number' }, remove_ad: { type: 'Number' }, map: { type: 'File' },
        },
        classLevelPermissions: open,
      },
    ],
  },
});
