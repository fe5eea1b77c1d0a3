package fr.pelnenia.impact.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;

/**
 * Helpers for plain model objects.
 */
public final class Pojo {

	private Pojo() {
	}

	/**
	 * Null-safe equality by field values: true when both are null, or both of the same class with
	 * equal values in each instance field, its superclasses' included.
	 * @param first first object, may be null
	 * @param second second object, may be null
	 * @return true when both are equal field by field
	 */
	public static boolean deepEquals(Object first, Object second) {
		if (first == second) {
			return true;
		}
		if (first == null || second == null || first.getClass() != second.getClass()) {
			return false;
		}
		for (Class<?> type = first.getClass(); type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					try {
						if (!Objects.deepEquals(field.get(first), field.get(second))) {
							return false;
						}
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		return true;
	}
}
