/*
 * An Android screen that reads QR codes from the camera preview and uses each 15-character serial
 * to look up, pair or set up an air-conditioner unit. The mode comes in an intent extra and
 * decides which serial kinds are accepted and which lookup runs: a customer lookup, a location
 * lookup, or a hand-off to the easy-setup screen. Preview frames are decoded one at a time; a hit
 * stops the preview and a failed or rejected lookup starts it again. The fields mode, serial and
 * outdoorSerial carry state between two scans when indoor and outdoor units are paired. onCreate
 * opens and configures the camera, onStart attaches the preview and starts scanning, and onStop
 * releases the camera.
 */
package app.landenor.landenor_denki_air_con.devices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.WarrantyRepository;

import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

@SuppressLint("LongLogTag")
public class ControlMore_Ewarranty_Activate extends Activity {
	
	private String logTag = "Ewarranty_Activate";
	private TextView textTitle;
	private FrameLayout cameraPreviewLayout;
	private ImageButton btnActivateExit;
	private ImageView imgGuide;
	private Button btnEnterSerial;
	private ImageView imgStep;
	private LinearLayout progressLayout;
	
	/**
	 * Dialog kinds: the first two pick which scan hint is shown, and the third shows the message
	 * returned by the server.
	 */
	private final int kindItemEVB    = 1;
	private final int kindItemEVBPro = 2;
	private final int kindWarranty15 = 3;
	
	/**
	 * These are the accepted mode values; stateAddAir is also the extra key under which the mode
	 * is read in onCreate and passed on to the done screen.
	 */
	public static String stateAddAir        = "WARRANTY_STATE_ADD_AIR";
	public static String stateActAfterAdd   = "WARRANTY_STATE_ACT_AFTER_ADD";
	public static String stateActIn         = "WARRANTY_STATE_ACT_IN";
	public static String stateActOut        = "WARRANTY_STATE_ACT_OUT";
	public static String easySetupState     = "EASY_SETUP";
	
	/**
	 * The current mode; handleWarranty switches it to stateActIn or stateActOut so that the next
	 * scan fills the other half of a pair.
	 */
	private String mode;
	/**
	 * A copy of the mode taken when a customer lookup starts, so the done screen gets it even
	 * after handleWarranty has changed mode.
	 */
	private String savedMode;
	/**
	 * The indoor serial, kept between scans so it can be joined with the outdoor serial.
	 */
	private String serial;
	private String outdoorSerial;
	
	private Context appContext;
	private WarrantyRepository warrantyApi;
	
	ImageScanner scanner;
	private Camera camera;
	private Camera.Parameters camParamaters;
	private Handler handler;
	private boolean resumed;
	private boolean scanned;
	/**
	 * While false, focusRetry does nothing, which ends the autofocus loop.
	 */
	private boolean scanning;
	private CameraPreview cameraView = null;

	static {
	    // Loads the native iconv library once, when the class is initialised.
	    System.loadLibrary("iconv");
	}
	
	public ControlMore_Ewarranty_Activate() {
		mode = "";
		savedMode = mode;
		serial = "";
		outdoorSerial = "";
		scanned = false;
		scanning = true;
	}
	
	/**
	 * On failure camera stays null and only the error is logged; onCreate and onStart check for
	 * null and close the screen.
	 */
	private void openCamera() {
	    if (camera == null) {
			try {
			    camera = Camera.open();
			    camParamaters = camera.getParameters();
			} catch (RuntimeException e) {
			    Log.e("Camera Error. Failed to Open. Error: ", e.getMessage());
			}
	    }
	}
	
	/**
	 * Clearing scanning and removing focusRetry first keeps a queued focus retry from calling
	 * autoFocus on the released camera.
	 */
	private void releaseCamera() {
		if (camera != null) {
		    scanning = false;
		    handler.removeCallbacks(focusRetry);
		    camera.setPreviewCallback(null);
		    camera.release();
		    camera = null;
		}
	}
	
