// Injected by DpsWebViewClient once a page has loaded, after adobe_event_bridge_early.js. The
// client replaces VALUE_FROM_JAVA__IS_API_15 with true or false. On API level 15 the viewer itself
// is asked (_adobedps_native_overlay.api15CanScroll) whether the web view scrolls a move.
(function () {
    var bridge = window._adobedps_bridge;
    if (!bridge || !VALUE_FROM_JAVA__IS_API_15) {
        return;
    }
    var elementScrolls = bridge.scrolls;
    bridge.scrolls = function (event, touch) {
        var isLandscape = window.innerWidth > window.innerHeight ? 1 : 0;
        return elementScrolls(event, touch)
            || _adobedps_native_overlay.api15CanScroll(isLandscape, window.scrollX, window.scrollY, 0);
    };
})();
