// Replacement for the event server, which is not in this project. On 127.0.0.1:3000 (the app's
// ip_address) it serves the storage folder and the print banner over HTTP, stores uploads, and
// keeps what the app sends over Socket.IO (protocol of socket.io 2.x) in JSON files in storage,
// where the TV and the printer would take it. Usage: node server.js [storage folder]
const fs = require('fs');
const http = require('http');
const path = require('path');
const busboy = require('busboy');

const storage = path.resolve(process.argv[2] || process.env.STORAGE || path.join(__dirname, 'storage'));
const file = (name) => path.join(storage, path.basename(name));
const read = (name, empty) => (fs.existsSync(file(name)) ? JSON.parse(fs.readFileSync(file(name), 'utf8')) : empty);
const write = (name, value) => fs.writeFileSync(file(name), JSON.stringify(value));

fs.mkdirSync(storage, { recursive: true });
write('posts.json', read('posts.json', { posts: [] }));
write('likes.json', read('likes.json', {}));

function send(res, name) {
  fs.readFile(name, (err, data) => {
    res.writeHead(err ? 404 : 200, { 'Content-Type': name.endsWith('.json') ? 'application/json' : 'image/' + path.extname(name).slice(1) });
    res.end(err ? '' : data);
  });
}

const server = http.createServer((req, res) => {
  const url = decodeURIComponent(req.url.split('?')[0]);
  if (req.method === 'GET' && url.startsWith('/storage/')) return send(res, file(url.slice('/storage/'.length)));
  if (req.method === 'GET' && url === '/template/banner-print.png') return send(res, path.join(__dirname, url));
  if (req.method === 'POST' && url === '/upload') {
    const form = busboy({ headers: req.headers });
    const saved = [];
    form.on('file', (field, stream, info) => {
      if (field !== 'image') return stream.resume();
      const name = path.basename(info.filename);
      saved.push(new Promise((done) => stream.pipe(fs.createWriteStream(file(name))).on('finish', () => done(name))));
    });
    form.on('close', () => Promise.all(saved).then((names) => {
      res.writeHead(names.length ? 200 : 400, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify({ file: names[0] || null }));
    }));
    return req.pipe(form);
  }
  res.writeHead(404);
  res.end();
});

const io = require('socket.io')(server);
io.on('connection', (socket) => {
  socket.on('story', (post) => {
    const feed = read('posts.json', { posts: [] });
    feed.posts.push({ photoHead: post.title, photoDesp: post.desp, photoName: post.name, userID: post.uid, photoURL: post.url });
    write('posts.json', feed);
  });
  socket.on('like', (like) => {
    const likes = read('likes.json', {});
    likes[like.url] = likes[like.url] || [];
    if (!likes[like.url].includes(like.uid)) likes[like.url].push(like.uid);
    write('likes.json', likes);
  });
  // register keeps the user; print, text and dp are what the TV and the printer take.
  for (const type of ['register', 'print', 'text', 'dp']) {
    socket.on(type, (order) => write(type + '.json', read(type + '.json', []).concat([order])));
  }
});

server.listen(3000, '127.0.0.1', () => console.log('event server on http://127.0.0.1:3000, storage ' + storage));
