// The sign-in link gets a fresh fragment of 64 lowercase hex characters.
document.getElementById('signin').href += '#' + Array.from(crypto.getRandomValues(new Uint8Array(32)),
    function (b) { return (b + 256).toString(16).slice(1); }).join('');
document.getElementById('open-dialog').onclick = function () {
    document.getElementById('help').show();
};
// The panel stands in the page only while it is open; the app's back button calls closeShortcut().
document.getElementById('open-shortcut').onclick = function () {
    if (document.querySelector('#shortcut-panel')) return;
    var panel = document.createElement('div');
    panel.id = 'shortcut-panel';
    panel.textContent = 'میانبرها';
    document.body.appendChild(panel);
};
function closeShortcut() {
    var panel = document.querySelector('#shortcut-panel');
    if (panel) panel.remove();
}
