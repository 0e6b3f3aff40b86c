package com.km.morph;

import android.app.Application;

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
		StorageUtils.a(getApplicationContext(), "UniversalImageLoader/Cache");
		//UNIVERSAL IMAGE LOADER SETUP
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.c(R.drawable.ic_launcher)
				.b()
				.c()
				.imageScaleType(ImageScaleType.EXACTLY)
				.a();


		//Configuration for Universal Image Loader
	 	ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(getApplicationContext())
			.a(5)
			.b(4)
			.b()
			.a(new b.f.a.a.b.d.d_2())
			.a(new b.f.a.a.b.d.b_2(10 * 1024 * 1024))
			.a(new b.f.a.a.a.c.b_2())
			.defaultDisplayImageOptions(defaultOptions)
			.a());
	}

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
