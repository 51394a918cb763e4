(function () {
    if (document.getElementById('app-webview-style')) {
        return;
    }
    document.documentElement.className += ' in-app';
    var style = document.createElement('style');
    style.id = 'app-webview-style';
    style.textContent = 'html.in-app body > header, html.in-app body > footer { display: none !important; }';
    (document.head || document.documentElement).appendChild(style);
})();
