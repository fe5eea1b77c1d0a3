package fr.pelnenia.impact.uimodel;

/**
 * Range along the sound path alone, given by the gate's time windows: the whole image is kept.
 */
public class SoundpathRange extends Range {
}
