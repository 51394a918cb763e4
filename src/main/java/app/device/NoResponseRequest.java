package app.device;

/**
 * Marks a {@link DeviceInfoRequest} whose reply carries nothing to parse.
 */
public interface NoResponseRequest {
}
