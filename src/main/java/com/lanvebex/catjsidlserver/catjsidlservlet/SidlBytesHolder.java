package com.lanvebex.catjsidlserver.catjsidlservlet;

/**
 * Class used to return byte[] from asynchronous methods.<br>
 */
public class SidlBytesHolder
{
	/**********************************************************************************************/
	/* data definition area : begin */

	/**
	 * Set by asynchronous methods to give the returned value once the call terminated.
	 */
	public byte[] value;

	/* data definition area : end */
	/**********************************************************************************************/

	public SidlBytesHolder () {}

	/**
	 * Stores the given array itself, not a copy, so later changes made through either reference
	 * are seen by both.
	 */
	public SidlBytesHolder (
		byte[] value
		)
	{
		this.value = value;
	}
}
