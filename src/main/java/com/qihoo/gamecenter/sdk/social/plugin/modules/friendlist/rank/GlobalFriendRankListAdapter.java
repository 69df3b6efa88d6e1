package com.qihoo.gamecenter.sdk.social.plugin.modules.friendlist.rank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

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

/**
 * Adapter for the global rank list. Beyond what the friend list adapter does, it shows friend
 * status or an invite button on each row and tracks the rank of the logged-in user.
 */
public class GlobalFriendRankListAdapter extends AbsImageAdapter {
	private final String logTag = "GlobalFriendRankListAdapter";
	/**
	 * Stays -1 until a row for the logged-in user has been bound with a positive rank.
	 */
	public int rankPosition = -1;
	private String filterQid = null;
	private boolean pendingScroll = false;
	private Handler mainHandler = new Handler();
	private RankListener listener = null;
	private int inviteCount = 0;
	private Intent intent;
	private String selfQid;

	public GlobalFriendRankListAdapter(Activity paramActivity,
			ListView paramListView, int w, Intent intent) {
		super(paramActivity, paramListView, w);
		this.intent = intent;
		selfQid = UserSession.getQid(paramActivity);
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
	public void bindEmpty(int paramInt1, View paramView, int w) {
	}

	@Override
	public void bindImage(int paramInt1, View paramView, int w,
			Bitmap paramBitmap, Object paramObject) {
		getHolder(paramView).showItem(paramInt1, paramBitmap, paramObject);
	}

	public GlobalRankItemHolder getHolder(View paramView) {
		Object o = paramView.getTag();
		if ((o == null) || (!(o instanceof GlobalRankItemHolder))) {
			o = new GlobalRankItemHolder(paramView);
			paramView.setTag(o);
		}
		return (GlobalRankItemHolder) o;
	}

	@Override
	public View createView(Context context, int columnCount) {
		return GlobalRankViewFactory.GlobalRankViewFactoryImpl.createGlobalRankItemView(context);
	}

	/**
	 * A non-empty qid that differs from the current one arms a one-shot scroll to its row; an
	 * empty or null qid clears the filter without arming a scroll.
	 */
	public void setFilterQid(String lowerQid) {
		if (!TextUtils.isEmpty(lowerQid))
			if (!lowerQid.equals(filterQid)) {
				pendingScroll = true;
			}
		this.filterQid = lowerQid;
	}

	public String getVisibleRange() {
		return filterQid;
	}

	/**
	 * Returns how many invites have succeeded through this adapter.
	 */
	public int cancelPreload() {
		return inviteCount;
	}

	private void sendInvite(final RankEntry entry, final Button btnInvite) {
		Intent localIntent = new Intent();
		localIntent.putExtra("function_code", 517);
		// phone is optional, while qid is always sent.
		if (entry.phone != null) {
			localIntent.putExtra("phone", entry.phone);
		}
		localIntent.putExtra("qid", entry.qid);
		localIntent.putExtra("screen_orientation", intent.getBooleanExtra(
				"screen_orientation", false));
		localIntent.putExtra("function_code", 517);
		localIntent.putExtra("from", "globalrank");
		localIntent.putExtra("is_in_sdk_call", true);
		// The callback updates the button only on errno 0 with status 1. Every path that does not
		// return, including JSON errors, unknown statuses and an empty reply, ends with the
		// generic network toast.
		Matrix.invokeActivity(activity, localIntent,
				new IDispatcherCallback() {
					@Override
					public void onFinished(String dataJson) {
						if (!TextUtils.isEmpty(dataJson)) {
							try {
								JSONObject obj = new JSONObject(dataJson);
								int ec = obj.optInt("errno");
								if (ec == 0) {
									JSONObject tmpdata = obj
											.getJSONObject("data");
									int status = tmpdata.optInt("status", -1);
									String msg = tmpdata.optString("msg",
											"未知错误!");
									if (1 == status) {
										entry.invited = true;
										// Sets entry.invited as well so that a recycled row bound
										// to this entry later still shows the invited state.
										btnInvite.setEnabled(false);
										btnInvite.setText("已邀请");
										btnInvite.setTextColor(Color
												.parseColor("#FF999999"));
										inviteCount++;
										return;
									} else if (status == 0) {
										ToastUtil.show(activity,
												"请求失败，稍后再试", 0, 80);
										return;
									} else if (2 == status) {
										showFriendLimitDialog(activity);
										return;
									} else if (3 == status) {
										ToastUtil.show(activity,
												"邀请失败，对方好友数已达上限",
												0, 80);
										return;
									} else if (4 == status) {
										ToastUtil.show(activity,
												"邀请失败，你们已经是好友了",
												0, 80);
										return;
									} else {
										// Unknown status also falls through to the generic message below.
										ToastUtil.show(activity, "ec: " + status
												+ " msg: " + msg, 0, 80);
									}
								} else if (4001 == ec) {
									ToastUtil.show(activity,
											"您的登录已经过期，请重新登录游戏。", 0, 80);
									return;
								}
							} catch (JSONException localJSONException) {
							} catch (Exception e) {
								AppLogger.error(logTag, "",
										e);
							}

						}
						ToastUtil.show(activity, "网络不给力，请稍后再试！", 0,
								80);
					}
				});
	}

	private void showFriendLimitDialog(Context paramContext) {
		RequestUtils.showAlertDialog(paramContext,
				intent, "好友数量达到上限", "唔，您的360平台好友达到上限了",
				"确定", new IDispatcherCallback() {
					@Override
					public void onFinished(String paramAnonymousString) {
					}
				});
	}

	// Scrolls the list so the bottom of the given item becomes visible.
	private void scrollToItem(int offset) {
		int headerCount = listView.getHeaderViewsCount();
		// Converts an adapter position into a visible child index. For example, offset 5 with 1
		// header and first visible position 3 gives child 3.
		int offsetItem = offset + headerCount
				- listView.getFirstVisiblePosition();
		View currentView = listView.getChildAt(offsetItem);
		if (currentView != null) {
			// A positive value means the row's bottom sits below the list's bottom edge; only then
			// does the list scroll by that many pixels.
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

		private void setAvatar(final int offset, Bitmap paramBitmap) {
			if (paramBitmap != null) {
				views.avatar.setImageBitmap(paramBitmap);
			} else {
				views.avatar
						.setImageDrawable(DrawableManager.getInstance(activity).getDrawable(
								1073741843));
			}
		}

		/**
		 * Unlike the friend list, the user info panel is updated only when paramObject is a
		 * RankEntry; otherwise the row keeps its previous panel state.
		 */
		public void showItem(final int offset, Bitmap paramBitmap,
				Object paramObject) {
			AppLogger.debug(logTag, "showItem offset = " + offset);
			setAvatar(offset, paramBitmap);
			if (paramObject instanceof RankEntry) {
				RankEntry localRankEntry = (RankEntry) paramObject;
				entry = localRankEntry;
				bindItem(offset, localRankEntry);
				if (!TextUtils.isEmpty(filterQid)
						&& filterQid.equals(localRankEntry.qid)) {
					views.userInfo.setVisibility(View.VISIBLE);
					views.userInfo.show(intent, localRankEntry.qid,
							localRankEntry.nickName, listener);

					// The scroll happens once per new filterQid and is posted so it runs after the
					// current layout pass.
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

		private void bindItem(int position, RankEntry paramRankEntry) {
			views.nameText.setTextOptimized(paramRankEntry.nickName);
			String strMyAssets = String
					.format("最佳成绩:<font color=\"#ff9833\">%s</font>",
							new Object[] { paramRankEntry.score });
			views.scoreText.setTextOptimized(Html.fromHtml(strMyAssets));
			String status = paramRankEntry.friendStatus;
			// Reads the holder field entry, which showItem set just before calling this method.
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
			public void setRank(int paramInt, final String status) {
				// Every optional view is hidden first because row views are recycled, and exactly
				// one of the self tag, status text or invite button is shown again afterwards.
				if ((paramInt > 0) && (rankText != null)) {
					selfTag.setVisibility(View.GONE);
					rankText.setVisibility(View.GONE);
					statusText.setVisibility(View.GONE);
					inviteButton.setVisibility(View.GONE);

					rankFirst.setVisibility(View.GONE);
					rankSecond.setVisibility(View.GONE);
					rankThird.setVisibility(View.GONE);

					if (paramInt == 1) {
						rankFirst.setVisibility(View.VISIBLE);
					} else if (paramInt == 2) {
						rankSecond.setVisibility(View.VISIBLE);
					} else if (paramInt == 3) {
						rankThird.setVisibility(View.VISIBLE);
					} else {
						rankText.setText(String.valueOf(paramInt));
						rankText.setVisibility(View.VISIBLE);
					}

					// Binding the user's own row is the only place that records rankPosition.
					if ((!TextUtils.isEmpty(selfQid))
							&& (!TextUtils.isEmpty(entry.qid))
							&& (selfQid.equals(entry.qid))) {
						selfTag.setVisibility(View.VISIBLE);
						rankPosition = paramInt;
					} else if ((status != null) && (!status.equals(""))
							&& (!status.equals("0"))) {
						statusText.setVisibility(View.VISIBLE);
					} else {
						inviteButton.setVisibility(View.VISIBLE);
						// A new listener is set on every bind so that the click always invites the
						// entry currently bound to this recycled row.
						inviteButton
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View paramAnonymousView) {
										AppLogger
												.debug(logTag,
														"doInviteFriend qid = ",
														entry.qid);
										Context localContext = activity;
										// With no network the click does nothing beyond what
										// checkNetwork itself does, and no request is sent.
										if (!RequestUtils
												.checkNetwork(
														localContext,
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
						// The invited state is restored from the entry on rebind. The enabled
						// state and text are only changed here, so a recycled button that was
						// invited earlier is not re-enabled on this path.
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
