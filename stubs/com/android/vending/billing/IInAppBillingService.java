package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for Google Play's in-app billing interface (API 3), with the calls that GoogleInApp makes.
 * Its Stub is a Binder that a service in this process implements.
 */
public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService
	{
		public Stub()
		{
			attachInterface(this, IInAppBillingService.class.getName());
		}

		/**
		 * Unlike AIDL's generated Stub, this throws on a null binder and gives null for a remote
		 * one instead of wrapping it in a Proxy.
		 */
		public static IInAppBillingService asInterface(IBinder binder)
		{
			return (IInAppBillingService) binder.queryLocalInterface(IInAppBillingService.class.getName());
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
