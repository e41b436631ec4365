/*
 * Shows a dialog with no title that offers two actions for a message: retry sending or delete.
 * Item clicks are routed by list position to retrySending or delete, and each action dismisses the
 * dialog when it finishes. Both actions cast the stored context to ChatViewActivity, so the dialog
 * expects to be built from that activity. Nothing appears until show is called.
 */
package com.zalleria.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.MessageSender;

public class MessageErrorOptionsDialog {
	private Context mContext;
	private Dialog mDialog;
	private ListView mOptionsListView;
	private ChatHistoryRow mMessage;

	public MessageErrorOptionsDialog(Context context, ChatHistoryRow message) {
		this.mDialog = new Dialog(context);
		mContext = context;
		mMessage = message;
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.message_error_dialog);
		mOptionsListView = (ListView) mDialog.findViewById(R.id.listView);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.list_textview);
		// The order of these adds fixes the positions the click listener switches on: 0 is retry
		// and 1 is delete.
		adapter.add(context.getString(R.string.retry_sending));
		adapter.add(context.getString(R.string.delete));
		mOptionsListView.setAdapter(adapter);
		mOptionsListView.setOnItemClickListener(listClickListener);
	}

	private void delete() {
		((ChatViewActivity) mContext).deleteMessage(mMessage);
		dismiss();
	}

	private void retrySending() {
		// Delivery status goes back to sending, and the row is refreshed in the view state before it is
		// resent.
		mMessage.deliverystatus = ChatHistoryRow.DELIVERY_STATUS_SENDING;
		if (mContext instanceof ChatViewActivity) {
			((ChatViewActivity) mContext).getChatViewStateManager().updateMessage(mMessage);
			((ChatViewActivity) mContext).triggerUpdate(false);
		}

		// The message is resent with its own disappearing flag, so a retry keeps that setting.
		MessageSender.sendMessage((ChatViewActivity) mContext, mMessage, mMessage.isdisappearing);
		dismiss();
	}

	AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (position) {
			case 0:
				retrySending();
				break;
			case 1:
				delete();
				break;

			// Any other position does nothing and leaves the dialog open.
			default:
				break;
			}
		}
	};

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		AndroidUtil.dismiss(mDialog);
	}

}
