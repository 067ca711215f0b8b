/*
 * Plays a looping slideshow of numbered JPEG assets as a live wallpaper. onCreateEngine records
 * the display size, and each engine, while visible, draws the current frame stretched to that
 * size, advances the frame counter, and reposts itself on the handler after a delay read from
 * shared preferences. Becoming hidden or being destroyed removes the pending callback, which stops
 * the loop. The frame counter lives on the service, so all engines it creates share it.
 */
package com.almevel.penguin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

public class LiveWallpaperService extends WallpaperService 
{
	/**
	 * Captured on each onCreateEngine call; every frame is scaled to exactly this size, so the
	 * image's aspect ratio is not kept.
	 */
	int rewidth;
	int reheight;
	 private Handler handler = null;
	 /**
	  * The no-argument Handler binds to the looper of the thread that constructs the service, so
	  * the frame callbacks run on that thread.
	  */
	 public LiveWallpaperService() 
	 {
	        handler = new Handler();
	 }
	 /**
	  * 1-based number of the next frame to draw.
	  */
	 private int Adesso=1;
	 public int tempo=0 ;
	   @Override
	   public Engine onCreateEngine() 
	   {
		   WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		   Display display = wm.getDefaultDisplay();
		   rewidth = display.getWidth(); 
		   reheight = display.getHeight(); 
	       return new SampleLiveWallpaperEngine();
           }
	   
	  /**
	   * Opens and decodes an asset by name, returning null if the asset cannot be opened; the
	   * stream is closed in finally, and an error on close is ignored.
	   */
	  private Bitmap readBitmap(String nomeImmagine) 
	  {
	        InputStream is = null;
	        try 
	        {
	            is = getAssets().open(nomeImmagine);
	            return BitmapFactory.decodeStream(is);
	        } 
	        catch (IOException e) 
	        {
	            return null;
	        }
	        finally 
	        {
	            if (is != null) 
	            {
	                try 
	                {
	                    is.close();
	                } 
	                catch (IOException e) {
	                	
	                }
	            }
	        }
	    }

	 private class SampleLiveWallpaperEngine extends Engine
	 {
	        private boolean visible = false;
	        private final Runnable runnableSomething = new Runnable() 
	        {
	            @Override
	            public void run() {
	                drawSomething();
	            }
	        };
	        private void drawSomething() 
	        {
	        	SurfaceHolder holder = getSurfaceHolder();
	        	 String max = getString(R.string.max);
	        	 // R.string.max must hold a plain integer, or parseInt throws
	        	 // NumberFormatException.
	        	 int maxImages = Integer.parseInt(max);
	        	   Canvas canvas = null;
	        	try 
	        	{
	        		canvas = holder.lockCanvas();
	        		// lockCanvas can return null when the surface is not ready; the frame is then
	        		// skipped and the counter does not advance.
	        		if (canvas != null)
					{
				 		// frames are the assets 1.jpg .. max.jpg, shown in a loop
				 		Bitmap img = readBitmap(Adesso+ ".jpg");
				 		Bitmap scaledMap = Bitmap.createScaledBitmap(img, rewidth, reheight, true);
				 		canvas.drawBitmap(scaledMap, 0, 0, null);
		                Adesso++;
		                // With max 3 the frames run 1, 2, 3, 1, 2, and so on.
		                if(Adesso > maxImages)
		                {
		                	Adesso = 1;
		                }
					}
				} 
			 finally 
			 {
	              if (canvas != null)
	            	  holder.unlockCanvasAndPost(canvas);
	         }
	       		// Clearing before posting keeps at most one frame queued, even when
	       		// onVisibilityChanged calls drawSomething directly while a callback is pending.
	       		handler.removeCallbacks(runnableSomething);
	       		if (visible) 
	       		{
	       			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LiveWallpaperService.this);
	       			// The delay is in milliseconds; the default of 25 caps the rate at about 40
	       			// frames per second, before decode time is counted.
	       			int tempodelay = prefs.getInt("tempo", 25); 
	                handler.postDelayed(runnableSomething, tempodelay);
	            }
	        }

	        @Override
	        public void onDestroy() 
	        {
	        	super.onDestroy();
	            // Without this, a queued frame could still run after the engine is gone.
	            handler.removeCallbacks(runnableSomething);
	        }

	        @Override
	        public void onVisibilityChanged(boolean visible) 
	        {
	        	super.onVisibilityChanged(visible);
	            this.visible = visible;
	            // Draws at once instead of waiting one delay period.
	            if (visible) {
	                drawSomething();
	            } else {
	                handler.removeCallbacks(runnableSomething);
	            }
	        }
	    }
}
