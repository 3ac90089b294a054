/*
 * Extends Unity's Android activity with methods the game calls by name: Init, the Iap* methods and
 * ImagePickUp. Init creates the single GoogleInApp helper, and every Iap* method forwards to it,
 * so Init must run before them. onActivityResult routes results by request code: purchase results
 * go back to the billing helper, and a picked image is resolved to a file path and sent to Unity.
 */
package com.britera.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class UnityPlugin extends UnityPlayerActivity
{
	public static final String TAG = "UnityPlugin";
	/**
	 * Request codes that onActivityResult uses to tell purchase results from photo picks; NONE
	 * equals Activity.RESULT_CANCELED (0) and is compared against resultCode.
	 */
	public final static int NONE = 0, RESPONSE_CODE_IAP_PURCHASE_DONE = 10001,
			RESPONSE_CODE_PHOTO_SELECTED = 10004;
	public static final String IMAGE_UNSPECIFIED = "image/*";

	/**
	 * Target GameObject for the image callback; static, and overwritten by each Init call.
	 */
	public static String CallbackName;
	
	final static String IMAGE_PICKED_CALLBACK = "OnImagePickedUp";

    // 인앱결과
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    // 사용자가 구입 취소를 신청 한 경우
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED         = 1;

    // 인앱 서비스를 사용할 수 없습니다.
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE   = 3;

    // 요청 한 상품은 상품 목록에 없습니다.
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE      = 4;

    // 부적절한 요청(API 버전, 공급 해지된 상품의 구매 요청, API 호출 매개 변수의 포맷이 잘못 된 경우 등)
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR       = 5;

    // 서버 오류
    public static final int BILLING_RESPONSE_RESULT_ERROR                 = 6;

    // 이미 소유 한 상품입니다.
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED    = 7;

    // 미소유 상품입니다.
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED        = 8;

	/**
	 * Null until Init; the Iap* methods dereference it directly.
	 */
	GoogleInApp iapHandler;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		// The billing service is unbound only if Init created the helper.
		if (iapHandler != null)
		{
			iapHandler.dispose();
		}

		super.onDestroy();
	}

	public void ImagePickUp()
	{
		Log.d(TAG, "ImagePickUp");
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
		// EXTRA_LOCAL_ONLY asks the picker for images already on the device.
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		startActivityForResult(intent, RESPONSE_CODE_PHOTO_SELECTED);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        Log.e(TAG, "onActivityResult=" + requestCode);
        // A cancelled result (0) or missing data returns before the switch and also skips the
        // super call.
        if (resultCode == NONE || data == null)
        {
            return;
        }

        switch (requestCode)
        {
			case RESPONSE_CODE_IAP_PURCHASE_DONE:
				iapHandler.OnActivityResult(resultCode, data);
				break;

			case RESPONSE_CODE_PHOTO_SELECTED:
				// Only RESULT_OK yields a path; when getBitmapFile returns null, Unity receives
				// nothing.
				if (resultCode == Activity.RESULT_OK)
				{
					File file = this.getBitmapFile(data);
					if (file != null)
					{
						UnityPlayer.UnitySendMessage(CallbackName, IMAGE_PICKED_CALLBACK, file.getAbsolutePath());
					}
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Queries the MediaStore DATA column for the picked URI and wraps the first row's path in a
	 * File. Any failure, such as no cursor, an empty result or a missing column, is logged and
	 * yields null. The cursor is closed either way.
	 */
	public File getBitmapFile(Intent data)
	{
		File file = null;
		Cursor cursor = null;
		try
		{
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);

			file = new File(picturePath);
		}
		catch (Exception e)
		{
			Log.d("MainActivity", e.getMessage() + "");
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return file;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	public void IapPurchase(String sku, String developerPayload)
	{
		Log.d(TAG, "IapPurchase sku=" + sku + " developerPayload=" + developerPayload);

		this.iapHandler.BuyItem(sku, developerPayload);
	}

	public void IapConsume(String token)
	{
		this.iapHandler.Consume(token);
	}

	public void IapCheckOwnedItems()
	{
		this.iapHandler.CheckOwnedItems();
	}

	public void IapGetSkuDetails(String skus)
	{
		this.iapHandler.GetSkuDetails(skus);
	}

	public void Init(String cbName)
	{
        PackageManager pkgManager = this.getPackageManager();
        // The installer package is only logged.
        String installerPackageName = pkgManager.getInstallerPackageName(this.getApplicationContext().getPackageName());

        Log.d(TAG, "install from " + installerPackageName);

		Log.d(TAG, "Init " + cbName);
		CallbackName = cbName;
		// The helper is created once, so a later Init changes CallbackName for image callbacks
		// only; billing callbacks keep going to the first name, which GoogleInApp stores in a
		// final field.
		if (this.iapHandler == null)
		{
			this.iapHandler = new GoogleInApp(this, CallbackName);
		}
	}
}
