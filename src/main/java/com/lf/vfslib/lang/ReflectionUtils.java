package com.lf.vfslib.lang;

import com.lf.vfslib.core.VFSLibSettings;

import java.beans.Beans;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.logging.Level;

public class ReflectionUtils
{

	/**
	 * Don't allow instantiation regularly.
	 */
	@SuppressWarnings("unused")
	public ReflectionUtils() throws InstantiationException
	{
		// Construction is only allowed at design time, e.g. by bean builders. Otherwise the class
		// is used statically.
		if (!Beans.isDesignTime())
			throw new InstantiationException("Do not use this constructor!");
	}

	/**
	 * A null clazz falls back to the runtime class of target. Only fields declared directly on
	 * that class are found, not inherited ones.
	 */
	public static Object getDeclaredField(Object target, @SuppressWarnings("rawtypes") Class clazz, String name) throws NoSuchFieldException, IllegalAccessException
	{
		if (clazz == null)
			clazz = target.getClass();

		Field field = clazz.getDeclaredField(name);
		field.setAccessible(true);

		return field.get(target);
	}

	public static Object getDeclaredField(Object target, String name) throws NoSuchFieldException, IllegalAccessException
	{
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);

		return field.get(target);
	}

	/**
	 * paramtypes as parameter.class (for constructor and method-parameters)
	 * @param classname - Name of the class to instantiate
	 * @param paramtypes - Types of the constructor parameters - only set if needed
	 * @param initargs - Values of the constructor parameters - only set if needed
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object newInstance(boolean silent, String classname, Class[] paramtypes, Object...initargs)
	{
		try
		{
			// Without paramtypes the public no-arg constructor is used, and initargs are ignored.
			if (paramtypes == null)
				return Class.forName(classname).newInstance();

			return Class.forName(classname).getConstructor(paramtypes).newInstance(initargs);
		}
		catch (Throwable e)
		{
			// Any Throwable yields null. silent only suppresses the warning log.
			if (!silent)
                VFSLibSettings.log(Level.WARNING, e);
			return null;
		}
	}

	/**
	 * paramtypes as String
	 * @param classname - Name of the class to instantiate
	 * @param paramtypes - Types of the constructor parameters - only set if needed
	 * @param initargs - Values of the constructor parameters - only set if needed
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object newInstance(String classname, boolean silent, String[] paramtypes, Object...initargs)
	{
		try
		{
			if (paramtypes == null)
				return Class.forName(classname).newInstance();

			Class[] classes = new Class[0];
			// Names are resolved in order, so classes matches paramtypes position by position. An
			// unknown name ends in the null result.
			for (String next : paramtypes)
				classes = (Class[]) JavaUtils.addToArray(classes, Class.forName(next));

			return Class.forName(classname).getConstructor(classes).newInstance(initargs);
		}
		catch (Throwable e)
		{
			if (!silent)
                VFSLibSettings.log(Level.WARNING, e);
			return null;
		}
	}

	/**
	 * @param args needs to have the same size as paramtypes
	 */
	@SuppressWarnings({
		"rawtypes", "unchecked"
	})
	public static Object invoke(boolean silent, Object target, String methodname, Class[] paramtypes, Object...args)
	{
		try
		{
			if (paramtypes == null)
			{
				Method method = null;

				try
				{
					// Public methods, including inherited ones, are tried first. Declared methods
					// of the exact class are only the fallback.
					method = target.getClass().getMethod(methodname);
				}
				catch (Throwable e)
				{}

				if (method == null)
					method = target.getClass().getDeclaredMethod(methodname);

				// This allows non-public declared methods to be invoked.
				method.setAccessible(true);
				return method.invoke(target);
			}

			else
			{

				Method method = null;

				try
				{
					method = target.getClass().getMethod(methodname, paramtypes);
				}
				catch (Throwable e)
				{}

				if (method == null)
					method = target.getClass().getDeclaredMethod(methodname, paramtypes);

				method.setAccessible(true);
				return method.invoke(target, args);
			}

		}
		catch (Throwable e)
		{
			// The null result here is indistinguishable from a method that returned null or void.
			if (!silent)
                VFSLibSettings.log(Level.WARNING, e);
			return null;
		}
	}

}
