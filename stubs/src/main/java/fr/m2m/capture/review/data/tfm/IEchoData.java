// Stand-in for the acquisition SDK's review data types, which no registry serves: only the members that the project calls.
package fr.m2m.capture.review.data.tfm;

import java.util.List;

/**
 * An echo curve of a TFM image: one pixel per column or per row.
 */
public interface IEchoData {

	List<IPixelData> getPixels();
}
