/*
 * Shows the live camera preview on a surface and keeps one open Camera sized and oriented for the
 * current capture mode. The surface callbacks open the camera, configure it and release it, and
 * the mode switches and switchCamera go through the same configurePreview step, which picks sizes,
 * resizes the view, sets focus and starts the preview. A touch listener is attached only while a
 * camera is open; it feeds pinch zoom, fling mode changes and tap-to-focus. Every path that leaves
 * camera null also removes that listener, because the listener reads camera without a null check.
 */
package net.bradetec;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.bradetec.core.AppConfig;
import net.bradetec.eventbus.MomentStore;
import net.bradetec.util.BitmapUtils;
import net.bradetec.util.DateFormatter;
import net.bradetec.util.Logger;

@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder 		holder;
	/**
	 * Null until surfaceCreated or a reopen succeeds, and reset to null on release or on a failed
	 * open.
	 */
	Camera 				camera;
	CameraPickerActivity 		activity;
	GestureDetector 	gestureDetector;
	ScaleGestureDetector scaleDetector;
	private boolean		suspended;
	/**
	 * Mode 0 is set by switchToPhotoMode, 1 by switchToPreviewMode and 2 by switchToVideoMode;
	 * configurePreview picks sizes from this value.
	 */
	int currentMode;
	private int lastSelection 	= -1;
	/**
	 * Device rotation in degrees from setDisplayRotation; applyRotation and
	 * getCameraDisplayOrientation round it to a multiple of 90.
	 */
	private int displayRotation = 0;
	private int cameraId;
	private int viewHeight;
	private int viewWidth;
	private Placeholder sizeHelper;
    // Current zoom and scaling factor
	private final float maxZoom = 3.0f;
    float zoomBase = 1.0f;					// lo llevamos empezar con 1.0
    /**
     * Current zoom factor, kept within 1..maxZoom by onScale.
     */
    float zoomLevel = 1.0f;
    
    public CameraPreview(Context context) { this(context, null); }
    
    public CameraPreview(Context context, AttributeSet attrs) { this(context, attrs, -1); }
    
    @SuppressWarnings("deprecation")
	public CameraPreview(Context context, AttributeSet attrs, int defStyle) {		
        super(context, attrs, defStyle);
        
        // 0 mean back camera
        int num = Camera.getNumberOfCameras();
        // With no camera the id is -1, so a later Camera.open fails and surfaceCreated shows the
        // unavailable toast.
        if(num > 0)
        	cameraId = 0;
        else
        	cameraId = -1;
        
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
		gestureDetector = new GestureDetector(context, gestureListener);
		// The context must be a CameraPickerActivity, or this cast throws.
		activity = (CameraPickerActivity) context;
		viewHeight = activity.logoutFacebook(); 
		viewWidth = activity.logoutNone();
		holder = getHolder();
		
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Restores the saved mode, or mode 1 when the preference is absent.
		loadCurrentMode();
	}
	
	private void loadCurrentMode(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		this.currentMode = pref.getInt("camera_current_mode", 1); 
	}
	
	/**
	 * Only stores the value; the camera is reconfigured on the next configurePreview call.
	 */
	public void setCurrentMode(int currentMode) {
		this.currentMode = currentMode;
	}

	public Camera getCamera(){
		return camera;
	}
	
	public int getCameraId(){
		return cameraId;
	}

	private OnGestureListener gestureListener = new SimpleOnGestureListener(){
		
		@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
 			// Flings with less than 50 px of horizontal travel are ignored, so small swipes leave
 			// the mode unchanged.
 			if (Math.abs(e1.getX()-e2.getX()) < 50) return false;
			// The modes run echo (1), photo (0), video (2) from left to right: a left fling
			// (negative velocity) moves one to the right, any other one to the left. The fling is
			// never consumed.
			switch (activity.getMode()) {
				case 0:
					if (velocityX < 0) activity.switchToVideoMode(); else activity.switchToEchoMode();
					break;
				case 1:
					if (!(velocityX > 0)) activity.switchToPhotoMode();
					break;
				case 2:
					if (!(velocityX < 0)) activity.switchToPhotoMode();
					break;
			}
			return false;
		};
		
	};
	
	private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
        	// zoom in video mode is not allowed now.
        	if (currentMode == 2 || camera == null)
        		return false;
        	
        	Logger.debug("Scale", "start scale");
        	float scaleFactor = detector.getScaleFactor();
        	// A factor of exactly 1.0 rebases the gesture: later factors multiply from the current
        	// zoomLevel.
        	if (scaleFactor == 1.0f) {
               	zoomBase = zoomLevel;
               	return true;
        	}

            zoomLevel = scaleFactor * zoomBase;
            // Bound zoom level to [1, maxZoom]
            zoomLevel = Math.max(1.0f, Math.min(maxZoom, zoomLevel));
            // 1-maxZoom corresponds to zoom level of  zero to maxZoomLevel
            Camera.Parameters params = camera.getParameters();
            // Maps zoomLevel 1..3 linearly onto zoom index 0..getMaxZoom; with a maximum of 30, a
            // level of 1.5 gives (int)(15 × 0.5) = 7.
            int newZoomIndex = (int) (params.getMaxZoom() / 2.0f * (zoomLevel-1));
            params.setZoom(newZoomIndex);
            camera.setParameters(params);
            return false;
        }
    };
    
    private OnTouchListener touchListener = new OnTouchListener() {
		// Both detectors see every event first, so pinch and fling work alongside tap-to-focus.
		public boolean onTouch(View v, MotionEvent event) {
			
			scaleDetector.onTouchEvent(event);
			gestureDetector.onTouchEvent(event);
			Camera.Parameters p = camera.getParameters();
			
	        int action = event.getAction();
	        int maxFocusAreas = p.getMaxNumFocusAreas();
	        int maxMeterAreas = p.getMaxNumMeteringAreas();

	        // Touches are handled and consumed only when the device supports focus or metering
	        // areas; otherwise false is returned.
	        if (maxFocusAreas > 0 || maxMeterAreas > 0) {
	            if (action == MotionEvent.ACTION_DOWN) {
	                Area focusArea = createFocusArea(event.getX(), event.getY());
	                if (focusArea != null) {
	                    // Any focus sweep in progress is cancelled before the new areas are set
	                    // and autoFocus is called again.
	                    camera.cancelAutoFocus();
	                    Camera.Parameters parms = camera.getParameters();
	                    LinkedList<Area> focusAreaList = new LinkedList<Area>();
	                    
	                    focusAreaList.add(focusArea);
	                    int maxAN = parms.getMaxNumFocusAreas();
	                    if (maxAN > 0) {
	                        parms.setFocusMode(Parameters.FOCUS_MODE_AUTO);
	                        parms.setFocusAreas(focusAreaList);
	                    }
	                    int maxMFN = parms.getMaxNumMeteringAreas();
	                    if (maxMFN > 0) {
	                        parms.setMeteringAreas(focusAreaList);
	                    }
	                    camera.setParameters(parms);
	                    try {
	                       // The autoFocus failure is only printed, so a bad focus request does
	                       // not end touch handling.
	                       camera.autoFocus(null);
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }
	            }
	            return true;
	        }
	        return false;

		}
		
		// Maps a touch point to a camera area in the -1000..1000 sensor space.
		private Area createFocusArea(float x, float y) {
            // Area size is 25 px relative to the layout width, scaled to the 2000-unit sensor
            // span: a 1080 px wide view gives (int)(25/1080 × 2000) = 46.
            FrameLayout.LayoutParams layoutParams =   (FrameLayout.LayoutParams) getLayoutParams();
            int l = layoutParams.width;
            int t = layoutParams.height;
            int areaSize = (int) (25.0f / l * 2000.0f);
            // The vertical touch position becomes the horizontal sensor coordinate and the
            // horizontal position, negated, the vertical one. The centre of a 1080 × 1920 view
            // maps to 0,0, giving the area -46,-46,46,46.
            int ll = (int) ((y / t - 0.5) * 2000);
            int rr = -(int) ((x / l - 0.5) * 2000);

            int left = clampedValue(ll - areaSize);
            int top = clampedValue(rr - areaSize);
            int right = clampedValue(ll + areaSize);
            int bottom = clampedValue(rr + areaSize);
            // If clamping collapses the area against an edge, null is returned and the touch does
            // nothing.
            if (right > left && bottom > top) {
                return new Area(new Rect(left, top, right, bottom), 1000);
            } else {
                return null;
            }
        }		
		
        private int clampedValue(int x) {
            if (x < -1000) {
                return -1000;
            } else if (x > 1000) {
                return 1000;
            } else {
                return x;
            }
        }
	};

    public void surfaceCreated(SurfaceHolder holder) {
    	
	    Logger.info("CameraPreview", "surfaceCreated is working mCamera: " + camera + " mCurrentCameraId " + cameraId);
	    // Opens the camera only if none is held, so a surface recreated while the camera is still
	    // open keeps it.
	    if (camera == null){
	    	try {
				camera = Camera.open(cameraId);
	            // The touch listener is attached only after a successful open.
	            setOnTouchListener(touchListener); 
	            setCameraDisplayOrientation(0);
	            applyRotation(displayRotation);
			} catch (Exception e) {
				Logger.error("CAMERA", "open camera exception: " + e.getMessage());
				Toast.makeText(getContext(), getResources().getString(R.string.camera_unavaliable), Toast.LENGTH_SHORT).show();
			}						
			
	    }
    }
    
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	    Logger.info("cam", "surfaceDestroyed is working mCamera: " + camera);
	    if (camera != null) {
			setOnTouchListener(null);
	        camera.stopPreview();
	        // The camera is released and set to null so that the next surfaceCreated opens it
	        // again.
	        camera.release();
	        camera = null;
	    }
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
			// Without an open camera there is nothing to configure.
			if (camera == null) 
					return;				
		    Logger.info("CameraPreview", "surfaceChanged is working");
		    
		    if (this.holder.getSurface() == null) return;
		    
		    // stop preview before making changes
		    try { camera.stopPreview(); }
		    catch (Exception e) {}
		    // The preview is stopped first, and any exception from stopping is ignored so that
		    // configuration still runs at the new surface size.
		    configurePreview(holder, width, height);
	}

	public void switchToVideoMode() {
		
		// Does nothing if the camera is closed or already in mode 2. Otherwise it uses the view
		// size read in the constructor, not the surface size.
		if (camera != null && currentMode != 2){
			
			camera.stopPreview();
			currentMode = 2;
			
			configurePreview(getHolder(), viewWidth, viewHeight);
			
		}
		
	}
	
	public void switchToPhotoMode(boolean reopen){
		
		// Only leaves mode 2; in any other mode, or with no camera, nothing happens.
		if (camera != null && currentMode == 2){
			
			camera.stopPreview();
			// Reopening carries over the "orientation" and "rotation" parameters, using
			// "landscape" when no orientation was set. The old instance is released before the
			// same id is opened again.
			if(reopen){
				try{
					Camera.Parameters param = camera.getParameters();
					String orientation = param.get("orientation");
					String rotation = param.get("rotation");
					camera.release();
					camera = null;
					camera = Camera.open(cameraId);
					Camera.Parameters curParams = camera.getParameters();
	                curParams.set("orientation", 
	                		TextUtils.isEmpty(orientation) ? "landscape" : orientation);
	                if (!TextUtils.isEmpty(rotation)){
	                	curParams.set("rotation", Integer.parseInt(rotation));
	                }
	                camera.setParameters(curParams);
				}catch(Exception e){
					e.printStackTrace();
					// If the open failed, camera is null and the listener is removed;
					// configurePreview below then resets the layout to match_parent.
					if (camera == null) setOnTouchListener(null);
				}
			}
			currentMode = 0;
			configurePreview(getHolder(), viewWidth, viewHeight);
		}
		
		
	}
	
	/**
	 * Same steps as switchToPhotoMode(boolean), but it ends in mode 1.
	 */
	public void switchToPreviewMode(boolean reopen){
		
		if (camera != null && currentMode == 2){
			
			camera.stopPreview();
			if(reopen){
				try{
					Camera.Parameters param = camera.getParameters();
					String orientation = param.get("orientation");
					String rotation = param.get("rotation");
					camera.release();
					camera = null;
					camera = Camera.open(cameraId);
					Camera.Parameters curParams = camera.getParameters();
	                curParams.set("orientation", 
	                		TextUtils.isEmpty(orientation) ? "landscape" : orientation);
	                if (!TextUtils.isEmpty(rotation)){
	                	curParams.set("rotation", Integer.parseInt(rotation));
	                }
	                camera.setParameters(curParams);
				}catch(Exception e){
					e.printStackTrace();
					if (camera == null) setOnTouchListener(null);
				}
			}
			currentMode = 1;
			configurePreview(getHolder(), viewWidth, viewHeight);
		}
	}
	
	/**
	 * Needs an open camera; returns null when findLargestVideoSize finds no video sizes.
	 */
	public Size getCurrentCameraSize(){
		Camera.Parameters parameters = camera.getParameters();
		Size result = findLargestVideoSize(parameters);
		return  result;
	}
	
    /** 
     * Chooses preview, picture and thumbnail sizes for the current mode,
     * resizes the view and starts the preview.
     */	
    public void configurePreview(SurfaceHolder holder, int windowWidth, int windowHeight) {
		// With no camera the view is reset to fill its parent with no top margin.
		if(camera == null){
			android.widget.FrameLayout.LayoutParams params = 
					(android.widget.FrameLayout.LayoutParams)getLayoutParams();
			params.width = FrameLayout.LayoutParams.MATCH_PARENT;
			params.height = FrameLayout.LayoutParams.MATCH_PARENT;
			params.topMargin = 0;
			setLayoutParams(params);
			
		} else {
			final Camera.Parameters parameters = camera.getParameters();
			if(currentMode == 1 || currentMode == 0 ){
				Size pictureSize = findLargestPictureSize(parameters);
		        // The preview size is matched to the picture's aspect ratio, so the preview shows
		        // the same framing as the still.
		        Size previewSize = findPreviewSize(parameters, pictureSize);
		        Size capturedSize = findThumbnailSize(parameters, pictureSize);
		        parameters.setPreviewSize(previewSize.width, previewSize.height);
		        parameters.setPictureSize(pictureSize.width, pictureSize.height);
			        
		        // A 0 × 0 thumbnail size tells the camera to write no EXIF thumbnail.
		        if (capturedSize != null) {
		    		parameters.setJpegThumbnailSize(capturedSize.width, capturedSize.height);
		        } else {
		        	parameters.setJpegThumbnailSize(0, 0);			        	
		        }

		        resizeLayout(previewSize, true,  windowWidth, windowHeight);
			} else if( currentMode == 2){
				Size previewSize, captureSize;
				// getSupportedVideoSizes returns null when video shares the preview sizes, so in
				// that case the preview size is chosen on its own.
				captureSize = findLargestVideoSize(parameters);
				if (captureSize != null){
					previewSize = findPreviewSize(parameters, captureSize);
					parameters.setPreviewSize(previewSize.width, previewSize.height);
					resizeLayout(previewSize, true, windowWidth, windowHeight);
				} else {
					previewSize = findLargestPreviewSize(parameters);
			        parameters.setPreviewSize(previewSize.width, previewSize.height);
			        resizeLayout(previewSize, true, windowWidth, windowHeight);
				}
			}
			// The display orientation is always set to 90 here, replacing whatever
			// setCameraDisplayOrientation set before.
			camera.setDisplayOrientation(90);
			try { camera.setPreviewDisplay(holder);}
			catch (IOException exception) {
		        exception.printStackTrace();
		        // Without a preview surface the camera is released and the listener removed,
		        // keeping the rule that camera and listener go together.
		        camera.release();
		        camera = null;
		        setOnTouchListener(null);
		        return;
			}
			// Focus modes are tried in order: continuous picture, then EDOF, then auto. If none is
			// supported, the focus mode is left unchanged.
			List<String> supportedFocusModes = parameters.getSupportedFocusModes();
			if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
		      	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_EDOF)){
			    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
			} else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
		
			// A rejected parameter set is only printed, and the preview still starts with the
			// previous settings.
			try{
				camera.setParameters(parameters);
			}catch (Exception e){
				e.printStackTrace();
			}
			// Only auto mode needs an explicit autoFocus call to focus once.
			if(parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)){
				camera.autoFocus(null);
			}
			camera.startPreview();
			// When the quota is exceeded and the overlay is due, one preview frame is grabbed and
			// shown behind the overlay.
			if(MomentStore.getInstance().getQuotaInfo().isExceedQuota() && 
					AppConfig.getInstance().isOverlimitOverlayDue(3)){
				
				if (camera != null){
					
					// The one-shot callback fires on the first frame after startPreview.
					camera.setOneShotPreviewCallback( new PreviewCallback() {
						
						@Override
						public void onPreviewFrame(byte[] data, Camera camera) {
						    int w = parameters.getPreviewSize().width;
						    int h = parameters.getPreviewSize().height;
					    	YuvImage image = new YuvImage(data, parameters.getPreviewFormat(), w, h, null);
					    	ByteArrayOutputStream byti = new ByteArrayOutputStream();
					    	// The raw YUV frame is turned into a bitmap by compressing it to JPEG
					    	// at quality 50 and decoding that.
					    	image.compressToJpeg(new Rect(0, 0, w, h), 50, byti);
					    	byte[] bbst = byti.toByteArray();
					    	Bitmap preview = BitmapFactory.decodeByteArray(bbst, 0, bbst.length);
					    	// Rotated by 90 to match the fixed 90-degree display orientation set
					    	// above.
					    	preview = BitmapUtils.rotateBitmap(preview, 90);
					    	DateFormatter.showOverlay((FragmentActivity)getContext(), R.id.topContainer, 3, preview);
						}
					});
					
				} else {
					DateFormatter.showOverlay((FragmentActivity)getContext(), R.id.topContainer, 3);
				}
			}
		}
    }
    
	/**
	 * Returns whichever picture size SizeComparator sorts first. This step sorts the parameters'
	 * list in place.
	 */
	private Size findLargestPictureSize(Parameters parameters) {
        List<Size> sizes = parameters.getSupportedPictureSizes();
        Collections.sort(sizes, new SizeComparator(CameraPreview.this));
        return sizes.get(0);
	}

	private Size findLargestVideoSize(Parameters parameters) {
        // Returns null when the camera reports no separate video sizes.
        List<Size> sizes = parameters.getSupportedVideoSizes();
        Size result = null;
        if (sizes != null) {
        	Collections.sort(sizes, new SizeComparator(CameraPreview.this));
        	result = sizes.get(0);
        } 
        return result;
	}	
		
	/**
	 * Picks the first size, in SizeComparator order, whose aspect is within 0.1 of the picture's.
	 * If none matches, the first size is used.
	 */
	private Size findPreviewSize(Parameters parameters, Size pictureSize) {
        List<Size> sizes = parameters.getSupportedPreviewSizes();
        float aspect = (float)pictureSize.width/pictureSize.height;
        Collections.sort(sizes, new SizeComparator(CameraPreview.this));
        
        for (Size size: sizes) {
        	if (isAspectMatch(size, aspect)) {
        		return size;
        	}
        }
        return sizes.get(0);
	}

	/**
	 * Uses the same choice as findPreviewSize, applied to the JPEG thumbnail sizes.
	 */
	private Size findThumbnailSize(Parameters parameters, Size pictureSize) {
        List<Size> sizes = parameters.getSupportedJpegThumbnailSizes();
        float aspect = (float)pictureSize.width/pictureSize.height;
        Collections.sort(sizes, new SizeComparator(CameraPreview.this));
        
        for (Size size: sizes) {
        	if (isAspectMatch(size, aspect)) {
        		return size;
        	}
        }
        return sizes.get(0);
	}
	
	/**
	 * Stores the device rotation for capture and later orientation queries, then sets the display
	 * orientation from a separate rotation index.
	 */
	public void setDisplayRotation(int rotation, int displayOrientation) {
		this.displayRotation = rotation;
		applyRotation(displayRotation);
		setCameraDisplayOrientation(displayOrientation);
	}
	
	public void applyRotation(int rotation) {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
	
		// Rounds to the nearest multiple of 90: 100 becomes 145, then 90, and 350 becomes 360.
		rotation += 45;
		rotation = (rotation/90)*90;
		
		int rotationToSet = 0;
		// Front cameras subtract the rotation and back cameras add it. With a sensor orientation
		// of 90 and a rotation of 90, a back camera gets 180; with 270 and 90, a front camera also
		// gets 180.
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			rotationToSet = (info.orientation - rotation + 360) % 360;
		} else {
			rotationToSet = (info.orientation + rotation) % 360;
		}
		try{
			if (camera != null) {
				Camera.Parameters params = camera.getParameters();
				params.setRotation(rotationToSet);
				camera.setParameters(params);
			} // end if
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
   public void setCameraDisplayOrientation(int rotation) {
        int degrees = 0;
        
        CameraInfo info = new CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);

        // Indices 1..3 map to 90, 180 and 270 degrees; any other value, including 0, maps to 0.
        switch (rotation) {
            case 1:
            	degrees = 90;
            	break;
            case 2:
            	degrees = 180;
            	break;
            case 3:
            	degrees = 270;
            	break;        
        }
        
        int result;
        // Front-camera results are mirrored: a sensor orientation of 270 with index 0 gives 270,
        // then 90. A back camera at 90 with index 1 gives 0.
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        try{
        	if (camera != null) {
        		camera.setDisplayOrientation(result);
        	}
        }catch(Exception e){
        	e.printStackTrace();
        }
	}

   /**
    * Computes the same rotation as applyRotation without applying it; here the rounded value is
    * also reduced modulo 360, so 350 becomes 0.
    */
   public int getCameraDisplayOrientation() {
       	CameraInfo info = new CameraInfo();
       	android.hardware.Camera.getCameraInfo(cameraId, info);

       	int rotation = displayRotation;
	   	rotation += 45;
	   	rotation = (rotation/90)*90 % 360;
                       
       	int result;
       	if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
           	result = (info.orientation - rotation + 360) % 360;
       	} else {
        	result = (info.orientation + rotation) % 360;
       	}
       	
       	return result;
	}

   public void switchCamera() {
	   
		int prevCameraId = cameraId;
		
		cameraId++;
		
        // Cycles through the camera ids and wraps to 0; with a single camera the id is unchanged
        // and nothing is reopened.
        if(cameraId >= Camera.getNumberOfCameras())
        	cameraId = 0;
        
        // When no camera is open only the id changes, and the next surfaceCreated opens the new
        // id.
        if (prevCameraId != cameraId && camera != null) {
            camera.stopPreview();
            camera.release();
			camera = null;
			sizeHelper = null;

			try {
				camera = Camera.open(cameraId);
				// The stored device rotation is applied to the newly opened camera before it is
				// configured.
				applyRotation(displayRotation);
			} catch (Exception e) {
				Logger.error("CAMERA", "open camera exception: " + e.getMessage());
				setOnTouchListener(null);
				return;
			}
			
			if (camera != null) {
                configurePreview(holder, viewWidth, viewHeight);
            }
        }
   }

   
   /**
    * Tolerance is 0.1: for a 4:3 picture (1.333), 1440 × 1080 matches but 1920 × 1080 (1.778) does
    * not.
    */
   private boolean isAspectMatch(Size size, float aspect) {
	   	return Math.abs((float)size.width/size.height - aspect) <= 0.1;
   }

    // Sizes the view to the preview's aspect ratio, widening it to cover at least the given width.
    protected boolean resizeLayout(Camera.Size preview, boolean canShrink, int width, int height) {
       boolean result=false;
       float previewRatio = (float)preview.height/preview.width;
       float sourceHeight=height;
       // Width is taken from the given height and the preview's height/width ratio. A 1920 × 1080
       // preview at height 1920 gives 1080.
       float sourceWidth=previewRatio*sourceHeight;

        // If that width is too narrow, both sides scale up to cover it: for a 1200 px width, the
        // height becomes 1920 × 1200/1080 ≈ 2133.
        if (sourceWidth < width) {
            sourceHeight *= width/sourceWidth;
            sourceWidth = width;
        }
        
        android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams)getLayoutParams();
        
        // Returns true only when new layout params were applied.
        if ((int) sourceWidth == getWidth() && (int)sourceHeight == getHeight()) {
            result = false;
        } else {
            result = true;
            
            params.height = (int)sourceHeight;
            params.width = (int)sourceWidth;
            setLayoutParams (params);

        }
        
        return result;
    }
    
	/**
	 * Returns whichever preview size SizeComparator sorts first; used when no video sizes exist.
	 */
	private Size findLargestPreviewSize(Parameters parameters) {
        List<Size> sizes = parameters.getSupportedPreviewSizes();
        Collections.sort(sizes, new SizeComparator(CameraPreview.this));
        return sizes.get(0);
	}
}
