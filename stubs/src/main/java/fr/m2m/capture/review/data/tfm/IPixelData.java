// Stand-in for the acquisition SDK's review data types, which no registry serves: only the members that the project calls.
package fr.m2m.capture.review.data.tfm;

/**
 * One pixel of an echo: its coordinates from the image origin and its value.
 */
public interface IPixelData {

	float getHorizontalCoord();

	float getVerticalCoord();

	float getValue();
}
