/*
 * Passes the clicked account's name and password to the adapter's listener as uname and upwd, then
 * dismisses the dialog if one exists; with no listener the click does nothing.
 */
package com.ralrotia.account;

import android.os.Bundle;
import android.view.View;

class AccountItemClickListener implements View.OnClickListener{
	final AccountAdapter parent;
	final int position;
	AccountItemClickListener(AccountAdapter parent,int position){
		this.parent = parent;
		this.position = position;
	}
	@Override
	public void onClick(View v) {
		if(parent.listener!=null){
			//成功
			Bundle extras = new Bundle();
			extras.putString("uname", parent.accounts.get(position).getUname());
			extras.putString("upwd", parent.accounts.get(position).getUpwd());
			parent.listener.onSuccess(extras);
			if(parent.dialog!=null){
				parent.dialog.dismiss();
			}
		}
	}
}
