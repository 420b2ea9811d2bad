// Stand-in for the EventBus library, which is not served: a working replacement with the members the app calls.
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * register finds the @Subscriber methods of an object; post calls each registered method whose tag
 * is equal and whose one parameter takes the event, on the main thread.
 */
public class EventBus {
    private static final EventBus DEFAULT = new EventBus();

    private static class Target {
        final Object owner;
        final Method method;
        final String tag;

        Target(Object owner, Method method, String tag) {
            this.owner = owner;
            this.method = method;
            this.tag = tag;
        }
    }

    private final List<Target> targets = new CopyOnWriteArrayList<>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public void register(Object subscriber) {
        unregister(subscriber);
        for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Subscriber s = m.getAnnotation(Subscriber.class);
                if (s != null && m.getParameterTypes().length == 1) {
                    m.setAccessible(true);
                    targets.add(new Target(subscriber, m, s.tag()));
                }
            }
        }
    }

    public void unregister(Object subscriber) {
        targets.removeIf(t -> t.owner == subscriber);
    }

    public void post(final Object event, final String tag) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event, tag);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(event, tag);
                }
            });
        }
    }

    private void deliver(Object event, String tag) {
        for (Target t : targets) {
            if (t.tag.equals(tag) && t.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    t.method.invoke(t.owner, event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                }
            }
        }
    }
}
