// Page side of QuavatoActionsPort: QuavatoActions.send posts {id, action, ...} and resolves with
// the reply that carries the same id. tmBackSwipe takes the swipes that BackGesture hands over.
(function () {
  if (window.QuavatoActions || !window.QuavatoActionsPort) return;
  var port = window.QuavatoActionsPort, next = 1, waiting = {};
  port.onmessage = function (event) {
    var reply = JSON.parse(event.data), done = waiting[reply.id];
    if (!done) return;
    delete waiting[reply.id];
    if (reply.error) done.reject(new Error(reply.error)); else done.resolve(reply.value);
  };
  function send(action, fields) {
    return new Promise(function (resolve, reject) {
      var id = next++;
      waiting[id] = { resolve: resolve, reject: reject };
      port.postMessage(JSON.stringify(Object.assign({ id: id, action: action }, fields || {})));
    });
  }
  window.QuavatoActions = { send: send };
  // detail: {phase: start | progress | cancel | commit, progress, sequence, preview}. A page that
  // handles the return itself calls preventDefault; otherwise a commit goes back in history.
  window.tmBackSwipe = function (detail) {
    var event = new CustomEvent('tm-back-swipe', { detail: detail, cancelable: true });
    var handled = !document.dispatchEvent(event);
    if (detail.phase !== 'commit') return;
    if (!handled) history.back();
    send('backSwipeFinished', { sequence: detail.sequence, returned: true });
  };
  send('referral', {}).catch(function () {});
})();
