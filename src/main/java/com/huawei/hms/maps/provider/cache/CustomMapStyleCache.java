/*
 * Fetches a custom map style in the background and later applies it to the map controller.
 * loadCustomStyle marks the cache as requesting and runs CustomStyleClient on the io scheduler
 * with the style and preview ids from MapContextHolder. The result arrives on the main thread,
 * where it sets the status to loaded or back to idle and notifies CustomStyleNotifier either way.
 * Callers are expected to check getStatus before calling applyMapStyle, which uses the stored
 * style content.
 */
package com.huawei.hms.maps.provider.cache;

import com.huawei.hms.maps.foundation.consts.ReturnCodes;
import com.huawei.hms.maps.model.MapStyleOptions;
import com.huawei.hms.maps.provider.client.customstyle.CustomStyleClient;
import com.huawei.hms.maps.provider.client.customstyle.dto.CustomStyleResponseDTO;
import com.huawei.hms.maps.provider.util.CustomStyleNotifier;
import com.huawei.hms.maps.provider.util.MapContextHolder;
import com.huawei.hms.maps.utils.LogM;

import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

import scheduler.AndroidSchedulers;

import io.reactivex.Observable;

import io.reactivex.disposables.Disposable;

import io.reactivex.functions.Consumer;

public class CustomMapStyleCache {
    private static final String TAG = "GetCustomMapStyleCache";

    /**
     * Status values: idle (none loaded or last attempt failed), requesting (fetch in flight) and
     * loaded (styleContent holds a successful result).
     */
    private static final int STATUS_IDLE = 0;

    private static final int STATUS_REQUESTING = 1;

    private static final int STATUS_LOADED = 2;

    private Disposable disposable;

    private int status = STATUS_IDLE;

    private String styleContent;

    private void cancelRequest() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
            LogM.d(TAG, "unSubscribe");
        }
    }

    /**
     * Request Custom Map Style
     */
    public void loadCustomStyle() {
        LogM.d(TAG, "getCustomStyleAsync");
        // The status is set before the old request is cancelled, so it reads requesting for the
        // whole time a fetch is pending.
        status = STATUS_REQUESTING;
        cancelRequest();
        // A new call disposes any earlier fetch, so only the latest request's consumers update
        // status and styleContent.
        disposable = Observable.fromCallable(new CustomStyleCallable())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomStyleConsumer(), new CustomStyleErrorConsumer());
    }

    /**
     * apply custom Style to map
     */
    public void applyMapStyle() {
        LogM.d(TAG, "customMapStyle loadMapStyle");
        // Uses whatever styleContent holds; it is only set by a successful response, so it is null
        // before the first success.
        MapStyleOptions mapStyleOptions = new MapStyleOptions(styleContent);
        MapContextHolder.getInstance().getMapController().innerSetMapStyle(mapStyleOptions);
    }

    public int getStatus() {
        return status;
    }

    public void resetStatus() {
        status = STATUS_IDLE;
    }

    /**
     * Static and holding no state; it reads the ids when the call runs on the io thread, not when
     * loadCustomStyle is called.
     */
    static class CustomStyleCallable implements Callable {
        private CustomStyleCallable() {}

        @Override
        public Object call() {
            return fetchCustomStyle();
        }

        private CustomStyleResponseDTO fetchCustomStyle() {
            return new CustomStyleClient().getCustomStyle(MapContextHolder.getInstance().getStyleId(),
                    MapContextHolder.getInstance().getPreviewId());
        }
    }

    class CustomStyleConsumer implements Consumer {
        private CustomStyleConsumer() {}

        public void onResult(CustomStyleResponseDTO response) {
            LogM.d(TAG, "get Custom Style from map service success ");
            // Only a successful return code stores the content; any other code returns to idle and
            // keeps the previous styleContent.
            if (ReturnCodes.SUCCESS.matches(response.getReturnCode())) {
                status = STATUS_LOADED;
                styleContent = response.getStyleContent();
            } else {
                status = STATUS_IDLE;
                LogM.d(TAG, "get Custom Style error code = " + response.getReturnCode() + "error Desc = " + response.getReturnDesc());
            }
            // Listeners are notified for both outcomes and must read getStatus to see whether
            // loading succeeded.
            CustomStyleNotifier.getInstance().notifyResult();
            cancelRequest();
        }

        @Override
        public void accept(Object o) {
            onResult((CustomStyleResponseDTO) o);
        }
    }

    class CustomStyleErrorConsumer implements Consumer {
        private CustomStyleErrorConsumer() {}

        /**
         * A thrown error, such as a network failure, resets to idle and notifies listeners the
         * same way a failed return code does.
         */
        public void onError(Throwable e) {
            LogM.e(TAG, "get Custom Style failed!  throwable = " + e.getMessage());
            status = STATUS_IDLE;
            CustomStyleNotifier.getInstance().notifyResult();
            cancelRequest();
        }

        @Override
        public void accept(Object o) {
            onError((Throwable) o);
        }
    }
}
