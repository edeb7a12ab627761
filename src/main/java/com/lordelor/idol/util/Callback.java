/*
 * Single-method callback interface that receives one value of type T.
 */
package com.lordelor.idol.util;

public interface Callback<T> {
	void call(T arg);
}
