/*
 * Holds one account row's text view and root view, together with the owning adapter.
 */
package com.ralrotia.account;

import android.view.View;
import android.widget.TextView;

public class AccountViewHolder{
    public TextView textView;
    View rootView;
    final AccountAdapter adapter;
    public AccountViewHolder(AccountAdapter adapter){
        this.adapter = adapter;
    }
}
