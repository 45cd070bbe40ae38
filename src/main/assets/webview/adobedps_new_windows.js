// Injected by DpsWebViewClient once a page has loaded: what the page opens in a new window
// (window.open, or a link with a target other than its own frame) goes to the viewer
// (_adobedps_native_overlay.openInNewWindow), which opens navto and goto links in the folio, file and
// web pages in its browser, and other links in the app that handles them.
(function () {
    if (!window._adobedps_native_overlay || window._adobedps_new_windows) {
        return;
    }
    window._adobedps_new_windows = true;
    window.open = function (url) {
        _adobedps_native_overlay.openInNewWindow(url ? new URL(url, document.baseURI).href : '');
        return null;
    };
    document.addEventListener('click', function (event) {
        for (var element = event.target; element; element = element.parentNode) {
            if (element.tagName === 'A' && element.href && element.target && !/^_(self|parent|top)$/i.test(element.target)) {
                event.preventDefault();
                _adobedps_native_overlay.openInNewWindow(element.href);
                return;
            }
        }
    }, false);
})();
