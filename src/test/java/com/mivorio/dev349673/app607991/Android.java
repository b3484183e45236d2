package com.mivorio.dev349673.app607991;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The part of Android that Robolectric leaves to the test: started services receive their intents,
 * and bound services hand out their real binders. One instance per service class, as on a device.
 */
final class Android {

	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	Application app() {
		return RuntimeEnvironment.getApplication();
	}

	Android() {
		freshBroadcasts();
	}

	/**
	 * The support library keeps one LocalBroadcastManager for the process, bound to the looper of
	 * the test that made it; each test needs its own.
	 */
	static void freshBroadcasts() {
		try {
			java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The running instance of a service, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			service = IntentService.class.isAssignableFrom(cls)
					? Robolectric.buildIntentService((Class<? extends IntentService>) cls).create().get()
					: Robolectric.buildService(cls).create().get();
			services.put(cls, service);
			if (service instanceof IntentService) {
				// The worker thread stays idle: deliver runs onHandleIntent on the test's thread.
				try {
					java.lang.reflect.Field looper = IntentService.class.getDeclaredField("mServiceLooper");
					looper.setAccessible(true);
					shadowOf((Looper) looper.get(service)).pause();
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		return (T) service;
	}

	/** The service, with its binder handed to whoever binds it with this action. */
	<T extends Service> T bound(Class<T> cls, String action) {
		T service = service(cls);
		Intent intent = new Intent(action, null, app(), cls);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), cls),
				service.onBind(intent));
		return service;
	}

	/** AudioService, bound as the screens bind it. */
	AudioService audioService() {
		return bound(AudioService.class, "com.mivorio.dev349673.app607991.audio.action.START");
	}

	/** AudioCacheService, bound as the screens bind it. */
	AudioCacheService cacheService() {
		return bound(AudioCacheService.class, "com.mivorio.dev349673.app607991.AudioCache.action.START");
	}

	/** Delivers every started service intent, as Android would, until none is left. */
	void run() {
		ShadowApplication shadow = shadowOf(app());
		idle();
		Intent intent;
		while ((intent = shadow.getNextStartedService()) != null) {
			deliver(intent);
			idle();
		}
	}

	void deliver(Intent intent) {
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			Service service = service(cls.asSubclass(Service.class));
			if (service instanceof IntentService) {
				// onStartCommand takes what the service handles there (cancels); the worker's part
				// runs here, on the test's thread, so that its result is there when this returns.
				service.onStartCommand(intent, 0, ++startId);
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				service.onStartCommand(intent, 0, ++startId);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Managed dialogs as Android runs them, for every test (robolectric.properties registers it). Robolectric's
	 * ShadowActivity prepares a dialog only when it creates it and leaves it out of the saved state, so showDialog,
	 * dismissDialog and removeDialog are handed back to Activity's own code. It must stay the one shadow of Activity:
	 * Robolectric binds an activity's shadow once per sandbox, so a test class with another one fails after the rest
	 * (ClassCastException).
	 */
	@org.robolectric.annotation.Implements(android.app.Activity.class)
	public static class ManagedDialogs extends org.robolectric.shadows.ShadowActivity {

		@org.robolectric.util.reflector.ForType(android.app.Activity.class)
		interface Real {
			@org.robolectric.util.reflector.Direct
			boolean showDialog(int id, android.os.Bundle args);

			@org.robolectric.util.reflector.Direct
			void dismissDialog(int id);

			@org.robolectric.util.reflector.Direct
			void removeDialog(int id);
		}

		@org.robolectric.annotation.Implementation
		@Override
		protected void showDialog(int id) {
			showDialog(id, null);
		}

		@org.robolectric.annotation.Implementation
		@Override
		protected boolean showDialog(int id, android.os.Bundle args) {
			return org.robolectric.util.reflector.Reflector.reflector(Real.class, realActivity).showDialog(id, args);
		}

		@org.robolectric.annotation.Implementation
		@Override
		protected void dismissDialog(int id) {
			org.robolectric.util.reflector.Reflector.reflector(Real.class, realActivity).dismissDialog(id);
		}

		@org.robolectric.annotation.Implementation
		@Override
		protected void removeDialog(int id) {
			org.robolectric.util.reflector.Reflector.reflector(Real.class, realActivity).removeDialog(id);
		}
	}
}
