/*
 * Stand-in for LoonAndroid's view injector (com.android.pc.util.Handler_Inject).
 * init(Application) sets it going: once an activity's own onCreate has run, the @InjectLayer layout is set,
 * the @InjectView fields are bound and the @InjectInit methods are called, superclasses' too.
 * injectFragment does the same for a fragment's root view.
 */
package com.android.pc.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;

public class Handler_Inject {

	public static void init(Application app) {
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
				InjectLayer layer = activity.getClass().getAnnotation(InjectLayer.class);
				if (layer == null) {
					return;
				}
				activity.setContentView(layer.value());
				inject(activity, activity.getWindow().getDecorView());
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	public static void injectFragment(Object fragment, View root) {
		inject(fragment, root);
	}

	private static void inject(Object target, View root) {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			classes.add(0, c);
		}
		try {
			for (Class<?> c : classes) {
				for (Field field : c.getDeclaredFields()) {
					InjectView view = field.getAnnotation(InjectView.class);
					if (view != null) {
						field.setAccessible(true);
						field.set(target, root.findViewById(view.value()));
					}
				}
			}
			for (Class<?> c : classes) {
				for (Method method : c.getDeclaredMethods()) {
					if (method.isAnnotationPresent(InjectInit.class)) {
						method.setAccessible(true);
						method.invoke(target);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (java.lang.reflect.InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new IllegalStateException(cause);
		}
	}
}
