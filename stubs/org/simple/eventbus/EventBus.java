// Stand-in for AndroidEventBus's EventBus: delivers a posted event to every registered
// @Subcriber method of the same tag whose parameter type accepts it, on the main thread.
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
	private static final EventBus DEFAULT = new EventBus();

	/** One subscriber method of one registered object. */
	private static class Subscription {
		final Object target;
		final Method method;
		final String tag;

		Subscription(Object target, Method method, String tag) {
			this.target = target;
			this.method = method;
			this.tag = tag;
		}
	}

	private final List<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();

	public static EventBus getDefault() {
		return DEFAULT;
	}

	public synchronized void register(Object subscriber) {
		if (isRegistered(subscriber)) {
			return;
		}
		Set<String> seen = new HashSet<String>();
		List<Subscription> found = new ArrayList<Subscription>();
		for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				Subcriber s = m.getAnnotation(Subcriber.class);
				if (s == null || m.getParameterTypes().length != 1) {
					continue;
				}
				// an overridden method is called once, through the subclass
				if (!Modifier.isPrivate(m.getModifiers())
						&& !seen.add(m.getName() + m.getParameterTypes()[0].getName())) {
					continue;
				}
				m.setAccessible(true);
				found.add(new Subscription(subscriber, m, s.tag()));
			}
		}
		subscriptions.addAll(found);
	}

	public synchronized void unregister(Object subscriber) {
		subscriptions.removeIf(s -> s.target == subscriber);
	}

	public void post(final Object event, final String tag) {
		for (final Subscription s : subscriptions) {
			if (!s.tag.equals(tag) || !s.method.getParameterTypes()[0].isInstance(event)) {
				continue;
			}
			// Always the main thread, unlike the library, where the @Subcriber mode can choose
			// another thread.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				deliver(s, event);
			} else {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						deliver(s, event);
					}
				});
			}
		}
	}

	private boolean isRegistered(Object subscriber) {
		for (Subscription s : subscriptions) {
			if (s.target == subscriber) {
				return true;
			}
		}
		return false;
	}

	private void deliver(Subscription s, Object event) {
		// unregistered meanwhile (an earlier subscriber, or while queued): no delivery
		if (!subscriptions.contains(s)) {
			return;
		}
		try {
			s.method.invoke(s.target, event);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		}
	}
}
