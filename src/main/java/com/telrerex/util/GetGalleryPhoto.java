/*
 * Lets an Activity pick a gallery image, store it as a JPEG under Customer.LOCAL_sound_PATH, and
 * then either open a square crop screen or notify a Handler. toCropPhoto must run first: it sets
 * the shared static fileName, the output file fileNew and the pick Intent, and later retries
 * relaunch that same Intent. The host Activity forwards its results to onActivityResult. A pick
 * result goes to cropPostBitmap, which reads the EXIF orientation, rewrites rotated or PNG images
 * to the output path, and then either starts the crop activity or re-encodes the image and posts
 * hanlder_msg_CropPhoto_done after 500 ms. A crop result only posts that message.
 */
package com.telrerex.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import com.telrerex.R;
import com.telrerex.bean.Customer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 使用相册方法.<br/>
 */
@SuppressLint("DefaultLocale")
public class GetGalleryPhoto {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult matches incoming codes
	 * against these two values to decide which step finished.
	 */
	public final int toGallery = 1010;
	public final int tocropPhoto = 1020;
	/**
	 * The message what value posted to mHandler once the output image is ready, on both the crop
	 * path and the direct re-encode path.
	 */
	public static final int hanlder_msg_CropPhoto_done = 1030;
	public static final int uploadAvatar = 2031;
	/**
	 * Set from EXIF in cropPostBitmap and overwritten by each decode helper, so they hold the size
	 * of the bitmap that was last written.
	 */
	private int picSizeW, picSizeH;
	private final Activity context;
	private final Handler mHandler;
	private final BitmapFactory.Options opts;
	private final int picWantW;
	private final int picWantH;
	private Intent intentCrop;
	/**
	 * Static, so all instances share it; toCropPhoto sets it, and every write targets
	 * getFilePath(fileName), so toCropPhoto must run before any result arrives.
	 */
	public static String fileName = "";
	/**
	 * Points to the same path as getFilePath(fileName) and is given as the "output" extra to both
	 * the pick and the crop intents.
	 */
	private File fileNew;

	public GetGalleryPhoto(Activity context, Handler mHandler, int picW, int picH) {
		this.context = context;
		picWantH = picH;
		picWantW = picW;
		this.mHandler = mHandler;
		// One Options object is reused by every decode: sample size 1 keeps full resolution, and
		// RGB_565 stores 2 bytes per pixel instead of 4 (a 4000x3000 image takes 24,000,000 bytes
		// rather than 48,000,000).
		opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
	}

	@SuppressWarnings("static-access")
	public void toCropPhoto(Activity context) {
		// A millisecond timestamp gives each call its own name, for example cp1234567890123, which
		// becomes cp1234567890123.jpg in the sound directory.
		fileName = "cp" + System.currentTimeMillis();
		final File dirFile = new File(Customer.LOCAL_sound_PATH);
		// The directory must exist before any FileOutputStream opens a file inside it.
		if (!dirFile.exists())
			dirFile.mkdirs(); // 创建文件夹
		fileNew = new File(getFilePath(fileName));

		// Kept in a field so that a failed pick or an unsupported file relaunches the identical
		// request.
		intentCrop = new Intent();
		intentCrop.setType("image/*");
		intentCrop.putExtra("crop", "true");
		intentCrop.putExtra("output", Uri.fromFile(fileNew));
		intentCrop.setAction(Intent.ACTION_PICK);
		context.startActivityForResult(intentCrop, toGallery);
	}

