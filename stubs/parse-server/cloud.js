// Stand-in for the game server's own cloud functions, computing each answer from the request and
// the stored objects.

// Applies a posted action to the stored Game: its data, the action id and a new revision. A
// revision that is not the stored one is a mismatch and changes nothing. The round ends once
// every user of the game has acted in it.
Parse.Cloud.define('post_action_v2', async (request) => {
  const { game: gameId, action, revision, data } = request.params;
  const game = await new Parse.Query('Game').get(gameId, { useMasterKey: true });
  if (game.get('revision') !== revision) {
    return { game, roundEnded: false, revisonMissMatch: true };
  }
  const acted = (game.get('roundActors') || []).filter((id) => id !== request.user.id).concat([request.user.id]);
  const users = (game.get('users') || []).length;
  const roundEnded = users > 0 && acted.length >= users;
  game.set('data', data);
  game.set('action', action);
  game.set('revision', revision + 1);
  game.set('roundActors', roundEnded ? [] : acted);
  await game.save(null, { useMasterKey: true });
  return { game, roundEnded, revisonMissMatch: false };
});

// The calling user follows each given user: their ids join the caller's friendList.
Parse.Cloud.define('follow_user_v2', async (request) => {
  if (!request.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'A user must be logged in.');
  const user = await request.user.fetch({ useMasterKey: true });
  const friendList = await user.get('friendList').fetch({ useMasterKey: true });
  const followed = (request.params.users || []).map((u) => u.userId);
  followed.forEach((id) => friendList.addUnique('friends', id));
  await friendList.save(null, { useMasterKey: true });
  return { followed };
});
