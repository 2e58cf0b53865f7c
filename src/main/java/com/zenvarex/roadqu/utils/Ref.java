/*
 * Mutable single-value holder whose public data field starts as null.
 */
package com.zenvarex.roadqu.utils;

public class Ref<DataType> {
	public DataType data = null;
}
