/*
 * Scans serial-number barcodes with the camera and ZBar, then looks up or activates the warranty
 * for the scanned unit, or hands the serial to the setup screen. onCreate opens and configures the
 * camera, and onStart attaches the preview and calls restartPreview, which starts frame delivery
 * and the autofocus loop. previewCb stops the preview on the first decoded symbol and passes it to
 * handleScanResult, which branches on currentState. Lookups go through lookupSerial and
 * handleLookupResponse and can switch currentState so that a second scan supplies the other half
 * of a pair. Activations go through registerWarranty, and each dialog's button resumes scanning
 * through restartPreview.
 */
package app.landenor.landenor_denki_air_con.Ewarranty;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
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

import app.landenor.libs.SettingsStore.WarrantyResult;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.WarrantyRepository;
import app.landenor.landenor_denki_air_con.devices.CameraPreview;
import app.landenor.landenor_denki_air_con.devices.EasySetup_Main;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("LongLogTag")
public class Ewarranty_Activate extends Activity
{
	private String logTag = "Ewarranty_Activate";

	private Context appContext;

	private TextView titleView;
	private ImageButton exitButton;
	private Button enterSerialButton;

	private boolean resumed;

	/**
	 * The value of stateAddAir is also the intent-extra key that onCreate reads to get the
	 * starting state, which is one of these strings or modeEasySetup.
	 */
	public static String stateAddAir = "WARRANTY_STATE_ADD_AIR";
	public static String stateActAfterAdd = "WARRANTY_STATE_ACT_AFTER_ADD";
	public static String stateActIn = "WARRANTY_STATE_ACT_IN";
	public static String stateActOut = "WARRANTY_STATE_ACT_OUT";

	public static String modeEasySetup = "EASY_SETUP";

	/**
	 * Set from the intent in onCreate and switched to stateActOut or stateActIn by
	 * handleLookupResponse, so the next scan takes a different branch in handleScanResult.
	 */
	private String currentState = "";
	private String previousState = "";

	/**
	 * Both serials persist across scans, so that a second scan can call registerWarranty with the
	 * half stored by the first.
	 */
	private String serial = "";
	private String outdoorSerial = "";

	/**
	 * The autofocus loop only continues while scanning is true. It is cleared when a code is
	 * decoded and in onStop and releaseCamera, and set again by restartPreview.
	 */
	private boolean scanned = false;
	private boolean scanning = true;

	private ImageView guideImage;
	private ImageView stepImage;
	private LinearLayout progressLayout;

	private Camera camera;
	private Parameters cameraParams;
	ImageScanner scanner;
	private CameraPreview cameraPreview = null;
	private FrameLayout previewContainer;

	/**
	 * These values select a dialog text: codeOne and codeTwo pick fixed scan instructions, and
	 * codeThree shows a server message. showResultDialog compares against the literals 1, 2 and 3.
	 */
	private final int codeOne = 1;
	private final int codeTwo = 2;
	private final int codeThree = 3;

	private Handler handler;
	private WarrantyRepository service;

	/**
	 * Together with autoFocusCallback this forms a loop in which each finished focus schedules
	 * another focus one second later. If autoFocus throws, for example while the preview is
	 * stopped, the request is retried after 1000 ms. The loop ends when scanning is false at run
	 * time or when the runnable is removed from handler.
	 */
	private Runnable doAutoFocus = new Runnable()
	{
		public void run()
		{
			if (scanning)
			{
				try
				{
					camera.autoFocus(autoFocusCallback);
				}
				catch (RuntimeException re)
				{
					handler.postDelayed(doAutoFocus, 1000);
				}
			}
		}
	};

