// Stand-in for Forge's event bus: handlers registered from @SubscribeEvent methods (static ones for a class,
// instance ones for an object) or as listeners (their event type resolved with TypeTools, as Forge does), run by
// priority; canceled events skip handlers that do not receive canceled ones.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Handler(Class<?> eventType, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) {
    }

    private final List<Handler> handlers = new ArrayList<>();
    private final Set<Object> registered = new HashSet<>();

    @Override
    public synchronized void register(Object target) {
        if (!registered.add(target)) return;
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        // Scans the methods declared on the class itself, of any access; Forge scans the class's
        // public methods, inherited ones included. So private or protected handlers run here but
        // not in Forge, and handlers declared on a superclass run in Forge but not here.
        for (Method m : type.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take one Event");
            }
            m.setAccessible(true);
            Object receiver = statics ? null : target;
            handlers.add(new Handler(m.getParameterTypes()[0], sub.priority(), sub.receiveCanceled(), event -> invoke(m, receiver, event)));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(Consumer<T> listener) {
        Class<?> type = TypeResolver.resolveRawArguments(Consumer.class, listener.getClass())[0];
        handlers.add(new Handler(type, EventPriority.NORMAL, false, event -> listener.accept((T) event)));
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    @Override
    public boolean post(Event event) {
        List<Handler> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(handlers);
        }
        for (Handler h : snapshot) {
            if (!h.eventType().isInstance(event)) continue;
            if (event.isCanceled() && !h.receiveCanceled()) continue;
            h.call().accept(event);
        }
        return event.isCanceled();
    }
}
