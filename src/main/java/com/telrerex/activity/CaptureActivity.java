/*
 * Reads QR codes from the camera preview. The camera opens once the preview surface exists, either
 * in onResume or in surfaceCreated, and closes in onPause. Frames are requested one at a time with
 * a one-shot callback, decoded with ZXing's QRCodeReader, and the next frame is asked for only
 * after a decode fails. The first decoded text sets handled and is routed by the intent extras. A
 * failed accessory bind clears handled and restarts the frame loop.
 */
package com.telrerex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telrerex.R;
import com.telrerex.bean.CodeMsg;
import com.telrerex.http.DeviceHttp;
import com.telrerex.util.Loggers;

import java.util.List;

/**
 * 扫描二维码：摄像头预览帧逐帧解码，得到结果后按启动参数处理：
 * searchBlueTooth 绑定配件，searchFriend 查看好友资料，其余（userpwd）进入添加设备完成界面。
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	private Camera camera;
	/**
	 * True between surfaceCreated and surfaceDestroyed. It lets onResume open the camera directly
	 * when the surface outlived a pause.
	 */
	private boolean hasSurface = false;
	// 已得到扫描结果，不再解码
	private boolean handled = false;
	/**
	 * Supplies the logged-in phone number that BindTask sends.
	 */
	private SharedPreferences cpPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sweep);
		cpPreferences = getSharedPreferences("telrerex", MODE_PRIVATE);

		ImageView topleftimg = (ImageView) findViewById(R.id.topleftimg);
		topleftimg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		TextView toptxt = (TextView) findViewById(R.id.toptxt);
		// An optional capture_title extra replaces the layout's default heading.
		if (getIntent().hasExtra("capture_title"))
		{
			toptxt.setText(getIntent().getStringExtra("capture_title"));
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		// On the first resume the surface is not ready yet, so opening the camera waits for
		// surfaceCreated.
		if (hasSurface)
		{
			initCamera(holder);
		}
		else
		{
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause()
	{
		// The camera is released before super.onPause so the device is free while this screen is
		// hidden.
		closeCamera();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		if (!hasSurface)
		{
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		hasSurface = false;
	}

	private void initCamera(SurfaceHolder holder)
	{
		// Guards against opening twice when both onResume and surfaceCreated reach here.
		if (camera != null)
		{
			return;
		}
		try
		{
			// Camera.open() opens the first back-facing camera and returns null when there is
			// none.
			camera = Camera.open();
			if (camera == null)
			{
				throw new RuntimeException("no back camera");
			}
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			// Continuous picture focus is set only if the device lists it; otherwise the default
			// focus mode stays.
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			{
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			// Rotates only the on-screen preview for portrait; the frame bytes passed to
			// onPreviewFrame keep the sensor orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// A one-shot callback delivers a single frame and then unregisters, which starts the
			// decode loop.
			camera.setOneShotPreviewCallback(this);
		}
		catch (Exception e)
		{
			Loggers.e("CaptureActivity", "open camera: " + e.getMessage());
			// Any failure while opening releases the camera, tells the user, and closes the
			// screen.
			closeCamera();
			Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void closeCamera()
	{
		if (camera != null)
		{
			// Callbacks are cleared before release so no frame arrives for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * 每次取一帧（NV21）解码，未识别出二维码则再取下一帧。
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera frameCamera)
	{
		// Frames still in flight after a result are ignored.
		if (handled)
		{
			return;
		}
		// The preview size is read from the camera that delivered this frame, to interpret the raw
		// bytes.
		Camera.Size size = frameCamera.getParameters().getPreviewSize();
		String text = decodeFrame(data, size.width, size.height);
		if (text != null)
		{
			handleDecode(text);
		}
		else if (camera != null)
		{
			camera.setOneShotPreviewCallback(this);
		}
	}

	/**
	 * 解码一帧YUV预览数据（亮度平面在前），返回二维码文字，没有二维码时返回null。
	 */
	public String decodeFrame(byte[] data, int width, int height)
	{
		// The whole frame is the crop area and is not mirrored; only the first width*height
		// luminance bytes of the NV21 data are read.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try
		{
			// ReaderException covers a frame with no code as well as unreadable codes; both just
			// mean "try the next frame".
			return new QRCodeReader().decode(bitmap).getText();
		}
		catch (ReaderException e)
		{
			return null;
		}
	}

	private void handleDecode(String text)
	{
		// Set before dispatching so any frame that arrives meanwhile is skipped.
		handled = true;
		Loggers.i("CaptureActivity", "scan result: " + text);
		if (getIntent().getBooleanExtra("searchBlueTooth", false))
		{
			// 配件二维码：第一行MAC地址，第二行设备ID（没有则与MAC相同）
			String[] lines = text.trim().split("\n");
			String mac = lines[0].trim();
			String deviceId = lines.length > 1 ? lines[1].trim() : mac;
			new BindTask().execute(mac, deviceId);
		}
		else if (getIntent().getBooleanExtra("searchFriend", false))
		{
			// 好友的二维码是其手机号码
			Intent intent = new Intent(this, FriendUserInfoActivity.class);
			intent.putExtra("phone_num", text.trim());
			startActivity(intent);
			finish();
		}
		else
		{
			// Unlike the other branches, the raw untrimmed text is passed on as barcode.
			Intent intent = new Intent(this, ShebeiAddDoneActivity.class);
			intent.putExtra("barcode", text);
			startActivity(intent);
			finish();
		}
	}

	protected class BindTask extends AsyncTask<String, Void, CodeMsg>
	{
		@Override
		protected CodeMsg doInBackground(String... params)
		{
			// Runs off the UI thread; landed_phone is read as "" if it was never stored.
			return new DeviceHttp().deviceBinding(cpPreferences.getString("landed_phone", ""), params[0], params[1]);
		}

		@Override
		protected void onPostExecute(CodeMsg result)
		{
			super.onPostExecute(result);
			// Only status 0 counts as success; a null result is treated as a failure.
			if (result != null && result.getStatus() == 0)
			{
				Toast.makeText(CaptureActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
				finish();
			}
			else
			{
				// 绑定失败，继续扫描
				Toast.makeText(CaptureActivity.this, "绑定失败", Toast.LENGTH_SHORT).show();
				// Clearing handled and requesting another frame resumes scanning on the same
				// screen.
				handled = false;
				if (camera != null)
				{
					camera.setOneShotPreviewCallback(CaptureActivity.this);
				}
			}
		}
	}
}
