package app.device;

import app.function.Result;
import app.function.ResultCallback;

/**
 * The Device Client interface which allows us to send requests defined by {@link DeviceInfoRequest}
 */
public interface DeviceClient {
    /**
     * Takes the token value under the parameter name environment.
     */
    void setPushToken(String environment);

    void setAppToken(String environment);

    /**
     * Performs a device API request defined by a specific {@link DeviceInfoRequest} class
     * @param request The request to dispatch.
     * @param responseHandler The callback handler which will be called once the request has completed.
     */
    <T> void send(DeviceInfoRequest<T> request, String host, ResultCallback<T, DeviceRequestBase> responseHandler);

    <T> void sendAsync(DeviceInfoRequest<T> requestInfo);

    /**
     * Performs a device API request defined by a specific {@link DeviceInfoRequest} class.
     * @param requestInfo The request to dispatch.
     * @return Returns the result of the request.
     */
    <T> Result<T, DeviceRequestBase> sendSync(DeviceInfoRequest<T> requestInfo);

    <T> Result<T, DeviceRequestBase> sendWithTimeout(DeviceInfoRequest<T> requestInfo, int timeout);

    <T> void sendWithCallback(DeviceInfoRequest<T> requestInfo, ResultCallback<T, DeviceRequestBase> responseHandler);
}
