package com.britera.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.android.vending.billing.InAppBillingService;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: it stands in for the Unity game, which calls UnityPlugin's public methods by name, and for
 * the device, which has Play billing and the media store and answers the screens that the plug-in opens.
 * Not a test: mvn -q test -Dtest=Start -Dcalls=FILE carries out the calls file FILE line by line.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	InAppBillingService billing;
	ActivityController<UnityPlugin> controller;
	UnityPlugin plugin;

	@Test
	public void run() throws Exception
	{
		// Sends Robolectric's log, including the "Unity" messages, to standard output.
		ShadowLog.stream = System.out;
		launch();
		play(Files.readAllLines(Paths.get(System.getProperty("calls"))));
		// Runs only after every line has been played, so the plug-in's teardown sees the state the
		// calls left.
		controller.pause().stop().destroy();
	}

	void launch()
	{
		// The constructor also makes this instance the one its purchase screen reads.
		billing = new InAppBillingService(RuntimeEnvironment.getApplication());
		bind(billing);
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		controller = Robolectric.buildActivity(UnityPlugin.class).create().start().resume();
		plugin = controller.get();
	}

	static void bind(IBinder service)
	{
		// The intent must match the plug-in's bind request by action and package. A later call for
		// the same intent takes over from an earlier one, which lets tests swap in a failing
		// service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", service.getClass().getName()), service);
	}

	/** Carries out the lines of a calls file. */
	void play(List<String> lines) throws Exception
	{
		Iterator<String> line = lines.iterator();
		while (line.hasNext())
		{
			String call = line.next();
			// A limit of -1 keeps trailing empty strings, so "IapGetSkuDetails " gives words
			// ["IapGetSkuDetails", ""] and one empty argument.
			String[] words = call.split(" ", -1);
			if (words[0].equals("product"))
			{
				// substring(8) drops "product " and hands over
				// "sku|title|price|currency|description".
				billing.sell(call.substring(8));
				continue;
			}
			String[] name = words[0].split("\\.");
			// A dotted name such as "iapHandler.isItemPurchased" reads the plug-in's declared
			// field iapHandler and calls the method on its value; an undotted name calls the
			// plug-in itself.
			Object target = name.length == 1 ? plugin : UnityPlugin.class.getDeclaredField(name[0]).get(plugin);
			// Arguments stay strings, so a matching method that takes other types makes invoke
			// throw.
			Object[] args = Arrays.copyOfRange(words, 1, words.length);
			// Threads alive before the call, used below to find the threads the call started.
			Set<Thread> running = Thread.getAllStackTraces().keySet();
			for (Method method : target.getClass().getMethods())
			{
				// Every public method with this name and arity runs, inherited ones included. A
				// line that matches none does nothing.
				if (method.getName().equals(name[name.length - 1]) && method.getParameterCount() == args.length)
				{
					Object value = method.invoke(target, args);
					if (method.getReturnType() != void.class)
					{
						// A null result prints as "null".
						System.out.println(value);
					}
				}
			}
			for (Thread thread : Thread.getAllStackTraces().keySet())
			{
				if (!running.contains(thread))
				{
					// Blocks until work the call put on new threads ends; a new thread that never
					// ends hangs play.
					thread.join();
				}
			}
			// Runs what those threads posted to the main thread before any screen is answered.
			shadowOf(Looper.getMainLooper()).idle();
			// answerScreens may take the next line from the same iterator, so a gallery line must
			// directly follow the call that opens the picker.
			answerScreens(line);
		}
	}

	/** Answers the screen that the plug-in opened for a result: a screen of this process answers itself, the gallery takes the next line. */
	void answerScreens(Iterator<String> line) throws Exception
	{
		ShadowActivity activity = shadowOf(plugin);
		// Removes the recorded start, so at most one screen is answered per call line.
		ShadowActivity.IntentForResult opened = activity.getNextStartedActivityForResult();
		if (opened == null)
		{
			return;
		}
		// Cancelled with no data is what a gallery line without a path gives.
		int resultCode = Activity.RESULT_CANCELED;
		Intent result = null;
		// A screen with a component runs in this process (the purchase screen). Anything else is
		// treated as the picker and takes the next line: "gallery /tmp/cat.png" splits into
		// ["gallery", "/tmp/cat.png"]. If no line is left, next throws.
		String[] gallery = opened.intent.getComponent() != null ? null : line.next().split(" ", 2);
		if (gallery == null)
		{
			// Creating the screen runs its onCreate, which sets its result; the result is then
			// read back from its shadow.
			Activity screen = Robolectric.buildActivity(Class.forName(opened.intent.getComponent().getClassName()).asSubclass(Activity.class), opened.intent).create().get();
			resultCode = shadowOf(screen).getResultCode();
			result = shadowOf(screen).getResultIntent();
		}
		else if (gallery.length == 2)
		{
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, gallery[1]);
			resultCode = Activity.RESULT_OK;
			// insert answers the content URI with a new id appended, which the plug-in then
			// queries for DATA.
			result = new Intent().setData(plugin.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
		}
		// Delivers the result to the plug-in under the request code it started the screen with.
		activity.receiveResult(opened.intent, resultCode, result);
	}
}
