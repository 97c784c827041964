// Stand-in for the HMS Core SDK (not served): a client of the map service; without HMS Core every request fails as unavailable.
package com.huawei.hms.maps.foundation.client;

import com.huawei.hms.maps.foundation.consts.ReturnCodes;

import java.util.concurrent.Callable;

public abstract class BaseClient<T> {
    public abstract String getClientName();

    public void setRequestParams(ClientRequest request) {
    }

    protected String getUserAgent(boolean withAppInfo) {
        return System.getProperty("http.agent");
    }

    protected Executor createExecutor(ClientRequest request) {
        return new Executor();
    }

    protected <R> R doRequest(ClientRequest request, Class<R> type) throws ClientException {
        throw new ClientException(ReturnCodes.SERVICE_UNAVAILABLE);
    }

    public static class Executor {
        @SuppressWarnings("unchecked")
        public <R> R execute(Callable<?> task) {
            try {
                return (R) task.call();
            } catch (Exception e) {
                return null;
            }
        }
    }
}
