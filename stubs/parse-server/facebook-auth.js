// Stand-in Facebook auth adapter for the local Parse server: Facebook's servers can't be reached
// here, so authData is accepted when it names a user id and carries an access token.
module.exports = {
  validateAuthData(authData) {
    if (authData && authData.id && authData.access_token) return Promise.resolve();
    return Promise.reject(new Error('Facebook auth is invalid for this user.'));
  },
  validateAppId() {
    return Promise.resolve();
  },
};
