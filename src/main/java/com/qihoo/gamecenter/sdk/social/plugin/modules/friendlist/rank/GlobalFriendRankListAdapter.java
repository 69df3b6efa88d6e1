/*
 * Binds rows of the global ranking list in a single-column image-loading list, keeping a
 * GlobalRankItemHolder in each row view's tag. Each bind fills name, score and rank, then shows
 * exactly one of a self tag (which also records rankPosition), a friend status label, or an invite
 * button. Tapping invite checks the network, then sendInvite starts an activity through
 * Matrix.invokeActivity and reads its JSON reply to mark the entry invited and count it, or to
 * show an error. As in the friend list, setFilterQid opens the user info panel on the matching row
 * and arms a one-shot scroll to it.
 */
package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.rank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.util.ToastUtil;
import com.qihoo.gamecenter.sdk.login.plugin.util.UserSession;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.social.plugin.ErrorMessages;
import com.qihoo.gamecenter.sdk.suspend.drawable.DrawableManager;
import com.qihoo.gamecenter.sdk.social.plugin.setting.AppLogger;
import com.qihoo.gamecenter.sdk.social.plugin.setting.RequestUtils;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.GlobalRankViewFactory;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.RankConstants;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.RankEntry;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.RankListenerHolder.RankListener;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.TextView;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.UserInfoView;
import com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.adapter.AbsImageAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalFriendRankListAdapter extends AbsImageAdapter {
	private final String logTag = "GlobalFriendRankListAdapter";
	/**
	 * Stays -1 until a bind shows the current user's row; after that it holds the rank of the most
	 * recently bound self row.
	 */
	public int rankPosition = -1;
	private String filterQid = null;
	private boolean pendingScroll = false;
	private Handler mainHandler = new Handler();
	private RankListener listener = null;
	/**
	 * Counts replies with status 1 only and is exposed through getInviteCount.
	 */
	private int inviteCount = 0;
	private Intent intent;
	private String selfQid;

	public GlobalFriendRankListAdapter(Activity activity,
			ListView listView, int cacheSize, Intent intent) {
		super(activity, listView, cacheSize);
		this.intent = intent;
		selfQid = UserSession.getQid(activity);
	}

	public void setListener(RankListener listener) {
		this.listener = listener;
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public String getLoaderTag() {
		return RankConstants.LOADER_TAG;
	}

	@Override
	public void bindEmpty(int position, View view, int column) {
	}

	@Override
	public void bindImage(int position, View view, int column,
			Bitmap bitmap, Object data) {
		getHolder(view).showItem(position, bitmap, data);
	}

	public GlobalRankItemHolder getHolder(View view) {
		Object o = view.getTag();
		if ((o == null) || (!(o instanceof GlobalRankItemHolder))) {
			o = new GlobalRankItemHolder(view);
			view.setTag(o);
		}
		return (GlobalRankItemHolder) o;
	}

	@Override
	public View createView(Context context, int columnCount) {
		return GlobalRankViewFactory.GlobalRankViewFactoryImpl.createGlobalRankItemView(context);
	}

	public void setFilterQid(String lowerQid) {
		if (!TextUtils.isEmpty(lowerQid))
			if (!lowerQid.equals(filterQid)) {
				pendingScroll = true;
			}
		this.filterQid = lowerQid;
	}

	public String getFilterQid() {
		return filterQid;
	}

	public int getInviteCount() {
		return inviteCount;
	}

	private void sendInvite(final RankEntry entry, final Button btnInvite) {
		Intent inviteIntent = new Intent();
		inviteIntent.putExtra("function_code", 517);
		// The phone extra is added only when the entry has one; qid is always sent.
		if (entry.phone != null) {
			inviteIntent.putExtra("phone", entry.phone);
		}
		inviteIntent.putExtra("qid", entry.qid);
		// The orientation flag is copied from the launching intent, defaulting to false when it is
		// absent.
		inviteIntent.putExtra("screen_orientation", intent.getBooleanExtra(
				"screen_orientation", false));
		inviteIntent.putExtra("function_code", 517);
		inviteIntent.putExtra("from", "globalrank");
		inviteIntent.putExtra("is_in_sdk_call", true);
		Matrix.invokeActivity(activity, inviteIntent,
				new IDispatcherCallback() {
					@Override
					public void onFinished(String dataJson) {
						// An empty reply, a parse failure, any other exception, and errno values
						// other than 0 and 4001 all end at the generic network toast at the
						// bottom.
						if (!TextUtils.isEmpty(dataJson)) {
							try {
								JSONObject obj = new JSONObject(dataJson);
								// optInt yields 0 when errno is missing, so a reply without errno
								// takes the success path.
								int ec = obj.optInt("errno");
								if (ec == 0) {
									// getJSONObject throws when data is absent, and the catch
									// below leads to the generic toast.
									JSONObject data = obj
											.getJSONObject("data");
									// A missing status defaults to -1 and lands in the final else
									// branch.
									int status = data.optInt("status", -1);
									String msg = data.optString("msg",
											"未知错误!");
									if (1 == status) {
										// Marking the entry lets setRank restore the disabled grey
										// button when this row is bound again.
										entry.invited = true;
										btnInvite.setEnabled(false);
										btnInvite.setText("已邀请");
										btnInvite.setTextColor(Color
												.parseColor("#FF999999"));
										inviteCount++;
										return;
									} else if (status == 0) {
										ToastUtil.show(activity,
												"请求失败，稍后再试", Toast.LENGTH_SHORT, Gravity.BOTTOM);
										return;
									} else if (2 == status) {
										// Status 2 opens an alert dialog instead of a toast.
										showFriendLimitDialog(activity);
										return;
									} else if (3 == status) {
										ToastUtil.show(activity,
												"邀请失败，对方好友数已达上限", Toast.LENGTH_SHORT, Gravity.BOTTOM);
										return;
									} else if (4 == status) {
										ToastUtil.show(activity,
												"邀请失败，你们已经是好友了", Toast.LENGTH_SHORT, Gravity.BOTTOM);
										return;
									} else {
										// Unknown status also falls through to the generic message below.
										ToastUtil.show(activity, "ec: " + status
												+ " msg: " + msg, Toast.LENGTH_SHORT, Gravity.BOTTOM);
									}
								} else if (4001 == ec) {
									ToastUtil.show(activity,
											"您的登录已经过期，请重新登录游戏。", Toast.LENGTH_SHORT, Gravity.BOTTOM);
									return;
								}
							} catch (JSONException e) {
							} catch (Exception e) {
								AppLogger.error(logTag, "",
										e);
							}

						}
						ToastUtil.show(activity, "网络不给力，请稍后再试！", Toast.LENGTH_SHORT,
								Gravity.BOTTOM);
					}
				});
	}

	private void showFriendLimitDialog(Context context) {
		// The dialog's callback is empty; the dialog only informs the user.
		RequestUtils.showAlertDialog(context,
				intent, "好友数量达到上限", "唔，您的360平台好友达到上限了",
				"确定", new IDispatcherCallback() {
					@Override
					public void onFinished(String data) {
					}
				});
	}

	// Scrolls the list so the bottom of the given item becomes visible.
	private void scrollToItem(int offset) {
		int headerCount = listView.getHeaderViewsCount();
		// Same child-index arithmetic as the friend list: adapter position plus headers minus the
		// first visible position.
		int offsetItem = offset + headerCount
				- listView.getFirstVisiblePosition();
		View currentView = listView.getChildAt(offsetItem);
		if (currentView != null) {
			int offY = currentView.getBottom() - listView.getHeight();
			if (offY > 0) {
				listView.smoothScrollBy(offY, 100);
			}
		}
	}

	public class GlobalRankItemHolder {
		public GlobalRankItemHolder.GlobalRankItemViews views;
		public RankEntry entry;

		public GlobalRankItemHolder(View baseView) {
			views = new GlobalRankItemViews(baseView);
		}

		private void setAvatar(final int offset, Bitmap bitmap) {
			if (bitmap != null) {
				views.avatar.setImageBitmap(bitmap);
			} else {
				views.avatar
						.setImageDrawable(DrawableManager.getInstance(activity).getDrawable(
								1073741843));
			}
		}

		/**
		 * Unlike the friend list, the user info panel is updated only when data is a
		 * RankEntry; otherwise the row keeps its previous panel state.
		 */
		public void showItem(final int offset, Bitmap bitmap,
				Object data) {
			AppLogger.debug(logTag, "showItem offset = " + offset);
			setAvatar(offset, bitmap);
			// Data that is not a RankEntry refreshes only the avatar.
			if (data instanceof RankEntry) {
				RankEntry rankEntry = (RankEntry) data;
				entry = rankEntry;
				bindItem(offset, rankEntry);
				if (!TextUtils.isEmpty(filterQid)
						&& filterQid.equals(rankEntry.qid)) {
					views.userInfo.setVisibility(View.VISIBLE);
					views.userInfo.show(intent, rankEntry.qid,
							rankEntry.nickName, listener);

					if (pendingScroll) {
						pendingScroll = false;
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								scrollToItem(offset);
							}
						});
					}
				} else {
					views.userInfo.setVisibility(View.GONE);
					views.userInfo.reset();
				}
			}
		}

		private void bindItem(int position, RankEntry rankEntry) {
			views.nameText.setTextOptimized(rankEntry.nickName);
			String scoreHtml = String
					.format("最佳成绩:<font color=\"#ff9833\">%s</font>",
							rankEntry.score);
			views.scoreText.setTextOptimized(Html.fromHtml(scoreHtml));
			String status = rankEntry.friendStatus;
			// entry has just been set to rankEntry in showItem; friendStatus chooses between the
			// status label and the invite button.
			views.setRank(entry.rank, status);
		}

		class GlobalRankItemViews {
			public View root;
			public ImageView frame;
			public ImageView avatar;
			public TextView nameText;
			public TextView scoreText;
			public TextView selfTag;
			public TextView rankText;
			public ImageView rankFirst;
			public ImageView rankSecond;
			public ImageView rankThird;
			public UserInfoView userInfo;
			public TextView statusText;
			public Button inviteButton;
			public boolean loaded;

			public GlobalRankItemViews(View baseView) {
				root = baseView;
				frame = (ImageView) root
						.findViewById(20000013);
				avatar = (ImageView) root
						.findViewById(20000012);
				nameText = (TextView) root
						.findViewById(20000014);
				scoreText = (TextView) root
						.findViewById(20000015);
				selfTag = (TextView) root
						.findViewById(20000057);
				rankText = (TextView) root
						.findViewById(20000010);
				rankFirst = (ImageView) root
						.findViewById(20000007);
				rankSecond = (ImageView) root
						.findViewById(20000008);
				rankThird = (ImageView) root
						.findViewById(20000009);
				userInfo = (UserInfoView) root
						.findViewById(20000126);
				statusText = (TextView) root
						.findViewById(20000063);
				inviteButton = (Button) root
						.findViewById(20000064);
				loaded = false;
			}

			// Shows the rank, then either the self tag, the friend status or the invite button.
			public void setRank(int rank, final String status) {
				if ((rank > 0) && (rankText != null)) {
					// All indicators, the status label and the invite button are hidden first so a
					// reused row shows only what this bind picks.
					selfTag.setVisibility(View.GONE);
					rankText.setVisibility(View.GONE);
					statusText.setVisibility(View.GONE);
					inviteButton.setVisibility(View.GONE);

					rankFirst.setVisibility(View.GONE);
					rankSecond.setVisibility(View.GONE);
					rankThird.setVisibility(View.GONE);

					if (rank == 1) {
						rankFirst.setVisibility(View.VISIBLE);
					} else if (rank == 2) {
						rankSecond.setVisibility(View.VISIBLE);
					} else if (rank == 3) {
						rankThird.setVisibility(View.VISIBLE);
					} else {
						rankText.setText(String.valueOf(rank));
						rankText.setVisibility(View.VISIBLE);
					}

					// The self check comes first, so the user's own row never shows a status label
					// or invite button.
					if ((!TextUtils.isEmpty(selfQid))
							&& (!TextUtils.isEmpty(entry.qid))
							&& (selfQid.equals(entry.qid))) {
						selfTag.setVisibility(View.VISIBLE);
						rankPosition = rank;
					} else if ((status != null) && (!status.equals(""))
							&& (!status.equals("0"))) {
						// Any non-empty status other than "0" shows the status label; null, "" and
						// "0" fall through to the invite button.
						statusText.setVisibility(View.VISIBLE);
					} else {
						inviteButton.setVisibility(View.VISIBLE);
						// The click listener is set again on each bind and reads the holder's
						// entry when clicked, so it uses whatever entry is bound at that moment.
						inviteButton
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										AppLogger
												.debug(logTag,
														"doInviteFriend qid = ",
														entry.qid);
										// When checkNetwork returns false, the request is skipped
										// and the network-not-connected message is passed to it.
										if (!RequestUtils
												.checkNetwork(
														activity,
														ErrorMessages
																.getMessage(ErrorMessages.MessageKey.network_not_connected),
														null)) {
											AppLogger.debug(logTag,
													"net work inavailable return");
											return;
										}
										sendInvite(entry,
												inviteButton);
									}
								});
						// An entry already invited gets its disabled grey "invited" look back on
						// rebind.
						if (entry.invited) {
							inviteButton.setText("已邀请");
							inviteButton.setEnabled(false);
							inviteButton.setTextColor(Color
									.parseColor("#FF999999"));
						}
					}
				}
			}
		}
	}
}
