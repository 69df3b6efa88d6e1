/*
 * Supplies a list of saved accounts, one row per entry: a name label that takes the spare width
 * and a delete button. AccountItemClickListener and AccountDeleteListener handle clicks. Each gets
 * this adapter and the row's position, and through the adapter they share its accounts list,
 * result listener and dialog.
 */
package com.ralrotia.account;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvazo.msdk.api.SQResultListener;

import java.util.List;

/**
 * The saved-account list of a login dialog: a tap answers the account's name and password, the
 * delete button forgets the account.
 */
public class AccountAdapter extends BaseAdapter {
	final Context context;
	final List<Account> accounts;
	final SQResultListener listener;
	final Dialog dialog;

	public AccountAdapter(Context context, List<Account> accounts, SQResultListener listener, Dialog dialog) {
		this.context = context;
		this.accounts = accounts;
		this.listener = listener;
		this.dialog = dialog;
	}

	@Override
	public int getCount() {
		return accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return accounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an account's id shifts when an earlier account is
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused; every call builds a new row. The holder set as the row's
		// tag is not read back in this method.
		AccountViewHolder holder = new AccountViewHolder(this);
		LinearLayout row = new LinearLayout(context);
		holder.rootView = row;
		holder.textView = new TextView(context);
		holder.textView.setText(accounts.get(position).getUname());
		row.addView(holder.textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button delete = new Button(context);
		delete.setText("删除");
		delete.setOnClickListener(new AccountDeleteListener(this, position));
		row.addView(delete);
		row.setOnClickListener(new AccountItemClickListener(this, position));
		row.setTag(holder);
		return row;
	}
}
