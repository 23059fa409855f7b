package com.jalnovel.puppy.android.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The one background thread that draws reader pages. Page turns and text selection lock the same
 * SurfaceHolder, so they run one after another.
 */
public class CanvasControllerThread {

	public static final Executor backgroundExecutor = Executors.newSingleThreadExecutor();

	private CanvasControllerThread() {
	}
}
