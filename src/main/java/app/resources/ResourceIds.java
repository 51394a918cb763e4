/*
 * Declares one compile-time integer constant, layoutId, on a final class.
 */
package app.resources;

public final class ResourceIds {

	public static final int layoutId = 2131689511;

}
