// Page side of the app's JS bridge (com.jalrevex.math.webjs.jsbridge.BridgeWebView), injected by
// the app when a page finishes loading. The page calls the app with
// WebViewJavascriptBridge.callHandler(name, data, callback) or send(data, callback), answers the
// app's calls through registerHandler(name, handler) and init(defaultHandler), and can wait for
// the "WebViewJavascriptBridgeReady" event on document. Messages go to the app through the
// JYBridgeNative interface; the app answers through _handleMessageFromNative.
(function () {
    if (!window.WebViewJavascriptBridge) {
        var handlers = {};
        var callbacks = {};
        var pending = [];
        var defaultHandler = null;
        var nextId = 1;

        var post = function (message, responseCallback) {
            if (responseCallback) {
                message.callbackId = 'js_cb_' + (nextId++);
                callbacks[message.callbackId] = responseCallback;
            }
            JYBridgeNative.postMessage(JSON.stringify(message));
        };

        var replier = function (callbackId) {
            return function (responseData) {
                if (callbackId) {
                    JYBridgeNative.postMessage(JSON.stringify({responseId: callbackId, responseData: responseData}));
                }
            };
        };

        var dispatch = function (message) {
            if (message.responseId) {
                var callback = callbacks[message.responseId];
                delete callbacks[message.responseId];
                if (callback) {
                    callback(message.responseData);
                }
                return;
            }
            if (!message.handlerName && !defaultHandler) {
                // Kept until the page calls init.
                pending.push(message);
                return;
            }
            var handler = message.handlerName ? handlers[message.handlerName] : defaultHandler;
            if (handler) {
                handler(message.data, replier(message.callbackId));
            }
        };

        window.WebViewJavascriptBridge = {
            init: function (messageHandler) {
                defaultHandler = messageHandler;
                var queued = pending;
                pending = [];
                for (var i = 0; i < queued.length; i++) {
                    dispatch(queued[i]);
                }
            },
            send: function (data, responseCallback) {
                post({data: data}, responseCallback);
            },
            callHandler: function (handlerName, data, responseCallback) {
                post({handlerName: handlerName, data: data}, responseCallback);
            },
            registerHandler: function (handlerName, handler) {
                handlers[handlerName] = handler;
            },
            _handleMessageFromNative: function (message) {
                dispatch(typeof message === 'string' ? JSON.parse(message) : message);
            }
        };

        var event = document.createEvent('Events');
        event.initEvent('WebViewJavascriptBridgeReady');
        event.bridge = window.WebViewJavascriptBridge;
        document.dispatchEvent(event);
    }
    JYBridgeNative.ready();
})();
