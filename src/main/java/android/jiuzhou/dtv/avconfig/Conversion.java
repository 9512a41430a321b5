package android.jiuzhou.dtv.avconfig;

/// definition: conversion of a picture to another aspect ratio
public enum Conversion{
	/**
	 * Keep this order: the native layer receives each conversion as its ordinal.
	 */
	JzVoutCONVERSION_LETTERBOX,		/// letter box
	JzVoutCONVERSION_PANSCAN,		/// pan and scan
	JzVoutCONVERSION_FULL,			/// full screen
	JzVoutCONVERSION_END,
}