	public String getFilePath(String fileName) {
		return Customer.LOCAL_sound_PATH + fileName + ".jpg";
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == toGallery) {
			// No result data, as when the user backs out, finishes the whole host Activity rather
			// than just ending this flow.
			if (data == null) {
				context.finish();
			} else {
				// Only column 0, the file path in DATA, is read later; the other columns are
				// requested but unused.
				Cursor cursor = context.managedQuery(data.getData(), new String[] { MediaStore.Images.ImageColumns.DATA,
						MediaStore.Images.ImageColumns.DESCRIPTION, MediaStore.Images.ImageColumns.LATITUDE,
						MediaStore.Images.ImageColumns.LONGITUDE }, null, null, null);
				if (cursor == null) {
					String photoCrop = data.getData().toString();
					Loggers.i("onActivityResult-----crop==" + photoCrop, resultCode + "=");
					if (photoCrop != null && !"".equals(photoCrop)) {
						photoCrop = photoCrop.replace("file://", "");

						cropPostBitmap(photoCrop, requestCode, cursor);

					} else {
						// An empty URI string shows the failure toast and relaunches the pick with
						// the same request code.
						Toast.makeText(context, context.getString(R.string.crop_photo_fail), Toast.LENGTH_SHORT).show();
						context.startActivityForResult(intentCrop, requestCode);
					}

				} else if (cursor.moveToNext()) {// moveToNext()返回的是boolean类型的数据
					cropPostBitmap(cursor.getString(0), requestCode, cursor);

				}
			}
		}
		// A separate if, not an else: any tocropPhoto result, including a cancelled crop, posts
		// the done message after 500 ms.
		if (requestCode == tocropPhoto) {
			mHandler.sendEmptyMessageDelayed(hanlder_msg_CropPhoto_done, 500);
		}
	}

	/**
	 * Takes a file path and the incoming request code, and ends in exactly one of three outcomes:
	 * a relaunched pick, the crop activity, or a re-encoded file followed by the done message.
	 */
	public void cropPostBitmap(String photoCrop, int requestCode, Cursor cursor) {
		String tmpPhotoPath = photoCrop;
		tmpPhotoPath.toLowerCase();
		// The match is on a substring and ignores case, so "/DCIM/IMG_1.JPG" passes; the empty
		// branch simply continues.
		if (photoCrop.toLowerCase().contains(".jpg") || photoCrop.toLowerCase().contains(".jpeg")
				|| photoCrop.toLowerCase().contains(".png")) {

		} else {
			Toast.makeText(context, context.getString(R.string.crop_photo_fail), Toast.LENGTH_SHORT).show();
			context.startActivityForResult(intentCrop, requestCode);
			return;
		}
		// Stays 0 when the EXIF read fails, so such images are never rotated.
		int angle = 0;
		try {
			ExifInterface exif = null;
			exif = new ExifInterface(photoCrop);

			if (exif.getAttribute(ExifInterface.TAG_MODEL) != null
					&& !"".equals(exif.getAttribute(ExifInterface.TAG_MODEL))) {

			}
			String Orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

			// A missing orientation tag gives parseInt(null), which throws NumberFormatException;
			// the catch below then leaves angle at 0 and skips the size reads.
			angle = Integer.parseInt(Orientation);
			// For example, ORIENTATION_ROTATE_90 maps to a 90 degree turn, and the image is
			// rotated before anything else uses it.
			if (angle == ExifInterface.ORIENTATION_ROTATE_90) {
				angle = 90;
			} else if (angle == ExifInterface.ORIENTATION_ROTATE_180) {
				angle = 180;
			} else if (angle == ExifInterface.ORIENTATION_ROTATE_270) {
				// ROTATE_270 becomes -90, which is the same turn as 270 for Matrix.postRotate.
				angle = -90;
			} else {
				// Normal, undefined and the flip codes turn nothing.
				angle = 0;
			}
			// These run after the angle is mapped, so a missing size tag still keeps the mapped
			// rotation.
			picSizeW = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
			picSizeH = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));

			// Diagnostic output only; nothing here affects the result.
			Loggers.e("exif--------",
					new StringBuilder(exif.hasThumbnail() + "").append("\n=datetime=")
							.append(exif.getAttribute(ExifInterface.TAG_DATETIME)).append("\n=flash=")
							.append(exif.getAttribute(ExifInterface.TAG_FLASH)).append("\n=latitude=")
							.append(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)).append("\n=latitude_ref=")
							.append(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)).append("\n=longitude=")
							.append(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)).append("\n=longitude_ref=")
							.append(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)).append("\n=length=")
							.append(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH)).append("\n=width=")
							.append(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH)).append("\n=make=")
							.append(exif.getAttribute(ExifInterface.TAG_MAKE)).append("\n=model=")
							.append(exif.getAttribute(ExifInterface.TAG_MODEL)).append("\n=orientation=")
							.append(exif.getAttribute(ExifInterface.TAG_ORIENTATION)).append("\n=balance=")
							.append(exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE)).append("\n=horizontal=")
							.append(ExifInterface.ORIENTATION_FLIP_HORIZONTAL).append("\n=vertical=")
							.append(ExifInterface.ORIENTATION_FLIP_VERTICAL).append("\n=normal=")
							.append(ExifInterface.ORIENTATION_NORMAL).append("\n=rotate180=")
							.append(ExifInterface.ORIENTATION_ROTATE_180).append("\n=rotate270=")
							.append(ExifInterface.ORIENTATION_ROTATE_270).append("\n=rotate90=")
							.append(ExifInterface.ORIENTATION_ROTATE_90).append("\n=transpose=")
							.append(ExifInterface.ORIENTATION_TRANSPOSE).append("\n=transverse=")
							.append(ExifInterface.ORIENTATION_TRANSVERSE).append("\n=orientation_undefined=")
							.append(ExifInterface.ORIENTATION_UNDEFINED).append("\n=datetime=")
							.append(ExifInterface.TAG_DATETIME).append("\n=").append(exif.hashCode()).toString());

		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (NumberFormatException e1) {
			// 图片没有EXIF方向或尺寸信息（如png）
			e1.printStackTrace();
		}

		// A rotated image of any format is rewritten as a turned JPEG at the output path, an
		// upright PNG is re-encoded to JPEG, and an upright JPEG is used in place.
		if (angle != 0) {
			makeOrientation_copyPngBitmap(photoCrop, getFilePath(fileName), angle);
			Loggers.i("onActivityResult-----png=" + angle, photoCrop + "=" + getFilePath(fileName));
			photoCrop = getFilePath(fileName);
		} else {
			if (photoCrop.toLowerCase().contains(".png")) {
				copyPngBitmap(photoCrop, getFilePath(fileName));
				Loggers.i("onActivityResult-----png=" + angle, photoCrop + "=" + getFilePath(fileName));
				photoCrop = getFilePath(fileName);
			}
		}
		Loggers.i("onActivityResult-----wh=" + angle, photoCrop + "=" + getFilePath(fileName) + "=" + picSizeW + "="
				+ picSizeH + "=" + Customer.avatarHeight + "=" + picWantH + "=" + Customer.avatarWidth + "=" + picWantW
				+ "");
		File fileTmp;
		// The crop screen is used only when the requested size equals Customer.avatarWidth and
		// avatarHeight. copyPngBitmap decodes fully before opening its output stream, so the
		// source and target may be the same file here.
		if (Customer.avatarHeight == picWantH && Customer.avatarWidth == picWantW) {
			fileTmp = new File(photoCrop);
			startCropImageActivity(fileTmp);
		} else {
			copyPngBitmap(photoCrop, getFilePath(fileName));
			mHandler.sendEmptyMessageDelayed(hanlder_msg_CropPhoto_done, 500);
		}
	}

	/**
	 * Builds a crop request with a 1:1 aspect ratio and an output of picWantW by picWantH written
	 * to fileNew. The result returns with tocropPhoto.
	 */
	public void startCropImageActivity(File tmpFile) {
		try {
			Uri uri = Uri.fromFile(tmpFile);
			if (uri != null) {
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setClassName("com.android.camera", "com.android.camera.CropImage");
				intent.setDataAndType(uri, "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", picWantW);
				intent.putExtra("outputY", picWantH);
				intent.putExtra("noFaceDetection", true);// 人脸识别，耗内存，true不开启
				intent.putExtra("jpeg-quality", 85);
				intent.putExtra("output", Uri.fromFile(fileNew));
				context.startActivityForResult(Intent.createChooser(intent, context.getString(R.string.crop_photo)),
						tocropPhoto);
			} else {
				// The fallback matches the other failure paths: a toast, then the original pick is
				// relaunched with toGallery.
				Toast.makeText(context, context.getString(R.string.crop_photo_fail), Toast.LENGTH_SHORT).show();
				context.startActivityForResult(intentCrop, toGallery);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes any format BitmapFactory can read, not only PNG, and writes it as JPEG at quality
	 * 85. A failed decode returns null, and the resulting NullPointerException is caught, so the
	 * target is not written and the sizes keep their old values.
	 */
	public void copyPngBitmap(String imagepath1, String imagepath) {
		FileOutputStream fos;
		Bitmap bmp;
		try {
			bmp = BitmapFactory.decodeFile(imagepath1, opts);
			picSizeW = bmp.getWidth();
			picSizeH = bmp.getHeight();
			fos = new FileOutputStream(imagepath);
			bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
			Loggers.i("Bitmap memory check4", "bitmap recycle");
			// The pixels are already written to the stream, so the bitmap can be freed before the
			// stream is closed.
			bmp.recycle();
			fos.flush();
			fos.close();
			System.gc();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rotates by angle and then writes a JPEG; a 4000x3000 image turned 90 degrees is saved as
	 * 3000x4000, and picSizeW becomes 3000.
	 */
	public void makeOrientation_copyPngBitmap(String imagepath1, String imagepath, int angle) {
		FileOutputStream fos;
		Bitmap bmp;
		try {
			bmp = BitmapFactory.decodeFile(imagepath1, opts);
			if (angle != 0) {
				int W = bmp.getWidth();
				int H = bmp.getHeight();
				Matrix matrix = new Matrix();
				matrix.postRotate(angle);
				Loggers.i("onActivityResult-----angle=" + angle,
						new StringBuilder(imagepath1).append("=").append(imagepath).append("=").append(W)
								.append("=").append(H).toString());
				Loggers.i("Bitmap memory check16", "bitmap create");
				bmp = Bitmap.createBitmap(bmp, 0, 0, W, H, matrix, false);
			}
			picSizeW = bmp.getWidth();
			picSizeH = bmp.getHeight();
			fos = new FileOutputStream(imagepath);
			bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
			Loggers.i("Bitmap memory check5", "bitmap recycle");
			bmp.recycle();
			fos.flush();
			fos.close();
			System.gc();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes a file only when the shorter side is over 960 or angle is nonzero; otherwise it
	 * writes nothing. For example, 4000x3000 gives scale 960/3000 = 0.32, so 1280x960, and a 90
	 * degree turn then gives 960x1280.
	 */
	public void makeOtherSizeOrientationBitmap(String imagepath1, String imagepath, int angle) {
		FileOutputStream fos;
		Bitmap bmp;
		try {
			bmp = BitmapFactory.decodeFile(imagepath1, opts);
			int W = bmp.getWidth();
			int H = bmp.getHeight();
			Matrix matrix = new Matrix();
			if (Math.min(W, H) > 960 || angle != 0) {
				if (Math.min(W, H) > 960) {
					float scale;
					// Divides by the shorter side so that side lands on 960; a square image takes
					// the width, which is the same value.
					if (W > H) {
						scale = 960f / bmp.getHeight();
					} else {
						scale = 960f / bmp.getWidth();
					}
					matrix.postScale(scale, scale);
				}
				// Scaling is applied before the turn; with angle 0 this turn changes nothing.
				matrix.postRotate(angle);
				Loggers.i("onActivityResult-----angle=" + angle,
						new StringBuilder(imagepath1).append("=").append(imagepath).append("=").append(W).append("=")
								.append(H).toString());
				Loggers.i("Bitmap memory check17", "bitmap create");
				bmp = Bitmap.createBitmap(bmp, 0, 0, W, H, matrix, false);
				picSizeW = bmp.getWidth();
				picSizeH = bmp.getHeight();
				fos = new FileOutputStream(imagepath);
				bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
				Loggers.i("Bitmap memory check6", "bitmap recycle");
				bmp.recycle();
				fos.flush();
				fos.close();
				System.gc();
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