	PreviewCallback previewCb = new PreviewCallback()
	{
		// Treats the start of each frame as an 8-bit greyscale ("Y800") plane of the current
		// preview size. On the platform's default NV21 preview format, that plane is the luminance
		// data ZBar needs.
		public void onPreviewFrame(byte[] data, Camera camera)
		{
			Parameters parameters = camera.getParameters();
			Size size = parameters.getPreviewSize();

			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			// scanImage returns 0 when no symbol is found, so every empty frame simply waits for
			// the next one.
			int result = scanner.scanImage(barcode);

			if (result != 0)
			{
				// Scanning stops and the callback is detached before results are handled, so later
				// frames cannot trigger a second lookup. If a frame holds several symbols, only
				// the first one is handled.
				scanning = false;
				Ewarranty_Activate.this.camera.setPreviewCallback(null);
				Ewarranty_Activate.this.camera.stopPreview();

				SymbolSet syms = scanner.getResults();
				for (Symbol sym : syms)
				{
					Log.w(logTag, "sym : " + sym.getData());
					scanned = true;

					handleScanResult(sym.getData());
					break;
				}
			}
		}
	};

	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback()
	{
		// The success flag is ignored, so a failed focus reschedules the loop just as a successful
		// one does.
		public void onAutoFocus(boolean success, Camera camera)
		{
			handler.postDelayed(doAutoFocus, 1000);
		}
	};


	private Size choosePreviewSize(Parameters parameters)
	{
		List<Size> sizes = parameters.getSupportedPreviewSizes();
		return chooseSizeFrom(sizes, 640);
	}

	/**
	 * Picks the widest size whose width/4 equals height/3 under integer division. For example,
	 * 1280x960 gives 320 == 320 and matches, while 1280x720 gives 320 vs 240 and is rejected.
	 * Truncation lets near-4:3 sizes pass: 642x480 gives 160 == 160. When nothing matches, the
	 * first listed size is returned.
	 */
	protected Size chooseSizeFrom(List<Size> sizes, int expectedHeight) {
        Size bestSize = null;
		for (Size size : sizes)
        {
            boolean isDesiredRatio = (size.width / 4) == (size.height / 3);
            boolean isBetterSize = (bestSize == null) || size.width > bestSize.width;

            if (isDesiredRatio && isBetterSize)
            {
                bestSize = size;
            }
        }

        if (bestSize == null) {
            return sizes.get(0);
        }

        return bestSize;
    }

