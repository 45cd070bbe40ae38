// Injected by DpsWebViewClient once a page has loaded: a move counts as the page's own scroll when
// the finger is on an element, or inside one, whose content overflows and can scroll.
(function () {
    var bridge = window._adobedps_bridge;
    if (!bridge) {
        return;
    }
    var otherScrolls = bridge.scrolls;
    bridge.scrolls = function (event, touch) {
        for (var element = event.target; element && element.nodeType === 1; element = element.parentNode) {
            if (element === document.documentElement || element === document.body) {
                break;
            }
            var style = window.getComputedStyle(element);
            var canScrollX = /auto|scroll/.test(style.overflowX) && element.scrollWidth > element.clientWidth;
            var canScrollY = /auto|scroll/.test(style.overflowY) && element.scrollHeight > element.clientHeight;
            if (canScrollX || canScrollY) {
                return true;
            }
        }
        return otherScrolls(event, touch);
    };
})();
