/*
 * Builds an IOException whose message names the cache file, followed either by a text reason or by
 * a chained cause.
 */
package fr.pelnenia.impact.util;

import java.io.File;
import java.io.IOException;

/**
 * A cache file that could not be loaded.
 */
public class CaptureCacheFileLoadException extends IOException {

	public CaptureCacheFileLoadException(File file, String reason) {
		super("Cannot load cache file " + file + ": " + reason);
	}

	public CaptureCacheFileLoadException(File file, Throwable cause) {
		super("Cannot load cache file " + file, cause);
	}
}
