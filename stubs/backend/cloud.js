// Stands in for the hosted cloud code: checkIfUser, the one function the app calls.
// {mobile} -> {result: number of users whose mobile is that}
Parse.Cloud.define('checkIfUser', async (request) => {
  const query = new Parse.Query(Parse.User);
  query.equalTo('mobile', request.params.mobile);
  return { result: await query.count({ useMasterKey: true }) };
});

// Stands in for the push network's registration: a device gets a token (here its installation id),
// so that parse-server hands pushes for it to the push adapter.
Parse.Cloud.beforeSave(Parse.Installation, (request) => {
  if (!request.object.get('deviceToken')) {
    request.object.set('deviceToken', request.object.get('installationId'));
  }
});

// Stands in for the hosted database's order: there a Content without a usage count sorted as the
// least used; on PostgreSQL a missing count sorts first, so a new Content starts at 0.
Parse.Cloud.beforeSave('Content', (request) => {
  if (request.object.get('usage_count') === undefined) {
    request.object.set('usage_count', 0);
  }
});
