package com.lordelor.idol.util;

public interface Callback<T> {
	abstract void call(T arg);
}
