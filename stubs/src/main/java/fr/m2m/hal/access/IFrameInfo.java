// Stand-in for the acquisition SDK's frame reader (a device's data layer), which no registry serves: only the members that the project calls.
package fr.m2m.hal.access;

/**
 * What an acquisition stores for each salvo and image.
 */
public interface IFrameInfo {

	boolean hasImageData(int salvoId, int imageId);

	boolean hasProfileData(int salvoId, int imageId);
}
