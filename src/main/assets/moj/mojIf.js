/*
 * Page side of the native bridge of MOJBrowserActivity. The page calls
 * mojIf.<method>(params, callback); the call reaches the activity as a "mojif:" navigation whose
 * rest is the URL-encoded JSON request: the params plus "_className" ("mojIf"), "_methodName" and,
 * when a callback is given, "_outputFunc", the global name the callback is registered under. The
 * activity answers by calling that function with the result object ("result", "reason", ...).
 * Names that the bridge stores for later events ("callbackFunction",
 * "rendererControlCallback", ...) are passed in params as global function names.
 */
(function () {
    if (window.mojIf) {
        return;
    }

    var callbackCount = 0;

    // A function gets a fresh global name; a string is taken as the name of a global function.
    function registerCallback(callback) {
        if (typeof callback === 'string') {
            return callback;
        }
        if (typeof callback !== 'function') {
            return null;
        }
        callbackCount += 1;
        var name = 'mojIfCallback' + callbackCount;
        window[name] = callback;
        return name;
    }

    function dispatchMethod(methodName, params, callback) {
        var request = {};
        var key;
        if (params) {
            for (key in params) {
                if (Object.prototype.hasOwnProperty.call(params, key)) {
                    request[key] = params[key];
                }
            }
        }
        request._className = 'mojIf';
        request._methodName = methodName;
        var outputFunc = registerCallback(callback);
        if (outputFunc !== null) {
            request._outputFunc = outputFunc;
        }
        window.location.href = 'mojif:' + encodeURIComponent(JSON.stringify(request));
    }

    var mojIf = { dispatchMethod: dispatchMethod };
    var methods = [
        'appInit', 'appExit', 'reloadWithNewOnetimekey', 'getStatus', 'watchStatus',
        'startPlayer', 'startTunerPlayer', 'startDrag', 'openWebBrowserApp', 'getThumbnailUrl',
        'cancelGetThumbnailUrl', 'showScreen', 'showEpg', 'watchKeyEvent', 'cancelWatchKeyEvent',
        'getRendererDevice', 'startRenderer', 'playRenderer', 'pauseRenderer', 'stopRenderer',
        'seekRenderer', 'setRendererVolume', 'setRendererMute', 'setRendererScreen',
        'getRendererInfo', 'getRendererCurrentObject', 'setRendererInfoChangeListener',
        'unsetRendererInfoChangeListener', 'skipRenderer', 'finishRenderer', 'getDeviceInfo',
        'showMenu', 'setMenuEventListener', 'showWatchLaterList', 'updateWatchLaterList',
        'showExportContentList', 'showAllExportContentList', 'showMusicControl',
        'searchTakeoutDB', 'getTakeoutInfo', 'requestTakeout', 'setTakeoutListener', 'showRecList',
        'showCrossSearch', 'showDramaSeries', 'monitorTransaction', 'setTransactionEventListener',
        'clearTransactionError'
    ];
    methods.forEach(function (name) {
        mojIf[name] = function (params, callback) {
            dispatchMethod(name, params, callback);
        };
    });
    window.mojIf = mojIf;
})();
