// Injected by DpsWebViewClient as a page starts loading: reports the page's touches to the viewer
// (_adobedps_native_overlay.jsEvent), which decides whether the web view or the viewer owns each
// gesture. A move counts as the page's own scroll when the page consumed it or one of the elements
// under the finger can scroll (_adobedps_bridge.scrolls, set by the other scripts).
(function () {
    if (window._adobedps_bridge) {
        return;
    }
    var bridge = window._adobedps_bridge = {
        scrolls: function () {
            return false;
        }
    };

    function report(event) {
        var touch = event.changedTouches && event.changedTouches[0];
        if (!touch || !window._adobedps_native_overlay) {
            return;
        }
        var isScrollEvent = event.type === 'touchmove' && (event.defaultPrevented || bridge.scrolls(event, touch));
        _adobedps_native_overlay.jsEvent(event.type, Math.round(touch.clientX), Math.round(touch.clientY),
            window.innerWidth, window.innerHeight, isScrollEvent);
    }

    ['touchstart', 'touchmove', 'touchend', 'touchcancel', 'touchleave'].forEach(function (type) {
        window.addEventListener(type, report, false);
    });
})();
