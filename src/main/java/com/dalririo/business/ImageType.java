package com.dalririo.business;

/*
 * ImageType class
 */
public enum ImageType {
	Category,
	Position
}
