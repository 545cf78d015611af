// Injected into every page of the app's origin: reports the page's background colour to the app,
// which paints its frame and system bars with it.
(function () {
  function report() {
    try {
      var el = document.body || document.documentElement;
      var c = getComputedStyle(el).backgroundColor;
      if (c && c !== 'transparent' && c !== 'rgba(0, 0, 0, 0)') AvinNative.setTheme(c);
    } catch (e) { }
  }
  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', report);
  else report();
})();
