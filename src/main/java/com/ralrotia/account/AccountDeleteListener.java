/*
 * Deletes one saved-account row. If it is the stored current user, the stored credentials are
 * cleared and the listener gets code -1 with that name; the account then leaves the file and the
 * list.
 */
package com.ralrotia.account;

import android.view.View;

import com.ralrotia.utils.AccountTools;
import com.ralrotia.utils.Util;

class AccountDeleteListener implements View.OnClickListener{
	final AccountAdapter parent;
	final int position;
	AccountDeleteListener(AccountAdapter parent,int position){
		this.parent = parent;
		this.position = position;
	}
	@Override
	public void onClick(View view) {
		if(parent.accounts.get(position).getUname().equals(Util.getUsername(parent.context))){
			//当前账号
			Util.setUsername(parent.context,"");
			Util.setPassword(parent.context,"");
			Util.setToken(parent.context,"");
			if(parent.listener!=null){
				parent.listener.onFailture(-1, parent.accounts.get(position).getUname());
			}
		}
		// The file entry is removed first because the name is read from the list item, which is
		// still present at this point.
		AccountTools.delAccountFromFile(parent.context, parent.accounts.get(position).getUname());
		parent.accounts.remove(position);
		parent.notifyDataSetChanged();
	}
}
