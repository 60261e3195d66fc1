// Injected into the open-calls page: linkify() makes each phone number in the page's text a tel:
// link, which the app's WebViewClient hands to the dialer.
function linkify() {
    var phone = /\(?\d{3}\)?[-. ]?\d{3}[-. ]\d{4}/g;
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
    var nodes = [];
    while (walker.nextNode()) {
        var node = walker.currentNode;
        if (node.parentNode.nodeName != 'A' && node.parentNode.nodeName != 'SCRIPT' && phone.test(node.nodeValue)) {
            nodes.push(node);
        }
        phone.lastIndex = 0;
    }
    nodes.forEach(function (node) {
        var span = document.createElement('span');
        span.innerHTML = node.nodeValue.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(phone, function (number) {
            return '<a href="tel:' + number.replace(/\D/g, '') + '">' + number + '</a>';
        });
        node.parentNode.replaceChild(span, node);
    });
}