	@Override  protected void onCreate(Bundle savedInstanceState)
	{
	 	super.onCreate(savedInstanceState);

		setContentView(R.layout.control_more_ewarranty_activate);

		Bundle extras = getIntent().getExtras();
		// Without extras the state is "". If the key is absent from the extras, getString yields
		// null, which is why every state test below checks for null.
		currentState = (extras != null) ? extras.getString(stateAddAir) : "";

		appContext = getApplicationContext();

		service = new WarrantyRepository();

		titleView = findViewById(R.id.txtTitle);
		exitButton = findViewById(R.id.btnActivateExit);
		guideImage = findViewById(R.id.imgGuide);
		stepImage = findViewById(R.id.imgStep);
		progressLayout = findViewById(R.id.progLayout);
		enterSerialButton = findViewById(R.id.btnEnterSerial);

		// Flows that begin with a history lookup show a step indicator in place of the guide
		// image.
		if (currentState != null && (currentState.equals(stateAddAir) || currentState.equals(stateActAfterAdd)))
		{
			guideImage.setVisibility(View.INVISIBLE);
			stepImage.setVisibility(View.VISIBLE);
			stepImage.setImageResource       ( R.drawable.ic_warranty_activate_step1 );
		}

		if (currentState != null && currentState.equals(stateActIn))
		{
			guideImage.setImageResource        ( R.drawable.logo_scan_indoor );		
		}
		else if (currentState != null && currentState.equals(stateActOut))
		{
			guideImage.setImageResource        ( R.drawable.logo_scan_outdoor );		
		}

		// Easy-setup mode overrides the guide image, hides the step indicator and shows the button
		// for entering a serial by hand.
		if (currentState != null && currentState.equals(modeEasySetup))
		{
			guideImage.setImageResource        ( R.drawable.logo_scan_indoor );
			stepImage.setVisibility(View.INVISIBLE);
			enterSerialButton.setVisibility(View.VISIBLE);
			titleView.setText("Easy Setup");
		}

		handler = new Handler();

		openCamera();

		// A camera that failed to open leaves cameraParams null. The activity then closes before
		// any later line dereferences camera.
		if (cameraParams == null)
		{
			finish();
			return;
		}

		int maxZoom = cameraParams.getMaxZoom();

		// Zooms to a third of the maximum zoom index; for example, maxZoom 30 gives setZoom(10).
		if (cameraParams.isZoomSupported())
        {
			int Zoom = 1;
			cameraParams.setZoom((maxZoom * Zoom) / 3);
		}

		Size prevSize = choosePreviewSize(cameraParams);
		cameraParams.setPreviewSize(prevSize.width, prevSize.height);
		camera.setParameters(cameraParams);

		scanner = new ImageScanner();
		// A ZBar density of 3 scans every third pixel row and column. This trades some detection
		// reliability for speed on each frame.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		previewContainer = (FrameLayout)findViewById(R.id.cameraPreview);

		if (cameraPreview == null)
		{
			// The preview view is created here but attached to previewContainer only in onStart.
			// This way the add in onStart and the removal in onStop stay paired.
			cameraPreview = new CameraPreview(appContext, camera, previewCb, autoFocusCallback);
		}

		exitButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				finish();								
			}		});

		// Consuming every touch keeps the screen underneath unusable while a network request shows
		// the progress overlay.
		progressLayout.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					return true;
				}
			});

		enterSerialButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The serial is left empty, so the setup screen starts without a scanned serial.
				openEasySetup("");
				finish();
			}
		});
    }

	@SuppressLint("LongLogTag")
	private void openCamera()
	{
		if (camera == null)
		{
			try
			{
				// Camera.open() opens the first back-facing camera. On failure the exception is
				// only logged, leaving camera or cameraParams null for onCreate to detect.
				camera = Camera.open();
				cameraParams = camera.getParameters();
			}
			catch (RuntimeException ex)
			{
				Log.e("Camera Error. Failed to Open. Error: ", ex.getMessage());
			}
		}
	}

	private void handleScanResult(final String scannedResult)
	{
		String scannedSerial;

		String typeChar;

		// Only codes of 13 or 15 characters are accepted, and the character at index 4 is taken as
		// the unit type. A 15-character code is cut to its first 13 characters, so both lengths
		// yield a 13-character serial with the same type letter. Any other length silently resumes
		// scanning.
		if (scannedResult.length() == 13 || scannedResult.length() == 15)
		{
			typeChar = scannedResult.substring(4, 5);

			scannedSerial = (scannedResult.length() == 15) ?
					scannedResult.substring(0, scannedResult.length() - 2) :
					scannedResult;
		}
		else
		{
			restartPreview();
			return;
		}

		progressLayout.setVisibility(View.VISIBLE);

		// Flows that start with a lookup let the server's answer decide which half of the pair to
		// ask for next.
		if (currentState != null && (currentState.equals(stateAddAir) || currentState.equals(stateActAfterAdd)))
		{
			previousState = new String(currentState);
			lookupSerial(scannedSerial);
		}
		else if (currentState != null && currentState.equals(stateActOut))
		{
			// In stateActOut only a C-type code is accepted. It is paired with the indoor serial
			// stored by the earlier lookup.
			if (typeChar.equals("C") || typeChar.equals("c"))
			{
				outdoorSerial = new String(scannedSerial);
				registerWarranty(serial, outdoorSerial);
			}
			else
			{
				progressLayout.setVisibility(View.INVISIBLE);
				showScanError(codeTwo);
			}
		}
		else if (currentState != null && currentState.equals(stateActIn))
		{
			// An F-type code is paired with any outdoor serial stored earlier. An A-type code is
			// registered alone, with null so that no outdoor parameter is sent.
			if (typeChar.equals("F") || typeChar.equals("f"))
			{
				serial = new String(scannedSerial);
				registerWarranty(serial, outdoorSerial);
			}
			else if (typeChar.equals("A") || typeChar.equals("a"))
			{
				serial = new String(scannedSerial);
				registerWarranty(serial, null);
			}
			else
			{
				progressLayout.setVisibility(View.INVISIBLE);
				showScanError(codeOne);
			}
		}
		else if (currentState != null && currentState.equals(modeEasySetup))
		{
			// Unlike the other branches, this test is case-sensitive, so only uppercase F or A
			// opens the setup screen.
			if (typeChar.equals("F") || typeChar.equals("A"))
			{
				serial = new String(scannedSerial);
				openEasySetup(serial);
				finish();
			}
			else
			{
				progressLayout.setVisibility(View.INVISIBLE);
				showScanError(codeOne);
			}
		}
	}

	private void showScanError(final int codeVal)
	{
		// The dialog is built on the UI thread and is not cancelable, so only its button, which
		// restarts the preview, dismisses it. Any code other than codeOne or codeTwo leaves the
		// description empty.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(Ewarranty_Activate.this);

				TextView titleText = new TextView(Ewarranty_Activate.this);
				TextView descText = new TextView(Ewarranty_Activate.this);

				titleText.setTypeface(null, Typeface.BOLD);
				titleText.setGravity(Gravity.CENTER);
				titleText.setTextSize(20);
				titleText.setPadding(20,20,20,20);

				descText.setGravity(Gravity.CENTER);
				descText.setTextSize(16);
				descText.setPadding(20,20,20,20);

				titleText.setText("สแกนผิดตำแหน่ง");

				if (codeVal == codeOne)
				{
					descText.setText("กรุณาสแกน QR Code ของคอยล์เย็น");
				}
				else if (codeVal == codeTwo)
				{
					descText.setText("กรุณาสแกน QR Code ที่บัตรรับประกัน");
				}

				builder.setCustomTitle(titleText);
				builder.setView(descText);

				builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						restartPreview();
					}
				});

				builder.setCancelable(false);

				builder.create();
				builder.show();

			}
		});
	}

	private void registerWarranty(final String indoorSerial, final String outdoorSerial)
	{
		// The outdoor_serial parameter is sent only when an outdoor serial is given.
		Map<String, String> params = new HashMap<String, String>();

		params.put("indoor_serial", indoorSerial);

		if (outdoorSerial != null)
		{
			params.put("outdoor_serial", outdoorSerial);
		}

		service.loadWarranty(params, new WarrantyRepository.WarrantyListener()
		{
			@Override
			public void onWarranty(WarrantyResult result)
			{
				// A missing half of the result becomes a null extra for the info screen.
				String indoorId = (result.indoor != null) ? result.indoor.serial : null;
				String outdoorId = (result.outdoor != null) ? result.outdoor.serial : null;

				openInfoActivity(indoorId, outdoorId);
				finish();
			}

			@Override
			public void onError(String message)
			{
				// Errors hide the progress overlay and show the message under the indoor serial as
				// title. The dialog's button resumes scanning.
				progressLayout.setVisibility(View.INVISIBLE);
				showResultDialog(indoorSerial, codeThree, message);
			}
		});
	}

	/**
	 * Code "200" parses serial and type from data. "Indoor" or "Outdoor" stores that serial,
	 * switches currentState to ask for the other half, and prompts through showResultDialog. "Air
	 * Purifier" offers to register the serial alone, and any other type resumes scanning silently.
	 * Code "202" opens the info screen with both serials from data. Every other code, including
	 * the "400" that lookupSerial sends on transport errors, shows the message in a dialog.
	 */
	private void handleLookupResponse(String code, String data, String message)
	{
		String resultSerial;
		int resultCode = 0;

		if (code != null && code.equals("200"))
		{
			String type = null;

			try
			{
				JSONObject dataObj = new JSONObject(data);
				resultSerial = getJsonString(dataObj, "serial");
				type = getJsonString(dataObj, "type");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				resultSerial = null;
			}

			if (type.equals("Indoor"))
			{
				serial = new String(resultSerial);
				// codeTwo selects the prompt for the second scan. stateActOut makes that scan pair
				// a C-type code with this serial.
				resultCode = codeTwo;

				guideImage.setImageResource        ( R.drawable.logo_scan_outdoor );
				stepImage.setImageResource         ( R.drawable.ic_warranty_activate_step2 );

				currentState = stateActOut;
			}
			else if (type.equals("Outdoor"))
			{
				outdoorSerial = new String(resultSerial);
				// codeOne selects the matching prompt, and stateActIn makes the next scan pair an
				// F-type code with this outdoor serial.
				resultCode = codeOne;
				guideImage.setImageResource        ( R.drawable.logo_scan_indoor );
				stepImage.setImageResource         ( R.drawable.ic_warranty_activate_step2 );

				currentState = stateActIn;
			}
			else if (type.equals("Air Purifier"))
			{
				serial = new String(resultSerial);
				showActivatePrompt(serial, null);
				return;
			}
			else
			{
				restartPreview();
				return;
			}

			showResultDialog(resultSerial, resultCode, null);
		}
		else if (code.equals("202"))
		{
			String indoorSerial;
			String outdoorSerial;

			try
			{
				JSONObject dataObj = new JSONObject(data);
				indoorSerial = getJsonString(dataObj, "indoor_serial");
				outdoorSerial = getJsonString(dataObj, "outdoor_serial");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				indoorSerial = null;
				outdoorSerial = null;
			}

			// Keys missing from data arrive as "" from getJsonString, while a parse failure passes
			// both serials as null.
			openInfoActivity(indoorSerial, outdoorSerial);
			finish();
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Ewarranty_Activate.this);
					TextView titleText = new TextView(Ewarranty_Activate.this);
					titleText.setText(Ewarranty_Activate.this.getString(R.string.qr_tab_result));
					titleText.setTypeface(null, Typeface.BOLD);
					titleText.setGravity(Gravity.CENTER);
					titleText.setTextSize(20);
					titleText.setPadding(20,20,20,20);

					builder.setCustomTitle(titleText);

					TextView descText = new TextView(Ewarranty_Activate.this);
					descText.setText(message);
					descText.setGravity(Gravity.CENTER);
					descText.setTextSize(16);
					descText.setPadding(20,20,20,20);

					builder.setView(descText);

					builder.setNegativeButton(Ewarranty_Activate.this.getString(R.string.qr_tab_close), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Ewarranty_Activate.this.restartPreview();
						}
					});

					builder.setCancelable(false);

					builder.create();
					builder.show();
				}
			});
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		progressLayout.setVisibility(View.INVISIBLE);

		// The camera is held from onCreate until here, across stop and start cycles.
		releaseCamera();

		Log.e(logTag, "onDestroy");
	}

    @Override
    public void onPause()
	{
        super.onPause();
		Log.e(logTag, "onPause");
    }

	@Override
	public void onResume()
	{
		super.onResume();

		boolean flag = resumed;

		Log.e(logTag, "onResume");
	}

	@Override
	public void onStart()
	{
		super.onStart();
	
		// cameraPreview is non-null only when onCreate got through camera setup. The view is
		// attached only while the container is empty, so a restart after onStop re-adds it without
		// duplicating it.
		if (cameraPreview != null)
		{
			Log.e(logTag, "onStart 0");

			if (previewContainer == null || previewContainer.getChildCount() == 0)
			{
				previewContainer.addView(cameraPreview);
			}
			restartPreview();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Halts the focus loop and frame delivery and detaches the view, but keeps the camera open
		// for the next onStart.
		if (cameraPreview != null)
		{
			scanning = false;
			handler.removeCallbacks(doAutoFocus);		
			camera.setPreviewCallback(null);
			camera.stopPreview();
			previewContainer.removeAllViews();	
		}
				
		Log.e(logTag, "onStop");
	}

	private void releaseCamera()
	{
		// Stops the loop and detaches the callback before release. Setting camera to null
		// afterwards also makes later calls here do nothing.
		if (camera != null)
		{
			scanning = false;
			handler.removeCallbacks(doAutoFocus);
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	private void lookupSerial(String serial)
	{
		if (!serial.equals(""))
		{
			// Both callbacks hide the progress overlay. Transport errors are mapped to code "400"
			// so that handleLookupResponse shows them in its error dialog.
			service.loadWarrantyHistory(serial, new WarrantyRepository.HistoryListener()
			{
				@Override
				public void onSuccess(String code, String data, String message)
				{
					progressLayout.setVisibility(View.INVISIBLE);
					handleLookupResponse(code, data, message);
				}

				@Override
				public void onError(String message)
				{
					progressLayout.setVisibility(View.INVISIBLE);
					handleLookupResponse("400", null, message);
				}
			});
		}
	}

	private String getJsonString(JSONObject obj, String name)
	{
		try
		{
			// Yields "" when obj is null or the key is absent or not convertible, so callers never
			// receive null from here.
			return (obj != null) ? obj.getString(name) : "";
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return "";
		}
	}

	private void openInfoActivity(String indoorSerial, String outdoorSerial)
	{
		Intent activity = new Intent(getApplicationContext(), Core2019_Ewarranty_Info.class);
		// Either extra may be null when the server or the JSON data lacked that half.
		activity.putExtra("WARRANTY_INDOOR", indoorSerial);
		activity.putExtra("WARRANTY_OUTDOOR", outdoorSerial);
		startActivity(activity);
	}

	private void restartPreview()
	{
        // The callback is reattached before the preview starts, because previewCb detaches it on
        // each decode and onStop detaches it too.
        camera.setPreviewCallback(previewCb);

		try
		{
		    camera.startPreview();
		}
		catch (Exception e)
		{
		    Log.d("DBG", "Error starting camera preview: " + e.getMessage());
		}

		// scanning must be true before the first focus request, or doAutoFocus would stop the loop
		// on its first run.
		scanning = true;

		try
		{
        	camera.autoFocus(autoFocusCallback);
		}
    	catch (RuntimeException re)
		{
			handler.postDelayed(doAutoFocus, 1000);
		}
	}

	private void openEasySetup(String serial)
	{
		Intent activity = new Intent(getApplicationContext(), EasySetup_Main.class);
		// The setup screen receives the serial under the key "serail".
		activity.putExtra( "serail", serial );
		startActivity(activity);
	}

	private void showActivatePrompt(final String serial, final String mac) {
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(Ewarranty_Activate.this);

				TextView titleText = new TextView(Ewarranty_Activate.this);
				TextView descText = new TextView(Ewarranty_Activate.this);

				titleText.setTypeface(null, Typeface.BOLD);
				titleText.setGravity(Gravity.CENTER);
				titleText.setTextSize(20);
				titleText.setPadding(20,20,20,20);

				descText.setGravity(Gravity.CENTER);
				descText.setTextSize(16);
				descText.setPadding(20,20,20,20);

				titleText.setText(serial);
				descText.setText("Serial No.นี้ยังไม่มี E-warranty\nกรุณา Activate E-warranty.");

				builder.setCustomTitle(titleText);

				builder.setView(descText);

				builder.setNegativeButton(getString(R.string.text_ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Confirming registers the serial with no outdoor half, and the activity
						// finishes on success.
						registerWarranty(serial, null);
					}
				});

				builder.setCancelable(false);

				builder.create();
				builder.show();
			}
		});
	}

	private void showResultDialog(final String data, final int resultCode, final String message)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(Ewarranty_Activate.this);

				TextView titleText = new TextView(Ewarranty_Activate.this);
				TextView descText = new TextView(Ewarranty_Activate.this);

				titleText.setTypeface(null, Typeface.BOLD);
				titleText.setGravity(Gravity.CENTER);
				titleText.setTextSize(20);
				titleText.setPadding(20,20,20,20);

				descText.setGravity(Gravity.CENTER);
				descText.setTextSize(16);
				descText.setPadding(20,20,20,20);

				titleText.setText(data);

				// Codes 1 and 2 show fixed prompts for the next scan, and code 3 shows the given
				// message. Dismissing resumes scanning under whatever currentState now holds.
				if (resultCode == 1)
				{
					descText.setText("Serial No.นี้ยังไม่มี E-warranty\nกรุณาสแกน QR Code ของคอยล์เย็น\nเพื่อ Activate E-warranty.");
				}
				else if (resultCode == 2)
				{
					descText.setText("Serial No.นี้ยังไม่มี E-warranty\nกรุณาสแกน QR Code ที่บัตรรับประกัน\nเพื่อ Activate E-warranty.");
				}
				else if (resultCode == 3)
				{
					descText.setText(message);
				}

				builder.setCustomTitle(titleText);
				builder.setView(descText);

				builder.setNegativeButton(getString(R.string.text_ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						restartPreview();
					}
				});

				builder.setCancelable(false);

				builder.create();
				builder.show();
			}
		});
	}

    static {
        // Loads the native iconv library when the class loads, before any ZBar call runs.
        System.loadLibrary("iconv");
    }
}
