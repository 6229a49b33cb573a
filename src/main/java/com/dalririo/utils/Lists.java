package com.dalririo.utils;

import java.util.ArrayList;

/**
 * Creates lists without repeating the element type.
 */
public class Lists {

	public static <E> ArrayList<E> newArrayList() {
		return new ArrayList<E>();
	}
}
