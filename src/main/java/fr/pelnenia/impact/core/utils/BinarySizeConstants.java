package fr.pelnenia.impact.core.utils;

/**
 * Byte sizes for classes that read and write binary files. Its implementers use none of them yet,
 * so it declares none.
 */
public interface BinarySizeConstants {
}
