/*
 * Stand-in for LoonAndroid's com.android.pc.ioc.event.EventBus (the bus its file downloads report on; not
 * de.greenrobot's). post(event) hands the event, on the main thread, to each registered subscriber's public
 * onEventMainThread(E) method whose parameter type accepts it, if the subscriber is still registered then.
 */
package com.android.pc.ioc.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

public class EventBus {

	private static final String HANDLER_NAME = "onEventMainThread";

	private static final EventBus defaultInstance = new EventBus();

	private final List<Object> subscribers = new ArrayList<Object>();

	public static EventBus getDefault() {
		return defaultInstance;
	}

	public void register(Object subscriber) {
		synchronized (subscribers) {
			if (!subscribers.contains(subscriber)) {
				subscribers.add(subscriber);
			}
		}
	}

	public void unregister(Object subscriber) {
		synchronized (subscribers) {
			subscribers.remove(subscriber);
		}
	}

	private boolean isRegistered(Object subscriber) {
		synchronized (subscribers) {
			return subscribers.contains(subscriber);
		}
	}

	public void post(final Object event) {
		List<Object> targets;
		synchronized (subscribers) {
			targets = new ArrayList<Object>(subscribers);
		}
		Handler mainHandler = new Handler(Looper.getMainLooper());
		for (final Object subscriber : targets) {
			for (final Method method : subscriber.getClass().getMethods()) {
				Class<?>[] params = method.getParameterTypes();
				if (!HANDLER_NAME.equals(method.getName()) || params.length != 1
						|| !params[0].isInstance(event)) {
					continue;
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!isRegistered(subscriber)) {
							return;
						}
						try {
							method.invoke(subscriber, event);
						} catch (IllegalAccessException e) {
							throw new RuntimeException(e);
						} catch (InvocationTargetException e) {
							throw new RuntimeException(e.getCause());
						}
					}
				});
			}
		}
	}
}
