package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * The torch from API 23 (M) on: the first camera with a flash unit, switched through
 * CameraManager.setTorchMode. Every switch returns false when it could not be done, for example
 * while another app holds the camera.
 */
@TargetApi(23)
public class TorchController
{
	public final Context context;
	public CameraManager cameraManager;
	/** The camera whose flash is used, null when no camera has one. */
	public String cameraId;
	public int cameraCount = 0;
	/** True once init has read the camera list. */
	public boolean ready = false;

	public TorchController(Context context)
	{
		this.context = context;
	}

	public static boolean hasCameraService(Context context)
	{
		return context.getSystemService(Context.CAMERA_SERVICE) != null;
	}

	/** Counts the cameras and picks the first one with a flash unit. */
	public void init()
	{
		ready = true;
		cameraId = null;
		cameraCount = 0;
		cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		if(cameraManager == null) return;

		try
		{
			String[] ids = cameraManager.getCameraIdList();
			cameraCount = ids.length;
			for(String id : ids)
			{
				Boolean flash = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
				if(flash != null && flash)
				{
					cameraId = id;
					return;
				}
			}
		}
		catch(Exception e)
		{
			// camera service failed: no torch
		}
	}

	/** True when init found a camera with a flash unit. */
	public boolean isAvailable()
	{
		return cameraId != null;
	}

	/** Like isAvailable, reading the cameras first when that has not been done. */
	public boolean hasFlash()
	{
		if(!ready) init();
		return isAvailable();
	}

	/** Takes the torch for this app by switching it off. False when another app holds it. */
	public boolean acquire()
	{
		return setTorch(false);
	}

	public boolean turnOn()
	{
		return setTorch(true);
	}

	public boolean turnOff()
	{
		return setTorch(false);
	}

	private boolean setTorch(boolean on)
	{
		if(!hasFlash()) return false;
		try
		{
			cameraManager.setTorchMode(cameraId, on);
			return true;
		}
		catch(Exception e)
		{
			// CameraAccessException: the camera is in use by another app or disconnected
			return false;
		}
	}
}
