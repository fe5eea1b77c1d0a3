package fr.pelnenia.impact.util;

import java.io.File;
import java.io.IOException;

/**
 * A cache file that could not be saved.
 */
public class CaptureCacheFileSaveException extends IOException {

	public CaptureCacheFileSaveException(File file, Throwable cause) {
		super("Cannot save cache file " + file, cause);
	}
}
