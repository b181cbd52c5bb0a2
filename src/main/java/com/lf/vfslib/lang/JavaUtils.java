package com.lf.vfslib.lang;

import java.lang.reflect.Array;

public class JavaUtils
{

	/**
	 * @return A new array of the given array's own component type, with element appended.
	 */
	public static Object addToArray(Object array, Object element)
	{
		int length = Array.getLength(array);
		Object result = Array.newInstance(array.getClass().getComponentType(), length + 1);
		System.arraycopy(array, 0, result, 0, length);
		Array.set(result, length, element);
		return result;
	}

}
