/*
 * Reports, with no arguments, whether location permission was granted or denied.
 */
package app.contracts;

public interface VoidListener {
	void onLocationPermissionGranted();
	void onLocationPermissionDenied();
}
