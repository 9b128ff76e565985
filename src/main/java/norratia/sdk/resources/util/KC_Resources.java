/*
 * Resolves resource ids and strings by name in the app's package from a stored application
 * context; setContext must run before any lookup, or the static field is still null.
 */
package norratia.sdk.resources.util;

import android.content.Context;

/** Looks up the app's resources by name; the app gives its context once, before any view of the SDK is built. */
public final class KC_Resources {
	private static Context context;

	public static void setContext(Context c) {
		context = c.getApplicationContext();
	}

	public static int getIdentifier(String type, String name) {
		// Resources.getIdentifier returns 0 when no such resource exists, so getString then throws
		// Resources.NotFoundException.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String getString(String name) {
		return context.getString(getIdentifier("string", name));
	}
}
