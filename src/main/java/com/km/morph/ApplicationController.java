/*
 * Sets up the process-wide Universal Image Loader once, when the application process starts, so
 * every later ImageLoader.getInstance() call reuses one configured loader. The default display
 * options show the launcher icon while an image loads, cache it both in memory and on disk, and
 * scale it to the exact target size. The configuration adds five loader threads, keeps one size
 * per image in memory and names disk cache files by MD5 hash.
 */
package com.km.morph;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

public class ApplicationController extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		//Cache location of the image
		StorageUtils.getOwnCacheDirectory(getApplicationContext(), "UniversalImageLoader/Cache");
		//UNIVERSAL IMAGE LOADER SETUP
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();


		//Configuration for Universal Image Loader
	 	ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(getApplicationContext())
			.threadPoolSize(5)
			.threadPriority(4)
			.denyCacheImageMultipleSizesInMemory()
			.memoryCache(new WeakMemoryCache())
			.memoryCache(new LruMemoryCache(10 * 1024 * 1024))
			.diskCacheFileNameGenerator(new Md5FileNameGenerator())
			.defaultDisplayImageOptions(defaultOptions)
			.build());
	}

	/**
	 * This only delegates to the platform, so the image loader's memory cache is not trimmed here.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}


	@Override
	public void onTerminate() {
		// Called for emulators only
		super.onTerminate();
	}
}
