// Stand-in mail adapter for the local Parse server (no mail server here): every message is kept
// as one JSON line in data/mail.jsonl, where a run can read it.
const fs = require('fs');
const path = require('path');

const file = path.join(__dirname, 'data', 'mail.jsonl');

function keep(message) {
  fs.mkdirSync(path.dirname(file), { recursive: true });
  fs.appendFileSync(file, JSON.stringify(message) + '\n');
  return Promise.resolve();
}

module.exports = () => ({
  sendMail: ({ to, subject, text }) => keep({ to, subject, text }),
  sendPasswordResetEmail: ({ link, appName, user }) =>
    keep({ to: user.get('email'), subject: `Password reset for ${appName}`, text: link }),
  sendVerificationEmail: ({ link, appName, user }) =>
    keep({ to: user.get('email'), subject: `Verify your e-mail for ${appName}`, text: link }),
});
