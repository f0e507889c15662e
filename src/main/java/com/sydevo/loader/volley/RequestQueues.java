/*
 * Builds an l from the given com.a.a.b and a com.a.a.a.a wrapping an HTTP stack chosen by SDK
 * level, calling a() on it before returning it.
 */
package com.sydevo.loader.volley;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.a.a.a.e;
import com.a.a.a.f;
import com.a.a.a.g;
import com.a.a.l;

public class RequestQueues {
	public static l newRequestQueue(Context context) {
		return newRequestQueue(context, new g());
	}

	public static l newRequestQueue(Context context, com.a.a.b stack) {
		// Falls back to "volley/0" when the package lookup fails. The agent is used only on the
		// branch for SDK levels below 9.
		String userAgent = "volley/0";
		try {
			String packageName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			userAgent = packageName + "/" + info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		e httpStack;
		if (Build.VERSION.SDK_INT >= 9) {
			httpStack = new f();
		} else {
			httpStack = new com.a.a.a.c(AndroidHttpClient.newInstance(userAgent));
		}

		com.a.a.a.a network = new com.a.a.a.a(httpStack);
		l queue = new l(stack, network);
		queue.a();

		return queue;
	}
}
