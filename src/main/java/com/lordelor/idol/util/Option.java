/*
 * Holds either one value of type T or none; get() throws NullPointerException when empty, while
 * get(defaultValue) returns the default instead.
 */
package com.lordelor.idol.util;

/**
 * A value of type T, or none.
 */
public class Option<T> {
	private T value;
	private boolean isEmpty;

	public Option() {
		isEmpty = true;
	}

	public Option(T value) {
		this.value = value;
		this.isEmpty = false;
	}

	public boolean isEmpty() {
		return isEmpty;
	}

	public T get() throws NullPointerException {
		if (isEmpty()) {
			throw new NullPointerException();
		} else {
			return value;
		}
	}

	public T get(T defaultValue) {
		return isEmpty() ? defaultValue : get();
	}
}
