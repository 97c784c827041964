/*
 * Receives the JSON result of a purchase started by VipPlansView and clears that view's pending
 * request handle, whatever the result holds.
 */
package com.ixnenex.octochat.views.vip;

import app.listener.JsonObjectListener;

import org.json.JSONObject;

class PurchaseCallback implements JsonObjectListener
	{
	final VipPlansView owner;
	
	PurchaseCallback(VipPlansView view)
		{
		owner = view;
		}

	@Override
	public void onJsonObject(JSONObject jsonObject)
		{
		owner.purchaseRequest = null;
		}
	}
