/*
 * Robolectric tests of the live wallpaper service. They check that it is found as a wallpaper
 * service guarded by the bind permission. They also drive its engine through visibility changes,
 * destruction and a missing surface while advancing the main looper's clock. setUp gives each test
 * a fresh service and engine, and assertDrawn inspects the recorded canvas and the service's
 * Adesso field after each step.
 */
package com.almevel.penguin;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperServiceTest 
{
	private LiveWallpaperService service;
	private WallpaperService.Engine engine;

	@Before
	public void setUp() 
	{
		service = Robolectric.setupService(LiveWallpaperService.class);
		engine = service.onCreateEngine();
		// Android allows drawing once the wallpaper's surface exists.
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
	}

	@Test
	public void registeredAsLiveWallpaper() throws Exception 
	{
		// Exactly one service may answer the wallpaper intent, and it must be this class with the
		// bind permission.
		List<ResolveInfo> found = service.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
		assertEquals(LiveWallpaperService.class.getName(), new WallpaperInfo(service, found.get(0)).getServiceName());
	}

	@Test
	public void animatesScaledFramesAtTheTempo() 
	{
		// Becoming visible draws frame 1 at once. Each later draw comes after the tempo delay (25
		// ms here), and the frames cycle 1, 2, 3, then back to 1.
		engine.onVisibilityChanged(true);
		assertDrawn(1, 2);
		idle(24);
		assertDrawn(1, 2);
		idle(1);
		assertDrawn(2, 3);
		idle(25);
		assertDrawn(3, 1);
		// The new tempo only takes effect after the draw already scheduled, so the next frame
		// still comes 25 ms later and then every 100 ms.
		PreferenceManager.getDefaultSharedPreferences(service).edit().putInt("tempo", 100).commit();
		idle(25);
		assertDrawn(4, 2);
		idle(99);
		assertDrawn(4, 2);
		idle(1);
		assertDrawn(5, 3);
	}

	@Test
	public void pausesWhileHiddenAndAfterDestroy() 
	{
		engine.onVisibilityChanged(true);
		// While hidden no frames are drawn. Becoming visible again draws at once, and onDestroy
		// stops all later draws.
		engine.onVisibilityChanged(false);
		idle(100);
		assertDrawn(1, 2);
		engine.onVisibilityChanged(true);
		assertDrawn(2, 3);
		engine.onDestroy();
		idle(100);
		assertDrawn(2, 3);
	}

	@Test
	public void waitsForTheSurfaceWithoutSkippingAFrame() 
	{
		// The surface is missing at first, so the scheduled draw 25 ms later shows frame 1 rather
		// than skipping ahead to frame 2.
		ReflectionHelpers.setField(engine, "mDrawingAllowed", false);
		engine.onVisibilityChanged(true);
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		idle(25);
		assertDrawn(1, 2);
	}

	private static void idle(long ms) 
	{
		ShadowLooper.idleMainLooper(ms, MILLISECONDS);
	}

	/** Checks how many frames were drawn, each scaled to the display, and which frame comes next. */
	private void assertDrawn(int frames, int next) 
	{
		SurfaceHolder holder = engine.getSurfaceHolder();
		Canvas canvas = holder.lockCanvas();
		holder.unlockCanvasAndPost(canvas);
		String drawn = shadowOf(canvas).getDescription();
		// The -1 limit keeps trailing empty pieces, so the piece count minus one equals the number
		// of matches, even at the end.
		assertEquals(drawn, frames, drawn.split("Bitmap scaled to 320 x 470 with filter true", -1).length - 1);
		assertEquals(next, (int) ReflectionHelpers.getField(service, "Adesso"));
	}
}
