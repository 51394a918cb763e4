(function () {
    if (window.appCheckoutBridge) {
        return;
    }
    window.appCheckoutBridge = true;
    var email = '{{email}}';
    var quantities = {};

    function fillEmail() {
        if (!email) {
            return;
        }
        var input = document.getElementById('client-pre-email') || document.getElementById('client-email');
        if (input && !input.value) {
            input.value = email;
            input.dispatchEvent(new Event('input', { bubbles: true }));
            input.dispatchEvent(new Event('change', { bubbles: true }));
        }
    }

    function onOrderForm(orderForm) {
        if (!orderForm || !orderForm.items || !window.BHAndroid) {
            return;
        }
        var seen = {};
        orderForm.items.forEach(function (item) {
            var id = String(item.id);
            seen[id] = true;
            if (quantities[id] !== undefined && quantities[id] !== item.quantity) {
                window.BHAndroid.itemUpdated(id, item.quantity);
            }
            quantities[id] = item.quantity;
        });
        Object.keys(quantities).forEach(function (id) {
            if (!seen[id]) {
                window.BHAndroid.itemUpdated(id, 0);
                delete quantities[id];
            }
        });
        fillEmail();
    }

    if (window.jQuery) {
        window.jQuery(window).on('orderFormUpdated.vtex', function (event, orderForm) {
            onOrderForm(orderForm);
        });
    }
    window.addEventListener('orderFormUpdated', function (event) {
        onOrderForm(event.detail);
    });
    if (window.vtexjs && window.vtexjs.checkout && window.vtexjs.checkout.orderForm) {
        onOrderForm(window.vtexjs.checkout.orderForm);
    }
    fillEmail();
})();
