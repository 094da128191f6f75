// Offers share and save to bundled pages: QuavatoShare.share({text, image}) and
// QuavatoShare.save(base64Image) post to QuavatoActionsPort through QuavatoActions.
(function () {
  if (!window.QuavatoActions || window.QuavatoShare) return;
  window.QuavatoShare = {
    share: function (fields, target) { return QuavatoActions.send(target || 'share', fields); },
    save: function (image) { return QuavatoActions.send('save', { image: image }); }
  };
})();
