/*
 * Shows a small always-on-top overlay drawn by HUDView while the service runs. onCreate builds the
 * view, adds it to the window manager as a system overlay in the top-right corner and promotes the
 * service to the foreground with a notification. mView is shared with onDestroy, which removes the
 * view and clears the field. showClickableButton and showButtons each inflate
 * service_cutting_buttons and add it as a separate overlay window with its own click handler.
 */
package com.jalnovel.puppy.android.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalnovel.goggle.R;

public class CuttingTaskService extends Service {
    /**
     * Holds the service itself, so that anonymous listeners can start activities and stop the
     * service.
     */
    private Service mContext;
    
    
    /**
     * Set by showThirdButton; while it is non-null the view is attached to the window manager, and
     * onDestroy uses that to decide whether to remove it.
     */
    HUDView mView;
    
	@Override
	public IBinder onBind(Intent intent) {
		
		// Returning null refuses binding, so the service can only be started with startService.
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.d(CuttingTaskService.class.getSimpleName(), "Amingo onCreate");
		super.onCreate();
		
		mContext = this;
		
		showThirdButton();
		
	}
	
	@Override
	public void onDestroy() {
		Log.d(CuttingTaskService.class.getSimpleName(), "Amingo onDestroy");
		
		if(mView != null){
			WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
			wm.removeView(mView);
			mView = null;
		}
		
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d(CuttingTaskService.class.getSimpleName(), "Amingo onStartCommand");
		
		// START_STICKY lets the system recreate the service after killing it, which runs onCreate
		// again and adds a new overlay.
		return START_STICKY;
	}
	
	
	private void showThirdButton(){
		mView = new HUDView(this);
		// The window wraps its content and is a system overlay with no extra flags, drawn with a
		// translucent pixel format.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, 
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                0,
                PixelFormat.TRANSLUCENT
        );
        // Pins the overlay to the top-right corner of the screen.
        params.gravity =  Gravity.RIGHT | Gravity.TOP;
		params.setTitle("Load Average");
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		// The view must be added before the service goes foreground, since onDestroy removes
		// whatever mView holds.
		wm.addView(mView, params);
		
		// A foreground service must show a notification.
		mContext.startForeground(1010, new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon_main_small).build());
        
	}
	
	/**
	 * A ViewGroup with no children, so onLayout has nothing to place. Its content comes only from
	 * onDraw, which it turns on.
	 */
	class HUDView extends ViewGroup{
		
	    private Paint mLoadPaint;

	    public HUDView(Context context) {
	        super(context);
	        // A long toast appears each time a HUDView is created, which happens on every
	        // onCreate.
	        Toast.makeText(getContext(), "HUDView", Toast.LENGTH_LONG).show();
	        mLoadPaint = new Paint();
	        mLoadPaint.setAntiAlias(true);
	        // Text is 10 pixels high, drawn in fully opaque red.
	        mLoadPaint.setTextSize(10);
	        mLoadPaint.setARGB(255, 255, 0, 0);
	        // A view group skips onDraw unless told otherwise, and this one draws its text there.
	        setWillNotDraw(false);
	    }

	    @Override
	    protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);
	        // Draws at x = 5 with its baseline at y = 15, so 10-pixel text sits just inside the
	        // top-left of the view.
	        canvas.drawText("Hello World", 5, 15, mLoadPaint);
	    }

	    @Override
	    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	    }
	    
	    @Override
	    public boolean onTouchEvent(MotionEvent ev) {
	    	// Returns true, so every touch that reaches the view is consumed and a toast appears.
	    	Toast.makeText(getContext(), "onTouchEvent", Toast.LENGTH_LONG).show();
	    	
	    	return true;
	    }

	}

    
    /**
     * NOT_TOUCH_MODAL passes touches outside the window to the windows behind, and NOT_FOCUSABLE
     * keeps key focus away from it.
     */
    private void showClickableButton(){
    	WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
    			WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    	localLayoutParams.gravity = Gravity.TOP;
    	
    	// Inflated with a null root, so the layout's root parameters are not applied; the window
    	// layout params set its size instead.
    	final RelativeLayout mOverlay = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.service_cutting_buttons, null);
        
        final WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(mOverlay, localLayoutParams);
        Button localButton = (Button) mOverlay.findViewById(R.id.button1);
        
        localButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Clicking button1 removes this overlay window; the service keeps running.
            	mWindowManager.removeView(mOverlay);
            }
        });
    }
    
    private void showButtons() {
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		// A fixed 150 by 150 pixel window, centred on the screen, that is told about touches
		// outside it.
		layoutParams.height 	= 150;
		layoutParams.width 		= 150;
		layoutParams.format 	= PixelFormat.TRANSLUCENT;
		layoutParams.flags 		= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		layoutParams.type 		= WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		layoutParams.gravity 	= Gravity.CENTER;

		View view = LayoutInflater.from(mContext).inflate(R.layout.service_cutting_buttons, null);

		Button button = (Button) view.findViewById(R.id.startActivity);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens MainActivity, then stops the service, which runs onDestroy and takes mView
				// off the screen.
				Intent shortcut = new Intent(mContext, MainActivity.class);
				mContext.startActivity(shortcut);
				mContext.stopSelf();
			}
		});

		windowManager.addView(view, layoutParams);
	}
	
}
