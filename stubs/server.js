// A stand-in for the SDK's analytics backend, which can't be had here: a small socket.io server
// that answers the SDK's requests from what it has been sent, and writes every request it receives
// as one JSON line to a log, so a run can read what arrived.
//   BACKEND_PORT  port on 127.0.0.1 (default 3917, the SDK's default brisaria_backend_url)
//   BACKEND_LOG   the log file (default backend.log here)
// settings.json beside it names the events switched off, per type (auto or manual).
const fs = require('fs');
const http = require('http');
const path = require('path');
const { Server } = require('socket.io');

const port = Number(process.env.BACKEND_PORT || 3917);
const log = process.env.BACKEND_LOG || path.join(__dirname, 'backend.log');
const settings = JSON.parse(fs.readFileSync(path.join(__dirname, 'settings.json'), 'utf8'));

const devices = new Set();  // "key|organization|deviceId" of registered devices
const sessions = new Set(); // session ids started for them

function eventData() {
  const data = {};
  for (const [name, types] of Object.entries(settings.switchedOff)) {
    data[name] = { autoEventStatus: !types.includes('auto'), manualEventStatus: !types.includes('manual') };
  }
  return data;
}

function answer(name, request) {
  const device = `${request.apiKey}|${request.organization}|${request.deviceId}`;
  switch (name) {
    case 'deviceRegister':
      if (!request.apiKey || !request.organization) {
        return { success: false, status: 401, message: 'key and organization are required' };
      }
      devices.add(device);
      return { success: true, status: 200, userRegister: true };
    case 'sessionStart':
      if (!devices.has(device)) return { success: false, status: 401, message: 'device not registered' };
      sessions.add(request.uniqueSessionId);
      return { success: true, status: 200, eventData: eventData() };
    default:
      if (!sessions.has(request.uniqueSessionId)) return { success: false, status: 401, message: 'no session' };
      return { success: true, status: 200 };
  }
}

const server = http.createServer();
const io = new Server(server, { maxHttpBufferSize: 1e8 });
io.on('connection', (socket) => {
  socket.onAny((name, request, ack) => {
    fs.appendFileSync(log, JSON.stringify({ name, request }) + '\n');
    if (typeof ack === 'function') ack(answer(name, request || {}));
  });
});
server.listen(port, '127.0.0.1');
console.log(`backend stand-in on 127.0.0.1:${port}, log ${log}`);