	private void restartPreview() {
		// Released while the screen is not seen (a lookup answered then); onStart restarts it.
		if (camera == null) return;
		// onPreviewFrame detaches this callback after a hit, so it is attached again here before
		// the preview starts.
		camera.setPreviewCallback(previewCallback);
		try {
		    camera.startPreview();
		} catch (Exception e) {
			Log.d("DBG", "Error starting camera preview: " + e.getMessage());	
		}
		scanning = true;
		
		try {
			// If autoFocus throws, for example while the preview is not yet running, the same call
			// is tried again one second later.
			camera.autoFocus(autoFocusCallback);
		} catch (RuntimeException e) {
			handler.postDelayed(focusRetry, 1000);
		}
	}
	
	/**
	 * Works with autoFocusCallback as a loop: each finished focus schedules this one second later,
	 * and this starts a new focus, until scanning is cleared.
	 */
	private Runnable focusRetry = new Runnable() {
		@Override
		public void run() {
			if (scanning) {
			    try {
			        camera.autoFocus(autoFocusCallback);
			    } catch (RuntimeException e) {
					handler.postDelayed(focusRetry, 1000);
			    }
			}
		}
	};
	
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			handler.postDelayed(focusRetry, 1000);
		}
	};
	
	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
		    // The preview size is read on every frame, and the frame bytes are wrapped as a Y800
		    // (8-bit grayscale) image of that size.
		    Camera.Size size = camera.getParameters().getPreviewSize();
		
		    Image barcode = new Image(size.width, size.height, "Y800");
		    barcode.setData(data);
		
		    int result = scanner.scanImage(barcode);
		
		    // A nonzero result means at least one symbol was found; the preview stops so no more
		    // frames are decoded while the code is handled, and restartPreview resumes it.
		    if (result != 0) {
				scanning = false;
				ControlMore_Ewarranty_Activate.this.camera.setPreviewCallback(null);
				ControlMore_Ewarranty_Activate.this.camera.stopPreview();
				// Only the first decoded symbol is handled.
				for (Symbol sym : scanner.getResults()) {
					Log.w(logTag, "sym : " + sym.getData());
					scanned = true;
					onCodeScanned(sym.getData());
					break;
				}
			}
		}
	};
	
	private void onCodeScanned(String data) {
		// Example: "1234C6789012345" gives temp "1234C67890123" (the last two characters dropped)
		// and kind "C" (the fifth character). Codes of any other length are ignored and scanning
		// restarts.
		if (data.length() == 15) {
			
			String temp = data.substring(0, data.length() - 2);
			String kind = data.substring(4, 5);
			/* Show progress indicator */
			progressLayout.setVisibility(View.VISIBLE);
			// In the add modes the kind is not checked; the 13-character serial goes to the
			// customer lookup, and the mode is saved first for the done screen.
			if (mode != null && (mode.equals(stateAddAir) || mode.equals(stateActAfterAdd))) {
				savedMode = new String(mode);
				privSubmitSerial(temp);
			}
			else if (mode != null && mode.equals(stateActOut)) {
				// Only kind "C" is accepted here. It is joined with the stored indoor serial as
				// "outdoor|indoor", e.g. "1234C67890123|<indoor serial>".
				if (kind.equals("C")) {
					outdoorSerial = temp;	/* Keep outdoor serial */
					temp = outdoorSerial + "|" + serial;	/* Generate serial code send to server */
					submitCode(temp);
				}
				else {
					progressLayout.setVisibility(View.INVISIBLE);
					showErrorDialog(kindItemEVBPro);
				}
			}
			else if (mode != null && mode.equals(stateActIn)) {
				// Kind F is sent paired with the stored outdoor serial, while kind A is sent alone
				// without it.
				if (kind.equals("F") || kind.equals("f")) {
					serial = temp;	/* Keep indoor serial */
					temp = outdoorSerial + "|" + serial;	/* Generate serial code send to server */
					submitCode(temp);
				}
				else if (kind.equals("A") || kind.equals("a")) {
					serial = temp;	/* Keep indoor serial */
					temp = serial;	/* Generate serial code send to server */
					submitCode(temp);
				}
				else {
					progressLayout.setVisibility(View.INVISIBLE);
					showErrorDialog(kindItemEVB);
				}
			}
			else if (mode != null && mode.equals(easySetupState)) {
				// Only uppercase F or A leads on to easy setup, which gets the 13-character
				// serial; this screen then closes.
				if (kind.equals("F") || kind.equals("A")) {
					/* Indoor easy setup */
					serial = temp;	/* Keep indoor serial */
					openEasySetup(serial);
					finish();
				}
				else {
					progressLayout.setVisibility(View.INVISIBLE);
					showErrorDialog(kindItemEVB);
				}
			}
		}
		else {
			restartPreview();
		}
	}
	
	/**
	 * An empty code starts no lookup. The listener callbacks move onto the UI thread before they
	 * touch views.
	 */
	private void submitCode(String code) {
		if (!code.equals("")) {
			WarrantyRepository.LocationListener2 listener = new WarrantyRepository.LocationListener2() {
				
				@Override
				public void onNotFound() {
					// No match: the progress overlay is hidden and scanning resumes so the user
					// can try another code.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressLayout.setVisibility(View.INVISIBLE);
							restartPreview();
						}
					});
				}
				
				@Override
				public void onFound(final app.landenor.libs.AirSystemInfo.UnitInfo unit) {
					// The unit is added to the shared system info before the done screen opens.
					app.landenor.landenor_denki_air_con.AppState.systemInfo.addUnit(unit);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressLayout.setVisibility(View.INVISIBLE);
							openDoneScreen(unit);	
							finish();
						}
					});
				}
			};
			warrantyApi.loadByLocation(code, listener);
		}
	}
	
	/**
	 * A found unit goes to handleWarranty; on error the server message is shown, and closing that
	 * dialog restarts the preview.
	 */
	private void privSubmitSerial(final String serialStr) {
		if (!serialStr.equals("")) {
			WarrantyRepository.CustomerListener listener = new WarrantyRepository.CustomerListener() {
				@Override
				public void onFound(final app.landenor.libs.AirSystemInfo.UnitInfo unit) {
					Log.w(logTag, "privSubmit : onSuccess");
					app.landenor.landenor_denki_air_con.AppState.systemInfo.addUnit(unit);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							handleWarranty(unit);
							progressLayout.setVisibility(View.INVISIBLE);
						}
					});
				}
				
				@Override
				public void onError(final String message) {
					Log.w(logTag, "privSubmit : onFailed");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressLayout.setVisibility(View.INVISIBLE);
							showMessageDialog(serialStr, kindWarranty15, message);
						}
					});
				}
			};
			warrantyApi.loadCustomer(serialStr, listener);
		}
	}
	
	/**
	 * A unit whose fanSpeed is blank after trimming starts the pairing step. For an indoor unit
	 * its uid becomes the indoor serial and the outdoor code is asked for next; for an outdoor
	 * unit its name becomes the outdoor serial and the indoor code is asked for next. Any other
	 * unit opens the add screen, and this screen closes.
	 */
	private void handleWarranty(app.landenor.libs.AirSystemInfo.UnitInfo unit) {
		String tempStr = "";
		int kindItem = kindItemEVB;
		if (unit != null) {
			if (unit.fanSpeed.trim().equals("")) {
				if (unit.model.equals("indoor")) {
					serial = new String(unit.uid);
					tempStr = serial;
					imgGuide.setImageResource(R.drawable.logo_scan_outdoor);
					imgStep.setImageResource(R.drawable.ic_warranty_activate_step2);
					mode = stateActOut;
					kindItem = kindItemEVBPro;
				}
				else if (unit.model.equals("outdoor")) {
					outdoorSerial = new String(unit.name);
					tempStr = outdoorSerial;
					imgGuide.setImageResource(R.drawable.logo_scan_indoor);
					imgStep.setImageResource(R.drawable.ic_warranty_activate_step2);
					mode = stateActIn;
					kindItem = kindItemEVB;
				}
				else {
					// For a model other than indoor or outdoor nothing more happens: no dialog is
					// shown and mode does not change.
					return;
				}
				// The dialog names the kept serial and says which code to scan next; its OK button
				// restarts the preview.
				showMessageDialog(tempStr, kindItem, null);
			}
			else {
				openAddScreen(unit);
				finish();
			}
		}
	}
	
	private void openAddScreen(app.landenor.libs.AirSystemInfo.UnitInfo unit) {
		Context context = getApplicationContext();
		 Intent intent = new Intent(context,ControlMore_Ewarranty_Add.class);
		 
		 
		intent.putExtra(ControlMore_Ewarranty_Add.WARRANTY_ADD_EXTRA_KEY, new app.landenor.libs.ParcelableHolder(unit));
		startActivity(intent);
	}
	
	private void openDoneScreen(app.landenor.libs.AirSystemInfo.UnitInfo unit) {
	    Context context = getApplicationContext();
	    Intent intent   = new Intent(context,ControlMore_Ewarranty_Act_Done.class);
	    
	    intent.putExtra(ControlMore_Ewarranty_Act_Done.EXTRA_WARRANTY_ACT_DONE, new app.landenor.libs.ParcelableHolder(unit));
	    // The extra key is stateAddAir and the value is the mode saved when the customer lookup
	    // began, not the current one.
	    intent.putExtra(stateAddAir, savedMode); /* Pass the mode used when the scan started */
	    startActivity(intent);
	}
	
	private void openEasySetup(String serialStr) {
		Context context = getApplicationContext();
		Intent intent = new Intent(context, EasySetup_Main.class);
		intent.putExtra("serail", serialStr);
		startActivity(intent);
		
	}
	
	/**
	 * The dialog cannot be cancelled, so the OK button is the only way out, and it always restarts
	 * the preview. For kindWarranty15 the body is the message passed in; for the other kinds it is
	 * a fixed hint.
	 */
	private void showMessageDialog(final String serial, final int kind, final String message) {
		final ControlMore_Ewarranty_Activate thisActivity = this;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final AlertDialog.Builder builder=new AlertDialog.Builder(thisActivity);
				TextView titleDialog = new TextView(thisActivity);
				TextView alertDialog = new TextView(thisActivity);

				titleDialog.setTypeface(null, Typeface.BOLD);
				titleDialog.setGravity(Gravity.CENTER);
				titleDialog.setTextSize(20);
				titleDialog.setPadding(20, 20, 20, 20);
				 
				alertDialog.setGravity(Gravity.CENTER);
				alertDialog.setTextSize(16);
				alertDialog.setPadding(20, 20, 20, 20);
				titleDialog.setText(serial);
				if (kind == kindItemEVB) {
					alertDialog.setText("Serial No.นี้ยังไม่มี E-warranty\nกรุณาสแกน QR Code ของคอยล์เย็น\nเพื่อ Activate E-warranty.");
				}
				else if (kind == kindItemEVBPro) {
					alertDialog.setText("Serial No.นี้ยังไม่มี E-warranty\nกรุณาสแกน QR Code ที่บัตรรับประกัน\nเพื่อ Activate E-warranty.");
				}
				else if (kind == kindWarranty15) {
					alertDialog.setText(message);
				}

				
				builder.setCustomTitle(titleDialog); //ใส่หัวข้อ
			     builder.setView(alertDialog)
			       .setNegativeButton(getString(R.string.text_ok),new DialogInterface.OnClickListener(){

			   @Override
			   public void onClick(DialogInterface arg0, int arg1) {
				   restartPreview();
			   }
			   
			     })
			     .setCancelable(false)
			     .create().show();
			}
		});

	}

	/**
	 * Shown when the scanned kind does not fit the mode. Its single button restarts the preview,
	 * so the user can scan again.
	 */
	private void showErrorDialog(int kind) {
		final ControlMore_Ewarranty_Activate thisActivity = this;
		final int eType = kind;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AlertDialog.Builder builder=new AlertDialog.Builder(thisActivity);
				TextView titleDialog = new TextView(thisActivity);
				TextView alertDialog = new TextView(thisActivity);

				titleDialog.setTypeface(null, Typeface.BOLD);
				titleDialog.setGravity(Gravity.CENTER);
				titleDialog.setTextSize(20);
				titleDialog.setPadding(20, 20, 20, 20);
				 
				alertDialog.setGravity(Gravity.CENTER);
				alertDialog.setTextSize(16);
				alertDialog.setPadding(20, 20, 20, 20);
				titleDialog.setText("สแกนผิดตำแหน่ง");
				if (eType == kindItemEVB) {
					alertDialog.setText("กรุณาสแกน QR Code ของคอยล์เย็น");
				}
				else if (eType == kindItemEVBPro) {
					alertDialog.setText("กรุณาสแกน QR Code ที่บัตรรับประกัน");
				}
				
				builder.setCustomTitle(titleDialog); //ใส่หัวข้อ
			     builder.setView(alertDialog)
			       .setNegativeButton("ยกเลิก",new DialogInterface.OnClickListener(){
			      
			   @Override
			   public void onClick(DialogInterface arg0, int arg1) {
				   restartPreview();
			   }
			   
			  })
			     .setCancelable(false)
			     .create().show();
			}
		});

	}
	
    protected Camera.Size findLargest4x3Size(List<Camera.Size> previewSizes, int targetWidth) {
            Camera.Size largestSize = null;
            for (Camera.Size size : previewSizes) {
                    // Integer division allows some slack: 640x480 gives 160 and 160, so it counts
                    // as 4:3; 1280x720 gives 320 and 240, so it does not.
                    boolean is4x3 = (size.width / 4) == (size.height / 3);
                    boolean isBigger = largestSize == null || size.width > largestSize.width;

                    if (is4x3 && isBigger) {
                            largestSize = size;
                    }
            }
            // If no size counts as 4:3, the first supported size is used. An empty list would
            // throw here.
            if (largestSize == null) {
                    largestSize = previewSizes.get(0);
            }

            return largestSize;
    }
    
    private Camera.Size choosePreviewSize(Camera.Parameters camParamaters) {
            List<Camera.Size> previewSizes = camParamaters.getSupportedPreviewSizes();
            Camera.Size size = findLargest4x3Size(previewSizes, 640);

            return size;
    }
	    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_more_ewarranty_activate);
        
        Bundle extra = getIntent().getExtras();
        // The mode can be null when the extras lack this key, which is why every mode check below
        // tests for null first.
        mode = (extra != null)? extra.getString(stateAddAir) : "";
        
        appContext = getApplicationContext();
       
        warrantyApi = new WarrantyRepository();
        
        textTitle = (TextView)findViewById(R.id.txtTitle);
        btnActivateExit = (ImageButton)findViewById(R.id.btnActivateExit);
        imgGuide = (ImageView)findViewById(R.id.imgGuide);
        imgStep = (ImageView)findViewById(R.id.imgStep);
        progressLayout = (LinearLayout)findViewById(R.id.progLayout);
        btnEnterSerial = (Button)findViewById(R.id.btnEnterSerial);
        
        if (mode != null && (mode.equals(stateAddAir) || mode.equals(stateActAfterAdd))) {
        	imgGuide.setVisibility(View.INVISIBLE);
        	imgStep.setVisibility(View.VISIBLE);
        	imgStep.setImageResource(R.drawable.ic_warranty_activate_step1);
        }
        
        if (mode != null && mode.equals(stateActIn)) {
        	imgGuide.setImageResource(R.drawable.logo_scan_indoor);
        }
        else if (mode != null && mode.equals(stateActOut)) {
        	imgGuide.setImageResource(R.drawable.logo_scan_outdoor);
        }
        
        if (mode != null && mode.equals(easySetupState)) {
        	imgGuide.setImageResource(R.drawable.logo_scan_indoor);
        	imgStep.setVisibility(View.INVISIBLE);
        	btnEnterSerial.setVisibility(View.VISIBLE);
        	textTitle.setText("Easy Setup");
        }
        
        handler = new Handler();
        openCamera();
        // Without a camera the screen cannot scan, so it closes before any parameters are touched.
        if (camera == null) {
            finish();
            return;
        }
        int zoom = camParamaters.getMaxZoom();
        if (camParamaters.isZoomSupported()) {
            // The zoom is set to a third of the maximum, with integer rounding down: a maximum of
            // 30 gives 10, and a maximum of 10 gives 3.
            camParamaters.setZoom(zoom*1/3);
        }
        Camera.Size size = choosePreviewSize(camParamaters);
        camParamaters.setPreviewSize(size.width, size.height);
        camera.setParameters(camParamaters);

        /* Instance barcode scanner */
        scanner = new ImageScanner();
        // A density of 3 makes the scanner read every third pixel row and column, not every one.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);
        
        cameraPreviewLayout = (FrameLayout)findViewById(R.id.cameraPreview);
        // The preview view is only built here; onStart adds it to the layout and starts the
        // preview.
        if (cameraView == null) {
        	cameraView = new CameraPreview(appContext, camera, previewCallback, autoFocusCallback);
        }
        
        btnActivateExit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        // The visible progress overlay takes every touch, which blocks the buttons beneath it
        // while a lookup runs.
        progressLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
        });
        
        btnEnterSerial.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Easy setup opens with an empty serial, so no code has to be scanned.
				openEasySetup("");
				finish();
			}
        });
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        progressLayout.setVisibility(View.INVISIBLE);
        releaseCamera();
        Log.e(logTag,"onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(logTag,"onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumed) {
            
        }
        Log.e(logTag,"onResume");
    }

    @Override
    public void onStart(){
        super.onStart();
        
        if(cameraView != null){
        	Log.e(logTag,"onStart 0");
        	
        	// onStop released the camera: it is opened again with the scan settings, and a new
        	// preview view is made for it.
        	if (camera == null) {
        		// openCamera replaces camParamaters with the new camera's default settings, so the
        		// zoom and preview size chosen in onCreate are kept here and applied again.
        		Camera.Parameters scanParameters = camParamaters;
        		openCamera();
        		if (camera == null) {
        			cameraView = null;
        			finish();
        			return;
        		}
        		camParamaters = scanParameters;
        		camera.setParameters(camParamaters);
        		cameraView = new CameraPreview(appContext, camera, previewCallback, autoFocusCallback);
        	}
        	
        	// onStop removes every view, so the preview is added again only when the layout is
        	// empty.
        	if (cameraPreviewLayout == null || cameraPreviewLayout.getChildCount() == 0) {
	        	cameraPreviewLayout.addView(cameraView);
        	}
        	restartPreview();
        }
    }
        
    @Override
    public void onStop() {
        super.onStop();
        // Without this release the camera would stay held while the screen is hidden. The views
        // are cleared so that onStart adds the new preview view.
        if (cameraView != null) {
            // Same order as releaseCamera: the camera is released so that other apps can use it
            // while this screen is not seen. onStart opens it again.
            scanning = false;
		    handler.removeCallbacks(focusRetry);
		    camera.setPreviewCallback(null);
		    camera.stopPreview();
		    camera.release();
		    camera = null;
		    
		    /* Clear layout */
		    cameraPreviewLayout.removeAllViews();
        }
        Log.e(logTag,"onStop");
    }
}
